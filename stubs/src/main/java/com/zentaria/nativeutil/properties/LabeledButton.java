// Stand-in for the Zentaria host's button label item.
package com.zentaria.nativeutil.properties;

public class LabeledButton extends ButtonItem {
    public LabeledButton(String label) {
    }
}
