// Stand-in for the Zentaria host's task on native resources (ECAD files): run() executes it at once, in the calling thread.
package com.zentaria.nativeutil.runnable;

public abstract class NativeTask {
    private final TaskResource[] resources;
    private String progressMessage;

    protected NativeTask(TaskResource[] resources) {
        this.resources = resources;
    }

    public void run() {
        execute();
    }

    protected abstract void execute();

    public void setProgressMessage(String message) {
        this.progressMessage = message;
    }
}
