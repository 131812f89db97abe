// Stand-in for the Zentaria host's file resource of a model.
package com.zentaria.model.dbimodel;

public class FileResource extends ModelEntity {
    public FileResource(String tag) {
        super(tag);
    }

    /** Links the resource to the resource of the model it was copied from. */
    public void setResourceParent(FileResource parent) {
    }
}
