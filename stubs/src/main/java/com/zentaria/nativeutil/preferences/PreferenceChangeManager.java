// Stand-in for the Zentaria host's preference change manager: tells the listeners of a preference when it changes.
package com.zentaria.nativeutil.preferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PreferenceChangeManager {
    private final Map<String, List<PreferenceChangeListener>> listeners = new LinkedHashMap<>();

    public void addListener(String preference, PreferenceChangeListener listener) {
        listeners.computeIfAbsent(preference, p -> new ArrayList<>()).add(listener);
    }

    public void removeListener(String preference, PreferenceChangeListener listener) {
        List<PreferenceChangeListener> l = listeners.get(preference);
        if (l != null) {
            l.remove(listener);
        }
    }

    void changed(String preference, String value) {
        for (PreferenceChangeListener l : new ArrayList<>(listeners.getOrDefault(preference, new ArrayList<>()))) {
            l.preferenceChanged(preference, value);
        }
    }
}
