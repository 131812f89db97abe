// Stand-in for the Zentaria host's string-or-integer property: a value of its string property or of its integer alternative.
package com.zentaria.nativeutil.properties;

public class StringOrIntProp extends Property {
    private final Property stringProp;
    private Property intAlternative;

    public StringOrIntProp(Property stringProp) {
        super(stringProp.getName(), stringProp.getDescription(), stringProp.getStringMatrix(), stringProp.getCheck());
        this.stringProp = stringProp;
    }

    public void setIntAlternative(Property prop) {
        intAlternative = prop;
    }

    /** A value is valid when the string property or the integer alternative accepts it. */
    @Override
    protected void validate(String[][] v) {
        try {
            validate(v, stringProp.getCheck());
        } catch (RuntimeException e) {
            if (intAlternative == null) {
                throw e;
            }
            intAlternative.validate(v);
        }
    }
}
