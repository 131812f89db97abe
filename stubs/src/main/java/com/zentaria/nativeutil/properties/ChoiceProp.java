// Stand-in for the Zentaria host's choice property: a string value out of a fixed list, with sub-properties per choice.
package com.zentaria.nativeutil.properties;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChoiceProp extends StringProp {
    /** The sub-properties registered for each value, and the set of all of them. */
    private final Map<String, PropSet> choiceSets = new LinkedHashMap<>();
    private final PropSet allSubProps;
    private ValueListener licenseCheck;

    public ChoiceProp(String name, String description, String defaultValue, String[] values, String[] descriptions) {
        this(name, description, defaultValue, new PropChoices(values, descriptions));
    }

    public ChoiceProp(String name, String description, String defaultValue, String[] values, String[] descriptions,
            SideEffect... effects) {
        this(name, description, defaultValue, values, descriptions);
        for (SideEffect effect : effects) {
            addSideEffect(effect);
        }
    }

    /** Descriptions made by a string provider (from the sequence's coordinate names, following the pattern). */
    public ChoiceProp(String name, String description, String defaultValue, String[] values, String[] descriptions,
            PropAnnotationInfo.StringProvider descriptionProvider, String pattern) {
        this(name, description, defaultValue, values, descriptions);
        annotate().addStringProvider(descriptionProvider).setDescription(pattern);
    }

    /** Values out of the list that the extra check also accepts. */
    public ChoiceProp(String name, String description, String defaultValue, String[] values, String[] descriptions,
            SideEffect effect, PropCheck check) {
        this(name, description, defaultValue, new CheckList(new PropChoices(values, descriptions), check));
        if (effect != null) {
            addSideEffect(effect);
        }
    }

    public ChoiceProp(String name, String description, String defaultValue, PropCheck check) {
        super(name, description, defaultValue, check);
        allSubProps = new PropSet(name, description);
        allSubProps.parent = this;
    }

    /** Registers a sub-property that belongs to the given value of this choice. */
    public void registerProp(String value, Property prop) {
        getPropSet(value).registerProp(prop);
        allSubProps.add(prop);
    }

    /** As registerProp(value, prop); the flag is the host's GUI setting for the sub-property (not drawn here). */
    public void registerProp(String value, Property prop, boolean flag) {
        registerProp(value, prop);
    }

    /** Registers a sub-property that belongs to each of the given values. */
    public void registerProp(String[] values, Property prop) {
        for (String value : values) {
            registerProp(value, prop);
        }
    }

    /** The sub-properties of one value. */
    public PropSet getPropSet(String value) {
        PropSet set = choiceSets.get(value);
        if (set == null) {
            set = new PropSet(getName() + "_" + value, getDescription());
            set.parent = this;
            choiceSets.put(value, set);
        }
        return set;
    }

    /** The set of all sub-properties of this choice. */
    @Override
    public PropSet getPropSet() {
        return allSubProps;
    }

    /** A listener told of each value that passes the check (the licence check of a source choice). */
    public void setLicenseCheck(ValueListener listener) {
        licenseCheck = listener;
        // the choice's own lists of values are told of a value before they judge it
        PropCheck c = getCheck();
        for (PropCheck p : c instanceof CheckList ? ((CheckList) c).getChecks() : new PropCheck[] {c}) {
            if (p instanceof PropChoices) {
                ((PropChoices) p).valueListener = listener;
            }
        }
    }

    @Override
    protected void validate(String[][] v) {
        super.validate(v);
        if (licenseCheck != null) {
            for (String s : flat(v)) {
                licenseCheck.valueChecked(s);
            }
        }
    }

    public Property getFromAllProperty(String name) {
        return allSubProps.getFromAllProperty(name);
    }

    @Override
    Property findNested(String name) {
        return allSubProps.getFromAllProperty(name);
    }

    @Override
    void collectNested(List all) {
        allSubProps.collectNested(all);
    }
}
