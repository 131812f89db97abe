// Stand-in for the Zentaria host's named selection helpers: whether a model selection is used, and the switch that lets the host change used selections.
package com.zentaria.model.util;

import com.zentaria.model.dbimodel.Model;
import com.zentaria.model.dbimodel.SelectionFeature;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class SelectionModelUtil {
    private static final Set<Model> BYPASSED = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Turns the check that protects used named selections off (bypass) or on for a model.
     * @return whether it was off before
     */
    public static boolean byPassUsedNamedSelectionCheck(Model model, boolean bypass) {
        boolean was = BYPASSED.contains(model);
        if (bypass) {
            BYPASSED.add(model);
        } else {
            BYPASSED.remove(model);
        }
        return was;
    }

    /** Whether a named selection is used by the model's physics (the stand-in's models have none: false). */
    public static boolean isUsedNamedSelection(SelectionFeature selection) {
        return false;
    }
}
