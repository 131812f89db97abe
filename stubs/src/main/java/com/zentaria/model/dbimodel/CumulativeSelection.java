// Stand-in for the Zentaria host's cumulative selection: a named selection of a sequence that features contribute their results to.
package com.zentaria.model.dbimodel;

public class CumulativeSelection extends GeomObjectSelectionFeature {
    public CumulativeSelection(String tag) {
        super(tag, null);
    }

    /** Gathers the contributions: the output selections of the sequence's features whose "contributeto" names this one. */
    public void notifyContributionChanged() {
        GeomSequence seq = getGeom();
        if (seq == null) {
            return;
        }
        int dim = getDim();
        init(dim);
        for (GeomFeature f : seq.features()) {
            if (f.hasProperty("contributeto") && tag().equals(f.getString("contributeto"))) {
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

    /** The host's notice that a feature's reference to the selection changed. */
    public void notifyReferenceChanged() {
        notifyContributionChanged();
    }

    /** The entity dimension the selection is locked to for a contributing feature (-2: not locked). */
    public int getLockedDim(GeomFeature feature) {
        for (GeomFeature f : getGeom().features()) {
            if (f != feature && f.hasProperty("contributeto") && tag().equals(f.getString("contributeto"))
                    && !f.getOutputSelection().isEmpty()) {
                return getDim();
            }
        }
        return -2;
    }
}
