// Stand-in for the Zentaria host's model history: logs the calls that made the model (while enabled).
package com.zentaria.model.dbimodel;

import com.zentaria.model.history.MethodCall;

import java.util.ArrayList;
import java.util.List;

public class History {
    private final List<MethodCall> calls = new ArrayList<>();
    private int disabled;

    public void disable() {
        disabled++;
    }

    public void enable() {
        if (disabled > 0) {
            disabled--;
        }
    }

    public boolean isEnabled() {
        return disabled == 0;
    }

    public void log(MethodCall call) {
        if (disabled == 0) {
            calls.add(call);
        }
    }

    public List<MethodCall> calls() {
        return new ArrayList<>(calls);
    }
}
