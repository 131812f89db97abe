// Stand-in for the Zentaria host's view of a model: what geometry (and feature) it shows, whether it is current and new.
package com.zentaria.model.dbimodel;

public class View extends ModelEntity {
    private final String geomTag;
    private final String featureTag;
    private boolean current;
    private boolean isNew;

    public View(String tag, String geomTag, String featureTag) {
        super(tag);
        this.geomTag = geomTag;
        this.featureTag = featureTag;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }
}
