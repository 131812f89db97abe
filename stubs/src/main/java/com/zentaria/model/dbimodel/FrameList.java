// Stand-in for the Zentaria host's list of frames of a model.
package com.zentaria.model.dbimodel;

public class FrameList extends ModelEntityList<Frame> {
    public FrameList(String tag, ModelEntity container) {
        super(tag, container);
    }

    /** Makes a frame of a geometry (its coordinates named after the frame) and adds it. */
    public Frame create(String tag, String geomTag) {
        return add(new Frame(tag, new String[] {"X", "Y", "Z"}, 3));
    }
}
