// Stand-in for the Zentaria host's list of mesh sequences of a model.
package com.zentaria.model.dbimodel;

public class MeshList<T extends MeshSequence> extends ModelEntityList<T> {
    public MeshList(ModelEntity container) {
        super("mesh", container);
    }

    /** Makes a mesh sequence on the model's geometry sequence geomTag and adds it. */
    @SuppressWarnings("unchecked")
    public MeshSequence create(String tag, String geomTag) {
        return add((T) new MeshSequence(tag, getModel().geom().get(geomTag)));
    }

    /** Marks the sequence to be run when the model is created anew (reset; the stand-in makes no models anew). */
    public void autorunResetSequence(String tag, boolean fast) {
    }
}
