package com.zentaria.geommesh.geom;

/**
 * The helix primitive. Only its type is used here (its output associations are numbered
 * like those of a sweep); it is not registered as an operation.
 */
public abstract class PrimHelix extends GeomPrimFeature {
	public PrimHelix(String type) {
		super(type);
	}
}
