// Stand-in for the Zentaria host's preference change listener.
package com.zentaria.nativeutil.preferences;

public interface PreferenceChangeListener {
    void preferenceChanged(String preferenceName, String newValue);
}
