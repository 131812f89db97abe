// Stand-in for the Zentaria host's progress task: run() does the import at once, in the calling thread; progress is not shown.
package com.zentaria.nativeutil.runnable;

public abstract class ProgressTask implements ProgressListener {
    protected ProgressTask(ProgressItem[] items) {
    }

    public void run() {
        runImport();
    }

    protected abstract void runImport();

    @Override
    public void setMessage(String message) {
    }
}
