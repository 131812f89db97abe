/*
 * Builds the property panel for a geometry feature that reports a build error: a read-only
 * message, optional details, up to two locked entity selections, optional error coordinates with a
 * centering button, and switch panels for a parameter table and coordinates. The operation makes
 * no geometry of its own: input collection, execution and association return null, inputs are kept
 * and it never has outputs. getErrorCoordinates turns a three-value "coord" or "coordinate"
 * property into a marker with a radius, and the centering buttons' disabled checks call it each
 * time they are evaluated. The radius is cached in ballRadius, where 0.0 means not yet computed.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.dbimodel.GeomProblemFeature;
import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.PrimitiveModelEntity;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.ManyToOneEffect;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.model.selections.GeomObjectSelectionFilter;
import com.zentaria.model.util.EventManagerWrapper;
import com.zentaria.geommesh.mesh.DimensionSpec;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativeutil.properties.ButtonItem;
import com.zentaria.nativeutil.properties.ButtonLabel;
import com.zentaria.nativeutil.properties.ButtonProp;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.IAnnotation;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.PropValueContext;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.nativeutil.properties.TableProp;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.FlLocale;

import java.util.ArrayList;
import java.util.List;

public class GeomError extends GeometryOperation {
   private double ballRadius;

   public PropSet createPropSet(IGeomOperation.SequenceInfo info) {
      PropSet propSet = super.createPropSet(info);
      // The three flags stop the attached feature from being removed, deactivated or retagged;
      // they are skipped when the set is built with no feature.
      if (this.feature != null) {
         this.feature.addFlag(ModelEntity.Flags.NOREMOVE);
         this.feature.addFlag(ModelEntity.Flags.NODEACTIVATE);
         this.feature.addFlag(ModelEntity.Flags.NORETAG);
      }

      Property messageProp = new StringProp("message", "Error_message", "");
      messageProp.annotate().setWidgetType(IAnnotation.WidgetType.TEXT_AREA).readOnly().wordWrap().setWidgetSize(IAnnotation.WidgetSize.LARGE).noLabel();
      propSet.registerProp(messageProp);
      String id = this.getID();
      // Only the plain "GeomError" id gets a details box; the "GeomErrorSel" and "GeomErrorSel2"
      // variants show just the message and their selections.
      if ("GeomError".equals(id)) {
         Property detailsProp = new StringProp("details", "Details", "");
         detailsProp.annotate().setWidgetType(IAnnotation.WidgetType.TEXT_AREA).readOnly().setWidgetSize(IAnnotation.WidgetSize.LARGE);
         propSet.registerProp(detailsProp);
      }

      // Nearest enclosing feature that is not itself a problem feature
      GeomFeature ownerFeature = null;
      if (this.feature != null) {
         // Climbs the container chain and skips problem features, so a problem nested inside
         // another problem feature still resolves to the real owner; ownerFeature stays null if
         // the chain holds no other GeomFeature.
         for(PrimitiveModelEntity container = this.feature.getContainer(); container != null; container = container.getContainer()) {
            if (container instanceof GeomFeature && !(container instanceof GeomProblemFeature)) {
               ownerFeature = (GeomFeature)container;
               break;
            }
         }
      }

      // The id sets the number of selections: "GeomErrorSel" gives one, "GeomErrorSel2" gives two,
      // and any other id gives none.
      int selectionCount = 0;
      if (id.equals("GeomErrorSel")) {
         selectionCount = 1;
      } else if (id.equals("GeomErrorSel2")) {
         selectionCount = 2;
      }

      // An empty default makes every selection label fall back to "Bad_entities"; for example,
      // with one description and two selections, entity1 gets the description and entity2 gets
      // "Bad_entities".
      String[] selectionDescriptions = new String[0];
      if (ownerFeature != null && ownerFeature.hasPropValue("errseldescr")) {
         selectionDescriptions = ownerFeature.getStringArray("errseldescr");
      }

      Property prop;
      if (selectionCount >= 1) {
         // The filter admits entities of dimensions 0 to 3, and only entity1 is the active
         // selection; entity2 below is locked but not active.
         prop = new SelectionProperty("entity1", selectionDescriptions.length >= 1 ? selectionDescriptions[0] : "Bad_entities", new GeomObjectSelectionFilter(this.geomSequence, new int[]{0, 1, 2, 3}, true));
         prop.annotate().activeSelection().lockedSelection();
         propSet.registerProp(prop);
      }

      if (selectionCount >= 2) {
         prop = new SelectionProperty("entity2", selectionDescriptions.length >= 2 ? selectionDescriptions[1] : "Bad_entities", new GeomObjectSelectionFilter(this.geomSequence, new int[]{0, 1, 2, 3}, true));
         prop.annotate().lockedSelection();
         propSet.registerProp(prop);
      }

      // Because && binds tighter than ||, coordinates are shown either when no feature is attached
      // or when the owner has "errorcoord" set to true.
      if (this.feature == null || ownerFeature != null && ownerFeature.hasPropValue("errorcoord") && ownerFeature.getBoolean("errorcoord")) {
         prop = new VectorProp("coord", "Coordinates", "");
         prop.annotate().setWidgetType(IAnnotation.WidgetType.COORDINATES);
         propSet.registerProp(prop);
         ButtonProp zoomButton = new ButtonProp("zoomto", new ButtonItem[]{new ButtonLabel("Center_at_coordinates")});
         zoomButton.annotate().setIcon("mesh_zoom_to_error");
         propSet.registerProp(zoomButton);
         // The button is disabled unless getErrorCoordinates returns a marker whose first entry
         // has exactly three values.
         zoomButton.annotate().setDisabledCheck(new PropAnnotationInfo.DisabledCheck() {
            public boolean isDisabled() {
               DimensionSpec[] coordinates = GeomError.this.getErrorCoordinates();
               return coordinates == null || coordinates[0].values.length != 3;
            }
         });
      }

      // Switch panel whose "param" choice reveals the parameter table; the default "empty" choice
      // shows nothing.
      ChoiceProp paramSwitch = new ChoiceProp("paramswitch", "Show parameters", "empty", new String[]{"empty", "param"}, new String[]{"Empty", "Param"}, new ManyToOneEffect(this.feature, "paramswitch"));
      paramSwitch.annotate().internal().noLabel().setWidgetType(IAnnotation.WidgetType.SWITCH_PANEL);
      final TableProp paramTable = new TableProp("parameters", "Parameters", 2);
      PropAnnotationInfo.TableInfo tableInfo = new PropAnnotationInfo.TableInfo(new String[]{"Name", "Value"});
      tableInfo.setColumnEditable(new boolean[]{false, false});
      tableInfo.setColumnWidths(new int[]{140, 80});
      paramTable.annotate().setTableInfo(tableInfo);
      // Shows the parameter names translated
      paramTable.annotate().setStringMatrixProvider(new PropAnnotationInfo.StringMatrixProvider() {
         public String[][] getStringMatrix(PropValueContext context) {
            // Overwrites the first column of the matrix from getStringMatrix with localized names
            // and leaves the value column as stored.
            String[][] matrix = paramTable.getStringMatrix();

            for(int row = 0; row < matrix.length; ++row) {
               matrix[row][0] = FlLocale.getString(matrix[row][0]);
            }

            return matrix;
         }

         public String[] getStringArray(PropValueContext context) {
            return null;
         }

         // Identity mapping, so a displayed cell is the same row and column in the table.
         public int[] translateIndex(int row, int column) {
            return new int[]{row, column};
         }
      });
      paramSwitch.registerProp("param", paramTable);
      propSet.registerProp(paramSwitch);
      // A second switch panel offers the same coordinate field and centering button under the
      // names "coordinate" and "centerat", visible only when "coord" is chosen.
      ChoiceProp coordSwitch = new ChoiceProp("coordswitch", "Show coordinates", "empty", new String[]{"empty", "coord"}, new String[]{"Empty", "Coord"}, new ManyToOneEffect(this.feature, "coordswitch"));
      coordSwitch.annotate().internal().noLabel().setWidgetType(IAnnotation.WidgetType.SWITCH_PANEL);
      VectorProp coordinateProp = new VectorProp("coordinate", "Coordinates", "");
      coordinateProp.annotate().setWidgetType(IAnnotation.WidgetType.COORDINATES);
      coordSwitch.registerProp("coord", coordinateProp);
      ButtonProp centerButton = new ButtonProp("centerat", new ButtonItem[]{new ButtonLabel("Center_at_coordinates")});
      centerButton.annotate().setIcon("mesh_zoom_to_error");
      coordSwitch.registerProp("coord", centerButton);
      centerButton.annotate().setDisabledCheck(new PropAnnotationInfo.DisabledCheck() {
         public boolean isDisabled() {
            DimensionSpec[] coordinates = GeomError.this.getErrorCoordinates();
            return coordinates == null || coordinates[0].values.length != 3;
         }
      });
      propSet.registerProp(coordSwitch);
      return propSet;
   }

   public DimensionSpec[] getErrorCoordinates() {
      double[] coordinates;
      // "coord" wins over "coordinate": if "coord" exists with a length other than three,
      // "coordinate" is never checked and the base result is returned; for example, a two-value
      // "coord" and a three-value "coordinate" give the base result.
      if (this.feature.hasProperty("coord")) {
         coordinates = this.feature.getDoubleArray("coord");
         if (coordinates.length == 3) {
            // The radius is estimated once and reused for both properties; if the estimate is 0.0,
            // it is estimated again on the next call.
            if (this.ballRadius == 0.0) {
               this.ballRadius = GeomWarning.estimateProblemBallRadius(this.feature);
            }

            return new DimensionSpec[]{new DimensionSpec(coordinates, this.ballRadius)};
         }
      } else if (this.feature.hasProperty("coordinate")) {
         coordinates = this.feature.getDoubleArray("coordinate");
         if (coordinates.length == 3) {
            if (this.ballRadius == 0.0) {
               this.ballRadius = GeomWarning.estimateProblemBallRadius(this.feature);
            }

            return new DimensionSpec[]{new DimensionSpec(coordinates, this.ballRadius)};
         }
      }

      return super.getErrorCoordinates();
   }

   public GeomError(String id) {
      super(id);
   }

   /**
    * Error features take no input geometry, so null is returned for inputs, execution and
    * associations.
    */
   @Override
   protected Geom[] collectInputGeoms(ArrayList<String> inputTags, ArrayList<Integer> inputDims, ArrayList<int[]> inputEntities) throws FlException {
      return null;
   }

   protected Geom[] doExecute(Geom[] geoms, ArrayList<String> inputTags, ArrayList<Integer> inputDims, ArrayList<String> outputTags) {
      return null;
   }

   public int[][] createOutputAssoc(Geom[] geoms, int[][] inputAssoc, List<GeomFeatureList> featureLists) {
      return null;
   }

   public void addEventHandlers(EventManagerWrapper wrapper) {
   }

   /**
    * Inputs are kept and no outputs are made, so the error entry leaves the sequence's objects
    * unchanged.
    */
   public GeometryOperation.KeepType getKeepInputObjectsType() {
      return GeometryOperation.KeepType.YES;
   }

   public boolean neverHasOutputObjects() {
      return true;
   }

   public boolean isBuiltVariant() {
      return true;
   }

   public boolean isError() {
      return true;
   }

   public int maxEDimFeatureSelections(IGeomOperation.SequenceInfo info) {
      return -1;
   }

   /**
    * No empty-objects warning is raised, since the feature never outputs objects.
    */
   @Override
   protected boolean shouldWarnEmptyObjects() {
      return false;
   }

   public boolean allowDuplicating() {
      return false;
   }

   public String getGeomViewTag() {
      // Adds "_crd" when the feature has a "coord" property, so the view tag differs from that of
      // the same error without coordinates.
      return super.getGeomViewTag() + (this.feature.hasProperty("coord") ? "_crd" : "");
   }
}
