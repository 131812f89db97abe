// Stand-in for the Zentaria host's texts: looks keys up in the resource bundles that plug-ins' resource contributors name.
package com.zentaria.util.methods;

import com.zentaria.util.interfaces.IResourceContributor;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.ServiceLoader;

public final class FlLocale {
    public static Locale getLocale() {
        return Locale.ENGLISH;
    }

    /** The text for a key ("#" marks a literal text); the key itself where no bundle holds it. */
    public static String getString(String key) {
        return lookup(key, false);
    }

    public static String getString(String key, boolean ignored) {
        return lookup(key, false);
    }

    public static String getErrorString(String key) {
        return lookup(key, true);
    }

    /** A user's message: the part after a '%' is a message key and is replaced by its text. */
    public static String localizeErrorAfterPercent(String message) {
        int i = message.indexOf('%');
        return i < 0 ? message : message.substring(0, i) + getErrorString(message.substring(i + 1));
    }

    private static String lookup(String key, boolean error) {
        if (key == null || key.startsWith("#")) {
            return key == null ? null : key.substring(1);
        }
        String[] parts = key.split("#", -1);
        String text = null;
        for (IResourceContributor c : ServiceLoader.load(IResourceContributor.class)) {
            try {
                text = ResourceBundle.getBundle(error ? c.getErrorResource() : c.getResource(), getLocale()).getString(parts[0]);
                break;
            } catch (MissingResourceException e) {
                // not in this contributor's bundle
            }
        }
        if (text == null) {
            return key;
        }
        for (int i = 1; i < parts.length; i++) {
            text = text.replace("{" + (i - 1) + "}", parts[i]);
        }
        return text;
    }
}
