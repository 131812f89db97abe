// Stand-in for the Zentaria host's progress monitor: shows no progress; nothing cancels it here.
package com.zentaria.nativeutil.runnable;

public class ProgressMonitor {
    private static final ProgressMonitor CURRENT = new ProgressMonitor();

    public static void start(String message, double start, double fraction, String[] args, String title, String detail,
                             double progress, boolean flag1, String label, boolean flag2, boolean flag3) {
    }

    public static void begin(String message, double start, double fraction, String[] args, String title, String detail,
                             double progress, boolean flag1, String label, boolean flag2, boolean flag3) {
    }

    public static void finish() {
    }

    public static ProgressMonitor current() {
        return CURRENT;
    }

    public boolean isCanceled() {
        return false;
    }
}
