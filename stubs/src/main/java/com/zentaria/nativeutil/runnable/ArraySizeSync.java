// Stand-in for the Zentaria host's progress item interface that CAD importers implement.
package com.zentaria.nativeutil.runnable;

public interface ArraySizeSync extends ProgressItem {
}
