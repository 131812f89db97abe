// Stand-in for the Zentaria host's composite curve component: a curve operation that can be a part of a composite curve (what the host and the composite call on its parts).
package com.zentaria.model.operations;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.nativemph.geom.CGHandler;
import com.zentaria.util.classes.AuxEntityCount;

import java.nio.ByteBuffer;
import java.util.List;

public interface CompositeCurveComponent {
    /** Which end vertices of a component a change of a property moves. */
    enum VERTEXMOVED {
        NONE, START, END, BOTH
    }

    String getID();

    String getShortName();

    GeomFeature getFeature();

    /** The tag of the component's feature with the tags of the features it is in. */
    String getFullFeatureTag();

    void execute(List<GeomFeatureList> seqFeatLists);

    int getNumberOfSegments();

    AuxEntityCount getNumAuxEntities();

    int[] getSketchAssocID();

    double[][] getVertices();

    double[] getPoint(boolean atEnd);

    double[] getPointIgnoreCheck(boolean atEnd);

    boolean movePoint(double[] point, boolean atEnd);

    boolean canMergeWithSame();

    void compositeCurves(List<CompositeCurveComponent> before, List<CompositeCurveComponent> after);

    List<CompositeCurveComponent> getComponents();

    void initializeCompositeCurveComponent();

    void restrict(int from, int to);

    void reverse();

    void clearHistory();

    void copyHistoryFrom(CompositeCurveComponent other);

    VERTEXMOVED determineIfStartOrEndVertexIsMoved(String propName);

    boolean moveObjectsByTransformingProps(double[] displacement, boolean check);

    boolean scaleObjectsByTransformingProps(double[] factors, boolean check, double[] center, boolean isotropic);

    void prepareSetCGHandlerProperties(CGHandler handler);

    void deserializeDrawEditData(ByteBuffer buffer);
}
