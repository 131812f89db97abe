// Stand-in for the Zentaria host's list of studies of a model.
package com.zentaria.model.dbimodel;

public class StudyList extends ModelEntityList<Study> {
    public StudyList(ModelEntity container) {
        super("study", container);
    }

    public Study create(String tag) {
        return add(new Study(tag));
    }
}
