// Stand-in for the Zentaria host's empty check: accepts every value.
package com.zentaria.nativeutil.properties;

public class NoCheck extends PropCheck {
}
