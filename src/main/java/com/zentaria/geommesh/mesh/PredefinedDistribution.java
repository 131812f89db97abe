package com.zentaria.geommesh.mesh;

public class PredefinedDistribution {

    // Relative vertex positions, from 0 to 1, of elemCount elements whose sizes grow from the first to the
    // last element (or, when symmetric, from both ends to the middle) by the element ratio, either as an
    // arithmetic or a geometric sequence.
    static double[] compute(String method, int elemCount, double ratio, boolean reverse, boolean symmetric) {
        boolean geometric = "geometric".equals(method);
        double[] sizes = new double[elemCount];
        int half = (elemCount - 1) / 2;

        for (int i = 0; i < elemCount; ++i) {
            double t;
            if (symmetric) {
                t = half > 0 ? (double) Math.min(i, elemCount - 1 - i) / (double) half : 0.0D;
            } else {
                t = elemCount > 1 ? (double) i / (double) (elemCount - 1) : 0.0D;
            }

            sizes[i] = geometric ? Math.pow(ratio, t) : 1.0D + (ratio - 1.0D) * t;
        }

        double total = 0.0D;
        for (int i = 0; i < elemCount; ++i) {
            total += sizes[i];
        }

        double[] positions = new double[elemCount + 1];
        double sum = 0.0D;
        for (int i = 0; i < elemCount; ++i) {
            positions[i] = sum / total;
            sum += sizes[i];
        }
        positions[elemCount] = 1.0D;

        if (reverse) {
            double[] reversed = new double[elemCount + 1];
            for (int k = 0; k <= elemCount; ++k) {
                reversed[k] = 1.0D - positions[elemCount - k];
            }
            positions = reversed;
        }

        return positions;
    }
}
