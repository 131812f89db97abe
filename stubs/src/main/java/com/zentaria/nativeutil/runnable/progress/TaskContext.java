// Stand-in for the Zentaria host's progress context of a kernel task: progress is not shown.
package com.zentaria.nativeutil.runnable.progress;

public class TaskContext {
    public TaskContext(String name, int steps, boolean flag) {
    }

    public void advance(double amount) {
    }
}
