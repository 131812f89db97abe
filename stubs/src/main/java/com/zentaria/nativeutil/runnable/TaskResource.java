// Stand-in for the Zentaria host's resource that a native task works on (an ECAD file).
package com.zentaria.nativeutil.runnable;

public interface TaskResource {
}
