// Stand-in for the Zentaria host's solver property helpers: which solution of a solver to use, and the error indicator expressions.
package com.zentaria.core.analysis;

import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.IntArrayProp;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.nativeutil.properties.VectorProp;

import java.util.ArrayList;
import java.util.List;

public final class SolverPropUtil {
    /**
     * Which solution of the solver is used (the last one when none is given): the first, the last, all of them weighted
     * (weights), or the ones given (adapsolnum) weighted.
     */
    public static ChoiceProp solutionChoice(String defaultValue) {
        ChoiceProp solnum = new ChoiceProp("solnum", "Use", defaultValue == null ? "last" : defaultValue,
                new String[] {"first", "last", "sum", "manual"}, new String[] {"First", "Last", "Sum", "Manual"});
        solnum.registerProp(new String[] {"sum", "manual"}, new VectorProp("weights", "Weights", "1"));
        solnum.registerProp("manual", new IntArrayProp("adapsolnum", "Solution_numbers", new int[] {1}));
        return solnum;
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
