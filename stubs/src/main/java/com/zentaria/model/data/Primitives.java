// Stand-in for the Zentaria host's kinds of primitive attributes.
package com.zentaria.model.data;

public enum Primitives {
    INT, LONG, DOUBLE, STRING
}
