// Stand-in for the Zentaria host's coupling operation helpers.
package com.zentaria.model.operations.cpl;

import com.zentaria.model.dbimodel.Cpl;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.Property;

import java.util.Vector;

public class CplOperation {
    /** One group with the title and the names of the operator's properties. */
    public static Vector<Vector<String>> getStdPropGroups(Cpl feature, String title) {
        Vector<String> group = new Vector<>();
        group.add(title);
        group.add("true");
        group.add("true");
        if (feature != null && feature.getOperation() instanceof ICplOperation) {
            PropSet set = ((ICplOperation) feature.getOperation()).getPropSet();
            if (set != null) {
                for (Property p : set.getAllProperties()) {
                    group.add(p.getName());
                }
            }
        }
        Vector<Vector<String>> groups = new Vector<>();
        groups.add(group);
        return groups;
    }
}
