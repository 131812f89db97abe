// Stand-in for the Zentaria host's button label item.
package com.zentaria.nativeutil.properties;

public class ButtonLabel extends ButtonItem {
    public ButtonLabel(String label) {
    }
}
