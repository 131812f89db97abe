// Stand-in for the Zentaria host's button label item.
package com.zentaria.nativeutil.properties;

public class TextButtonItem extends ButtonItem {
    public TextButtonItem(String label) {
    }
}
