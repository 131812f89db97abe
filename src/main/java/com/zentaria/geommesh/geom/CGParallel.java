/*
 * Defines a sketch constraint over one or more straight edges, with a symbol drawn on one edge at
 * a relative position and a sideways offset. createPropSet registers the edge input and three
 * internal symbol properties. collectSnapshotData copies them into a SketchSnapshotData under the
 * same keys that the static setCGHandlerProperties and setCGHandlerSymbolProperties later read and
 * pass to a CGHandler. The update methods go the other way, reading GeomBuildOptions back from the
 * handler into the feature or the snapshot. Whenever the edge selection changes, usesImportedCache
 * keeps the symbol edge among the selected edges.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomObjectSelection;
import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.model.selections.GeomObjectSelectionFilter;
import com.zentaria.model.selections.LinearEntitySelectionFilter;
import com.zentaria.model.util.EventWrapper;
import com.zentaria.nativemph.geom.CGHandler;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.List;

public class CGParallel extends GeomConstraint {
   public CGParallel(String name) {
      super(name);
   }

   @Override
   public PropSet createPropSet(IGeomOperation.SequenceInfo si) {
      PropSet propSet = super.createPropSet(si);
      // The edge filter is not set to single selection, so several straight edges can be chosen,
      // unlike the symbol edge registered below.
      LinearEntitySelectionFilter filter = new LinearEntitySelectionFilter(geomSequence, feature, new int[]{1});
      Property prop = new SelectionProperty("edge", "Straight_edges", filter);
      prop.annotate().primaryInput().constraintInput();
      propSet.registerProp(prop);
      // The symbol edge uses a general object filter set to single selection; usesImportedCache,
      // not this filter, keeps it tied to an edge chosen in "edge".
      GeomObjectSelectionFilter singleEdgeSelectionFilter = new GeomObjectSelectionFilter(geomSequence, new int[]{1}, false);
      singleEdgeSelectionFilter.setSingleSelection(true);
      prop = new SelectionProperty("symboledg", "Edge to which symbol is attached", singleEdgeSelectionFilter);
      prop.annotate().symbolData().internal();
      propSet.registerProp(prop);
      // Defaults are parameter 0.5 along the edge and a displacement of 20;
      // updateSymbolPropertiesFromCGHandler overwrites both from the handler.
      prop = new DoubleProp("symboledgpar", "Symbol position along edge", 0.5D);
      prop.annotate().symbolData().internal();
      propSet.registerProp(prop);
      prop = new DoubleProp("symboledgdispl", "Symbol displacement in left normal direction", 20D);
      prop.annotate().symbolData().internal();
      propSet.registerProp(prop);
      return propSet;
   }

   @Override
   public List<FeatureGroupInfo> getGUIGroupInfoList() {
      List<FeatureGroupInfo> groupInfoList = new ArrayList<>(1);
      groupInfoList.add(new FeatureGroupInfo("Edge_selection", true, true, new String[]{"edge"}));
      return groupInfoList;
   }

   @Override
   protected boolean isDimensionMode() {
      return false;
   }

   @Override
   public String[] getInputPropNames() {
      return new String[]{"edge"};
   }

   @Override
   public String[] getSelPropNames(boolean activeFeaturesOnly) {
      return new String[]{"symboledg", "edge"};
   }

   @Override
   public void handlePropertyEvent(EventWrapper e, Object oldValue, Object newValue) {
      super.handlePropertyEvent(e, oldValue, newValue);
      // The symbol-edge check runs after super has handled the event, and only when the changed
      // property is "edge".
      if("edge".equals(e.getPropName())) {
         usesImportedCache();
      }
   }

   @Override
   public FlException postUpdateInputSelection() {
      // Applies the same symbol-edge rule after an input selection update; returning null signals
      // no error.
      usesImportedCache();
      return null;
   }

   // Moves the symbol onto the first selected edge when it is not attached to one of them.
   private void usesImportedCache() {
      // Nothing changes while either selection selects an invalid object, and nothing changes if
      // the symbol edge already lies within the edge selection.
      if (!feature.selection("symboledg").selectsInvalidObject() && !feature.selection("edge").selectsInvalidObject()) {
         if (!isSelectionContained("symboledg", "edge")) {
            GeomObjectSelection symbolSelection = feature.selection("symboledg");
            GeomObjectSelection edgeSelection = feature.selection("edge");

            // Objects are tried in the order the edge selection returns them. For example, if "g1"
            // yields no entities and "g2" yields {4, 7}, the symbol edge becomes entity 4 of "g2"
            // and the method returns at once.
            for(String objectTag : edgeSelection.objects()) {
               int[] selectedEntities = edgeSelection.entities(objectTag, 1);
               if (selectedEntities.length > 0) {
                  applySelection(symbolSelection, 1, objectTag, new int[]{selectedEntities[0]});
                  return;
               }
            }

            // Reached only when no object in the edge selection returned any entities; the symbol
            // selection is then applied through the three-argument form with no entity array.
            applySelection(symbolSelection, 1, "");
         }
      }

   }

   @Override
   public void prepareSetCGHandlerProperties(CGHandler cgh) {
      this.feature.selection("edge");
   }

   @Override
   public void collectSnapshotData(SketchSnapshotData snapshotData) {
      // These keys must match the ones read by setCGHandlerProperties and
      // setCGHandlerSymbolProperties, or the handler gets no value for them.
      snapshotData.set("edge", this.getSelectionArray("edge"));
      snapshotData.set("symboledg", this.getSelectionArray("symboledg"));
      snapshotData.set("symboledgpar", this.feature.getDouble("symboledgpar"));
      snapshotData.set("symboledgdispl", this.feature.getDouble("symboledgdispl"));
   }

   /**
    * Only the edge matrix is sent here; the symbol edge, parameter and displacement go through
    * setCGHandlerSymbolProperties instead.
    */
   public static void setCGHandlerProperties(CGHandler cgh, SketchSnapshotData snapshotData, boolean buildConstraint) {
      GeomBuildOptions buildOptions = new GeomBuildOptions();
      buildOptions.set("edge", snapshotData.getIntMatrix("edge"));
      cgh.setProperties(snapshotData.getId(), buildOptions, snapshotData.getParentId());
   }

   @Override
   public void updateFromCGHandler(CGHandler cgh, boolean updateProps, boolean updateSelections, SketchSnapshotData snapshotData) {
      GeomBuildOptions buildOptions = new GeomBuildOptions();
      cgh.getProperties(this.feature.getId(), buildOptions, this.getCGHParent());
      this.updateOwnSelection(buildOptions, "edge", updateSelections, snapshotData);
      // There is no numeric value to copy back, so beyond the selection update the only remaining
      // work is reporting problems when updateProps is set without updateSelections.
      if(updateProps && !updateSelections) {
         this.reportCGHandlerProblems(buildOptions);
      }

   }

   @Override
   public void updateSnapshotSelectionsFromCGHandler(CGHandler cgh, SketchSnapshotData snapshotData) {
      GeomBuildOptions buildOptions = new GeomBuildOptions();
      cgh.getProperties(this.feature.getId(), buildOptions, this.getCGHParent());
      this.updateSnapshotSelection(buildOptions, "edge", snapshotData);
      // The symbol edge is a selection here, so it is refreshed along with "edge".
      this.updateSnapshotSelection(buildOptions, "symboledg", snapshotData);
   }

   public static void setCGHandlerSymbolProperties(CGHandler cgh, SketchSnapshotData snapshotData, boolean update) {
      GeomBuildOptions buildOptions = new GeomBuildOptions();
      buildOptions.set("symboledg", snapshotData.getIntMatrix("symboledg"));
      buildOptions.set("symboledgpar", snapshotData.getDouble("symboledgpar"));
      buildOptions.set("symboledgdispl", snapshotData.getDouble("symboledgdispl"));
      cgh.setSymbolProperties(snapshotData.getId(), buildOptions, update);
   }

   @Override
   public void updateSymbolPropertiesFromCGHandler(CGHandler cgh, SketchSnapshotData snapshotData) {
      GeomBuildOptions buildOptions = new GeomBuildOptions();
      // Nothing is written when getSymbolProperties returns false. Otherwise the symbol edge is
      // always updated, and the two doubles are passed with different last arguments, 1.0 and
      // 1000.0.
      if(cgh.getSymbolProperties(this.feature.getId(), buildOptions)) {
         this.updateOwnSelection(buildOptions, "symboledg", true, snapshotData);
         SketchPropUtil.setDouble(this.feature, "symboledgpar", buildOptions.getDouble("symboledgpar"), snapshotData, 1.0D);
         SketchPropUtil.setDouble(this.feature, "symboledgdispl", buildOptions.getDouble("symboledgdispl"), snapshotData, 1000.0D);
      }

   }

   @Override
   public void setCGData(GeomConstraint.ConstraintData data) {
      // When name equals label, one call sets the object named by data.name with data.dimension
      // and the single entity data.count. Example: name and label "g1", count 3 gives entity 3 of
      // "g1". Otherwise the label is set with the dimension, and the name is then set with the
      // count.
      if(data.name.equals(data.label)) {
         this.feature.selection("edge").set(data.name, data.dimension, new int[]{data.count});
      } else {
         this.feature.selection("edge").set(data.label, data.dimension).set(data.name, data.count);
      }

   }
}
