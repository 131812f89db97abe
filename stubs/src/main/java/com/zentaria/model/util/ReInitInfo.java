// Stand-in for the Zentaria host's re-initialisation modes.
package com.zentaria.model.util;

public enum ReInitInfo {
    allChildren
}
