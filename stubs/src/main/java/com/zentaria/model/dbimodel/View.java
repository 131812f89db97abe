// Stand-in for the Zentaria host's view of a model: what geometry (and feature) it shows, whether it is current and new (the stand-in draws nothing, so a view keeps only its tag).
package com.zentaria.model.dbimodel;

public class View extends ModelEntity {
    public View(String tag, String geomTag, String featureTag) {
        super(tag);
    }

    public void setCurrent(boolean current) {
    }

    public void setIsNew(boolean isNew) {
    }
}
