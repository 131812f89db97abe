// Stand-in for the Zentaria host's geometry task: run() does the work at once, in the calling thread.
package com.zentaria.nativemph.geom;

import com.zentaria.nativeutil.runnable.progress.TaskContext;

public class GeomTask {
    public GeomTask(TaskContext context) {
    }

    public GeomTask(com.zentaria.nativeutil.runnable.task.TaskContext context) {
    }

    public void run() {
        execute();
    }

    protected void execute() {
        compute();
    }

    protected void compute() {
    }
}
