// Stand-in for the Zentaria host's result of a geometry import (the kernel's geometry objects are such results).
package com.zentaria.nativeutil;

public interface GeomResult {
}
