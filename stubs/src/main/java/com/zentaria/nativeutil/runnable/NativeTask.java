// Stand-in for the Zentaria host's task on native resources (ECAD files): run() executes it at once, in the calling thread; progress is not shown.
package com.zentaria.nativeutil.runnable;

public abstract class NativeTask {
    protected NativeTask(TaskResource[] resources) {
    }

    public void run() {
        execute();
    }

    protected abstract void execute();

    public void setProgressMessage(String message) {
    }
}
