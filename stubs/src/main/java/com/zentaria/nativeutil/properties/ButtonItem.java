// Stand-in for the Zentaria host's button item: a button of a button property (not drawn, so its label is not kept).
package com.zentaria.nativeutil.properties;

public class ButtonItem {
}
