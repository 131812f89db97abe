/*
 * Defines a constraint that fixes one vertex at given coordinates, and it is the dimension-mode
 * variant whose "pos" value can be edited from its symbol. createPropSet registers the vertex, the
 * coordinate vector and a symbol offset. collectSnapshotData stores them, and the static setters
 * pass vertex and pos to a CGHandler as constraint data and the offset as symbol data. When both
 * props and selections are updated, updateFromCGHandler copies the handler's coordinates back into
 * "pos". Otherwise it reports handler problems.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.model.selections.GeomObjectSelectionFilter;
import com.zentaria.nativemph.geom.CGHandler;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.DynamicCoordProp;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.RangeCheck;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.util.methods.ArrayUtil;

import java.util.ArrayList;
import java.util.List;

public class CGPosition extends GeomConstraint {
   public CGPosition(String name) {
      super(name);
   }

   @Override
   public PropSet createPropSet(IGeomOperation.SequenceInfo si) {
      PropSet propSet = super.createPropSet(si);
      // new int[1] is the array {0}, where the edge-based constraints pass {1}. The filter is set
      // to single selection for the one vertex.
      GeomObjectSelectionFilter vertexSelectionFilter = new GeomObjectSelectionFilter(this.geomSequence, new int[1], false);
      vertexSelectionFilter.setSingleSelection(true);
      Property prop = new SelectionProperty("vertex", "Vertex_to_fix", vertexSelectionFilter);
      prop.annotate().primaryInput().constraintInput();
      propSet.registerProp(prop);
      CheckList checks = new CheckList();
      // The coordinate checks depend on si.sdim and on si.uConv with a length dimension. The
      // default "0 0" is given as text, not as a double array.
      checks.add(new DynamicCoordProp(si.sdim, this.getDynamicCoordNames()));
      checks.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), si.uConv, this.feature));
      prop = new VectorProp("pos", "Coordinates", "0 0", checks);
      propSet.registerProp(prop);
      // The default offset from vertex to symbol is 20 in each of two components, with
      // RangeCheck(2) attached.
      prop = new VectorProp("symbolvtxdispl", "Vertex to symbol displacement", new double[]{20D, 20D}, new RangeCheck(2));
      prop.annotate().symbolData().internal();
      propSet.registerProp(prop);
      return propSet;
   }

   @Override
   public List<FeatureGroupInfo> getGUIGroupInfoList() {
      List<FeatureGroupInfo> groupInfoList = new ArrayList<>(1);
      groupInfoList.add(new FeatureGroupInfo("Vertex_selection", true, true, new String[]{"vertex"}));
      groupInfoList.add(new FeatureGroupInfo("Coordinates", true, true, new String[]{"pos"}));
      return groupInfoList;
   }

   @Override
   protected boolean isDimensionMode() {
      return true;
   }

   @Override
   public String[] getInputPropNames() {
      return new String[]{"vertex"};
   }

   @Override
   public void prepareSetCGHandlerProperties(CGHandler cgh) {
      this.feature.selection("vertex");
   }

   @Override
   public void collectSnapshotData(SketchSnapshotData snapshotData) {
      snapshotData.set("vertex", this.getSelectionArray("vertex"));
      // The coordinates go into the snapshot as a double array, so setCGHandlerProperties must
      // read them with getDoubleArray.
      snapshotData.set("pos", this.feature.getDoubleArray("pos"));
      snapshotData.set("symbolvtxdispl", this.feature.getDoubleArray("symbolvtxdispl"));
   }

   public static void setCGHandlerProperties(CGHandler cgh, SketchSnapshotData snapshotData, boolean buildConstraint) {
      GeomBuildOptions buildOptions = new GeomBuildOptions();
      buildOptions.set("vertex", snapshotData.getIntMatrix("vertex"));
      buildOptions.set("pos", snapshotData.getDoubleArray("pos"));
      cgh.setProperties(snapshotData.getId(), buildOptions, snapshotData.getParentId());
   }

   @Override
   public void updateFromCGHandler(CGHandler cgh, boolean updateProps, boolean updateSelections, SketchSnapshotData snapshotData) {
      GeomBuildOptions buildOptions = new GeomBuildOptions();
      cgh.getProperties(this.feature.getId(), buildOptions, this.getCGHParent());
      this.updateOwnSelection(buildOptions, "vertex", updateSelections, snapshotData);
      // There are three cases. With updateProps and updateSelections, the handler's "pos" is
      // written into the feature. With updateProps alone, only problems are reported. Without
      // updateProps, only the vertex selection is touched.
      if(updateProps) {
         if(updateSelections) {
            double[] posArr = buildOptions.getDoubleArray("pos");
            // The array and its ArrayUtil.magnitude are both passed to setDoubleArray.
            SketchPropUtil.setDoubleArray(this.feature, "pos", posArr, snapshotData, ArrayUtil.magnitude(posArr));
         } else {
            this.reportCGHandlerProblems(buildOptions);
         }
      }

   }

   @Override
   public void updateSnapshotSelectionsFromCGHandler(CGHandler cgh, SketchSnapshotData snapshotData) {
      GeomBuildOptions buildOptions = new GeomBuildOptions();
      cgh.getProperties(this.feature.getId(), buildOptions, this.getCGHParent());
      this.updateSnapshotSelection(buildOptions, "vertex", snapshotData);
   }

   public static void setCGHandlerSymbolProperties(CGHandler cgh, SketchSnapshotData snapshotData, boolean update) {
      GeomBuildOptions buildOptions = new GeomBuildOptions();
      // The offset vector is the only symbol value sent to the handler.
      buildOptions.set("symbolvtxdispl", snapshotData.getDoubleArray("symbolvtxdispl"));
      cgh.setSymbolProperties(snapshotData.getId(), buildOptions, update);
   }

   @Override
   public void updateSymbolPropertiesFromCGHandler(CGHandler cgh, SketchSnapshotData snapshotData) {
      GeomBuildOptions buildOptions = new GeomBuildOptions();
      // The offset is read back only when getSymbolProperties returns true.
      if(cgh.getSymbolProperties(this.feature.getId(), buildOptions)) {
         SketchPropUtil.setDoubleArray(this.feature, "symbolvtxdispl", buildOptions.getDoubleArray("symbolvtxdispl"), snapshotData, 1000.0D);
      }

   }

   @Override
   public boolean hasEditableDimensionSymbol() {
      return true;
   }

   @Override
   public String getEditableDimensionInputPropName() {
      // Names "pos" as the value edited from the dimension symbol; isDimensionMode returns true
      // for this constraint.
      return "pos";
   }
}
