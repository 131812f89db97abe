// Stand-in for the Zentaria host's progress listener of CAD readers.
package com.zentaria.nativeutil.runnable;

public interface ProgressListener {
    void setMessage(String message);
}
