// Stand-in for the Zentaria host's element feature: a field or record of an element's syntax, with its values.
package com.zentaria.model.dbimodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ElemFeature {
    /** The fields (by name) or positions (in order) of an element or record. */
    public static class List {
        private final ArrayList<ElemFeature> items = new ArrayList<>();
        private final boolean positional;

        List(boolean positional) {
            this.positional = positional;
        }

        /** A field: (name, type); a position: (type, value). */
        public ElemFeature create(String first, String second) {
            ElemFeature f = positional ? new ElemFeature(null, first, second) : new ElemFeature(first, second, null);
            items.add(f);
            return f;
        }

        /** A position of the given type. */
        public ElemFeature create(String type) {
            ElemFeature f = new ElemFeature(null, type, null);
            items.add(f);
            return f;
        }

        @Override
        public String toString() {
            return items.toString();
        }
    }

    private final String name;
    private final String type;
    private final String value;
    private final Map<String, String> values = new LinkedHashMap<>();
    private final List fields = new List(false);
    private final List positions = new List(true);

    ElemFeature(String name, String type, String value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public List field() {
        return fields;
    }

    public List pos() {
        return positions;
    }

    public void set(String name, String value) {
        values.put(name, value);
    }

    @Override
    public String toString() {
        return (name != null ? name + ":" : "") + type + (value != null ? "=" + value : "") + (values.isEmpty() ? "" : values)
                + (fields.items.isEmpty() ? "" : fields) + (positions.items.isEmpty() ? "" : positions);
    }
}
