/*
 * Angle dimension constraint between two selected edges. createPropSet registers the edge
 * selections with their reverse flags, the angle in the sequence's angular unit, two help points
 * and hidden symbol settings. collectSnapshotData packs these into SketchSnapshotData with the
 * angle in radians. The static setCGHandlerProperties and setCGHandlerSymbolProperties push
 * snapshot values into a CGHandler. updateFromCGHandler, updateSnapshotSelectionsFromCGHandler and
 * updateSymbolPropertiesFromCGHandler read the handler's results back into the feature or the
 * snapshot.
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
import com.zentaria.nativeutil.preferences.Preferences;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.util.methods.FlNumberUtil;

import java.util.ArrayList;
import java.util.List;

public class CGAngle extends GeomConstraint {
   /**
    * True when assertions are off for this class; adjustAfterEdgeReversal throws only when this is
    * false.
    */
   static final boolean assertionsDisabled = !CGAngle.class.desiredAssertionStatus();

   public CGAngle(String tag) {
      super(tag);
   }

   public PropSet createPropSet(IGeomOperation.SequenceInfo sequenceInfo) {
      PropSet propSet = super.createPropSet(sequenceInfo);
      // Each edge selection gets its own filter, built with the dimension list {1} and limited to
      // a single selection.
      GeomObjectSelectionFilter edges = new GeomObjectSelectionFilter(this.geomSequence, new int[]{1}, false);
      edges.setSingleSelection(true);
      Property p = new SelectionProperty("edge1", "First_edge", edges);
      p.annotate().autoActivate().sketchInput();
      propSet.registerProp(p);
      p = new BooleanProp("reverse1", "Reverse_direction", false);
      propSet.registerProp(p);
      GeomObjectSelectionFilter edges2 = new GeomObjectSelectionFilter(this.geomSequence, new int[]{1}, false);
      edges2.setSingleSelection(true);
      p = new SelectionProperty("edge2", "Second_edge", edges2);
      p.annotate().sketchInput();
      propSet.registerProp(p);
      p = new BooleanProp("reverse2", "Reverse_direction", false);
      propSet.registerProp(p);
      // The unit check uses the plane-angle dimension and the sequence's angle conversion, so the
      // stored value is in the sequence's unit, not in radians.
      p = new DoubleProp("angle", "Angle", 0.0, new UnitCheck(PhysicalQuantityID.PLANEANGLE.dimension(), PhysicalQuantityID.PLANEANGLE.fieldName(), sequenceInfo.uAngleConv, this.feature));
      p.annotate().sketchInput();
      propSet.registerProp(p);
      propSet.registerProp(this.createUnitProperty(sequenceInfo, "helppoint1", "First_help_point"));
      propSet.registerProp(this.createUnitProperty(sequenceInfo, "helppoint2", "Second_help_point"));
      // Hidden symbol setting that starts as NaN and is later written from the handler by
      // updateSymbolPropertiesFromCGHandler.
      p = new DoubleProp("arrowradius", "Arrow radius", Double.NaN);
      p.annotate().hidden().symbolProperty();
      propSet.registerProp(p);
      p = new DoubleProp("labelpos", "Relative label position", 0.5);
      p.annotate().hidden().symbolProperty();
      propSet.registerProp(p);
      p = new BooleanProp("arrowint", "Internal or external arrow", true);
      p.annotate().hidden().symbolProperty();
      propSet.registerProp(p);
      return propSet;
   }

   public List<FeatureGroupInfo> getGUIGroupInfoList() {
      List<FeatureGroupInfo> l = new ArrayList(1);
      // Each group ties an edge to its reverse flag; the hidden symbol properties belong to no
      // group.
      l.add(new FeatureGroupInfo("First_ray", true, true, new String[]{"edge1", "reverse1"}));
      l.add(new FeatureGroupInfo("Second_ray", true, true, new String[]{"edge2", "reverse2"}));
      l.add(new FeatureGroupInfo("Dimension_value", true, true, new String[]{"angle"}));
      l.add(new FeatureGroupInfo("Help_points", false, true, new String[]{"helppoint1", "helppoint2"}));
      return l;
   }

   protected boolean isDimensionMode() {
      return true;
   }

   public String[] getInputPropNames() {
      return new String[]{"edge1", "edge2"};
   }

   /**
    * Reads both edge selections; the returned values are discarded.
    */
   public void prepareSetCGHandlerProperties(CGHandler handler) {
      this.feature.selection("edge1");
      this.feature.selection("edge2");
   }

   public void collectSnapshotData(SketchSnapshotData data) {
      data.set("edge1", this.getSelectionArray("edge1"));
      data.set("edge2", this.getSelectionArray("edge2"));
      // Booleans are stored as 1 or 0 because the static handler methods read them back with
      // getInt.
      data.set("reverse1", this.feature.getBoolean("reverse1") ? 1 : 0);
      data.set("reverse2", this.feature.getBoolean("reverse2") ? 1 : 0);
      // The handler side works in radians, so the angle is converted here from the sequence unit.
      data.set("angle", this.geomSequence.getRadians(this.feature.getDouble("angle")));
      // Both help points go into one matrix under the single key helppoint, which
      // setCGHandlerProperties passes on unchanged.
      data.set("helppoint", this.getDoubleArrays(new String[]{"helppoint1", "helppoint2"}));
      data.set("arrowradius", this.feature.getDouble("arrowradius"));
      data.set("labelpos", this.feature.getDouble("labelpos"));
      data.set("arrowint", this.feature.getBoolean("arrowint") ? 1 : 0);
      // The label text is computed here so that setCGHandlerSymbolProperties can pass it on from
      // snapshot data alone.
      data.set("text", this.getAngleText());
   }

   /**
    * Works from snapshot data alone; it sends only the edges, reverse flags, angle and help
    * points, while the symbol fields go through setCGHandlerSymbolProperties.
    */
   public static void setCGHandlerProperties(CGHandler handler, SketchSnapshotData data, boolean selectionsOnly) {
      GeomBuildOptions options = new GeomBuildOptions();
      options.setIntMatrix("edge1", data.getIntMatrix("edge1"));
      options.setIntMatrix("edge2", data.getIntMatrix("edge2"));
      options.setInt("reverse1", data.getInt("reverse1"));
      options.setInt("reverse2", data.getInt("reverse2"));
      options.setDouble("angle", data.getDouble("angle"));
      options.setDoubleMatrix("helppoint", data.getDoubleMatrix("helppoint"));
      handler.setProperties(data.getId(), options, data.getParentId());
   }

   public void updateFromCGHandler(CGHandler handler, boolean updateReadOnly, boolean fromDimMode, SketchSnapshotData sketchSnapshotData) {
      GeomBuildOptions options = new GeomBuildOptions();
      handler.getProperties(this.feature.getId(), options, this.getCGHParent());
      // Selections are updated on every call; the remaining values are updated only when
      // updateReadOnly is set.
      this.updateOwnSelection(options, "edge1", fromDimMode, sketchSnapshotData);
      this.updateOwnSelection(options, "edge2", fromDimMode, sketchSnapshotData);
      if (updateReadOnly) {
         if (fromDimMode) {
            SketchPropUtil.setBoolean(this.feature, "reverse1", options.getInt("reverse1") != 0, sketchSnapshotData);
            SketchPropUtil.setBoolean(this.feature, "reverse2", options.getInt("reverse2") != 0, sketchSnapshotData);
            // conv is the size of one sequence unit in radians, so dividing by it turns the
            // handler's radians back; in degrees conv is about 0.01745 and 1.5708 becomes 90.
            double conv = this.geomSequence.getRadians(1.0);
            SketchPropUtil.setDouble(this.feature, "angle", options.getDouble("angle") / conv, sketchSnapshotData, 1.0);
         } else {
            // Outside dimension mode the handler's values are not written back; only its problems
            // are reported.
            this.reportCGHandlerProblems(options);
         }

         this.updateHelpPoints(options, sketchSnapshotData, "helppoint1", "helppoint2");
      }

   }

   public void updateSnapshotSelectionsFromCGHandler(CGHandler handler, SketchSnapshotData data) {
      GeomBuildOptions options = new GeomBuildOptions();
      handler.getProperties(this.feature.getId(), options, this.getCGHParent());
      this.updateSnapshotSelection(options, "edge1", data);
      this.updateSnapshotSelection(options, "edge2", data);
   }

   /**
    * Formats the angle with the output precision preference and adds [deg] when the unit is
    * degrees, so an angle of 45 gives text such as 45[deg].
    */
   private String getAngleText() {
      int dPrec = Preferences.getInstance().getIntegerPreference("general.precision.output");
      String aget = this.feature.getString("angle");

      try {
         aget = FlNumberUtil.formatNumber(Double.parseDouble(aget), dPrec, 1.0E-50);
         if (this.geomSequence.getAngularUnit().equals("deg")) {
            aget = aget + "[deg]";
         }
      } catch (NumberFormatException e) {
         // a non-numeric expression is shown as entered
      }

      return aget;
   }

   public static void setCGHandlerSymbolProperties(CGHandler handler, SketchSnapshotData data, boolean dimensionMode) {
      GeomBuildOptions options = new GeomBuildOptions();
      options.setDouble("arrowradius", data.getDouble("arrowradius"));
      options.setDouble("labelpos", data.getDouble("labelpos"));
      options.setFlag("arrowint", data.getInt("arrowint"));
      options.setText("text", data.getString("text"));
      handler.setSymbolProperties(data.getId(), options, dimensionMode);
   }

   public void updateSymbolPropertiesFromCGHandler(CGHandler handler, SketchSnapshotData sketchSnapshotData) {
      GeomBuildOptions options = new GeomBuildOptions();
      // Nothing is written when the handler reports no symbol properties for this feature.
      if (handler.getSymbolProperties(this.feature.getId(), options)) {
         double arrowRadius = options.getDouble("arrowradius");
         SketchPropUtil.setDouble(this.feature, "arrowradius", arrowRadius, sketchSnapshotData, arrowRadius);
         SketchPropUtil.setDouble(this.feature, "labelpos", options.getDouble("labelpos"), sketchSnapshotData, 1.0);
         SketchPropUtil.setBoolean(this.feature, "arrowint", options.getInt("arrowint") != 0, sketchSnapshotData);
      }

   }

   public boolean hasEditableDimensionSymbol() {
      return true;
   }

   public String getEditableDimensionInputPropName() {
      return "angle";
   }

   /**
    * Toggles the reverse flag that belongs to the reversed edge; any other property name raises an
    * AssertionError when assertions are enabled.
    */
   public void adjustAfterEdgeReversal(String edgeProp) {
      if ("edge1".equals(edgeProp)) {
         this.feature.set("reverse1", !this.feature.getBoolean("reverse1"));
      } else if ("edge2".equals(edgeProp)) {
         this.feature.set("reverse2", !this.feature.getBoolean("reverse2"));
      } else if (!assertionsDisabled) {
         throw new AssertionError();
      }

   }
}
