// Stand-in for the Zentaria host's solution vector: no equations are solved, so it holds no values (a set-up of the variables gives its solutions, with no degrees of freedom).
package com.zentaria.nativemph.xmesh;

public class Solution {
    private final int count;

    public Solution() {
        this(0);
    }

    /** A solution of the given number of solutions (each with no degrees of freedom). */
    public Solution(int count) {
        this.count = count;
    }

    public int getLength() { return 0; }
    public int getSolutionCount() { return count; }
    public double[] getData() { return new double[0]; }
}
