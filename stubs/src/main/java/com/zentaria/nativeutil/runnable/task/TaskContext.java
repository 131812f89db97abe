// Stand-in for the Zentaria host's task context of a kernel task: counts the progress made.
package com.zentaria.nativeutil.runnable.task;

public class TaskContext {
    private final String name;
    private final int steps;
    private double done;

    public TaskContext(String name, int steps, boolean flag) {
        this.name = name;
        this.steps = steps;
    }

    public void addProgress(double amount) {
        done += amount;
    }
}
