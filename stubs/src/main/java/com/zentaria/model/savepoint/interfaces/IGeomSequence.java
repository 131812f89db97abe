// Stand-in for the Zentaria host's geometry sequence as its coordinates are named: its space dimension.
package com.zentaria.model.savepoint.interfaces;

public interface IGeomSequence {
    int getSDim();
}
