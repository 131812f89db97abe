// Stand-in for the Zentaria host's interface of objects that make copies of themselves.
package com.zentaria.util.interfaces;

public interface FlCloneable {
    FlCloneable clone();
}
