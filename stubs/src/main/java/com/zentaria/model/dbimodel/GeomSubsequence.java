// Stand-in for the Zentaria host's geometry subsequence (a part): a sequence with input and local parameters, called from other sequences through part instances.
package com.zentaria.model.dbimodel;

import com.zentaria.model.util.IParamDatabase;
import com.zentaria.model.util.ReInitInfo;

import java.util.Collection;
import java.util.List;

public class GeomSubsequence extends GeomSequence {
    private final ModelParam inputParam = new ModelParam();
    private final ModelParam localParam = new ModelParam();
    private boolean linked;
    private String entityName;

    public GeomSubsequence(String tag, int sdim) {
        super(tag, sdim);
        setSequenceType(GEOMSEQUENCE_TYPES.SUBSEQUENCE);
    }

    /** The part's input parameters (its arguments). */
    public ModelParam inputParam() {
        return inputParam;
    }

    public ModelParam localParam() {
        return localParam;
    }

    /** The parameters the part's expressions are evaluated with: arguments, then local ones. */
    public IParamDatabase getParamDatabase() {
        ModelParam all = new ModelParam();
        Model m = getModel();
        if (m != null) {
            all.values().putAll(m.param().values());
        }
        all.values().putAll(inputParam.values());
        all.values().putAll(localParam.values());
        return all;
    }

    /** The file the part was loaded from ("" for a part of the model: the stand-in loads no parts from files). */
    public String filename() {
        return "";
    }

    public void setLinked(boolean linked) {
        this.linked = linked;
    }

    public boolean isIndirectlyLinked() {
        return linked;
    }

    @Override
    public String getEntityName() {
        return entityName != null ? entityName : super.getEntityName();
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public GeomFeature getLastFeature() {
        List<GeomFeature> list = feature().geomFeatures();
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** A copy of the part (its parameters and features). */
    public GeomSubsequence geomSubCopy() {
        GeomSubsequence copy = new GeomSubsequence(tag(), getSDim());
        copy.container = container;
        copy.inputParam.values().putAll(inputParam.values());
        copy.localParam.values().putAll(localParam.values());
        copy.createReset(this);
        return copy;
    }

    /** Brings the part's features up to date after a change of what they refer to (they need a rebuild). */
    public void reInitialize(ReInitInfo info) {
        removeDeadReferences(0);
    }

    /** Adds the entities a copy of the part takes with it (the part itself). */
    public void collectObjectsToCopy(Collection<PrimitiveModelEntity> objects, CopyPasteInfo info) {
        objects.add(this);
    }
}
