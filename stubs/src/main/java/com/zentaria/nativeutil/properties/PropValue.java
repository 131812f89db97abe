// Stand-in for the Zentaria host's stored property value that a value string is set into (none in the stand-in).
package com.zentaria.nativeutil.properties;

public class PropValue {
}
