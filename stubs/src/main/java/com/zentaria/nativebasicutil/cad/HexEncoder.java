// Stand-in for the Zentaria host's hex encoding of file names (UTF-8 bytes as hex digits).
package com.zentaria.nativebasicutil.cad;

import java.nio.charset.StandardCharsets;

public class HexEncoder {
    public static String encode(String text) {
        StringBuilder sb = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
