// Stand-in for the Zentaria host's native geometry object (the base of the kernel's geometry objects).
package com.zentaria.nativeutil;

public class NativeGeom extends NativeObject implements GeomResult {
    public NativeGeom(String record) {
        super(record);
    }
}
