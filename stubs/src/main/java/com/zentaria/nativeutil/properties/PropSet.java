// Stand-in for the Zentaria host's property set: holds the properties that an operation registers and evaluates their values.
package com.zentaria.nativeutil.properties;

import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropSet extends Property {
    private final Map<String, Property> properties = new LinkedHashMap<>();
    private PropFeature feature;

    public PropSet(String name, String description) {
        super(name, description, new String[0][], null);
    }

    public void registerProp(Property p) {
        p.parent = this;
        add(p);
    }

    /** Adds a property without making this set its parent (a choice's set of all its sub-properties). */
    void add(Property p) {
        properties.put(p.getName(), p);
    }

    /**
     * Registers a property that can be switched off (then the value comes from elsewhere, as the label says): with it an
     * on/off property named name + "active", on by default when the flag is set; the side effect goes on both.
     */
    public void registerProp(Property p, SideEffect effect, boolean flag, String label) {
        p.addSideEffect(effect);
        registerProp(p);
        Property active = new BooleanProp(p.getName() + "active", label, flag);
        active.addSideEffect(effect);
        registerProp(active);
    }

    /** The GUI group of the properties registered next (not drawn, so not kept). */
    public void setCurrentGroupDescription(String description) {
    }

    @Override
    public PropSet getPropSet() {
        return this;
    }

    /** The property of this set with the given name, or null. */
    public Property getProperty(String name) {
        return properties.get(name);
    }

    /** The names of the properties registered in this set, in order. */
    public String[] getNames() {
        return properties.keySet().toArray(new String[0]);
    }

    /** The property with the given name in this set or nested in its properties (sets, choices), or null. */
    public Property getFromAllProperty(String name) {
        Property p = properties.get(name);
        if (p != null) {
            return p;
        }
        for (Property q : properties.values()) {
            if ((p = q.findNested(name)) != null) {
                return p;
            }
        }
        return null;
    }

    @Override
    Property findNested(String name) {
        return getFromAllProperty(name);
    }

    /** Every property of this set and the properties nested in them, in order. */
    @Override
    public Property[] getAllProperties() {
        List<Property> all = new ArrayList<>();
        collectNested(all);
        return all.toArray(new Property[0]);
    }

    @Override
    void collectNested(List all) {
        for (Property p : properties.values()) {
            if (!(p instanceof PropSet) && !all.contains(p)) {
                all.add(p);
            }
            p.collectNested(all);
        }
    }

    /** A nested set by name; for a choice, the set of its sub-properties. */
    public PropSet getPropSet(String name) {
        Property p = properties.get(name);
        return p instanceof ChoiceProp ? p.getPropSet() : (PropSet) p;
    }

    public PropCheck getCheck(String name) {
        return existing(name).getCheck();
    }

    public String getString(String name) {
        return existing(name).getString();
    }

    public String[] getStringArray(String name) {
        return existing(name).getStringArray();
    }

    public double getDouble(String name) {
        return existing(name).getDouble();
    }

    public int getInt(String name) {
        return existing(name).getInt();
    }

    public boolean getBoolean(String name) {
        return existing(name).getBoolean();
    }

    public void set(String name, String value) {
        existing(name).set(value);
    }

    public void set(String name, String[] value) {
        existing(name).set(value);
    }

    Property existing(String name) {
        Property p = getFromAllProperty(name);
        if (p == null) {
            throw new FlException("Unknown_property_X#" + name).addParameterPair("property", name);
        }
        return p;
    }

    /** Hands the values of the properties (all but the excluded ones) to kernel options: numbers evaluated, others as strings. */
    public void toProp(GeomBuildOptions options) {
        toProp(options, new ArrayList<String>());
    }

    public void toLibProp(MeshLog log, String[] excluded) {
        toProp(log, Arrays.asList(excluded));
    }

    public void toProp(GeomBuildOptions options, List<String> excluded) {
        for (Property p : getAllProperties()) {
            if (excluded.contains(p.getName())) {
                continue;
            }
            String[][] m = p.getStringMatrix();
            boolean scalar = m.length == 1 && m[0].length == 1;
            if (p.isNumeric()) {
                if (scalar) {
                    options.setDouble(p.getName(), p.getDouble());
                } else if (m.length == 1) {
                    options.setDoubleArray(p.getName(), p.getDoubleArray());
                } else {
                    options.setDoubleMatrix(p.getName(), p.getDoubleMatrix());
                }
            } else if (scalar) {
                options.setString(p.getName(), m[0][0]);
            } else {
                options.setStringArray(p.getName(), p.getStringArray());
            }
        }
    }

    /** The host's link from a feature to its property set. */
    public void setFeature(PropFeature feature) {
        this.feature = feature;
    }

    @Override
    public PropFeature getFeature() {
        return feature != null || parent == null ? feature : parent.getFeature();
    }
}
