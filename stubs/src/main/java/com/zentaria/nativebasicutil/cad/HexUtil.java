// Stand-in for the Zentaria host's hex helper (UTF-8 bytes as hex digits).
package com.zentaria.nativebasicutil.cad;

public class HexUtil {
    public static String toHex(String text) {
        return HexEncoder.encode(text);
    }
}
