// Stand-in for the Zentaria host's native property list: kernel options that primitives and the sketch handler take.
package com.zentaria.nativeutil;

public class NativePropertyList extends GeomBuildOptions {
}
