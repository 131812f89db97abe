// Stand-in for the Zentaria host's cumulative selection: a named selection of a sequence that features contribute their results to, at the level they give.
package com.zentaria.model.dbimodel;

public class CumulativeSelection extends GeomObjectSelectionFeature {
    public CumulativeSelection(String tag) {
        super(tag, null);
    }

    /**
     * Gathers the contributions: the output selections of the sequence's features whose "contributeto" names this one,
     * at the level (objects or an entity dimension) that the first contributor's result gives.
     */
    public void notifyContributionChanged() {
        GeomSequence seq = getGeom();
        if (seq == null) {
            return;
        }
        int level = level(null);
        int dim = level == -2 ? getDim() : level;
        init(dim);
        for (GeomFeature f : seq.features()) {
            if (contributes(f)) {
                for (GeomObjectSelectionFeature s : f.getOutputSelection()) {
                    if (s.getDim() == dim) {
                        for (String o : s.objects()) {
                            add(o, s.entities(o));
                        }
                    }
                }
            }
        }
    }

    private boolean contributes(GeomFeature f) {
        return f.hasProperty("contributeto") && tag().equals(f.getString("contributeto")) && !f.getOutputSelection().isEmpty();
    }

    /** The level of the first result contributed by a feature other than the given one (-2: none). */
    private int level(GeomFeature except) {
        for (GeomFeature f : getGeom().features()) {
            if (f != except && contributes(f)) {
                return f.getOutputSelection().get(0).getDim();
            }
        }
        return -2;
    }

    /** The host's notice that a feature's reference to the selection changed. */
    public void notifyReferenceChanged() {
        notifyContributionChanged();
    }

    /** The entity dimension the selection is locked to for a contributing feature: the other contributors' (-2: not locked). */
    public int getLockedDim(GeomFeature feature) {
        return level(feature);
    }
}
