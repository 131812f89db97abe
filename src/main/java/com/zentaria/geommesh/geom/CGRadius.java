/*
 * Defines a dimension constraint that gives one circular edge a radius. A symbol is placed by a
 * relative radius and an angular offset and shows the radius as text. createPropSet declares the
 * edge, the radius and the symbol values, and collectSnapshotData stores them together with a
 * display string built by usesImportedCache. The static setters then send the edge and radius as
 * constraint data, and the symbol values and text as symbol data, to a CGHandler.
 * updateFromCGHandler can copy the solved radius back, and "radius" is the value edited from the
 * symbol.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.model.selections.CircularCurveSelectionFilter;
import com.zentaria.nativemph.geom.CGHandler;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.preferences.Preferences;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.MinValueCheck;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.util.methods.FlNumberUtil;

import java.util.ArrayList;
import java.util.List;

public class CGRadius extends GeomConstraint {
   public CGRadius(String name) {
      super(name);
   }

   @Override
   public PropSet createPropSet(IGeomOperation.SequenceInfo si) {
      PropSet propSet = super.createPropSet(si);
      // Only a single circular curve can be chosen for the edge.
      CircularCurveSelectionFilter filter = new CircularCurveSelectionFilter(this.geomSequence, this.feature);
      filter.setSingleSelection(true);
      Property prop = new SelectionProperty("edge", "Circular_edge", filter);
      prop.annotate().primaryInput().constraintInput();
      propSet.registerProp(prop);
      CheckList checks = new CheckList();
      // The radius must pass a minimum-value check at 0.0 and a length-unit check; its default is
      // 0.0.
      checks.add(new MinValueCheck(0.0D));
      checks.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), si.uConv, this.feature));
      prop = new DoubleProp("radius", "Radius", 0.0D, checks);
      prop.annotate().constraintInput();
      propSet.registerProp(prop);
      // Symbol defaults are 0.5 for the relative radius and 0.0 for the angular offset.
      prop = new DoubleProp("labelradius", "Relative radius for position of symbol along arrow", 0.5D);
      prop.annotate().symbolData().internal();
      propSet.registerProp(prop);
      prop = new DoubleProp("arrowangdispl", "Angular displacement of arrow relative to middle of edge", 0.0D);
      prop.annotate().symbolData().internal();
      propSet.registerProp(prop);
      return propSet;
   }

   @Override
   public List<FeatureGroupInfo> getGUIGroupInfoList() {
      List<FeatureGroupInfo> groupInfoList = new ArrayList<>(1);
      groupInfoList.add(new FeatureGroupInfo("Edge_selection", true, true, new String[]{"edge"}));
      groupInfoList.add(new FeatureGroupInfo("Dimension_value", true, true, new String[]{"radius"}));
      return groupInfoList;
   }

   @Override
   protected boolean isDimensionMode() {
      return true;
   }

   @Override
   public String[] getInputPropNames() {
      return new String[]{"edge"};
   }

   @Override
   public void prepareSetCGHandlerProperties(CGHandler cgh) {
      this.feature.selection("edge");
   }

   @Override
   public void collectSnapshotData(SketchSnapshotData snapshotData) {
      snapshotData.set("edge", this.getSelectionArray("edge"));
      snapshotData.set("radius", this.feature.getDouble("radius"));
      snapshotData.set("labelradius", this.feature.getDouble("labelradius"));
      snapshotData.set("arrowangdispl", this.feature.getDouble("arrowangdispl"));
      // The text is built when the snapshot is collected and goes to the handler only through
      // setCGHandlerSymbolProperties; updateSymbolPropertiesFromCGHandler never reads it back.
      snapshotData.set("text", this.usesImportedCache());
   }

   public static void setCGHandlerProperties(CGHandler cgh, SketchSnapshotData snapshotData, boolean buildConstraint) {
      GeomBuildOptions buildOptions = new GeomBuildOptions();
      buildOptions.set("edge", snapshotData.getIntMatrix("edge"));
      // The radius is sent as a double from the snapshot, while the displayed text comes from the
      // feature's string form.
      buildOptions.set("radius", snapshotData.getDouble("radius"));
      cgh.setProperties(snapshotData.getId(), buildOptions, snapshotData.getParentId());
   }

   @Override
   public void updateFromCGHandler(CGHandler cgh, boolean updateProps, boolean updateSelections, SketchSnapshotData snapshotData) {
      GeomBuildOptions buildOptions = new GeomBuildOptions();
      cgh.getProperties(this.feature.getId(), buildOptions, this.getCGHParent());
      this.updateOwnSelection(buildOptions, "edge", updateSelections, snapshotData);
      // With updateProps and updateSelections, the handler's radius is written into the feature,
      // passing the radius itself as the last argument. With updateProps alone, problems are
      // reported instead.
      if(updateProps) {
         if(updateSelections) {
            double radius = buildOptions.getDouble("radius");
            SketchPropUtil.setDouble(this.feature, "radius", radius, snapshotData, radius);
         } else {
            this.reportCGHandlerProblems(buildOptions);
         }
      }

   }

   @Override
   public void updateSnapshotSelectionsFromCGHandler(CGHandler cgh, SketchSnapshotData snapshotData) {
      GeomBuildOptions buildOptions = new GeomBuildOptions();
      cgh.getProperties(this.feature.getId(), buildOptions, this.getCGHParent());
      this.updateSnapshotSelection(buildOptions, "edge", snapshotData);
   }

   public static void setCGHandlerSymbolProperties(CGHandler cgh, SketchSnapshotData snapshotData, boolean update) {
      GeomBuildOptions buildOptions = new GeomBuildOptions();
      buildOptions.set("labelradius", snapshotData.getDouble("labelradius"));
      buildOptions.set("arrowangdispl", snapshotData.getDouble("arrowangdispl"));
      // The string is added with put, while the doubles use set.
      buildOptions.put("text", snapshotData.getString("text"));
      cgh.setSymbolProperties(snapshotData.getId(), buildOptions, update);
   }

   @Override
   public void updateSymbolPropertiesFromCGHandler(CGHandler cgh, SketchSnapshotData snapshotData) {
      GeomBuildOptions buildOptions = new GeomBuildOptions();
      // Both symbol doubles are written back with 1.0 as the last argument, and only when
      // getSymbolProperties returns true.
      if(cgh.getSymbolProperties(this.feature.getId(), buildOptions)) {
         SketchPropUtil.setDouble(this.feature, "labelradius", buildOptions.getDouble("labelradius"), snapshotData, 1.0D);
         SketchPropUtil.setDouble(this.feature, "arrowangdispl", buildOptions.getDouble("arrowangdispl"), snapshotData, 1.0D);
      }

   }

   /**
    * Builds the display text for the radius from the property's string form. For example, text
    * that parses as a double is reformatted with the output precision preference and a threshold
    * of 1.0E-50. Text that throws NumberFormatException is returned unchanged.
    */
   private String usesImportedCache() {
      int prec = Preferences.getInstance().getIntegerPreference("general.precision.output");
      String valStr = this.feature.getString("radius");

      try {
         double val = Double.parseDouble(valStr);
         valStr = FlNumberUtil.format(val, prec, 1.0E-50D);
      } catch (NumberFormatException ignored) {
         // not a plain number, so the text is shown as entered
      }

      return valStr;
   }

   @Override
   public boolean hasEditableDimensionSymbol() {
      return true;
   }

   @Override
   public String getEditableDimensionInputPropName() {
      // Names "radius" as the value edited from the dimension symbol, which also feeds the text
      // built by usesImportedCache.
      return "radius";
   }
}
