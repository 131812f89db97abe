// Stand-in for the Zentaria host's root of a model's data tree. The stand-in keeps no binary form of its models: a copy of a model tree is refused.
package com.zentaria.model.data;

import com.zentaria.util.exceptions.FlException;

public class Root extends Node {
    private Object metaModel;

    public Root() {
        super("root");
    }

    /** The model tree in binary form: not kept by the stand-in, so a copy of a model is refused. */
    public byte[] toBinaryArray() {
        throw new FlException("Model_copy_not_available");
    }

    public static Root readBinary(byte[] data, Object metaModel) {
        throw new FlException("Model_copy_not_available");
    }

    public Object getMetaModel() {
        return metaModel;
    }

    public void setMetaModel(Object metaModel) {
        this.metaModel = metaModel;
    }

    public void setPreInitialize(boolean preInitialize) {
    }

    /** Removes references to nodes that are no longer in the tree (none in the stand-in's trees). */
    public void clearInvalidReferences() {
    }

    public void takeOverFileManager(Root other, boolean flag) {
    }

    public Object getBinaryManager() {
        return null;
    }

    public void setResourceProvider(Object provider) {
    }

    public void lockAllResources() {
    }

    public void finalDispose() {
    }
}
