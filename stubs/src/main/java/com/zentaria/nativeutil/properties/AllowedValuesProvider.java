// Stand-in for the Zentaria host's allowed values provider: a check that lists the values it allows.
package com.zentaria.nativeutil.properties;

public interface AllowedValuesProvider {
    String[] getAllowedValues();
}
