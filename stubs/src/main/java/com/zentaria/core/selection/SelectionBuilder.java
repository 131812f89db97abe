// Stand-in for the Zentaria host's selection builder: the color property block of selections.
package com.zentaria.core.selection;

import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.operations.IPropBlock;
import com.zentaria.model.properties.PropBlock;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.StringProp;

public class SelectionBuilder {
    /** The color block that selections and operations use. */
    public static final ColorBlock COLOR = new ColorBlock();

    /** The color of a selection: none, one of the numbered colors, or a custom color (customcolor: "r,g,b"). */
    public static class ColorBlock extends PropBlock {
        public ColorBlock() {
            super("color", "Color");
        }

        /** Makes the color property (with its custom color sub-property); the set is where it will be registered. */
        public ChoiceProp createColorProp(PropSet propSet, PropFeature feature) {
            String[] values = new String[14];
            String[] names = new String[14];
            values[0] = "none";
            names[0] = "None";
            for (int i = 1; i <= 12; i++) {
                values[i] = Integer.toString(i);
                names[i] = "Color_X#" + i;
            }
            values[13] = "custom";
            names[13] = "Custom";
            ChoiceProp color = new ChoiceProp("color", "Color", "none", values, names);
            color.registerProp("custom", new StringProp("customcolor", "Custom_color", "0,0,0"));
            return color;
        }

        @Override
        public void collectProps(PropSet props, PropFeature feature, IPropBlock.IOperationInformation information) {
            props.registerProp(createColorProp(props, feature));
        }
    }
}
