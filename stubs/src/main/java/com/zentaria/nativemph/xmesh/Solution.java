// Stand-in for the Zentaria host's solution vector: no solver ran, so it holds no values.
package com.zentaria.nativemph.xmesh;

public class Solution {
    public int getLength() { return 0; }
    public int getSolutionCount() { return 0; }
    public double[] getData() { return new double[0]; }
}
