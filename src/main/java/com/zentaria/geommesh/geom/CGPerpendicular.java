/*
 * Defines a sketch constraint between exactly two straight edges, each held in its own
 * single-selection property, plus a symbol placed on one of them. The flow matches the other
 * sketch constraints. createPropSet declares the inputs, and collectSnapshotData copies them into
 * a SketchSnapshotData. The static setCGHandlerProperties and setCGHandlerSymbolProperties then
 * send them to a CGHandler under the same keys. The updateFrom methods read the handler's
 * GeomBuildOptions back into the feature or the snapshot.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.model.selections.LinearEntitySelectionFilter;
import com.zentaria.nativemph.geom.CGHandler;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.IntProp;
import com.zentaria.nativeutil.properties.IntRangeCheck;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;

import java.util.ArrayList;
import java.util.List;

public class CGPerpendicular extends GeomConstraint {
   public CGPerpendicular(String name) {
      super(name);
   }

   @Override
   public PropSet createPropSet(IGeomOperation.SequenceInfo si) {
      PropSet propSet = super.createPropSet(si);
      // Both edges use a linear filter with the array {1} set to single selection, so each
      // property holds one edge. Only entity1 is marked as the primary input.
      LinearEntitySelectionFilter filter = new LinearEntitySelectionFilter(this.geomSequence, this.feature, new int[]{1});
      filter.setSingleSelection(true);
      Property prop = new SelectionProperty("entity1", "First_edge", filter);
      prop.annotate().primaryInput().constraintInput();
      propSet.registerProp(prop);
      filter = new LinearEntitySelectionFilter(this.geomSequence, this.feature, new int[]{1});
      filter.setSingleSelection(true);
      prop = new SelectionProperty("entity2", "Second_edge", filter);
      prop.annotate().constraintInput();
      propSet.registerProp(prop);
      // Chooses which edge carries the symbol. The range check limits it to 1 or 2, one value for
      // each of the two edge properties.
      prop = new IntProp("symbolentity", "Entity to which the symbol is attached", 1, new IntRangeCheck(1, 2));
      prop.annotate().symbolData().internal();
      propSet.registerProp(prop);
      // Unlike the parallel constraint, whose default is 0.5, the position default here is 0.0;
      // the displacement default is the same 20.
      prop = new DoubleProp("symboledgpar", "Symbol position along edge", 0.0D);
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
      // Both edges appear in one GUI group, in the same order as getInputPropNames.
      groupInfoList.add(new FeatureGroupInfo("Edge_selection", true, true, new String[]{"entity1", "entity2"}));
      return groupInfoList;
   }

   @Override
   protected boolean isDimensionMode() {
      return false;
   }

   @Override
   public String[] getInputPropNames() {
      return new String[]{"entity1", "entity2"};
   }

   @Override
   public void prepareSetCGHandlerProperties(CGHandler cgh) {
      this.feature.selection("entity1");
      this.feature.selection("entity2");
   }

   @Override
   public void collectSnapshotData(SketchSnapshotData snapshotData) {
      // Every key written here is read back by one of the two static setters, so renaming a key
      // requires changing both sides.
      snapshotData.set("entity1", this.getSelectionArray("entity1"));
      snapshotData.set("entity2", this.getSelectionArray("entity2"));
      snapshotData.set("symbolentity", this.feature.getInt("symbolentity"));
      snapshotData.set("symboledgpar", this.feature.getDouble("symboledgpar"));
      snapshotData.set("symboledgdispl", this.feature.getDouble("symboledgdispl"));
   }

   public static void setCGHandlerProperties(CGHandler cgh, SketchSnapshotData snapshotData, boolean buildConstraint) {
      GeomBuildOptions buildOptions = new GeomBuildOptions();
      // Both edge matrices are sent together; symbol data is kept out of this call.
      buildOptions.set("entity1", snapshotData.getIntMatrix("entity1"));
      buildOptions.set("entity2", snapshotData.getIntMatrix("entity2"));
      cgh.setProperties(snapshotData.getId(), buildOptions, snapshotData.getParentId());
   }

   @Override
   public void updateFromCGHandler(CGHandler cgh, boolean updateProps, boolean updateSelections, SketchSnapshotData snapshotData) {
      GeomBuildOptions buildOptions = new GeomBuildOptions();
      cgh.getProperties(this.feature.getId(), buildOptions, this.getCGHParent());
      // Each edge selection is refreshed separately with the same updateSelections flag. Problems
      // are reported only when updateProps is true and updateSelections is false.
      this.updateOwnSelection(buildOptions, "entity1", updateSelections, snapshotData);
      this.updateOwnSelection(buildOptions, "entity2", updateSelections, snapshotData);
      if(updateProps && !updateSelections) {
         this.reportCGHandlerProblems(buildOptions);
      }

   }

   @Override
   public void updateSnapshotSelectionsFromCGHandler(CGHandler cgh, SketchSnapshotData snapshotData) {
      GeomBuildOptions buildOptions = new GeomBuildOptions();
      cgh.getProperties(this.feature.getId(), buildOptions, this.getCGHParent());
      this.updateSnapshotSelection(buildOptions, "entity1", snapshotData);
      // The symbol entity is an int property rather than a selection, so only the two edges are
      // refreshed.
      this.updateSnapshotSelection(buildOptions, "entity2", snapshotData);
   }

   public static void setCGHandlerSymbolProperties(CGHandler cgh, SketchSnapshotData snapshotData, boolean update) {
      GeomBuildOptions buildOptions = new GeomBuildOptions();
      // The int is added with put, while the doubles use set.
      buildOptions.put("symbolentity", snapshotData.getInt("symbolentity"));
      buildOptions.set("symboledgpar", snapshotData.getDouble("symboledgpar"));
      buildOptions.set("symboledgdispl", snapshotData.getDouble("symboledgdispl"));
      cgh.setSymbolProperties(snapshotData.getId(), buildOptions, update);
   }

   @Override
   public void updateSymbolPropertiesFromCGHandler(CGHandler cgh, SketchSnapshotData snapshotData) {
      GeomBuildOptions buildOptions = new GeomBuildOptions();
      // All three symbol values are written back only when getSymbolProperties returns true. The
      // two doubles pass 1.0 and 1000.0 as their last argument.
      if(cgh.getSymbolProperties(this.feature.getId(), buildOptions)) {
         SketchPropUtil.setInt(this.feature, "symbolentity", buildOptions.getInt("symbolentity"), snapshotData);
         SketchPropUtil.setDouble(this.feature, "symboledgpar", buildOptions.getDouble("symboledgpar"), snapshotData, 1.0D);
         SketchPropUtil.setDouble(this.feature, "symboledgdispl", buildOptions.getDouble("symboledgdispl"), snapshotData, 1000.0D);
      }

   }

   @Override
   public void setCGData(GeomConstraint.ConstraintData data) {
      // The label and dimension go to the first edge, and the name and count go to the second,
      // each through one set call.
      this.feature.selection("entity1").set(data.label, data.dimension);
      this.feature.selection("entity2").set(data.name, data.count);
   }
}
