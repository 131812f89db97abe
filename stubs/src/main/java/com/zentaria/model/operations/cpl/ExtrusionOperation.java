// Stand-in for the Zentaria host's extrusion coupling operator helpers.
package com.zentaria.model.operations.cpl;

import com.zentaria.model.dbimodel.Cpl;
import com.zentaria.model.dbimodel.Element;
import com.zentaria.nativeutil.properties.PropSet;

public class ExtrusionOperation {
    /** The host's own extrusion properties; the stand-in has none that the plug-in reads. */
    public static void addCommonExtrProps(PropSet propSet) {
    }

    /** The element syntax of the operator, to which the caller adds its map fields. */
    public static Element getPartElemSyntax(Cpl feature) {
        return new Element("elcplextr", feature.tag());
    }
}
