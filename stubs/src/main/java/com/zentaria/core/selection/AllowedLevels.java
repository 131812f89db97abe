// Stand-in for the Zentaria host's allowed selection levels: the entity dimensions (-1: objects) an entity level property accepts.
package com.zentaria.core.selection;

import com.zentaria.nativeutil.properties.PropCheck;

public abstract class AllowedLevels extends PropCheck {
    /** The allowed levels. */
    public abstract int[] getAllowedInts();

    /** The descriptions of the allowed levels. */
    public String[] getDescriptions() {
        int[] a = getAllowedInts();
        String[] d = new String[a.length];
        for (int i = 0; i < a.length; i++) {
            d[i] = Integer.toString(a[i]);
        }
        return d;
    }

    @Override
    public boolean isValid(String value) {
        for (int a : getAllowedInts()) {
            if (Integer.toString(a).equals(value.trim())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String[] describeValid() {
        return getDescriptions();
    }
}
