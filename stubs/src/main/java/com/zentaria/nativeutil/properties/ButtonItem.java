// Stand-in for the Zentaria host's button item: the label of a button.
package com.zentaria.nativeutil.properties;

public class ButtonItem {
    private final String label;

    public ButtonItem(String label) {
        this.label = label;
    }
}
