// Stand-in for the Zentaria host's solver property helpers: which solution of a solver to use, and the error indicator expressions.
package com.zentaria.core.analysis;

import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.StringProp;

import java.util.ArrayList;
import java.util.List;

public final class SolverPropUtil {
    /** Which solution of the solver is used (the last one when none is given). */
    public static ChoiceProp solutionChoice(String defaultValue) {
        return new ChoiceProp("solnum", "Use", defaultValue == null ? "last" : defaultValue, new String[] {"first", "last"},
                new String[] {"First", "Last"});
    }

    /** The error indicator expressions (errorexpr) and whether each is active (errexpractive). */
    public static List<Property> errorIndicatorProps(PropFeature feature, boolean withActive) {
        List<Property> props = new ArrayList<>();
        props.add(new StringProp("errorexpr", "Error_expression", ""));
        if (withActive) {
            props.add(new StringProp("errexpractive", "Active", "on"));
        }
        return props;
    }
}
