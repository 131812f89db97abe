// Stand-in for the Zentaria host's part instance feature: calls a subsequence (a part), possibly a local copy of it.
package com.zentaria.model.dbimodel;

import com.zentaria.model.operations.IGeomOperation;

public class GeomSubsequenceCallFeature extends GeomFeature {
    private GeomSubsequence localSubsequence;
    private GeomSubsequence storedLocalSubsequence;
    private final ModelParam modelParam = new ModelParam();

    GeomSubsequenceCallFeature(String tag, IGeomOperation operation, String operationId) {
        super(tag, operation, operationId);
    }

    /** Makes a local subsequence (a part of this feature's own) and keeps it. */
    public GeomSubsequence createLocalSubsequence() {
        localSubsequence = new GeomSubsequence("part", getSequence() == null ? 3 : getSequence().getSDim());
        localSubsequence.container = this;
        return localSubsequence;
    }

    public GeomSubsequence getLocalSubsequence() {
        return localSubsequence;
    }

    public void setLocalSubsequence(GeomSubsequence subsequence) {
        localSubsequence = subsequence;
        if (subsequence != null) {
            subsequence.container = this;
        }
    }

    public GeomSubsequence getStoredLocalSubsequence() {
        return storedLocalSubsequence;
    }

    public void setStoredLocalSubsequence(GeomSubsequence subsequence) {
        storedLocalSubsequence = subsequence;
    }

    /** Keeps the local subsequence as the stored one. */
    public void storeLocalSubsequence() {
        storedLocalSubsequence = localSubsequence;
    }

    public void clearExtraAssocIDs() {
        setExtraAssocIDs(null);
    }

    /** The parameters the instance passes to its part. */
    public ModelParam getModelParam() {
        return modelParam;
    }
}
