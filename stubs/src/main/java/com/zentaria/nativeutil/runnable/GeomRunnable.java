// Stand-in for the Zentaria host's kernel work item: run() does the work at once, in the calling thread.
package com.zentaria.nativeutil.runnable;

public class GeomRunnable {
    private final GeomRunnable parent;
    private final String name;
    private double progress;
    private double stepSize = 1.0;

    public GeomRunnable() {
        this(null, null, false);
    }

    public GeomRunnable(GeomRunnable parent, String name, boolean flag) {
        this.parent = parent;
        this.name = name;
    }

    public void run() {
        prepare();
        execute();
    }

    public void prepare() {
    }

    protected void execute() {
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public void setStepSize(double stepSize) {
        this.stepSize = stepSize;
    }

    public boolean isModal() { return false; }
    public boolean isCancelable() { return false; }
    public boolean isCancellable() { return false; }
    public boolean isExclusive() { return false; }
    public boolean isSynchronous() { return true; }
    public boolean isInterruptible() { return false; }
    public boolean requiresMainThread() { return false; }
}
