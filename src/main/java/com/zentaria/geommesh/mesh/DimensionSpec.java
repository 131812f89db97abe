package com.zentaria.geommesh.mesh;

/**
 * Holds an array of values, its length and one extra value.
 */
public class DimensionSpec {
	public final int count;
	public final double[] values;
	public final double value;

	public DimensionSpec(double[] _values, double _value) {
		// count always equals values.length and is fixed at construction; a null array throws
		// here.
		count = _values.length;
		values = _values;
		value = _value;
	}

}
