// Stand-in for the Zentaria host's progress item: a piece of work whose status is shown and which can be canceled.
package com.zentaria.nativeutil.runnable;

public interface ProgressItem {
    void cancel();

    String getDisplayStatus();
}
