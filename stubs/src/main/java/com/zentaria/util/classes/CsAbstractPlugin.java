// Stand-in for the Zentaria host's plug-in base: the host starts and stops a plug-in through it and takes its log.
package com.zentaria.util.classes;

public abstract class CsAbstractPlugin {
    public enum LogLevel {
        DEBUG, ERROR
    }

    public final void start() throws Exception {
        doStart();
    }

    public final void stop() throws Exception {
        doStop();
    }

    protected abstract void doStart() throws Exception;

    protected abstract void doStop() throws Exception;

    protected void internalLog(LogLevel level, String information, Throwable e) {
        System.err.println("[" + level + "] " + information + (e == null ? "" : ": " + e));
    }
}
