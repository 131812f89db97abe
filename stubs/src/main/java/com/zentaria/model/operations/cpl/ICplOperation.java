// Stand-in for the Zentaria host's coupling operation: what the host calls on an operation of a coupling operator.
package com.zentaria.model.operations.cpl;

import com.zentaria.model.dbimodel.Cpl;
import com.zentaria.model.dbimodel.Element;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.dbimodel.Selection;
import com.zentaria.model.operations.IOperation;
import com.zentaria.nativeutil.properties.PropSet;

import java.util.Vector;

public interface ICplOperation extends IOperation {
    void initialize(Cpl feature);

    void postCreateInitGUI(Cpl feature);

    PropSet getPropSet();

    String getDescription();

    String getShortName();

    boolean hasSelection();

    boolean isSingleton();

    String[] getAllowedSubOperations();

    /** The element syntax of the operator (what the host hands its solver side). */
    Element toElementSyntax();

    /** Groups of property names: each group is its title, two flags, then the names. */
    Vector<Vector<String>> getPropGroups();

    void addCustomPlotProperties(PropSet props);

    Selection[] getConfirmedSelectionsToPlot(PropSet props, PropFeature feature);

    Selection[][] getFeatureSelectionsToPlot(PropSet props, PropFeature feature);
}
