// Stand-in for the Zentaria host's list of views of a model.
package com.zentaria.model.dbimodel;

public class ViewList extends ModelEntityList<View> {
    public ViewList(String tag, ModelEntity container) {
        super(tag, container);
    }

    /** Makes a view of a geometry (the work plane feature's plane, when given) and adds it. */
    public View create(String tag, String geomTag, String featureTag) {
        return add(new View(tag, geomTag, featureTag));
    }
}
