// Stand-in for the Zentaria host's 1D geometry object: records the call that made it.
package com.zentaria.nativemph.geom;

public class Geom1 extends Geom {
    private final int dim;

    public Geom1(String record) {
        super(record);
        this.dim = 0;
    }

    public Geom1(int dim, double[] coords) {
        super(record("Geom1", dim, coords));
        this.dim = dim;
        if (dim == 0) {
            withCoordinates(new double[][] {coords.clone()});
        }
    }

    @Override
    public int getSDim() { return 1; }

    @Override
    public int getDim() { return dim; }

    @Override
    public int dimension() { return dim; }

    @Override
    public int getMaxDim() { return dim; }
}
