// Stand-in for the Zentaria host's collector of mesh size properties along a mesh build.
package com.zentaria.model.operations;

import com.zentaria.util.interfaces.FlCloneable;

public interface IMeshPropCollector extends FlCloneable {
}
