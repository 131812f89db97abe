// Stand-in for the Zentaria host's geometry object selection filter: objects, or entities of given dimensions, of a geometry sequence.
package com.zentaria.model.selections;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomSequence;

public class GeomObjectSelectionFilter extends SelectionFilterAdapter {
    /** Kinds of selection the filter allows besides the plain one. */
    public enum Type {
        ENTITIESONLY, ALLOWGEOMOBJECT, VIRTUALGEOMETRY
    }

    protected final GeomSequence sequence;
    protected final GeomFeature feature;
    private final int[] allowedEDims;
    private final Type[] types;
    private final boolean allowObjects;

    /** Whole objects of the sequence. */
    public GeomObjectSelectionFilter(GeomSequence sequence) {
        this(sequence, null, new int[0], new Type[0], true);
    }

    public GeomObjectSelectionFilter(GeomSequence sequence, GeomFeature feature) {
        this(sequence, feature, new int[0], new Type[0], true);
    }

    /** Entities of the dimensions; objects too when allowObjects. */
    public GeomObjectSelectionFilter(GeomSequence sequence, int[] allowedEDims, boolean allowObjects) {
        this(sequence, null, allowedEDims, new Type[0], allowObjects);
    }

    public GeomObjectSelectionFilter(GeomSequence sequence, GeomFeature feature, int[] allowedEDims) {
        this(sequence, feature, allowedEDims, new Type[0], true);
    }

    public GeomObjectSelectionFilter(GeomSequence sequence, GeomFeature feature, int[] allowedEDims, Type type) {
        this(sequence, feature, allowedEDims, new Type[] {type}, true);
    }

    public GeomObjectSelectionFilter(GeomSequence sequence, GeomFeature feature, int[] allowedEDims, Type[] types) {
        this(sequence, feature, allowedEDims, types, true);
    }

    private GeomObjectSelectionFilter(GeomSequence sequence, GeomFeature feature, int[] allowedEDims, Type[] types,
            boolean allowObjects) {
        this.sequence = sequence;
        this.feature = feature;
        this.allowedEDims = allowedEDims == null ? new int[0] : allowedEDims.clone();
        this.types = types == null ? new Type[0] : types.clone();
        this.allowObjects = allowObjects && !has(Type.ENTITIESONLY);
    }

    private boolean has(Type t) {
        for (Type x : types) {
            if (x == t) {
                return true;
            }
        }
        return false;
    }

    public Type[] getTypes() {
        return types.clone();
    }

    @Override
    public SelectionType[] getAllowedTypes() {
        return allowObjects ? new SelectionType[] {SelectionType.OBJECT, SelectionType.GEOM} : new SelectionType[] {SelectionType.GEOM};
    }

    @Override
    public String[] getAllowedGeometries() {
        return sequence == null ? new String[0] : new String[] {sequence.tag()};
    }

    @Override
    public int[] getAllowedEDims() {
        return allowedEDims.clone();
    }

    /** Only objects of this feature may be selected (null: any); the stand-in restricts no selection by feature. */
    public void setAllowedFeature(String featureTag) {
    }
}
