// Stand-in for the Zentaria host's defeaturing feature: a geometry feature whose detail selection lists what it found, with actions that delete it.
package com.zentaria.model.dbimodel;

import com.zentaria.model.operations.IGeomOperation;

public class GeomDefeature extends GeomFeature {
    GeomDefeature(String tag, IGeomOperation operation, String operationId) {
        super(tag, operation, operationId);
    }

    /** Adds a Delete feature after this one that deletes the selected details. */
    public GeomFeature delete(String tag) {
        return deleteGroups(tag, false);
    }

    /** Adds a Delete feature after this one that deletes all the details found. */
    public GeomFeature deleteAll(String tag) {
        return deleteGroups(tag, true);
    }

    private GeomFeature deleteGroups(String tag, boolean all) {
        GeomObjectGroupSelection d = detail();
        GeomFeature del = getSequence().feature().createAfter(tag, "Delete", tag());
        GeomObjectSelection input = del.selection("input");
        input.init(d.getDim());
        for (String obj : d.objects()) {
            input.add(obj, all ? d.allEntities(obj) : d.entities(obj));
        }
        return del;
    }
}
