// Stand-in for the Zentaria host's progress task: run() does the import at once, in the calling thread.
package com.zentaria.nativeutil.runnable;

public abstract class ProgressTask implements ProgressListener {
    private final ProgressItem[] items;
    private String message;

    protected ProgressTask(ProgressItem[] items) {
        this.items = items;
    }

    public void run() {
        runImport();
    }

    protected abstract void runImport();

    @Override
    public void setMessage(String message) {
        this.message = message;
    }
}
