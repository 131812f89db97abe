// Stand-in for the Zentaria host's empty button arguments: a button with no label items.
package com.zentaria.nativeutil.properties;

public class NoArgs {
}
