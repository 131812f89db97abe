// Stand-in for the Zentaria host's CAD kernel utilities: no CAD kernel runs, so nothing is ever canceled.
package com.zentaria.nativejni.cad;

public class FlCadUtil {
    public static void checkUserCancel() {
    }
}
