// Stand-in for the Zentaria host's preferences: named values with the host's defaults (output precision 4, automatic render level).
package com.zentaria.nativeutil.preferences;

import com.zentaria.nativeutil.data.RenderLevel;
import com.zentaria.util.exceptions.FlException;

import java.util.LinkedHashMap;
import java.util.Map;

public class Preferences {
    private static final Preferences INSTANCE = new Preferences();

    private final Map<String, String> values = new LinkedHashMap<>();
    private final PreferenceChangeManager changeManager = new PreferenceChangeManager();

    private Preferences() {
        values.put("general.precision.output", "4");
        values.put("geometry.visualization.workplane3dbehaviour", "off");
    }

    public static Preferences getInstance() {
        return INSTANCE;
    }

    /** The level of detail geometry is rendered with. */
    public static RenderLevel getRenderLevel() {
        return RenderLevel.AUTOMATIC;
    }

    private String value(String name) {
        String v = values.get(name);
        if (v == null) {
            throw new FlException("Unknown_preference_X#" + name).addParameterPair("preference", name);
        }
        return v;
    }

    public int getIntegerPreference(String name) {
        return Integer.parseInt(value(name));
    }

    public boolean getBooleanPreference(String name) {
        return "on".equals(value(name)) || "true".equals(value(name));
    }

    public PreferenceChangeManager getPreferenceChangeManager() {
        return changeManager;
    }
}
