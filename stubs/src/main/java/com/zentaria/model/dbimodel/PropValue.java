// Stand-in for the Zentaria host's property value: a feature's property as the model holds it (live, or a copy of the value at a change).
package com.zentaria.model.dbimodel;

import com.zentaria.nativeutil.constants.ParamEvaluator;
import com.zentaria.nativeutil.properties.EvaluationContext;
import com.zentaria.nativeutil.properties.ExpressionArrayProp;
import com.zentaria.nativeutil.properties.Property;

public class PropValue extends ModelEntity {
    private final Property property;
    private final String[][] value;
    private int compositeIndex;

    /** The value of a feature's property; with value null it reads the property's current value. */
    public PropValue(PropFeature feature, Property property, String[][] value) {
        super(property.getName());
        this.container = feature;
        this.property = property;
        this.value = value;
    }

    public Property getProperty() {
        return property;
    }

    public String getPropertyName() {
        return property.getName();
    }

    public String[][] getStringMatrix() {
        return value != null ? value : property.getStringMatrix();
    }

    public double getDoubleValue() {
        return getDoubleArrayValue()[0];
    }

    public double[] getDoubleArrayValue() {
        if (value == null) {
            return property.getDoubleArray();
        }
        double[][] m = getDoubleMatrixValue();
        return m.length == 0 ? new double[0] : m[0];
    }

    public double[][] getDoubleMatrixValue() {
        if (value == null) {
            return property.getDoubleMatrix();
        }
        Model m = getModel();
        double[][] d = new double[value.length][];
        for (int r = 0; r < value.length; r++) {
            d[r] = new double[value[r].length];
            for (int c = 0; c < value[r].length; c++) {
                d[r][c] = ParamEvaluator.evaluate(value[r][c], m == null ? null : m.param().values(), null);
            }
        }
        return d;
    }

    public String[] getStringArray() {
        String[][] m = getStringMatrix();
        return m.length == 0 ? new String[0] : m[0].clone();
    }

    /** The selection the property holds (the feature's selection of that name). */
    public Selection getSelectionRaw() {
        return ((PropFeature) getContainer()).selection(getPropertyName());
    }

    /** The entity the reference property's value names. */
    public ModelEntity getReference() {
        return ((PropFeature) getContainer()).getPropertyReference(getPropertyName());
    }

    /** Evaluates the value again (after something it depends on changed); an invalid value throws. */
    public void internalReEvaluate() {
        if (property instanceof ExpressionArrayProp) { // expressions in curve parameters evaluate on their own
            ((ExpressionArrayProp) property).evaluate(new EvaluationContext());
        } else if (value == null) {
            property.getDoubleMatrix();
        } else {
            getDoubleMatrixValue();
        }
    }

    /** Which part of a composite value is in use (0: the first; the stand-in's values have one part). */
    public int getCompositeIndex() {
        return compositeIndex;
    }

    public void setCompositeIndex(int index) {
        compositeIndex = index;
    }

    /** Sets the property's value. */
    public void setValue(String value) {
        ((PropFeature) getContainer()).set(getPropertyName(), value);
    }
}
