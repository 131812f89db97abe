// Stand-in for the Zentaria host's feature with properties: its operation, status, values (read and set through its property set; a change reaches the operation as a property event), selections, problems and child features.
package com.zentaria.model.dbimodel;

import com.zentaria.model.applapi.UnitConverter;
import com.zentaria.model.data.Node;
import com.zentaria.model.data.events.NODE_EVENT_TYPES;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.IOperation;
import com.zentaria.model.operations.ReferenceArrayPropCheck;
import com.zentaria.model.operations.ReferenceArrayProperty;
import com.zentaria.model.operations.ReferencePropCheck;
import com.zentaria.model.operations.ReferenceProperty;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.model.util.EventWrapper;
import com.zentaria.model.util.IParamDatabase;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.ReferencePropWrapper;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropFeature extends ModelEntity {
    private static int nextId = 1;

    private final IOperation operation;
    private final String operationId;
    private final int id = nextId++;
    private PropSet propSet;
    private boolean initializing;
    private boolean active = true;
    private FEATURE_STATUS status = FEATURE_STATUS.EDITED;
    private String[] messages;
    private final Map<String, Selection> selections = new LinkedHashMap<>();
    private final Node node = new Node("feature");
    private long hashKey;
    private long cacheTagImported;
    private String key = "";
    private long stateKey;
    /** Per reference property, the tag and the entity it was resolved to (the host's reference property holds its entity). */
    private final Map<String, Object[]> references = new LinkedHashMap<>();

    public PropFeature(String tag, IOperation operation) {
        this(tag, operation, operation == null ? null : operation.getID());
    }

    public PropFeature(String tag, IOperation operation, String operationId) {
        super(tag);
        this.operation = operation;
        this.operationId = operationId;
    }

    public IOperation getOperation() {
        return operation;
    }

    /** The operation id the feature was created with. */
    public String getOperationID() {
        return operationId;
    }

    /** A number that identifies the feature in the model (the host's own numbering). */
    public int getId() {
        return id;
    }

    /** Links the property set that the operation made to this feature (the host's own use). */
    public void setPropSet(PropSet propSet) {
        this.propSet = propSet;
        if (propSet != null) {
            propSet.setFeature(this);
        }
    }

    boolean hasPropSet() {
        return propSet != null;
    }

    PropSet propSet() {
        return propSet;
    }

    public void setInitializing(boolean initializing) {
        this.initializing = initializing;
    }

    public boolean isInitializing() {
        return initializing;
    }

    // ---- tree -------------------------------------------------------------------------------

    /** The child features (none unless a subclass holds some). */
    public PropFeatureList<? extends PropFeature> getFeature() {
        return null;
    }

    /** The problems (warnings, errors) of this feature. */
    public PropFeatureList<? extends PropFeature> problem() {
        return null;
    }

    /** The tag of the model node this feature is in. */
    public String model() {
        ModelNode m = getParentModel();
        return m == null ? null : m.tag();
    }

    /** The prefix that names in this feature's scope carry ("" in the model itself). */
    public String scopeDot() {
        ModelNode m = getParentModel();
        return m == null || m instanceof Model ? "" : m.tag() + ".";
    }

    public Node getNode() {
        return node;
    }

    /** The unit converter of the sequence this feature is in (of the model, outside sequences). */
    public UnitConverter getConverter() {
        GeomSequence s = enclosing(GeomSequence.class);
        return s != null ? s.getUnitConverter() : getModel() == null ? null : getModel().getConverter();
    }

    public IParamDatabase getParamDatabaseForEval() {
        return getModel() == null ? null : getModel().param();
    }

    // ---- status -----------------------------------------------------------------------------

    public FEATURE_STATUS getStatus() {
        return status;
    }

    public FEATURE_STATUS getBuildStatus() {
        return status;
    }

    public void setBuildStatus(FEATURE_STATUS status) {
        this.status = status;
    }

    /** Marks the feature edited: it needs to be built again. */
    public void setEdited() {
        status = FEATURE_STATUS.EDITED;
    }

    public boolean isBuilt() {
        return status.isBuilt();
    }

    public boolean isActive() {
        return active;
    }

    public boolean isActiveFlag() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
        setEdited();
    }

    public void setMessages(String[] messages) {
        this.messages = messages == null ? null : messages.clone();
    }

    public String[] getMessages() {
        return messages == null ? new String[0] : messages.clone();
    }

    /** Whether the feature has problems. */
    public boolean hasProblemFeature() {
        PropFeatureList<? extends PropFeature> p = problem();
        return p != null && p.size() > 0;
    }

    /** Whether the feature or one of its child features has problems. */
    public boolean hasProblem() {
        if (hasProblemFeature()) {
            return true;
        }
        PropFeatureList<? extends PropFeature> children = getFeature();
        if (children != null) {
            for (PropFeature f : children) {
                if (f.hasProblem()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Removes the feature's problems. */
    public void resetProblems() {
        PropFeatureList<? extends PropFeature> p = problem();
        if (p != null) {
            p.clear();
        }
        messages = null;
    }

    // ---- keys -------------------------------------------------------------------------------

    /** A hash of the feature's property values. */
    public long calcPropHashKey() {
        long h = 17;
        if (propSet != null) {
            for (Property p : propSet.getAllProperties()) {
                h = 31 * h + p.getName().hashCode();
                h = 31 * h + Arrays.deepHashCode(p.getStringMatrix());
            }
        }
        return h;
    }

    public long getHashKey() {
        return hashKey;
    }

    public void setHashKey(long hashKey) {
        this.hashKey = hashKey;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** A key of the feature's current state: its tag, operation and property values. */
    public String generateKey() {
        return tag() + ":" + operationId + ":" + Long.toHexString(calcPropHashKey());
    }

    public void saveStateKey() {
        stateKey = calcPropHashKey();
    }

    public boolean isStateKeyChanged() {
        return stateKey != calcPropHashKey();
    }

    public long getCacheTagImported() {
        return cacheTagImported;
    }

    public void setCacheTagImported(long cacheTagImported) {
        this.cacheTagImported = cacheTagImported;
    }

    // ---- properties -------------------------------------------------------------------------

    public boolean hasProperty(String name) {
        return propSet != null && propSet.getFromAllProperty(name) != null;
    }

    /** Whether the feature holds a value for the property. */
    public boolean hasPropValue(String name) {
        return hasProperty(name);
    }

    Property prop(String name) {
        Property p = propSet == null ? null : propSet.getFromAllProperty(name);
        if (p == null) {
            throw new FlException("Unknown_property_X#" + name).addParameterPair("property", name);
        }
        return p;
    }

    /** The feature's value of a property, or null when the feature has no such property. */
    public PropValue getPropValueInternal(String name) {
        return hasProperty(name) ? new PropValue(this, prop(name), null) : null;
    }

    /** The values of all the feature's properties. */
    public List<PropValue> getPropValues() {
        List<PropValue> values = new ArrayList<>();
        if (propSet != null) {
            for (Property p : propSet.getAllProperties()) {
                values.add(new PropValue(this, p, null));
            }
        }
        return values;
    }

    /** The entity that a reference property's value names, resolved by its reference check when first asked for after the
     *  value changed, and then held as the host's reference property holds it (a later change of what the check allows
     *  does not drop it). */
    public ModelEntity getPropertyReference(String name) {
        Property p = prop(name);
        if (p instanceof ReferencePropWrapper && ((ReferencePropWrapper) p).isFixedValue(getString(name))) {
            return null;
        }
        // a wrapper resolves its value by the check of its reference property (the fixed values' check is no reference)
        PropCheck check = p instanceof ReferencePropWrapper ? ((ReferencePropWrapper) p).getReference().getCheck() : p.getCheck();
        while (check instanceof CheckList && ((CheckList) check).getChecks().length == 1) {
            check = ((CheckList) check).getChecks()[0];
        }
        if (!(check instanceof ReferencePropCheck)) {
            throw new FlException("Not_a_reference_property_X#" + name).addParameterPair("property", name);
        }
        Object[] held = references.get(name);
        if (held != null && held[0].equals(getString(name))) {
            return (ModelEntity) held[1];
        }
        ModelEntity entity = ((ReferencePropCheck) check).resolveEntity(getString(name));
        references.put(name, new Object[] {getString(name), entity});
        return entity;
    }

    /** The entities that a reference array property's values name, resolved by its check. */
    public List<ModelEntity> getReferenceArray(String name) {
        PropCheck check = prop(name).getCheck();
        if (!(check instanceof ReferenceArrayPropCheck)) {
            throw new FlException("Not_a_reference_property_X#" + name).addParameterPair("property", name);
        }
        List<ModelEntity> list = ((ReferenceArrayPropCheck) check).resolveEntities(getStringArray(name));
        return list == null ? Collections.emptyList() : list;
    }

    /** The host's notice that a property of the feature changed. */
    public void notifyPropertyChanged(PropValue value) {
        setEdited();
    }

    // Builds of sequences in progress: a value set during a build is the build's own (the plug-in's), not the user's edit.
    static int building;

    /**
     * After a value was set, whoever set it: a user's edit (outside a build) marks the feature edited, and a changed value
     * reaches the operation as the host's property event.
     */
    private void changed(String name, String[][] old, Object before) {
        if (initializing) {
            return;
        }
        if (building == 0) {
            setEdited();
        }
        if (!Arrays.deepEquals(old, prop(name).getStringMatrix())) {
            propertyChanged(name, before);
        }
    }

    /**
     * The host after a property (or selection) of a feature changed: of a geometry feature, the property event that the
     * operation's handler on its feature receives, then the notice to the operation; the event handlers registered for
     * the change (EventManagerWrapper) get it.
     */
    public void propertyChanged(String prop, Object before) {
        Object after = eventValue(prop);
        if (operation instanceof IGeomOperation) {
            IGeomOperation op = (IGeomOperation) operation;
            op.handlePropertyEvent(new EventWrapper("geom_feat_any_prop_changed", NODE_EVENT_TYPES.PROPERTY, this, prop, before, after),
                    before, after);
            op.notifyPropertyChanged(false, getPropValueInternal(prop));
        }
        if (getModel() != null) {
            getModel().metaUtil().getModelEventManager().propertyChanged(this, prop, before, after);
        }
    }

    /**
     * A property's value as a property event carries it: the entities a reference names (null where the value names none
     * that the reference takes now), the selection, or the value (a PropValue).
     */
    public Object eventValue(String prop) {
        Property p = hasProperty(prop) ? prop(prop) : null;
        try {
            if (p instanceof ReferenceArrayProperty) {
                return new ArrayList<>(getReferenceArray(prop));
            }
            if (p instanceof ReferencePropWrapper || p instanceof ReferenceProperty) {
                return getPropertyReference(prop);
            }
        } catch (FlException e) {
            return null;
        }
        // a value property: the property's value as it is at the event (PrimCircularArc, PrimSpline read a PropValue)
        if (p == null) {
            return prop.equals("selection") ? selection() : selection(prop);
        }
        return p instanceof SelectionProperty ? selection(prop) : new PropValue(this, p, p.getStringMatrix());
    }

    public PropFeature set(String name, String[][] value) {
        String[][] old = prop(name).getStringMatrix();
        Object before = initializing ? null : eventValue(name);
        prop(name).set(value);
        changed(name, old, before);
        return this;
    }

    public PropFeature set(String name, String[] value) {
        String[][] old = prop(name).getStringMatrix();
        Object before = initializing ? null : eventValue(name);
        prop(name).set(value);
        changed(name, old, before);
        return this;
    }

    public PropFeature set(String name, String value) {
        String[][] old = prop(name).getStringMatrix();
        Object before = initializing ? null : eventValue(name);
        prop(name).set(value);
        changed(name, old, before);
        return this;
    }

    public PropFeature set(String name, double value) {
        return set(name, str(value));
    }

    public PropFeature set(String name, double[] value) {
        return set(name, Arrays.stream(value).mapToObj(PropFeature::str).toArray(String[]::new));
    }

    public PropFeature set(String name, double[][] value) {
        return set(name, Arrays.stream(value).map(r -> Arrays.stream(r).mapToObj(PropFeature::str).toArray(String[]::new))
                .toArray(String[][]::new));
    }

    public PropFeature set(String name, int value) {
        return set(name, Integer.toString(value));
    }

    public PropFeature set(String name, int[] value) {
        return set(name, Arrays.stream(value).mapToObj(Integer::toString).toArray(String[]::new));
    }

    public PropFeature set(String name, boolean value) {
        if ("active".equals(name) && !hasProperty(name)) {
            setActive(value);
            return this;
        }
        return set(name, value ? "on" : "off");
    }

    public PropFeature set(String name, boolean[] value) {
        String[] v = new String[value.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = value[i] ? "on" : "off";
        }
        return set(name, v);
    }

    /** Sets a value as set() does, without an entry in the model's history. */
    public void setWithoutLogging(String name, boolean value) {
        set(name, value);
    }

    public PropFeature setIndex(String name, String value, int index) {
        String[] v = getStringArray(name);
        if (index >= v.length) {
            v = Arrays.copyOf(v, index + 1);
        }
        v[index] = value;
        return set(name, v);
    }

    public PropFeature setIndex(String name, double value, int index) {
        return setIndex(name, str(value), index);
    }

    public String getString(String name) {
        return prop(name).getString();
    }

    public String getString(String name, int index) {
        String[] v = prop(name).getStringArray();
        String fill = prop(name).elementDefault();
        return index >= v.length && fill != null ? fill : v[index];
    }

    public String[] getStringArray(String name) {
        return prop(name).getStringArray();
    }

    public String[][] getStringMatrix(String name) {
        return prop(name).getStringMatrix();
    }

    public double getDouble(String name) {
        return prop(name).getDouble();
    }

    public double getDouble(String name, int index) {
        return prop(name).getDoubleArray()[index];
    }

    public double[] getDoubleArray(String name) {
        return prop(name).getDoubleArray();
    }

    public double[][] getDoubleMatrix(String name) {
        return prop(name).getDoubleMatrix();
    }

    public int getInt(String name) {
        return (int) Math.round(getDouble(name));
    }

    public int[] getIntArray(String name) {
        return Arrays.stream(getDoubleArray(name)).mapToInt(d -> (int) Math.round(d)).toArray();
    }

    public boolean getBoolean(String name) {
        if ("active".equals(name) && !hasProperty(name)) {
            return active;
        }
        return prop(name).getBoolean();
    }

    public boolean[] getBooleanArray(String name) {
        String[] v = getStringArray(name);
        boolean[] b = new boolean[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = "on".equals(v[i]) || "true".equals(v[i]) || "1".equals(v[i]);
        }
        return b;
    }

    // ---- selections -------------------------------------------------------------------------

    /** The feature's own selection (the entities it applies to). */
    public Selection selection() {
        return selection("");
    }

    /** The selection that a selection property of the feature holds. */
    public Selection selection(String name) {
        Selection s = selections.get(name);
        if (s == null) {
            s = newSelection(name);
            s.container = this;
            Property p = propSet == null ? null : propSet.getFromAllProperty(name);
            if (p instanceof SelectionProperty) {
                s.setSelectionFilter(((SelectionProperty) p).getSelectionFilter());
            }
            selections.put(name, s);
        }
        return s;
    }

    /** Makes the selection held under a name; subclasses make their own kind. */
    protected Selection newSelection(String name) {
        return new LocalSelection(name);
    }

    /** The names of the selections the feature holds. */
    public String[] selectionNames() {
        return selections.keySet().toArray(new String[0]);
    }

    /** Runs the feature's operation's data import (features whose operations import data override this). */
    public void importData() {
        throw new FlException("Operation_has_no_data_import#" + operationId);
    }

    static String str(double d) {
        return d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
    }

    /** Sets the status without the host's generation bookkeeping. */
    public void setBuildStatusGen(FEATURE_STATUS status) {
        setBuildStatus(status);
    }

    /** Sets one element of a matrix value (row, column). */
    public PropFeature setIndex(String name, double value, int row, int column) {
        String[][] m = getStringMatrix(name);
        if (row >= m.length) {
            m = Arrays.copyOf(m, row + 1);
        }
        for (int r = 0; r < m.length; r++) {
            if (m[r] == null) {
                m[r] = new String[0];
            }
        }
        if (column >= m[row].length) {
            m[row] = Arrays.copyOf(m[row], column + 1);
        }
        m[row][column] = str(value);
        return set(name, m);
    }

    /** Sets one row of a matrix value. */
    public PropFeature setIndex(String name, String[] row, int index) {
        String[][] m = getStringMatrix(name);
        if (index >= m.length) {
            m = Arrays.copyOf(m, index + 1);
        }
        m[index] = row.clone();
        for (int r = 0; r < m.length; r++) {
            if (m[r] == null) {
                m[r] = new String[0];
            }
        }
        return set(name, m);
    }

    public PropFeature setIndex(String name, double[] row, int index) {
        return setIndex(name, Arrays.stream(row).mapToObj(PropFeature::str).toArray(String[]::new), index);
    }
}
