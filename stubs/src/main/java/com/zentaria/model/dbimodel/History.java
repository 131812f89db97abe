// Stand-in for the Zentaria host's model history: logs the calls that made the model while enabled (the stand-in keeps no history).
package com.zentaria.model.dbimodel;

import com.zentaria.model.history.MethodCall;

public class History {
    public void disable() {
    }

    public void enable() {
    }

    public void log(MethodCall call) {
    }
}
