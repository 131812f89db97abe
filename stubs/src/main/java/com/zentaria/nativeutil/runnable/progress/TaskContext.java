// Stand-in for the Zentaria host's progress context of a kernel task: counts the steps done.
package com.zentaria.nativeutil.runnable.progress;

public class TaskContext {
    private final String name;
    private final int steps;
    private double done;

    public TaskContext(String name, int steps, boolean flag) {
        this.name = name;
        this.steps = steps;
    }

    public void advance(double amount) {
        done += amount;
    }
}
