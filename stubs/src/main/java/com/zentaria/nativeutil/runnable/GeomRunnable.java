// Stand-in for the Zentaria host's kernel work item: run() does the work at once, in the calling thread; progress is not shown.
package com.zentaria.nativeutil.runnable;

public class GeomRunnable {
    public GeomRunnable() {
    }

    public GeomRunnable(GeomRunnable parent, String name, boolean flag) {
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
    }

    public void setStepSize(double stepSize) {
    }

    public boolean isModal() { return false; }
    public boolean isCancelable() { return false; }
    public boolean isCancellable() { return false; }
    public boolean isExclusive() { return false; }
    public boolean isSynchronous() { return true; }
    public boolean isInterruptible() { return false; }
    public boolean requiresMainThread() { return false; }
}
