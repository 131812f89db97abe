// Stand-in for the Zentaria host's sketch snapshot service: what the host asks of the plug-in's snapshot registry (registered with the service registry).
package com.zentaria.model.util;

import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.nativemph.geom.CGHandler;

public interface ISketchSnapshotUtil {
    /** Passes a feature's snapshot to the constraint handler. */
    void updateCGHFeature(CGHandler handler, SketchSnapshotData data, boolean update);

    void applyUpdater(CGHandler handler, SketchSnapshotData data, boolean update);

    void applySymbolUpdater(CGHandler handler, SketchSnapshotData data, boolean update);

    /** Gives the handler the state a feature had after its last build. */
    void restoreCGHandlerAfterBuild(CGHandler handler, SketchSnapshotData data);

    void restoreCGHandlerGeomConstrStatus(CGHandler handler, SketchSnapshotData data);

    void initSnapshotAfterBuildData(CGHandler handler, SketchSnapshotData data);

    /** The drawing edit data of a snapshot, as bytes. */
    byte[] serializeDrawEditData(SketchSnapshotData data);
}
