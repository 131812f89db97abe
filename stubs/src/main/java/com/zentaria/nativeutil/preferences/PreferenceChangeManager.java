// Stand-in for the Zentaria host's preference change manager: no preference changes in the stand-in, so no listener is kept or told.
package com.zentaria.nativeutil.preferences;

public class PreferenceChangeManager {
    public void addListener(String preference, PreferenceChangeListener listener) {
    }

    public void removeListener(String preference, PreferenceChangeListener listener) {
    }
}
