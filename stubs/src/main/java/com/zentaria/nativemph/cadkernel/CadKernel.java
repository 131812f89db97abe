// Stand-in for the Zentaria host's CAD kernel loader: there is no CAD kernel to load.
package com.zentaria.nativemph.cadkernel;

public class CadKernel {
    public static void load() {
    }

    public static boolean isLoaded() {
        return false;
    }
}
