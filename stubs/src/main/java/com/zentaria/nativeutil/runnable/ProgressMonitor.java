// Stand-in for the Zentaria host's progress monitor: remembers the current step; nothing cancels it here.
package com.zentaria.nativeutil.runnable;

public class ProgressMonitor {
    private static ProgressMonitor current = new ProgressMonitor(null);
    private final String message;

    private ProgressMonitor(String message) {
        this.message = message;
    }

    public static void start(String message, double start, double fraction, String[] args, String title, String detail,
                             double progress, boolean flag1, String label, boolean flag2, boolean flag3) {
        current = new ProgressMonitor(message);
    }

    public static void begin(String message, double start, double fraction, String[] args, String title, String detail,
                             double progress, boolean flag1, String label, boolean flag2, boolean flag3) {
        current = new ProgressMonitor(message);
    }

    public static void finish() {
        current = new ProgressMonitor(null);
    }

    public static ProgressMonitor current() {
        return current;
    }

    public boolean isCanceled() {
        return false;
    }
}
