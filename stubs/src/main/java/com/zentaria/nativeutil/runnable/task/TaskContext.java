// Stand-in for the Zentaria host's task context of a kernel task: progress is not shown.
package com.zentaria.nativeutil.runnable.task;

public class TaskContext {
    public TaskContext(String name, int steps, boolean flag) {
    }

    public void addProgress(double amount) {
    }
}
