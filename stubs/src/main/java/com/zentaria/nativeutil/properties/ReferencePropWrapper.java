// Stand-in for the Zentaria host's reference property wrapper: a tag of a model entity, or one of the fixed values of a fallback property.
package com.zentaria.nativeutil.properties;

public class ReferencePropWrapper extends Property implements PropertyBinding {
    /** The property whose check accepts the tags of the entities that can be referred to. */
    private Property reference;
    /** The property whose check accepts the fixed values ("none", "this", ...), when there is one. */
    private Property fallback;

    public ReferencePropWrapper(Property prop) {
        super(prop.getName(), prop.getDescription(), prop.getStringMatrix(), new CheckList(prop.getCheck()));
        reference = prop;
    }

    /** The property whose check accepts the tags of the entities that can be referred to. */
    public Property getReference() {
        return reference;
    }

    /** The property of fixed values; its value becomes the default when the reference has none. */
    public void setFallback(Property prop) {
        fallback = prop;
        String v = getString();
        if (v == null || v.isEmpty()) {
            initValue(prop.getStringMatrix());
        }
    }

    public void setFallbackProp(Property prop) {
        setFallback(prop);
    }

    public void setStringProp(Property prop) {
        setFallback(prop);
    }

    public void setBaseProp(Property prop) {
        setFallback(prop);
    }

    /** The property of the entity references; the property this one was made from becomes the fallback.
     *  The check list then holds the fallback's check first and the reference's check second. */
    public void setReference(Property prop) {
        if (fallback == null) {
            fallback = reference;
        }
        reference = prop;
        setCheck(new CheckList(fallback.getCheck(), prop.getCheck()) {
            /** The fixed values followed by the tags that can be referred to. */
            @Override
            public String[] getAllowedValues() {
                java.util.List<String> all = new java.util.ArrayList<>();
                for (PropCheck c : getChecks()) {
                    if (c.getAllowedValues() != null) {
                        all.addAll(java.util.Arrays.asList(c.getAllowedValues()));
                    }
                }
                return all.toArray(new String[0]);
            }
        });
    }

    @Override
    protected void validate(String[][] v) {
        if (fallback != null && fallback.getCheck() != null) {
            boolean fixed;
            try {
                validate(v, fallback.getCheck());
                fixed = true;
            } catch (RuntimeException e) {
                fixed = false;
            }
            if (fixed) {
                return;
            }
            validate(v, reference.getCheck());
            return;
        }
        validate(v, getCheck());
    }

    /** Whether the value is one of the fallback's fixed values (then it names no entity). */
    public boolean isFixedValue(String v) {
        if (fallback == null || fallback.getCheck() == null) {
            return false;
        }
        try {
            validate(new String[][] {{v}}, fallback.getCheck());
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
