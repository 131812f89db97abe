/*
 * Calls a geometry part, which is either the feature's own local subsequence or another
 * subsequence in the model looked up by tag, and imports the part's resulting objects and
 * selections into this sequence. The part's input arguments are mirrored into an editable table,
 * and the hash keys built from them, together with the model parameters, the part's hash and, in
 * 3D, the work planes, decide whether a rebuild is needed. A build copies a referenced part, sets
 * its arguments from the evaluated values and runs it. It then copies and transforms the part's
 * objects and records its selections in selectionCache and their association IDs in assocIds.
 * createOutputAssoc then maps those IDs, and afterExecute turns the cached selections into this
 * feature's output selections. The keep, show, contribute-to and colour settings of those
 * selections are stored per dimension level in string array properties and kept in step by side
 * effects and event handlers.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.core.transform.RotationPropUtil;
import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.data.events.NODE_EVENT_TYPES;
import com.zentaria.model.dbimodel.CopyPasteInfo;
import com.zentaria.model.dbimodel.CumulativeSelection;
import com.zentaria.model.dbimodel.GEOMSEQUENCE_TYPES;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.dbimodel.GeomObject;
import com.zentaria.model.dbimodel.GeomObjectList;
import com.zentaria.model.dbimodel.GeomObjectSelectionFeature;
import com.zentaria.model.dbimodel.GeomObjectSelectionFeatureList;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.GeomSubsequence;
import com.zentaria.model.dbimodel.GeomSubsequenceCallFeature;
import com.zentaria.model.dbimodel.History;
import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.ModelParam;
import com.zentaria.model.dbimodel.PrimitiveModelEntity;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.dbimodel.PropValue;
import com.zentaria.model.dbimodel.SelectionFeature;
import com.zentaria.model.dbimodel.WorkPlaneFeature;
import com.zentaria.model.history.MethodCall;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.ReferenceProperty;
import com.zentaria.model.properties.CumulativeSelectionArrayCheck;
import com.zentaria.model.selections.GeomObjectSelectionData;
import com.zentaria.model.util.DrawTopo;
import com.zentaria.model.util.EventManagerWrapper;
import com.zentaria.model.util.EventWrapper;
import com.zentaria.model.util.ExprEntityExpressionInfo;
import com.zentaria.model.util.GeomSequenceUtil;
import com.zentaria.model.util.IParamDatabase;
import com.zentaria.model.util.MetaModelUtil;
import com.zentaria.model.util.ModelEntityUtil;
import com.zentaria.model.util.ReInitInfo;
import com.zentaria.model.util.SelectionModelUtil;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.GeomManager;
import com.zentaria.nativemph.util.MatrixUtil;
import com.zentaria.nativeutil.data.RenderWorkPlane;
import com.zentaria.nativeutil.preferences.Preferences;
import com.zentaria.nativeutil.properties.ArrayProp;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.ButtonItem;
import com.zentaria.nativeutil.properties.ButtonProp;
import com.zentaria.nativeutil.properties.CheckChain;
import com.zentaria.nativeutil.properties.DoubleMatrixProp;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.DynamicCoordProp;
import com.zentaria.nativeutil.properties.IntProp;
import com.zentaria.nativeutil.properties.LengthMatchCheck;
import com.zentaria.nativeutil.properties.MultiChoiceProp;
import com.zentaria.nativeutil.properties.NonNegativeCheck;
import com.zentaria.nativeutil.properties.OnOffCheck;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.PropValueContext;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.RangeCheck;
import com.zentaria.nativeutil.properties.ReferencePropAdapter;
import com.zentaria.nativeutil.properties.SideEffect;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.nativeutil.properties.TableCell;
import com.zentaria.nativeutil.properties.TextButtonItem;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.util.classes.NamedPrimitive;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.exceptions.UnknownEntityException;
import com.zentaria.util.methods.ArrayUtil;
import com.zentaria.util.methods.DimensionUtil;
import com.zentaria.util.methods.FlLocale;
import com.zentaria.util.methods.FlNumberUtil;
import com.zentaria.util.methods.FlStringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Implements SideEffect so that it can attach itself to the part, expression and work plane source
 * properties; activate then reacts to changes in the last two.
 */
public class SubsequenceCall extends GeometryOperation implements SideEffect {
   public static final String PART = "part";
   /**
    * Property names. The per-level selection properties are formed by appending the level label
    * from GeomSequenceUtil.getLevelLabel to a base name such as "selkeep" or "seltag".
    */
   static final String INPUT_NAME_KEY = "inputname";
   static final String INPUT_EXPR_KEY = "inputexpr";
   static final String INPUT_VALUE_KEY = "inputvalue";
   static final String INPUT_DESCR_KEY = "inputdescr";
   static final String WORKPLANE_PART_KEY = "workplanepart";
   static final String WORKPLANE_SRC_KEY = "workplanesrc";
   static final String WORKPLANE_KEY = "workplane";
   static final String SEL_TAG_KEY = "seltag";
   static final String SEL_NAME_KEY = "selname";
   static final String SEL_CONTRIBUTE_KEY = "selcontributeto";
   static final String SEL_KEEP_KEY = "selkeep";
   static final String SEL_COLOR_KEY = "selcolor";
   static final String SEL_SHOW_KEY = "selshow";
   static final String SEL_KEEP_NONCONTR_KEY = "selkeepnoncontr";
   private static final String ARG_UNIT_KEY = "argunit";
   private static final String LENGTH_UNIT_KEY = "lengthunit";
   private static final String ARG_PARAM_KEY_PROP = "argparamkey";
   private static final String BUILD_SUB_KEY_PROP = "buildsubkey";
   static final String OUTPUT_WP_TAG_KEY = "outputwptag";
   static final String OUTPUT_WP_MATRIX_KEY = "outputwpmatrix";
   public static final String LOCAL = "local";
   static final String XY_PLANE_VALUE = "xyplane";
   static final String THIS_VALUE = "this";
   static final String LOCAL_PART_VALUE = "Local_part";
   /**
    * Pending selections of the part, one spec per row. Both buildOutputs (with resolved object
    * tags and entities) and refreshSelectionCache (with empty contents) fill it.
    * applySelectionTags consumes it and resets it to null, and afterExecute only applies tags
    * while it is non-null. It also survives through getCacheInfo and restoreCacheInfo.
    */
   private SelectionSpec[] selectionCache = null;
   /**
    * Association IDs of the part's objects, in the same order as the geoms buildOutputs returns.
    * createOutputAssoc and applyAssocIds read them after the build.
    */
   private int[][] assocIds = null;
   /**
    * Set to false while applySelectionTags writes whole per-level arrays, so that the contribute,
    * keep and show side effects do not fire once for every array written.
    */
   private boolean syncSelections = true;
   /**
    * Gates only the reaction to "subsequence_key_changed" in handleEntityEvent.
    */
   private boolean keyListenerEnabled = true;

   @Override
   protected void restoreCacheInfo(Object cacheInfo) {
      // The value must be what getCacheInfo returned, either a SelectionSpec array or null, or the
      // cast fails.
      this.selectionCache = (SelectionSpec[])cacheInfo;
   }

   @Override
   protected Object getCacheInfo() {
      return this.selectionCache;
   }

   public SubsequenceCall(String tag) {
      super(tag);
   }

   @Override
   public boolean hasInputSelections() {
      return true;
   }

   @Override
   public int maxEDimFeatureSelections(IGeomOperation.SequenceInfo info) {
      return -1;
   }

   @Override
   public void updateVisibleFlag(GeomObjectSelectionFeature selection) {
      // The category is the row index of the selection within its level's table, assigned by
      // setCategory in applySelectionTags. In keep-noncontributing mode a selection is visible
      // exactly when its contribution is "none". Otherwise the Keep cell decides: for example,
      // with keep {"on","off"}, category 1 gives an invisible selection.
      String levelLabel = GeomSequenceUtil.getLevelLabel(this.geomSequence.getSDim(), selection.getDim());
      int category = selection.getCategory();
      if (this.feature.getBoolean("selkeepnoncontr")) {
         selection.setVisible(this.feature.getStringArray("selcontributeto" + levelLabel)[category].equals("none"));
      } else {
         selection.setVisible(this.feature.getStringArray("selkeep" + levelLabel)[category].equals("on"));
      }

   }

   @Override
   public String getSelShowProperty(GeomObjectSelectionFeature selection) {
      return null;
   }

   @Override
   public boolean isShowSelection(GeomObjectSelectionFeature selection) {
      int dim = selection.getDim();
      // Object-level selections are never shown in a sequence that supports physics, nor in a work
      // plane sequence whose container has "unite" set. In every other case the selection's row in
      // the level's "selshow" array decides.
      if (dim == -1 && this.geomSequence.supportsPhysics()) {
         return false;
      } else if (this.geomSequence.isWorkPlane() && dim == -1 && ((WorkPlaneFeature)this.geomSequence.getContainer()).getBoolean("unite")) {
         return false;
      } else {
         String levelLabel = GeomSequenceUtil.getLevelLabel(this.geomSequence.getSDim(), dim);
         int category = selection.getCategory();
         return this.feature.getStringArray("selshow" + levelLabel)[category].equals("on");
      }
   }

   @Override
   public boolean isFullCumulativeContribution() {
      return false;
   }

   @Override
   public boolean comesFromFullSelection(GeomObjectSelectionFeature selection) {
      return false;
   }

   @Override
   public String contributeTo(GeomObjectSelectionFeature selection) {
      String levelLabel = GeomSequenceUtil.getLevelLabel(this.geomSequence.getSDim(), selection.getDim());
      // Finds the row by tag. A tag missing from "seltag", or a row past the end of the contribute
      // array, yields "none" instead of an index error.
      int index = ArrayUtil.indexOf(this.feature.getStringArray("seltag" + levelLabel), selection.tag());
      if (index < 0) {
         return "none";
      } else {
         String[] contributeTo = this.feature.getStringArray("selcontributeto" + levelLabel);
         return index < contributeTo.length ? contributeTo[index] : "none";
      }
   }

   @Override
   public PropSet createPropSet(IGeomOperation.SequenceInfo info) {
      // Registers the groups in a fixed order: part, input-argument table, output position and
      // orientation (only for 2D and 3D), one selection table per level from -1 to sdim, and
      // finally the internal bookkeeping properties. The selection loop only returns once dim
      // exceeds sdim, so for sdim 3 it builds five tables, for levels -1, 0, 1, 2 and 3.
      PropSet props = super.createPropSet(info);
      int sdim = info.sdim;
      props.setCurrentGroupDescription("Part");
      // The part is a reference property with a string fallback whose only choice is "local".
      // Throughout the class that value selects the feature's own local subsequence instead of a
      // tag lookup.
      SubsequenceReference partCheck = new SubsequenceReference(this.feature);
      ReferenceProperty partReference = new ReferenceProperty("part", "Part", partCheck);
      ReferencePropAdapter partProp = new ReferencePropAdapter(partReference);
      PropChoices partChoices = new PropChoices(new String[]{"local"}, new String[]{"Local_part"});
      StringProp partFallback = new StringProp("part", "Part", "local", partChoices);
      partProp.addSideEffect(this);
      partProp.setFallbackProp(partFallback);
      props.registerProp(partProp);
      ButtonProp libraryButton = new ButtonProp("choosefromlibrary", new ButtonItem[]{new TextButtonItem("Choose_from_library...")});
      // The button is created hidden and has no label, and only an action name ties it to its
      // handler.
      libraryButton.annotate().asButton().setAction("choose_from_part_library").noLabel().hidden().setSpan(2);
      props.registerProp(libraryButton);
      props.setCurrentGroupDescription("Input_parameters");
      ArrayProp nameProp = new MultiChoiceProp("inputname", "Name", new String[0]);
      nameProp.annotate().noLabel().setReadOnly(true);
      // Every input column uses a row lookup on the live "inputname" array, so table rows are
      // keyed by argument name and not by position.
      nameProp.annotate().setRowLookup(new SubsequenceCall.StringArrayLookup(this.feature, "inputname"));
      // The expression info needs the cast feature, so it is only set when a feature exists;
      // property sets built without a feature skip it.
      if (this.feature != null) {
         nameProp.annotate().setExpressionInfo(new ExprEntityExpressionInfo(((GeomSubsequenceCallFeature)this.feature).getModelParam()));
      }

      // The LengthMatchCheck ties the length of the expression array to the name array, one
      // expression per argument.
      LengthMatchCheck exprCheck = new LengthMatchCheck(nameProp);
      Property exprProp = new VectorProp("inputexpr", "Expression", new String[0], exprCheck);
      exprProp.annotate().internal().allowExpressions();
      exprProp.addSideEffect(this);
      exprProp.annotate().setRowLookup(new SubsequenceCall.StringArrayLookup(this.feature, "inputname"));
      Property valueProp = new VectorProp("inputvalue", "Value", new String[0]);
      valueProp.annotate().internal().noLabel().setReadOnly(true);
      // The Value column shows "inputvalue", which getSnapshotForFeature fills, rounded for
      // display by InputValueProvider.
      valueProp.annotate().setValueProvider(new SubsequenceCall.InputValueProvider(this.feature));
      valueProp.annotate().setRowLookup(new SubsequenceCall.StringArrayLookup(this.feature, "inputname"));
      Property descrProp = new MultiChoiceProp("inputdescr", "Description", new String[0]);
      descrProp.annotate().internal().noLabel().hidden().setReadOnly(true);
      descrProp.annotate().setRowLookup(new SubsequenceCall.StringArrayLookup(this.feature, "inputname"));
      PropAnnotationInfo.TableInfo inputTable = new PropAnnotationInfo.TableInfo(new String[]{"Name", "Expression", "Value", "Description"});
      inputTable.setKeyProp(nameProp, props);
      inputTable.setHeight(250);
      inputTable.setColumnWidths(new int[]{70, 130, 80, 150});
      // Only the Expression column can be edited. Value (column 2) is computed and depends on
      // column 1, so an edit to an expression refreshes its value.
      inputTable.setEditableColumns(new boolean[]{false, true, false, false});
      inputTable.setExpressionColumns(new int[]{1});
      inputTable.setDependentColumns(new int[]{2}, new int[]{1});
      inputTable.setNumericColumns(new boolean[]{false, false, true, false});
      inputTable.setComputedColumns(new boolean[]{false, false, true, false});
      // new int[1] is the array {0}, so names map to column 0.
      inputTable.mapProp("inputname", new int[1]);
      inputTable.mapProp("inputexpr", new int[]{1});
      inputTable.mapProp("inputvalue", new int[]{2});
      inputTable.mapProp("inputdescr", new int[]{3});
      // ArgumentSyncHandler writes edited expressions back by argument name when rows are
      // re-sorted.
      inputTable.setRowUpdateHandler(new SubsequenceCall.ArgumentSyncHandler());
      // The sort column is not saved and is not undoable; postCreateInit seeds it from the part's
      // input parameter list.
      Property sortedColumnProp = new IntProp("inputsortedcolumn", "Sorted_column", 0);
      sortedColumnProp.annotate().internal().setSaved(false).noLabel().noUndo().hidden();
      props.registerProp(sortedColumnProp);
      inputTable.setSortColumnProp(sortedColumnProp.getName());
      nameProp.annotate().setTableInfo(inputTable).columnHeader().setText("");
      props.registerProp(nameProp);
      props.registerProp(exprProp);
      props.registerProp(valueProp);
      props.registerProp(descrProp);
      props.setCurrentGroupDescription("Position_and_orientation_of_output");
      // In 3D the output is placed using three references: a work plane inside the part, the
      // sequence to take a target work plane from ("this" or another call feature), and the work
      // plane in that source. Each falls back to a plain string property when there is no feature.
      if (sdim == 3) {
         PropChoices partPlaneChoices = new PropChoices(new String[]{"xyplane"}, new String[]{"xy-plane"});
         StringProp partPlaneFallback = new StringProp("workplanepart", "Work_plane_in_part", "xyplane", partPlaneChoices);
         if (this.feature != null) {
            WorkPlaneSubsequenceCheck partPlaneCheck = new WorkPlaneSubsequenceCheck(this.feature, this.geomSequence, (String)null, "xyplane");
            // The work planes offered inside the part depend on the chosen part, so the allowed
            // values are recomputed whenever "part" changes.
            partPlaneCheck.setAllowedValuesDependProps(new String[]{"part"});
            ReferenceProperty partPlaneReference = new ReferenceProperty("workplanepart", "Work_plane_in_part", partPlaneCheck);
            ReferencePropAdapter partPlaneProp = new ReferencePropAdapter(partPlaneReference);
            partPlaneProp.setFallbackProp(partPlaneFallback);
            partPlaneProp.annotate().setReferenceSupplier(new PropAnnotationInfo.ReferenceSupplier() {
               public Object get() {
                  GeomSubsequence subsequence = SubsequenceCall.this.getSubsequence();
                  // The stored reference is supplied only while a part exists and is not loaded;
                  // otherwise the supplier yields null.
                  return subsequence != null && !subsequence.loaded() ? SubsequenceCall.this.feature.getPropertyReference("workplanepart") : null;
               }
            });
            partPlaneProp.annotate().setTitle("Coordinate_system_in_part");
            props.registerProp(partPlaneProp);
         } else {
            props.registerProp(partPlaneFallback);
         }

         PropChoices sourceChoices = new PropChoices(new String[]{"this"}, new String[]{"This_sequence"});
         StringProp sourceFallback = new StringProp("workplanesrc", "Take_work_plane_from", "this", sourceChoices);
         if (this.feature != null) {
            ReferenceProperty sourceReference = new ReferenceProperty("workplanesrc", "Take_work_plane_from", new SubsequenceReferenceCheck(this.feature, this.geomSequence, "this"));
            ReferencePropAdapter sourceProp = new ReferencePropAdapter(sourceReference);
            sourceProp.setFallbackProp(sourceFallback);
            sourceProp.addSideEffect(this);
            sourceProp.annotate().setTitle("Coordinate_system_to_match");
            props.registerProp(sourceProp);
         } else {
            props.registerProp(sourceFallback);
         }

         PropChoices planeChoices = new PropChoices(new String[]{"xyplane"}, new String[]{"xy-plane"});
         StringProp planeFallback = new StringProp("workplane", "Work_plane", "xyplane", planeChoices);
         if (this.feature != null) {
            WorkPlaneSubsequenceCheck planeCheck = new WorkPlaneSubsequenceCheck(this.feature, this.geomSequence, "workplanesrc", "xyplane");
            // The allowed target planes depend on "workplanesrc", and activate resets "workplane"
            // to "xyplane" whenever the source changes.
            planeCheck.setAllowedValuesDependProps(new String[]{"workplanesrc"});
            ReferenceProperty planeReference = new ReferenceProperty("workplane", "Work_plane", planeCheck);
            ReferencePropAdapter planeProp = new ReferencePropAdapter(planeReference);
            planeProp.setFallbackProp(planeFallback);
            planeProp.annotate().setReferenceSupplier(new PropAnnotationInfo.ReferenceSupplier() {
               public Object get() {
                  // With source "this" there is no referenced feature and the stored work plane is
                  // supplied. With another call feature as source, null is returned when that
                  // feature's part is missing or loaded.
                  GeomSubsequenceCallFeature source = (GeomSubsequenceCallFeature)SubsequenceCall.this.feature.getPropertyReference("workplanesrc");
                  if (source != null) {
                     GeomSubsequence subsequence = ((SubsequenceCall)source.getOperation()).getSubsequence();
                     if (subsequence == null || subsequence.loaded()) {
                        return null;
                     }
                  }

                  return SubsequenceCall.this.feature.getPropertyReference("workplane");
               }
            });
            props.registerProp(planeProp);
         } else {
            props.registerProp(planeFallback);
         }

         String[] coordNames = new String[]{"#xw", "#yw", "#zw"};
         // The displacement is three length components named #xw, #yw and #zw, and each one passes
         // a non-negative range check and a length unit check.
         VectorProp displProp = new VectorProp("displ", "Displacement", new String[]{"0", "0", "0"}, new CheckChain(new PropCheck[]{new RangeCheck(3, coordNames, new NonNegativeCheck()), new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), info.uConv, this.feature)}));
         displProp.annotate().setTitle("Displacement");
         props.registerProp(displProp);
         DoubleProp rotProp = new DoubleProp("rot", "Rotation_angle", 0.0D, new CheckChain(new PropCheck[]{new NonNegativeCheck(), new UnitCheck(PhysicalQuantityID.PLANEANGLE.dimension(), PhysicalQuantityID.PLANEANGLE.fieldName(), info.uAngleConv, this.feature)}));
         Property[] rotationProps = RotationPropUtil.createRotationProps(info.uAngleConv, null, coordNames, null, "", this.feature, rotProp);

         for (Property rotationProp : rotationProps) {
            props.registerProp(rotationProp);
         }

         // Retitles the "specify" property by looking it up in the set after the rotation
         // properties have been registered.
         props.getProperty("specify").annotate().setTitle("Rotation");
      } else if (sdim == 2) {
         // In 2D the displacement has two components with dynamic coordinate names, and the
         // rotation is a single angle.
         props.registerProp(new VectorProp("displ", "Displacement", new String[]{"0", "0"}, new CheckChain(new PropCheck[]{new DynamicCoordProp(2, this.getDynamicCoordNames("X-displacement"), new NonNegativeCheck()), new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), info.uConv, this.feature)})));
         props.registerProp(new DoubleProp("rot", "Rotation_angle", 0.0D, new CheckChain(new PropCheck[]{new NonNegativeCheck(), new UnitCheck(PhysicalQuantityID.PLANEANGLE.dimension(), PhysicalQuantityID.PLANEANGLE.fieldName(), info.uAngleConv, this.feature)})));
      }

      int dim = -1;

      while(true) {
         if (dim > sdim) {
            props.setCurrentGroupDescription("Selection_settings");
            // Defaults to true here, while setGuiDefaults switches it off for features created
            // from the GUI. When switched on, every level's Keep column is rederived from its
            // contributions; in both directions visibility is then recomputed and selections are
            // propagated. Nothing happens while the feature is initializing.
            Property keepNonContrProp = new BooleanProp("selkeepnoncontr", "Keep_noncontributing_selections", true);
            keepNonContrProp.annotate().affectsRendering();
            keepNonContrProp.addSideEffect(new SideEffect() {
               @Override
               public void activate(Property property) {
                  if (!SubsequenceCall.this.feature.isInitializing()) {
                     if (SubsequenceCall.this.feature.getBoolean("selkeepnoncontr")) {
                        int sDim = SubsequenceCall.this.geomSequence.getSDim();

                        for(int level = -1; level <= sDim; ++level) {
                           SubsequenceCall.this.updateKeepFromContribution(level);
                        }
                     }

                     SubsequenceCall.this.updateVisibilityFlags();
                     SubsequenceCall.this.propagateSelections();
                  }

               }
            });
            props.registerProp(keepNonContrProp);
            // Internal bookkeeping: the unit of each argument, a snapshot of the sequence length
            // unit, and two long keys stored as decimal strings that start at "0". The output work
            // plane tags and flattened matrices are written by buildOutputs.
            Property argUnitProp = new MultiChoiceProp("argunit", "Argument unit", new String[0]);
            argUnitProp.annotate().internal().hidden();
            props.registerProp(argUnitProp);
            Property lengthUnitProp = new StringProp("lengthunit", "Length unit", this.geomSequence != null ? this.geomSequence.lengthUnit() : "");
            lengthUnitProp.annotate().internal();
            props.registerProp(lengthUnitProp);
            Property argParamKeyProp = new StringProp("argparamkey", "Arguments/parameters key", "0");
            argParamKeyProp.annotate().internal().hidden();
            props.registerProp(argParamKeyProp);
            Property buildSubKeyProp = new StringProp("buildsubkey", "Part key", "0");
            buildSubKeyProp.annotate().internal().hidden();
            props.registerProp(buildSubKeyProp);
            Property outputTagProp = new MultiChoiceProp("outputwptag", "Output work plane tags", new String[0]);
            outputTagProp.annotate().internal().hidden();
            props.registerProp(outputTagProp);
            Property outputMatrixProp = new DoubleMatrixProp("outputwpmatrix", "Output work plane matrices", new double[0][]);
            outputMatrixProp.annotate().internal().hidden();
            props.registerProp(outputMatrixProp);
            return props;
         }

         // The object level (-1) is labelled "Object"; other levels get their name from
         // DimensionUtil.
         String levelName = dim == -1 ? "Object" : DimensionUtil.getLevelName(sdim, dim, false);
         props.setCurrentGroupDescription(levelName + "_selections");
         String levelLabel = GeomSequenceUtil.getLevelLabel(sdim, dim);
         String showTitle;
         // The title of the show column depends on where the selections go: "Instances" in a
         // subsequence, "3D" in a work plane sequence, and "Physics" otherwise.
         if (info.sequenceType == GEOMSEQUENCE_TYPES.SUBSEQUENCE) {
            showTitle = "Instances";
         } else if (info.sequenceType == GEOMSEQUENCE_TYPES.WORK_PLANE) {
            showTitle = "3D";
         } else {
            showTitle = "Physics";
         }

         // The show column is left out only for the object level of an ordinary sequence that has
         // a feature. Every other level always gets one.
         boolean hasShowColumn = dim >= 0 || info.sequenceType == GEOMSEQUENCE_TYPES.SUBSEQUENCE || info.sequenceType == GEOMSEQUENCE_TYPES.WORK_PLANE || this.feature == null;
         final boolean showColumn = hasShowColumn;
         CumulativeSelectionArrayCheck contributeCheck = new CumulativeSelectionArrayCheck(new String[]{"none"}, new String[]{"None"}, this.geomSequence, dim, false);
         PropAnnotationInfo.TableInfo table;
         // The two layouts differ in column count, so Contribute_to is column 3 with a show column
         // and column 2 without. The mapProp calls below follow the same split.
         if (showColumn) {
            table = new PropAnnotationInfo.TableInfo(new String[]{"Name", "Keep", showTitle, "Contribute_to"});
            table.setColumnWidths(new int[]{70, 39, 61, 80});
            table.setEditableColumns(new boolean[]{false, true, true, true});
            table.setResizableColumns(new boolean[]{true, false, false, true});
            table.setCheckBoxColumns(new boolean[]{false, true, true, false});
            table.setComboBoxColumns(new boolean[]{false, false, false, true});
            table.setColumnChecks(new PropCheck[]{null, null, null, contributeCheck});
         } else {
            table = new PropAnnotationInfo.TableInfo(new String[]{"Name", "Keep", "Contribute_to"});
            table.setColumnWidths(new int[]{70, 39, 80});
            table.setEditableColumns(new boolean[]{false, true, true});
            table.setResizableColumns(new boolean[]{true, false, true});
            table.setCheckBoxColumns(new boolean[]{false, true, false});
            table.setComboBoxColumns(new boolean[]{false, false, true});
            table.setColumnChecks(new PropCheck[]{null, null, contributeCheck});
         }

         table.setCellDisabler(new PropAnnotationInfo.TableInfo.CellDisabler() {
            public boolean isCellDisabled(int row, int column, TableCell cell) {
               // The Keep column is disabled in keep-noncontributing mode because keep is then
               // derived. A show cell is disabled in any row whose Keep is "off".
               return column == 1 && SubsequenceCall.this.feature.getBoolean("selkeepnoncontr") || column == 2 && showColumn && SubsequenceCall.this.feature.getStringArray("selkeep" + levelLabel)[row].equals("off");
            }
         });
         table.mapProp("selname" + levelLabel, new int[]{0});
         table.mapProp("selkeep" + levelLabel, new int[]{1});
         if (showColumn) {
            table.mapProp("selshow" + levelLabel, new int[]{2});
            table.mapProp("selcontributeto" + levelLabel, new int[]{3});
         } else {
            table.mapProp("selcontributeto" + levelLabel, new int[]{2});
         }

         // Rows cannot be added, removed or reordered because they mirror the part's selections,
         // which applySelectionTags rebuilds.
         table.disableAddRemove();
         table.disableReorder();
         MultiChoiceProp selNameProp = new MultiChoiceProp("selname" + levelLabel, "Selection_name", "");
         selNameProp.annotate().setTableInfo(table).columnHeader().setText("");
         selNameProp.annotate().hidden().noLabel().setReadOnly(true);
         selNameProp.annotate().setRowLookup(new SubsequenceCall.StringArrayLookup(this.feature, "seltag" + levelLabel));
         props.registerProp(selNameProp);
         Property contributeProp = new MultiChoiceProp("selcontributeto" + levelLabel, "Contribute_to", new String[0], "none", contributeCheck);
         contributeProp.annotate().setTableInfo(table).noLabel().affectsRendering();
         contributeProp.annotate().setRowLookup(new SubsequenceCall.StringArrayLookup(this.feature, "seltag" + levelLabel));
         final int level = dim;
         // A contribution change only matters here in keep-noncontributing mode, where the keep
         // values of this level are rederived from it. syncSelections suppresses the effect during
         // bulk writes.
         contributeProp.addSideEffect(new SideEffect() {
            @Override
            public void activate(Property property) {
               if (SubsequenceCall.this.syncSelections && !SubsequenceCall.this.feature.isInitializing() && SubsequenceCall.this.feature.getBoolean("selkeepnoncontr")) {
                  SubsequenceCall.this.updateKeepFromContribution(level);
                  SubsequenceCall.this.updateVisibilityFlags();
                  SubsequenceCall.this.propagateSelections();
               }

            }
         });
         props.registerProp(contributeProp);
         Property keepProp = new MultiChoiceProp("selkeep" + levelLabel, "Keep", new String[0], "off", OnOffCheck.create());
         keepProp.annotate().setTableInfo(table).columnHeader().setText("");
         keepProp.annotate().affectsRendering().noLabel();
         keepProp.annotate().setRowLookup(new SubsequenceCall.StringArrayLookup(this.feature, "seltag" + levelLabel));
         // A keep change is acted on only when keep-noncontributing mode is off, since in that
         // mode keep is derived and not edited.
         keepProp.addSideEffect(new SideEffect() {
            @Override
            public void activate(Property property) {
               if (SubsequenceCall.this.syncSelections && !SubsequenceCall.this.feature.isInitializing() && !SubsequenceCall.this.feature.getBoolean("selkeepnoncontr")) {
                  SubsequenceCall.this.updateVisibilityFlags();
                  SubsequenceCall.this.propagateSelections();
               }

            }
         });
         props.registerProp(keepProp);
         // Colours exist only for the object level and for levels 2 and 3. applySelectionTags
         // fills them and getColor reads them.
         if (dim >= 2 || dim == -1) {
            Property colorProp = new MultiChoiceProp("selcolor" + levelLabel, "Color", new String[0]);
            props.registerProp(colorProp);
            colorProp.annotate().internal().affectsRendering();
         }

         if (hasShowColumn) {
            Property showProp = new MultiChoiceProp("selshow" + levelLabel, showTitle, new String[0], "on", OnOffCheck.create());
            showProp.annotate().setTableInfo(table).columnHeader().setText("");
            showProp.annotate().affectsRendering().noLabel();
            showProp.annotate().setRowLookup(new SubsequenceCall.StringArrayLookup(this.feature, "seltag" + levelLabel));
            showProp.addSideEffect(new SideEffect() {
               @Override
               public void activate(Property property) {
                  if (SubsequenceCall.this.syncSelections && !SubsequenceCall.this.feature.isInitializing()) {
                     SubsequenceCall.this.propagateSelections();
                  }

               }
            });
            props.registerProp(showProp);
         }

         // The hidden tag column holds the full output selection tags, and every column of the
         // level's table uses it as its row key.
         MultiChoiceProp selTagProp = new MultiChoiceProp("seltag" + levelLabel, "Selection tag", "");
         selTagProp.annotate().internal().hidden().setReadOnly(true);
         selTagProp.annotate().setRowLookup(new SubsequenceCall.StringArrayLookup(this.feature, "seltag" + levelLabel));
         props.registerProp(selTagProp);
         ++dim;
      }
   }

   /**
    * Derives keep from contribution row by row, so that non-contributing selections are kept. For
    * example, contributions {"none","csel1"} give keep {"on","off"}.
    */
   private void updateKeepFromContribution(int dim) {
      String levelLabel = GeomSequenceUtil.getLevelLabel(this.geomSequence.getSDim(), dim);
      String[] contributeTo = this.feature.getStringArray("selcontributeto" + levelLabel);
      String[] keep = new String[contributeTo.length];

      for(int i = 0; i < contributeTo.length; ++i) {
         keep[i] = contributeTo[i].equals("none") ? "on" : "off";
      }

      this.feature.set("selkeep" + levelLabel, keep);
   }

   @Override
   public String getGeomViewTag() {
      // Inside a subsequence the view tag gets the suffix "_part".
      return this.geomSequence.isSubsequence() ? super.getGeomViewTag() + "_part" : super.getGeomViewTag();
   }

   @Override
   public void postCreateInit() {
      // A local part is created and named on the spot. For a referenced part, the feature label is
      // derived from the part's label instead.
      if ("local".equals(this.feature.getString("part"))) {
         GeomSubsequence subsequence = ((GeomSubsequenceCallFeature)this.feature).createLocalSubsequence();
         subsequence.setEntityName(FlLocale.getString("Local_part"));
         this.registerSubsequenceEvents(subsequence);
      } else {
         this.updateFeatureLabel(this.getSubsequence().label());
      }

      // The order matters: the argument arrays must exist before values are snapshotted and before
      // the key is hashed. The selection cache is then rebuilt and applied with keepNewSelections
      // false, so new rows start with Keep "off".
      this.refreshArguments(false, false);
      this.getSnapshotForFeature();
      this.updateArgParamKey();
      this.feature.set("inputsortedcolumn", this.getSubsequence().inputParam().getSortedColumn());
      this.refreshSelectionCache(false);
      super.postCreateInit();
   }

   @Override
   public void setGuiDefaults() {
      // Features created from the GUI start with keep-noncontributing mode off, unlike the true
      // default in createPropSet.
      this.feature.set("selkeepnoncontr", false);
   }

   @Override
   public void activate(Property property) {
      if (!this.feature.isInitializing()) {
         String name = property.getName();
         // A new expression needs a fresh value snapshot. A new work plane source invalidates the
         // chosen plane, which is reset to the xy-plane.
         if (name.equals("inputexpr")) {
            this.getSnapshotForFeature();
         } else if (name.equals("workplanesrc")) {
            this.feature.set("workplane", "xyplane");
         }

      }
   }

   @Override
   public void notifyPropertyChanged(boolean unchanged, PropValue value) {
      // Any real property change refreshes the value snapshot, since units or parameters may
      // change how expressions evaluate.
      if (!unchanged) {
         this.getSnapshotForFeature();
      }

   }

   @Override
   public void addEventHandlers(EventManagerWrapper wrapper) {
      super.addEventHandlers(wrapper);
      // Handlers attach to the current part, to unit changes of this sequence and to removals from
      // its selection list. In 3D they also attach to each referenced work plane. The work plane
      // event tags end in the property name, which handlePropertyEvent strips off again.
      this.registerSubsequenceEvents(this.getSubsequence());
      wrapper.addAttributeEventHandler(this.geomSequence, "sequence_length_unit_changed", this.feature, "lengthUnit", MetaModelUtil.META_EVENT_INFO.MODIFY_PERMANENT);
      wrapper.addAttributeEventHandler(this.geomSequence, "sequence_angular_unit_changed", this.feature, "angularUnit", MetaModelUtil.META_EVENT_INFO.MODIFY_PERMANENT);
      wrapper.addListEventHandler(this.geomSequence.selection(), "remove_geom_selection", this.feature, NODE_EVENT_TYPES.REMOVECHILD, MetaModelUtil.META_EVENT_INFO.MODIFY_PERMANENT);
      if (this.feature.hasProperty("workplanepart")) {
         WorkPlaneSubsequenceCheck.updateEventHandlers(null, (WorkPlaneFeature)this.feature.getPropertyReference("workplanepart"), wrapper, this.feature, "showworkplaneChangedworkplanepart");
      }

      if (this.feature.hasProperty("workplane")) {
         WorkPlaneSubsequenceCheck.updateEventHandlers(null, (WorkPlaneFeature)this.feature.getPropertyReference("workplane"), wrapper, this.feature, "showworkplaneChangedworkplane");
      }

   }

   @Override
   public void handlePropertyEvent(EventWrapper wrapper, Object oldValue, Object newValue) {
      String propName = wrapper.getPropName();
      String tag = wrapper.getTag();
      // Reacts only to an actual change of "part" to or from a subsequence. A null old value means
      // the previous part was the local one.
      if (wrapper.getTag().equals("geom_feat_any_prop_changed") && propName.equals("part") && (newValue instanceof GeomSubsequence || oldValue instanceof GeomSubsequence) && newValue != oldValue) {
         GeomSubsequenceCallFeature callFeature = (GeomSubsequenceCallFeature)this.feature;
         GeomSubsequence localSubsequence = callFeature.getLocalSubsequence();
         GeomSubsequence oldSubsequence = oldValue != null ? (GeomSubsequence)oldValue : localSubsequence;

         assert oldSubsequence != null;

         String oldLabel = oldSubsequence.label();
         // Event handlers move from the old part to the new one. Switching to local reuses the
         // existing local subsequence or creates one; switching to a referenced part drops the
         // local one.
         this.unregisterSubsequenceEvents(oldSubsequence);
         if (newValue == null) {
            if (localSubsequence == null) {
               localSubsequence = callFeature.createLocalSubsequence();
            }

            localSubsequence.setEntityName(FlLocale.getString("Local_part", true));
            this.registerSubsequenceEvents(localSubsequence);
         } else {
            callFeature.setLocalSubsequence(null);
            this.registerSubsequenceEvents((GeomSubsequence)newValue);
         }

         // Everything derived from the previous part is discarded (stored copy, extra association
         // IDs, imported geometry and its cache tag), and the selection rows are rebuilt with
         // keepNewSelections true.
         callFeature.setStoredLocalSubsequence(null);
         callFeature.clearExtraAssocIDs();
         this.feature.clearImportedGeom();
         this.feature.setCacheTagImported(0L);
         this.refreshSelectionCache(true);
         this.notifySubsequenceChanged(oldLabel);
         // In 3D, other features and coordinate systems may reference work planes of this
         // feature's part, so each feature of the sequence, and each coordinate system whose
         // source is this feature, refreshes its work plane reference.
         if (this.geomSequence.getSDim() == 3) {
            Iterator iterator = this.geomSequence.feature().iterator();

            while(iterator.hasNext()) {
               PropFeature sequenceFeature = (PropFeature)iterator.next();
               ((GeomFeature)sequenceFeature).getOperation().updateRefsToWorkPlanes(this.feature);
            }

            iterator = this.feature.getModel().coordSystem().iterator();

            while(iterator.hasNext()) {
               PropFeature coordSystem = (PropFeature)iterator.next();
               if (coordSystem.hasProperty("workplanesrc") && coordSystem.getPropertyReference("workplanesrc") == this.feature) {
                  WorkPlaneSubsequenceCheck.getCheck(coordSystem.getPropValueInternal("workplane").getProperty()).updateReference();
               }
            }
         }
      } else if (propName.startsWith("selcontributeto")) {
         // Collects, in a sorted set without duplicates, the cumulative selections whose
         // contributors changed. For example, old {"a","none"} and new {"b","a"} give common 2.
         // Row 0 adds "b", plus "a" if it still exists; row 1 adds "a". Rows present in only one
         // array count as added or dropped. Old tags are notified only while the sequence still
         // has them.
         String[] oldTags = this.extractFirstRow(oldValue);
         String[] newTags = this.extractFirstRow(newValue);
         int common = Math.min(oldTags.length, newTags.length);
         Set changedTags = new TreeSet<>();

         int i;
         for(i = 0; i < common; ++i) {
            if (!newTags[i].equals(oldTags[i])) {
               if (!"none".equals(newTags[i])) {
                  changedTags.add(newTags[i]);
               }

               if (!"none".equals(oldTags[i]) && this.geomSequence.selection().hasTag(oldTags[i])) {
                  changedTags.add(oldTags[i]);
               }
            }
         }

         for(i = common; i < newTags.length; ++i) {
            if (!"none".equals(newTags[i])) {
               changedTags.add(newTags[i]);
            }
         }

         for(i = common; i < oldTags.length; ++i) {
            if (!"none".equals(oldTags[i]) && this.geomSequence.selection().hasTag(oldTags[i])) {
               changedTags.add(oldTags[i]);
            }
         }

         for (String changedTag : (Set<String>)changedTags) {
            ((CumulativeSelection)this.geomSequence.selection(changedTag)).notifyContributionChanged();
         }

         this.refreshDependents();
      } else if (tag.equals("geom_feat_any_prop_changed") && (propName.equals("workplane") || propName.equals("workplanepart"))) {
         // Moves the work plane change handlers from the previous plane to the new one, under a
         // tag that names the property.
         WorkPlaneSubsequenceCheck.updateEventHandlers((WorkPlaneFeature)oldValue, (WorkPlaneFeature)newValue, new EventManagerWrapper(this.feature), this.feature, "showworkplaneChanged" + propName);
      } else if (tag.startsWith("showworkplaneChanged")) {
         // The remainder after the prefix is the property name ("workplane" or "workplanepart")
         // whose check must refresh its reference.
         String changedProp = tag.substring("showworkplaneChanged".length());
         WorkPlaneSubsequenceCheck.getCheck(this.propSet.getProperty(changedProp)).updateReference();
      }

   }

   @Override
   public void notifySubsequenceChanged(String oldLabel) {
      // Expressions are kept only once the feature has recorded a build key (buildsubkey is not
      // "0"). A feature that has never been built takes the part's defaults again.
      this.refreshArguments(!this.feature.getString("buildsubkey").equals("0"), false);
      if (oldLabel != null) {
         this.updateFeatureLabel(oldLabel);
      }

   }

   /**
    * Relabels only when the current label looks generated: the default or legacy prefix, or the
    * old part label, followed by a number. A referenced part whose label is not itself generated
    * supplies the new prefix, unless the label already came from that same part label. Otherwise a
    * feature without a default label gets the default prefix plus its feature number, falling back
    * to the next free number when another feature already has that label.
    */
   private void updateFeatureLabel(String oldLabel) {
      String defaultPrefix = FlLocale.getString(GeomOperationID.ID.SUBSEQUENCECALL.getLabelKey(), true) + " ";
      boolean hasDefaultLabel = FlStringUtil.getSuffixNumber(this.feature.label(), defaultPrefix) != null;
      String legacyPrefix = FlLocale.getString("Subsequence_call", true) + " ";
      boolean hasLegacyLabel = FlStringUtil.getSuffixNumber(this.feature.label(), legacyPrefix) != null;
      boolean hasPartLabel = FlStringUtil.getSuffixNumber(this.feature.label(), oldLabel + " ") != null;
      GeomSubsequence subsequence;
      if ((hasDefaultLabel || hasLegacyLabel || hasPartLabel) && (subsequence = this.getSubsequence()) != null) {
         if (!"local".equals(this.feature.getString("part")) && !isPartLabel(subsequence.label())) {
            if (!hasPartLabel || !oldLabel.equals(subsequence.label())) {
               this.assignUniqueLabel(subsequence.label() + " ");
            }
         } else if (!hasDefaultLabel) {
            int featureNumber = ModelEntityUtil.getFeatureNumber(this.feature);
            if (featureNumber > 0) {
               String numberedLabel = defaultPrefix + featureNumber;
               Iterator iterator = this.geomSequence.feature().iterator();

               while(iterator.hasNext()) {
                  PropFeature other = (PropFeature)iterator.next();
                  if (other != this.feature && other.label().equals(numberedLabel)) {
                     this.assignUniqueLabel(defaultPrefix);
                     return;
                  }
               }

               this.feature.label(numberedLabel);
            } else {
               this.assignUniqueLabel(defaultPrefix);
            }
         }
      }

   }

   // Checks for automatically generated part labels such as "Part 1" or "Part 1 (2)".
   private static boolean isPartLabel(String label) {
      // A "Link: " prefix (six characters) is ignored.
      if (label.startsWith("Link: ")) {
         label = label.substring(6);
      }

      String prefix = FlLocale.getString("Part", true) + " ";
      if (!label.startsWith(prefix)) {
         prefix = FlLocale.getString("Geometry_subsequence", true) + " ";
         if (!label.startsWith(prefix)) {
            return false;
         }
      }

      // What follows the prefix must be an integer, optionally followed by "(k)". "3(2)" is
      // accepted, but "3 (2)" is not, because the space left before the parenthesis makes parseInt
      // fail.
      String rest = label.substring(prefix.length());
      if (rest.endsWith(")")) {
         int openIndex = rest.indexOf("(");
         if (openIndex < 0) {
            return false;
         }

         try {
            Integer.parseInt(rest.substring(openIndex + 1, rest.length() - 1));
         } catch (NumberFormatException e) {
            return false;
         }

         rest = rest.substring(0, openIndex);
      }

      try {
         Integer.parseInt(rest);
         return true;
      } catch (NumberFormatException e) {
         return false;
      }
   }

   /**
    * Takes one more than the highest number any other feature uses after this prefix. Others
    * labelled "Gear 1" and "Gear 4" give "Gear 5", and no match gives "Gear 1".
    */
   private void assignUniqueLabel(String prefix) {
      int maxNumber = 0;
      Iterator iterator = this.geomSequence.feature().iterator();

      while(iterator.hasNext()) {
         PropFeature other = (PropFeature)iterator.next();
         if (other != this.feature) {
            Integer suffixNumber = FlStringUtil.getSuffixNumber(other.label(), prefix);
            if (suffixNumber != null && suffixNumber > maxNumber) {
               maxNumber = suffixNumber;
            }
         }
      }

      this.feature.label(prefix + (maxNumber + 1));
   }

   /**
    * Property values arrive either as a raw string matrix or as a PropValue. The first row holds
    * the array; any other type gives null.
    */
   private String[] extractFirstRow(Object value) {
      if (value instanceof String[][]) {
         return ((String[][])value)[0];
      } else {
         return value instanceof PropValue ? ((PropValue)value).getStringMatrix()[0] : null;
      }
   }

   private void registerSubsequenceEvents(GeomSubsequence subsequence) {
      if (subsequence != null) {
         // Registers six volatile handlers on the part: the model's global parameters, the part's
         // input and local parameters, its hash key and its two units. unregisterSubsequenceEvents
         // removes them with identical arguments.
         EventManagerWrapper wrapper = new EventManagerWrapper(this.feature);
         wrapper.addTouchedEventHandler(subsequence.getModel().param(), "global_parameters_changed", this.feature, MetaModelUtil.META_EVENT_INFO.MODIFY_VOLATILE);
         wrapper.addTouchedEventHandler(subsequence.inputParam(), "subsequence_arguments_changed", this.feature, MetaModelUtil.META_EVENT_INFO.MODIFY_VOLATILE);
         wrapper.addTouchedEventHandler(subsequence.localParam(), "subsequence_parameters_changed", this.feature, MetaModelUtil.META_EVENT_INFO.MODIFY_VOLATILE);
         wrapper.addAttributeEventHandler(subsequence, "subsequence_key_changed", this.feature, "hashKey", MetaModelUtil.META_EVENT_INFO.MODIFY_VOLATILE);
         wrapper.addAttributeEventHandler(subsequence, "subsequence_length_unit_changed", this.feature, "lengthUnit", MetaModelUtil.META_EVENT_INFO.MODIFY_VOLATILE);
         wrapper.addAttributeEventHandler(subsequence, "subsequence_angular_unit_changed", this.feature, "angularUnit", MetaModelUtil.META_EVENT_INFO.MODIFY_VOLATILE);
      }

   }

   private void unregisterSubsequenceEvents(GeomSubsequence subsequence) {
      if (subsequence != null) {
         EventManagerWrapper wrapper = new EventManagerWrapper(this.feature);
         wrapper.removeTouchedEventHandler(subsequence.getModel().param(), "global_parameters_changed", this.feature, MetaModelUtil.META_EVENT_INFO.MODIFY_VOLATILE);
         wrapper.removeTouchedEventHandler(subsequence.inputParam(), "subsequence_arguments_changed", this.feature, MetaModelUtil.META_EVENT_INFO.MODIFY_VOLATILE);
         wrapper.removeTouchedEventHandler(subsequence.localParam(), "subsequence_parameters_changed", this.feature, MetaModelUtil.META_EVENT_INFO.MODIFY_VOLATILE);
         wrapper.removeAttributeEventHandler(subsequence, "subsequence_key_changed", this.feature, "hashKey", MetaModelUtil.META_EVENT_INFO.MODIFY_VOLATILE);
         wrapper.removeAttributeEventHandler(subsequence, "subsequence_length_unit_changed", this.feature, "lengthUnit", MetaModelUtil.META_EVENT_INFO.MODIFY_VOLATILE);
         wrapper.removeAttributeEventHandler(subsequence, "subsequence_angular_unit_changed", this.feature, "angularUnit", MetaModelUtil.META_EVENT_INFO.MODIFY_VOLATILE);
      }

   }

   @Override
   public void setSubsequenceKeyListenerEnabled(boolean enabled) {
      this.keyListenerEnabled = enabled;
   }

   @Override
   public void handleEntityEvent(EventWrapper wrapper) {
      super.handleEntityEvent(wrapper);
      String tag = wrapper.getTag();
      // Any parameter change recomputes argparamkey before the status and hash key are updated,
      // because calcExtraInputKey reads that stored key. An argument change also rebuilds the
      // argument table and treats a single changed name as a rename.
      if (tag.equals("global_parameters_changed")) {
         this.updateArgParamKey();
         this.feature.updateStatusDueToExtraInput();
         this.feature.updateHashKey();
      } else if (tag.equals("subsequence_arguments_changed")) {
         this.refreshArguments(true, true);
         this.updateArgParamKey();
         this.feature.updateStatusDueToExtraInput();
         this.feature.updateHashKey();
      } else if (tag.equals("subsequence_parameters_changed")) {
         this.updateArgParamKey();
         this.feature.updateStatusDueToExtraInput();
         this.feature.updateHashKey();
      } else if (tag.equals("subsequence_key_changed")) {
         if (this.keyListenerEnabled) {
            this.feature.updateStatusDueToExtraInput();
            this.feature.updateHashKey();
         }
      } else if (!tag.equals("subsequence_length_unit_changed") && !tag.equals("subsequence_angular_unit_changed")) {
         if (tag.equals("sequence_length_unit_changed") || tag.equals("sequence_angular_unit_changed")) {
            this.feature.set("lengthunit", this.geomSequence.lengthUnit());
            this.feature.set("inputexpr", this.feature.getStringArray("inputexpr"));
         }
      } else {
         this.refreshArguments(true, false);
      }

   }

   @Override
   public void handleListEvent(EventWrapper wrapper) {
      // When a cumulative selection is removed from the sequence, every row that contributed to it
      // is switched to "none", level by level, and only levels that changed are written back.
      if (wrapper.getTag().equals("remove_geom_selection") && wrapper.getObject() instanceof CumulativeSelection) {
         String removedTag = wrapper.getObject().getTag();
         int sDim = this.geomSequence.getSDim();

         for(int dim = -1; dim <= sDim; ++dim) {
            String propName = "selcontributeto" + GeomSequenceUtil.getLevelLabel(sDim, dim);
            String[] contributeTo = this.feature.getStringArray(propName);
            boolean changed = false;

            for(int i = 0; i < contributeTo.length; ++i) {
               if (contributeTo[i].equals(removedTag)) {
                  contributeTo[i] = "none";
                  changed = true;
               }
            }

            if (changed) {
               this.feature.set(propName, contributeTo);
            }
         }
      }

   }

   @Override
   public GeomSubsequence getSubsequence() {
      String part = this.feature.getString("part");
      // A referenced part is looked up by its tag in the model, and an unknown tag gives null
      // rather than an exception.
      if ("local".equals(part)) {
         return ((GeomSubsequenceCallFeature)this.feature).getLocalSubsequence();
      } else {
         try {
            return (GeomSubsequence)this.geomSequence.getModel().geom(part);
         } catch (UnknownEntityException e) {
            return null;
         }
      }
   }

   /**
    * Rebuilds the argument arrays from the part's input parameters, which also fixes their order.
    * Without a part, all four arrays are emptied. With keepExpressions, an argument keeps the
    * expression it had under the same name.
    */
   private void refreshArguments(boolean keepExpressions, boolean detectRename) {
      GeomSubsequence subsequence = this.getSubsequence();
      if (subsequence == null) {
         this.feature.set("inputname", new String[0]);
         this.feature.set("argunit", new String[0]);
         this.feature.set("inputdescr", new String[0]);
         this.feature.set("inputexpr", new String[0]);
      } else {
         String[] oldExprs = this.feature.getStringArray("inputexpr");
         Map oldIndexByName = new HashMap<>();
         String[] oldNames = this.feature.getStringArray("inputname");
         if (keepExpressions) {
            for(int i = 0; i < oldNames.length; ++i) {
               oldIndexByName.put(oldNames[i], i);
            }
         }

         ModelParam param = subsequence.inputParam();
         String[] names = param.varnames();
         int count = names.length;
         int renamedIndex = -1;
         // When the count is unchanged and exactly one name differs, that position counts as a
         // rename and every expression is kept by index. For example, {w,h} becoming {w,height}
         // keeps both expressions. Two or more differing names fall back to matching by name.
         if (detectRename && count == oldNames.length) {
            // A single differing name is treated as a renamed argument.
            for(int i = 0; i < count; ++i) {
               if (!names[i].equals(oldNames[i])) {
                  if (renamedIndex != -1) {
                     renamedIndex = -1;
                     break;
                  }

                  renamedIndex = i;
               }
            }
         }

         String[] exprs = new String[count];
         String[] units = new String[count];
         String[] descrs = new String[count];

         for(int i = 0; i < count; ++i) {
            // Without keepExpressions both paths yield null, so every argument takes its default
            // from the part.
            Integer oldIndex = renamedIndex == -1 ? (Integer)oldIndexByName.get(names[i]) : keepExpressions ? Integer.valueOf(i) : null;

            try {
               units[i] = param.evaluateUnit(names[i]);
            } catch (FlException e) {
               units[i] = null;
            }

            if (oldIndex == null) {
               String expr = param.get(names[i]);
               // For a default the parameter database reports as numeric, the evaluated number is
               // used, with the unit appended unless it is "1" or unknown. For example, 5 with
               // unit mm gives "5.0 [mm]". If evaluation fails, the raw expression is used.
               if (subsequence.getParamDatabase().isNumeric(expr)) {
                  try {
                     exprs[i] = Double.toString(param.evaluate(names[i]));
                     if (units[i] != null && !units[i].equals("1")) {
                        exprs[i] = exprs[i] + " [" + units[i] + "]";
                     }
                  } catch (FlException e) {
                     exprs[i] = expr;
                  }
               } else {
                  exprs[i] = expr;
               }
            } else {
               exprs[i] = oldExprs[oldIndex.intValue()];
            }

            descrs[i] = param.descr(names[i]);
         }

         this.feature.set("inputname", names);
         this.feature.set("argunit", units);
         this.feature.set("inputdescr", descrs);
         this.feature.set("inputexpr", exprs);
      }
   }

   /**
    * Converts every argument expression into a display value string for "inputvalue". Invalid rows
    * become "NaN". The unit comes from the expression itself or, failing that, from the argument's
    * unit, and a unit of "1" is left off.
    */
   private void getSnapshotForFeature() {
      Property exprProp = this.propSet.getProperty("inputexpr");
      String[] exprs = this.feature.getStringArray("inputexpr");
      double[] values = null;

      try {
         // Evaluating the whole array at once can fail. The exception is swallowed, and valid rows
         // are then evaluated one by one.
         values = this.feature.getDoubleArray("inputexpr");
      } catch (FlException e) {
      }

      String[] argUnits = this.feature.getStringArray("argunit");
      int count = exprs.length;
      String[] valueStrings = new String[count];

      for(int i = 0; i < count; ++i) {
         if (exprProp.isValid(i)) {
            valueStrings[i] = Double.toString(values != null ? values[i] : this.feature.getDouble("inputexpr", i));
            String unitExpr = this.geomSequence.getUnitConverter().getUnitExpr(exprs[i], 0);
            if (unitExpr == null) {
               unitExpr = argUnits[i];
            }

            if (unitExpr != null && !unitExpr.equals("1")) {
               String value = valueStrings[i];
               valueStrings[i] = value + " [" + unitExpr + "]";
            }
         } else {
            valueStrings[i] = "NaN";
         }
      }

      this.feature.set("inputvalue", valueStrings);
   }

   private void updateArgParamKey() {
      long key = 0L;
      GeomSubsequence subsequence = this.getSubsequence();
      if (subsequence != null) {
         key = 997L * (997L * this.hashParamValues(subsequence, subsequence.getModel().param()) + this.hashVariableNames(subsequence.inputParam())) + this.hashVariableNames(subsequence.localParam());
      }

      this.feature.set("argparamkey", String.valueOf(key));
   }

   private long hashVariableNames(ModelParam param) {
      long hash = 0L;
      String[] names = param.varnames();
      int count = names.length;

      for(int i = 0; i < count; ++i) {
         // The hash depends on order, and each variable adds its name and its raw expression text:
         // h = 997*(997*h + H(name)) + H(expr).
         hash = 997L * (997L * hash + FlStringUtil.getLongHash(names[i])) + FlStringUtil.getLongHash(param.get(names[i]));
      }

      return hash;
   }

   private long hashParamValues(GeomSubsequence subsequence, ModelParam param) {
      IParamDatabase paramDatabase = subsequence.getParamDatabase();
      long hash = 0L;
      String[] names = param.varnames();
      int count = names.length;

      for(int i = 0; i < count; ++i) {
         // Only global parameters the part actually uses contribute. When evaluation fails, a
         // parameter still adds its name but no value.
         if (paramDatabase.isUsed(names[i])) {
            hash = 997L * hash + FlStringUtil.getLongHash(names[i]);

            try {
               hash = 997L * hash + Double.hashCode(param.evaluate(names[i]));
            } catch (FlException e) {
            }
         }
      }

      return hash;
   }

   @Override
   protected long computeCacheKey() {
      // Mixes the imported cache tag with the feature id, so two call features never share a key
      // for the same tag.
      return this.feature.getCacheTagImported() * 31L + this.feature.getId();
   }

   @Override
   public boolean hasExtraInput() {
      return true;
   }

   @Override
   public boolean extraInputHasChanged() {
      // The build is stale whenever the key saved by saveExtraInputKey differs from a fresh
      // calcExtraInputKey. A feature without a part yields 0, which matches the initial "0".
      if (Long.parseLong(this.feature.getString("buildsubkey")) != this.calcExtraInputKey()) {
         return true;
      } else {
         return false;
      }
   }

   @Override
   public void saveExtraInputKey() {
      this.feature.set("buildsubkey", String.valueOf(this.calcExtraInputKey()));
   }

   @Override
   public long calcExtraInputKey() {
      GeomSubsequence subsequence = this.getSubsequence();
      if (subsequence == null) {
         return 0L;
      } else {
         // Chains the stored argument/parameter key with the part's hash key. In 3D the hashes of
         // the part work plane and of the target transform are added. When a stored local copy
         // exists, a final term adds 1 if all of its features are built and 0 otherwise, so a
         // partly built copy yields a different key.
         long key = Long.parseLong(this.feature.getString("argparamkey")) * 997L + subsequence.getHashKey();
         if (this.geomSequence.getSDim() == 3) {
            key = (key * 997L + this.getWorkPlaneHash(this.feature, "workplanepart")) * 997L + this.getTransformHash(this.feature, "workplanesrc", "workplane");
         }

         GeomSubsequence storedLocalSubsequence = ((GeomSubsequenceCallFeature)this.feature).getStoredLocalSubsequence();
         if (storedLocalSubsequence != null) {
            boolean allBuilt = true;
            Iterator iterator = storedLocalSubsequence.getFeature().iterator();

            while(iterator.hasNext()) {
               PropFeature storedFeature = (PropFeature)iterator.next();
               if (!((GeomFeature)storedFeature).isBuilt()) {
                  allBuilt = false;
                  break;
               }
            }

            return key * 997L + (allBuilt ? 1 : 0);
         }

         return key;
      }
   }

   @Override
   protected long getImportedCacheTag() {
      return this.calcExtraInputKey();
   }

   @Override
   public String[] getPropsAffectingRenderWorkPlane() {
      // Only 3D has work plane references that affect the rendered work plane.
      return this.geomSequence.getSDim() != 3 ? null : new String[]{"workplanesrc", "workplane"};
   }

   @Override
   public RenderWorkPlane getRenderWorkPlane() {
      return this.getRenderWorkPlaneFor("workplanesrc", "workplane");
   }

   @Override
   protected Geom[] collectInputGeoms(ArrayList<String> tags, ArrayList<Integer> dims, ArrayList<int[]> entities) throws FlException {
      // The call takes no input geometry; its output comes entirely from running the part.
      return new Geom[0];
   }

   double usesImportedCache() {
      GeomSubsequence subsequence = this.getSubsequence();
      if (subsequence == null) {
         return 0.0D;
      } else {
         // Returns element 1 of the unit conversion from the part's length unit to this sequence's
         // unit. getOutputSelAssocIds uses it as the scale of its base matrix, and 0 (no part)
         // makes that method return null.
         String lengthUnit = subsequence.getLengthUnit();
         return this.geomSequence.getUnitConverter().convertUnit(lengthUnit)[1];
      }
   }

   /**
    * Builds the matrix applied to every imported object. In 1D it is the scaled identity, and in
    * 2D the frame transform times the scaled identity. In 3D it is target * (scale *
    * inverse(partPlane)): coordinates are taken out of the part's work plane, scaled, and placed
    * into the target work plane. It is null when any piece is missing.
    */
   double[][] getOutputSelAssocIds() {
      double scale = this.usesImportedCache();
      if (scale == 0.0D) {
         return null;
      } else {
         int sDim = this.geomSequence.getSDim();
         if (sDim == 1) {
            return this.identityMatrix(scale, sDim);
         } else if (sDim == 2) {
            return ArrayUtil.multiply(this.getFrameTransform(this.feature, ""), this.identityMatrix(scale, sDim));
         } else {
            WorkPlaneFeature partPlane = (WorkPlaneFeature)this.feature.getPropertyReference("workplanepart");
            double[][] partPlaneMatrix = this.getOutputWorkPlaneMatrix((GeomSubsequenceCallFeature)this.feature, partPlane);
            if (partPlaneMatrix == null) {
               return null;
            } else {
               double[][] inverse = new double[partPlaneMatrix.length][partPlaneMatrix.length];
               MatrixUtil.invert(partPlaneMatrix, inverse);
               double[][] scaled = ArrayUtil.multiply(this.identityMatrix(scale, sDim), inverse);
               double[][] target = this.getCombinedTransform(this.feature, "workplanesrc", "workplane", "");
               return target == null ? null : ArrayUtil.multiply(target, scaled);
            }
         }
      }
   }

   private GeomSubsequence prepareSubsequence() {
      GeomSubsequence subsequence = this.getSubsequence();
      if (subsequence == null) {
         throw new RuntimeException("No part specified.");
      } else {
         GeomSubsequence runSubsequence;
         // A referenced part is never run in place. A copy is stored as the local subsequence,
         // reinitialized, protected from removal and named after the original; a local part is run
         // directly.
         if (!"local".equals(this.feature.getString("part"))) {
            runSubsequence = (GeomSubsequence)subsequence.geomSubCopy();
            ((GeomSubsequenceCallFeature)this.feature).setLocalSubsequence(runSubsequence);
            runSubsequence.reInitialize(ReInitInfo.allChildren);
            runSubsequence.addFlag(ModelEntity.Flags.NOREMOVE);
            runSubsequence.setEntityName(FlLocale.getString("Copy_of_X#" + runSubsequence.label()));
         } else {
            runSubsequence = subsequence;
         }

         // The returned array is not kept. getDoubleArray can throw FlException, as the catch in
         // getSnapshotForFeature shows, which would end this call before any argument is set.
         this.feature.getDoubleArray("inputexpr");
         String[] names = this.feature.getStringArray("inputname");
         String[] values = this.feature.getStringArray("inputvalue");
         ModelParam param = runSubsequence.inputParam();

         // Arguments receive the snapshot strings from "inputvalue", such as "5.0 [mm]", and not
         // the raw expressions, so the part sees values with units.
         for(int i = 0; i < names.length; ++i) {
            param.set(names[i], values[i]);
         }

         runSubsequence.setLinked(false);
         return runSubsequence;
      }
   }

   @Override
   public void stepInto() {
      this.prepareSubsequence().run("");
   }

   @Override
   protected GeometryOperation.CacheType getCacheType() {
      return GeometryOperation.CacheType.IMPGEOM;
   }

   @Override
   boolean allowsImportedGeom(List<GeomFeatureList> lists) {
      // Imported geometry is allowed only when no other feature lists take part in the build.
      if (lists.size() == 0) {
         return true;
      } else {
         return false;
      }
   }

   @Override
   protected Geom[] doExecute(Geom[] geoms, ArrayList<String> tags, ArrayList<Integer> dims, ArrayList<String> outputTags) {
      throw new FlException("Internal_geometry_error");
   }

   @Override
   protected Geom[] buildOutputs(Geom[] geoms, ArrayList<String> tags, ArrayList<Integer> dims, ArrayList<String> outputTags, List<GeomFeatureList> featureLists) {
      // The prepared part runs together with the stored local copies of this feature and of its
      // corresponding features in the other lists. Local parts add no stored list.
      GeomSubsequence subsequence = this.prepareSubsequence();
      List storedFeatureLists = new ArrayList<>(featureLists.size() + 1);
      if (!"local".equals(this.feature.getString("part"))) {
         GeomSubsequence storedLocalSubsequence = ((GeomSubsequenceCallFeature)this.feature).getStoredLocalSubsequence();
         if (storedLocalSubsequence != null) {
            storedFeatureLists.add(storedLocalSubsequence.feature());
         }
      }

      for (GeomFeatureList featureList : featureLists) {
         GeomFeature correspondingFeature = featureList.getCorrespondingFeature(this.feature);
         if (correspondingFeature != null && !"local".equals(correspondingFeature.getString("part"))) {
            GeomSequence storedLocalSubsequence = ((GeomSubsequenceCallFeature)correspondingFeature).getStoredLocalSubsequence();
            if (storedLocalSubsequence != null) {
               storedFeatureLists.add(storedLocalSubsequence.feature());
            }
         }
      }

      subsequence.runInternal(storedFeatureLists);
      ArrayList workPlaneTags = new ArrayList<>();
      ArrayList workPlaneMatrices = new ArrayList<>();
      Iterator iterator = subsequence.feature().iterator();

      // Records each work plane of the part so it can be referenced later. A failure is reported
      // with the work plane and part labels prepended.
      while(iterator.hasNext()) {
         PropFeature subFeature = (PropFeature)iterator.next();
         if (subFeature instanceof WorkPlaneFeature) {
            try {
               workPlaneTags.add(subFeature.tag());
               workPlaneMatrices.add(((WorkPlane)subFeature.getOperation()).getWorkPlaneMatrix());
            } catch (FlException e) {
               e.prependMessage("Error_while_building_X_in_Y#" + subFeature.label() + "#" + subsequence.label());
               throw e;
            }
         }
      }

      this.feature.set("outputwptag", (String[])workPlaneTags.toArray(new String[workPlaneTags.size()]));
      double[][] flatMatrices = new double[workPlaneMatrices.size()][];

      // Each 3x3 matrix is flattened column by column: [0][0], [1][0], [2][0], then column 1, then
      // column 2. A missing matrix becomes an empty row.
      for(int i = 0; i < flatMatrices.length; ++i) {
         double[][] matrix = (double[][])workPlaneMatrices.get(i);
         if (matrix != null) {
            flatMatrices[i] = new double[]{matrix[0][0], matrix[1][0], matrix[2][0], matrix[0][1], matrix[1][1], matrix[2][1], matrix[0][2], matrix[1][2], matrix[2][2]};
         } else {
            flatMatrices[i] = new double[0];
         }
      }

      this.feature.set("outputwpmatrix", flatMatrices);
      double[][] transform = this.getOutputSelAssocIds();
      GeomFeature lastFeature = subsequence.getLastFeature();
      String lastTag = lastFeature != null ? lastFeature.tag() : "";
      // Imports every object that exists after the part's last feature; an empty part uses the tag
      // "".
      GeomObject[] objects = subsequence.getObjectsUpToFeature(lastTag);
      Geom[] result = new Geom[objects.length];
      Map objectTags = new HashMap<>();
      this.assocIds = new int[objects.length][];

      for(int i = 0; i < objects.length; ++i) {
         // Each geom is copied before it is transformed so the part's own objects stay untouched.
         // Output tags are numbered from 1 and remembered per source object for the selection
         // mapping below.
         result[i] = objects[i].getGeom().copy();
         result[i].transform(transform);
         String objectTag = this.makeObjectTag(i + 1);
         outputTags.add(objectTag);
         objectTags.put(objects[i], objectTag);
         this.assocIds[i] = objects[i].getAssocID();
      }

      ArrayList selections = this.collectSelections(subsequence);
      this.selectionCache = new SelectionSpec[selections.size()];
      int index = 0;

      // Each selection is resolved against the part's final state. Object-level selections list
      // output object tags only, while others also record entity index arrays. A tag containing
      // "." is marked as suffixed and stored trimmed.
      for (GeomObjectSelectionFeature selection : (ArrayList<GeomObjectSelectionFeature>)selections) {
         int[] dimensions = selection.dimension();
         int dim = dimensions.length == 0 ? -1 : dimensions[0];
         int[][] entities = null;
         String[] selectedTags;
         if (dim == -1) {
            GeomObject[] mappedObjects = selection.getMappedObjects(lastTag);
            selectedTags = new String[mappedObjects.length];

            for(int i = 0; i < mappedObjects.length; ++i) {
               selectedTags[i] = (String)objectTags.get(mappedObjects[i]);
               assert selectedTags[i] != null;
            }
         } else {
            GeomObjectSelectionData mappedSelection = selection.getMappedSelection(lastTag, DrawTopo.GEOM);
            selectedTags = new String[mappedSelection.obj.size()];

            for(int i = 0; i < selectedTags.length; ++i) {
               selectedTags[i] = (String)objectTags.get((GeomObject)mappedSelection.obj.get(i));
               assert selectedTags[i] != null;
            }

            entities = mappedSelection.ent.toArray(new int[mappedSelection.ent.size()][]);
         }

         boolean hasSuffix = selection.tag().contains(".");
         String trimmedTag = GeomSequenceUtil.trimmedTag(selection.tag());
         this.selectionCache[index] = new SelectionSpec(trimmedTag, selection.label(), dim, selectedTags, entities, hasSuffix);
         ++index;
      }

      return result;
   }

   /**
    * Gathers the part's selections in a stable order: first the visible, shown output selections
    * of features on the active branch, in feature order, then the part's visible, shown cumulative
    * selections. This order becomes the row order of the level tables.
    */
   private ArrayList<GeomObjectSelectionFeature> collectSelections(GeomSubsequence subsequence) {
      ArrayList result = new ArrayList<>();
      if (subsequence == null) {
         return result;
      } else {
         Iterator iterator = subsequence.feature().iterator();

         while(iterator.hasNext()) {
            PropFeature propFeature = (PropFeature)iterator.next();
            GeomFeature subFeature = (GeomFeature)propFeature;
            if (subFeature.isOnActiveBranch()) {
               GeometryOperation operation = (GeometryOperation)subFeature.getOperation();

               for (GeomObjectSelectionFeature selection : (List<GeomObjectSelectionFeature>)(List)subFeature.getOutputSelection()) {
                  if (selection.isVisible() && operation.isShowSelection(selection)) {
                     result.add(selection);
                  }
               }
            }
         }

         Iterator selectionIterator = subsequence.selection().iterator();

         while(selectionIterator.hasNext()) {
            GeomObjectSelectionFeature selection = (GeomObjectSelectionFeature)selectionIterator.next();
            if (selection instanceof CumulativeSelection && selection.isVisible() && selection.show()) {
               result.add(selection);
            }
         }

         return result;
      }
   }

   /**
    * Rebuilds table rows from the current part without running it. Every spec is given empty
    * object and entity arrays, and the result is applied at once, so rows and tags exist before
    * any build.
    */
   private void refreshSelectionCache(boolean keepNewSelections) {
      ArrayList selections = this.collectSelections(this.getSubsequence());
      this.selectionCache = new SelectionSpec[selections.size()];
      int index = 0;

      for (GeomObjectSelectionFeature selection : (ArrayList<GeomObjectSelectionFeature>)selections) {
         int[] dimensions = selection.dimension();
         int dim = dimensions.length == 0 ? -1 : dimensions[0];
         String[] selectedTags = new String[0];
         int[][] entities = new int[0][];
         boolean hasSuffix = selection.tag().contains(".");
         String trimmedTag = GeomSequenceUtil.trimmedTag(selection.tag());
         this.selectionCache[index] = new SelectionSpec(trimmedTag, selection.label(), dim, selectedTags, entities, hasSuffix);
         ++index;
      }

      this.applySelectionTags(keepNewSelections);
   }

   @Override
   protected void finalizeGeoms(Geom[] geoms) {
   }

   @Override
   public int[][] createOutputAssoc(Geom[] geoms, int[][] inputAssoc, List<GeomFeatureList> featureLists) {
      throw new RuntimeException("Internal error");
   }

   @Override
   public int[][] createOutputAssoc(Geom[] geoms, Geom[] inputGeoms, int[][] inputAssoc, List<GeomFeatureList> featureLists, boolean built) {
      // Without a build, the existing association IDs of the feature's geometry are reused, and
      // the selection cache is dropped so afterExecute applies nothing.
      GeomManager geomManager = this.geomSequence.geomManagerNative().getGeomManagerNewVersion();
      if (!built) {
         this.selectionCache = null;
         GeomObjectList geomObjects = this.feature.getGeom();
         int[][] existingIds = new int[geomObjects.size()][];

         for(int i = 0; i < existingIds.length; ++i) {
            existingIds[i] = geomObjects.get(i).getAssocID();
         }

         geomManager.setAssocIds(existingIds);
         return existingIds;
      } else {
         // After a build, IDs are mapped for this feature and for its counterpart in each other
         // list. The part's IDs are then recorded in the local subsequence's manager and as extra
         // IDs for the next mapping; prepareSubsequence has already set the local subsequence.
         int[][] outputIds = this.buildOutputAssocIds(geoms);
         this.applyAssocIds(geoms, outputIds, geomManager, this.feature);

         for (GeomFeatureList featureList : featureLists) {
            this.applyAssocIds(geoms, outputIds, featureList.getGeomManager(), featureList.getCorrespondingFeature(this.feature));
         }

         ((GeomSubsequenceCallFeature)this.feature).getLocalSubsequence().geomManagerNative().getGeomManagerNewVersion().setAssocIds(this.assocIds);
         this.feature.setExtraAssocIDs(this.assocIds);
         return outputIds;
      }
   }

   /**
    * If the target kept extra IDs and their sequence from an earlier build, the new objects are
    * matched against the previous geoms and IDs through both ID sets. Previous geoms exist only
    * for indices within the imported geometry list; the rest stay null. Any other case falls back
    * to plain assignment.
    */
   private void applyAssocIds(Geom[] geoms, int[][] outputIds, GeomManager manager, GeomFeature target) {
      if (target != null) {
         int[][] extraAssocIDs = target.getExtraAssocIDs();
         GeomSequence extraAssocIDSequence = target.getExtraAssocIDSequence();
         if (extraAssocIDs != null && extraAssocIDSequence != null) {
            List importedGeom = target.getImportedGeom();
            int[][] previousIds = new int[extraAssocIDs.length][];
            GeomObjectList geomObjects = target.getGeom();
            Geom[] previousGeoms = new Geom[extraAssocIDs.length];

            for(int i = 0; i < previousIds.length; ++i) {
               previousIds[i] = geomObjects.get(i).getAssocID();
               if (i < importedGeom.size()) {
                  previousGeoms[i] = ((GeomObject)importedGeom.get(i)).getGeom();
               }
            }

            manager.mapAssocIds(geoms, previousGeoms, outputIds, previousIds, extraAssocIDSequence.geomManagerNative().getGeomManagerNewVersion(), this.assocIds, extraAssocIDs);
            return;
         }
      }

      manager.assignAssocIds(geoms, outputIds, new int[0][], 0);
   }

   @Override
   public GeometryOperation.KeepType getKeepInputObjectsType() {
      return GeometryOperation.KeepType.YES;
   }

   private void retagSelection(GeomObjectSelectionFeature selection, String tag, String suffix) {
      // The selection feature of a retagged selection, if there is one, gets a fresh unique tag
      // derived from the new selection tag.
      selection.specialTag(tag, suffix);
      SelectionFeature selectionFeature = selection.getSelectionFeature();
      if (selectionFeature != null) {
         selectionFeature.tag(GeomSequenceUtil.makeUniqueTagForSelectionFromGeom(this.geomSequence, selection.tag(), null));
      }

   }

   /**
    * First pass: each cached spec is matched to an existing output selection by dimension and name
    * and moved to the tag featureTag_subTag, plus ".suffix" when suffixed. A selection already
    * holding that tag is first moved to a unique tag. The used-named-selection check is bypassed
    * meanwhile and restored only if it was not already bypassed.
    */
   private void applySelectionTags(boolean keepNewSelections) {
      int count = this.selectionCache.length;
      List outputSelection = this.feature.getOutputSelection();
      GeomObjectSelectionFeatureList sequenceSelections = this.geomSequence.selection();
      boolean wasBypassed = SelectionModelUtil.byPassUsedNamedSelectionCheck(this.geomSequence.getModel(), true);

      try {
         for(int i = 0; i < count; ++i) {
            int dim = this.selectionCache[i].dim;
            String name = this.selectionCache[i].name;
            GeomObjectSelectionFeature match = null;

            for (GeomObjectSelectionFeature candidate : (List<GeomObjectSelectionFeature>)outputSelection) {
               if (candidate.getDim() == dim && name.equals(candidate.getEntityName())) {
                  match = candidate;
                  break;
               }
            }

            if (match != null) {
               String baseTag = this.feature.tag() + "_" + this.selectionCache[i].tag;
               boolean hasSuffix = this.selectionCache[i].hasSuffix;
               String suffix = hasSuffix ? this.getSelectionSuffix(dim) : null;
               String fullTag = hasSuffix ? baseTag + "." + suffix : baseTag;
               if (!fullTag.equals(match.tag())) {
                  int index = sequenceSelections.index(fullTag);
                  if (index >= 0) {
                     // Move the selection that occupies the wanted tag out of the way.
                     GeomObjectSelectionFeature occupant = (GeomObjectSelectionFeature)sequenceSelections.get(index);
                     String uniqueTag = sequenceSelections.uniquetag(fullTag);
                     int dotIndex = uniqueTag.lastIndexOf(".");
                     this.retagSelection(occupant, dotIndex >= 0 ? uniqueTag.substring(0, dotIndex) : uniqueTag, dotIndex >= 0 ? uniqueTag.substring(dotIndex + 1) : null);
                  }

                  this.retagSelection(match, baseTag, suffix);
               }
            }
         }
      } finally {
         if (!wasBypassed) {
            SelectionModelUtil.byPassUsedNamedSelectionCheck(this.geomSequence.getModel(), false);
         }

      }

      // Second pass: every level's arrays are rebuilt from the specs of that level. New rows get
      // Keep "on" only when new selections are kept and keep-noncontributing mode is on.
      int sDim = this.geomSequence.getSDim();
      List newSelections = new ArrayList<>();
      String defaultKeep = keepNewSelections && this.feature.getBoolean("selkeepnoncontr") ? "on" : "off";

      for(int level = -1; level <= sDim; ++level) {
         String levelLabel = GeomSequenceUtil.getLevelLabel(sDim, level);
         List tags = new ArrayList<>();
         List names = new ArrayList<>();
         List contributeTo = new ArrayList<>();
         List keep = new ArrayList<>();
         List colors = new ArrayList<>();
         List show = new ArrayList<>();
         String[] oldTags = this.feature.getStringArray("seltag" + levelLabel);
         String[] oldNames = this.feature.getStringArray("selname" + levelLabel);
         String[] oldContributeTo = this.feature.getStringArray("selcontributeto" + levelLabel);
         boolean hasShow = this.feature.hasProperty("selshow" + levelLabel);
         int category = 0;

         for(int i = 0; i < count; ++i) {
            int dim = this.selectionCache[i].dim;
            if (dim == level) {
               String tagPrefix = this.feature.tag() + "_";
               boolean hasSuffix = this.selectionCache[i].hasSuffix;
               String suffix = hasSuffix ? this.getSelectionSuffix(dim) : null;
               String subTag = hasSuffix ? this.selectionCache[i].tag + "." + suffix : this.selectionCache[i].tag;
               String fullTag = tagPrefix + subTag;
               // For example, feature "pc1", spec tag "sel1" and a suffix S give "pc1_sel1.S". The
               // selection is fetched or created under that tag and refilled with the cached
               // objects and entities.
               GeomObjectSelectionFeature selection = this.feature.getCreateObjectSelection(tagPrefix + this.selectionCache[i].tag, suffix);
               newSelections.add(selection);
               String name = this.selectionCache[i].name;
               tags.add(selection.tag());
               names.add(name);
               String contribution = "none";
               String keepValue = defaultKeep;
               String showValue = "on";
               // Earlier settings survive only when the full tag already existed in the sequence.
               // They are matched by name first and by old tag second, so a renamed or retagged
               // selection keeps its settings.
               if (this.geomSequence.selection().index(fullTag) >= 0) {
                  int oldIndex = ArrayUtil.indexOf(oldNames, name);
                  if (oldIndex < 0) {
                     oldIndex = ArrayUtil.indexOf(oldTags, fullTag);
                  }

                  if (oldIndex >= 0) {
                     contribution = oldContributeTo[oldIndex];
                     keepValue = this.feature.getString("selkeep" + levelLabel, oldIndex);
                     if (hasShow) {
                        showValue = this.feature.getString("selshow" + levelLabel, oldIndex);
                     }
                  }
               }

               contributeTo.add(contribution);
               keep.add(keepValue);
               show.add(showValue);
               selection.setEntityName(name);
               if (dim == -1) {
                  selection.init();
                  selection.set(this.selectionCache[i].objects);
               } else {
                  selection.init(dim);
                  selection.set(this.selectionCache[i].objects, this.selectionCache[i].entities);
               }

               // The colour is taken from the operation owning the same selection inside the part;
               // without one it is "none".
               if (this.feature.hasProperty("selcolor" + levelLabel)) {
                  String color = "none";
                  if (this.getSubsequence().selection().hasTag(subTag)) {
                     GeomObjectSelectionFeature source = this.getSubsequence().selection(subTag);
                     GeomFeature owner = source.getOwner();
                     if (owner != null) {
                        String ownerColor = owner.getOperation().getColor(source);
                        if (ownerColor != null) {
                           color = ownerColor;
                        }
                     }
                  }

                  colors.add(color);
               }

               // Row index within the level, which updateVisibleFlag and isShowSelection use to
               // read the level arrays.
               selection.setCategory(category);
               ++category;
            }
         }

         this.feature.set("seltag" + levelLabel, (String[])tags.toArray(new String[tags.size()]));
         this.feature.set("selname" + levelLabel, (String[])names.toArray(new String[names.size()]));
         if (this.feature.hasProperty("selcolor" + levelLabel)) {
            this.feature.set("selcolor" + levelLabel, (String[])colors.toArray(new String[colors.size()]));
         }

         // With syncSelections off, the side effects of these writes do not act. The contribute
         // check skips its full check while the array is written and is always re-enabled, even if
         // the write fails.
         this.syncSelections = false;

         try {
            CumulativeSelectionArrayCheck check = (CumulativeSelectionArrayCheck)this.propSet.getProperty("selcontributeto" + levelLabel).getCheck();
            check.disableFullCheck(true);

            try {
               this.feature.set("selcontributeto" + levelLabel, (String[])contributeTo.toArray(new String[contributeTo.size()]));
            } finally {
               check.disableFullCheck(false);
            }

            this.feature.set("selkeep" + levelLabel, (String[])keep.toArray(new String[keep.size()]));
            if (hasShow) {
               this.feature.set("selshow" + levelLabel, (String[])show.toArray(new String[show.size()]));
            }
         } finally {
            this.syncSelections = true;
         }
      }

      // Only after every level is written are output selections swapped, visibility recomputed and
      // changes propagated. The cache is then cleared so a second call would fail rather than
      // reapply stale specs.
      this.feature.updateOutputSelections(newSelections);
      this.updateVisibilityFlags();
      this.propagateSelections();
      this.selectionCache = null;
   }

   @Override
   public String getColor(GeomObjectSelectionFeature selection) {
      // Only selections owned by this feature may be asked for a colour. The row is found by tag,
      // and a missing row or a level without colours gives null.
      if (selection.getOwner() != this.feature) {
         throw new RuntimeException("Geom object selection feature does not belong to this geometry feature.");
      } else {
         String levelLabel = GeomSequenceUtil.getLevelLabel(this.geomSequence.getSDim(), selection.getDim());
         if (this.feature.hasProperty("selcolor" + levelLabel)) {
            String tag = selection.getTag();
            int index = ArrayUtil.indexOf(this.feature.getStringArray("seltag" + levelLabel), tag);
            String[] colors = this.feature.getStringArray("selcolor" + levelLabel);
            if (index >= 0 && index < colors.length) {
               return colors[index];
            }
         }

         return null;
      }
   }

   @Override
   public boolean isColorAllSelections() {
      return true;
   }

   @Override
   public boolean affectsColoring(String propName) {
      // Colouring depends on colours, keep, the keep-noncontributing mode and contributions.
      return propName.startsWith("selcolor") || propName.startsWith("selkeep") || propName.equals("selkeepnoncontr") || propName.startsWith("selcontributeto");
   }

   /**
    * A duplicate copies the source settings row by row, matching by name and then by tag. A
    * contribution target this copy's check does not allow becomes "none", and rows without a match
    * keep their current values.
    */
   @Override
   public void postDuplicate(GeomFeature source) {
      int sDim = this.geomSequence.getSDim();

      for(int level = -1; level <= sDim; ++level) {
         String levelLabel = GeomSequenceUtil.getLevelLabel(sDim, level);
         String[] sourceTags = source.getStringArray("seltag" + levelLabel);
         String[] tags = this.feature.getStringArray("seltag" + levelLabel);
         String[] sourceNames = source.getStringArray("selname" + levelLabel);
         String[] names = this.feature.getStringArray("selname" + levelLabel);
         String[] sourceContributeTo = source.getStringArray("selcontributeto" + levelLabel);
         String[] contributeTo = this.feature.getStringArray("selcontributeto" + levelLabel);
         String[] allowedValues = this.propSet.getProperty("selcontributeto" + levelLabel).getCheck().getAllowedValues();
         String[] sourceKeep = source.getStringArray("selkeep" + levelLabel);
         String[] keep = this.feature.getStringArray("selkeep" + levelLabel);
         boolean hasShow = source.hasProperty("selshow" + levelLabel) && this.feature.hasProperty("selshow" + levelLabel);
         String[] sourceShow = hasShow ? source.getStringArray("selshow" + levelLabel) : null;
         String[] show = hasShow ? this.feature.getStringArray("selshow" + levelLabel) : null;

         for(int i = 0; i < tags.length; ++i) {
            int sourceIndex = ArrayUtil.indexOf(sourceNames, names[i]);
            if (sourceIndex < 0) {
               sourceIndex = ArrayUtil.indexOf(sourceTags, tags[i]);
            }

            if (sourceIndex >= 0) {
               if (!"none".equals(sourceContributeTo[sourceIndex]) && !ArrayUtil.contains(allowedValues, sourceContributeTo[sourceIndex])) {
                  contributeTo[i] = "none";
               } else {
                  contributeTo[i] = sourceContributeTo[sourceIndex];
               }

               keep[i] = sourceKeep[sourceIndex];
               if (hasShow) {
                  show[i] = sourceShow[sourceIndex];
               }
            }
         }

         this.feature.set("selcontributeto" + levelLabel, contributeTo);
         this.feature.set("selkeep" + levelLabel, keep);
         if (hasShow) {
            this.feature.set("selshow" + levelLabel, show);
         }
      }

   }

   @Override
   protected void afterExecute(Geom[] inputGeoms, Geom[] outputGeoms, ArrayList<String> outputTags) {
      // Applies only when buildOutputs filled the cache, since createOutputAssoc clears it for an
      // unbuilt run. The local copy is stored before the state and hash keys are saved.
      if (this.selectionCache != null) {
         this.applySelectionTags(true);
         ((GeomSubsequenceCallFeature)this.feature).storeLocalSubsequence();
         this.feature.saveStateKey();
         this.updateHashKey();
      }
   }

   @Override
   public void postTrivialBuild() {
      // After a trivial build, the copy of a referenced part is no longer needed and is dropped.
      if (!"local".equals(this.feature.getString("part"))) {
         ((GeomSubsequenceCallFeature)this.feature).setLocalSubsequence(null);
      }

   }

   @Override
   public boolean canPaste(GeomFeatureList featureList, boolean atStart) {
      String part = this.feature.getString("part");
      // Pasting is refused when the referenced part's tag is among the dependent tags computed for
      // the target sequence.
      if (!"local".equals(part) && (new SubsequenceReference(featureList.getSequence())).getDependentTags().contains(part)) {
         return false;
      } else {
         return super.canPaste(featureList, atStart);
      }
   }

   @Override
   protected String[] getContributeToNames() {
      // Collects each distinct cumulative selection named by any level's contributions, in no
      // particular order.
      Set names = new HashSet<>();
      int sDim = this.geomSequence.getSDim();

      for(int level = -1; level <= sDim; ++level) {
         String levelLabel = GeomSequenceUtil.getLevelLabel(sDim, level);
         String[] contributeTo = this.feature.getStringArray("selcontributeto" + levelLabel);

         for (String name : contributeTo) {
            if (!"none".equals(name)) {
               names.add(name);
            }
         }
      }

      return (String[])names.toArray(new String[names.size()]);
   }

   @Override
   public void handleMove() {
      // After a move in 3D, a work plane source or plane that is no longer allowed falls back to
      // "this" and the xy-plane.
      if (this.geomSequence.getSDim() == 3) {
         if (!ArrayUtil.contains(this.propSet.getCheck("workplanesrc").getAllowedValues(), this.feature.getString("workplanesrc"))) {
            this.feature.set("workplanesrc", "this");
         }

         if (!ArrayUtil.contains(this.propSet.getCheck("workplane").getAllowedValues(), this.feature.getString("workplane"))) {
            this.feature.set("workplane", "xyplane");
         }
      }

   }

   @Override
   public void updateRefsToWorkPlanes(GeomFeature changed) {
      if (this.geomSequence.getSDim() == 3) {
         // The part work plane reference follows changes to this feature, and the target plane
         // follows changes to the feature used as source.
         if (this.feature == changed) {
            WorkPlaneSubsequenceCheck.getCheck(this.propSet.getProperty("workplanepart")).updateReference();
         }

         if (this.feature.getPropertyReference("workplanesrc") == changed) {
            WorkPlaneSubsequenceCheck.getCheck(this.propSet.getProperty("workplane")).updateReference();
         }
      }

   }

   @Override
   public void collectWorkPlaneRefs(Map<PropValue, NamedPrimitive<String, String>> refs) {
      // Records each 3D work plane reference with its entity name and tag; unset references are
      // skipped.
      if (this.geomSequence.getSDim() == 3) {
         ModelEntity partPlane = this.feature.getPropertyReference("workplanepart");
         if (partPlane != null) {
            refs.put(this.feature.getPropValueInternal("workplanepart"), new NamedPrimitive(partPlane.getEntityName(), partPlane.tag()));
         }

         ModelEntity plane = this.feature.getPropertyReference("workplane");
         if (plane != null) {
            refs.put(this.feature.getPropValueInternal("workplane"), new NamedPrimitive(plane.getEntityName(), plane.tag()));
         }
      }

   }

   @Override
   public double getWorkEstimate() {
      double estimate = 0.0D;
      GeomSequence subsequence = this.getSubsequence();
      if (subsequence != null) {
         Iterator iterator = subsequence.feature().iterator();

         while(iterator.hasNext()) {
            PropFeature propFeature = (PropFeature)iterator.next();
            GeomFeature subFeature = (GeomFeature)propFeature;
            if (!subFeature.isActive()) {
               continue;
            }

            estimate += subFeature.getOperation().getWorkEstimate();
         }

         return estimate;
      } else {
         return estimate;
      }
   }

   @Override
   public void createResetPre(GeomFeature resetFeature) {
      // For a local part, the reset feature also becomes local and receives a reset copy of the
      // geometry.
      if ("local".equals(this.feature.getString("part"))) {
         resetFeature.set("part", "local");
         this.feature.geom().createReset(resetFeature.geom());
      }

   }

   @Override
   public void createResetPost(GeomFeature resetFeature) {
      // For a local part, the reset feature's rows are rebuilt with history disabled, and only one
      // "run" call is logged in their place.
      if ("local".equals(this.feature.getString("part"))) {
         History history = resetFeature.getModel().hist();
         history.disable();

         try {
            ((SubsequenceCall)resetFeature.getOperation()).refreshSelectionCache(true);
         } finally {
            history.enable();
         }

         history.log(new MethodCall(resetFeature.getSequence(), "run", resetFeature.tag()));
      }

      // Selection settings are copied for the object level first and then from the highest level
      // down to 0.
      int sDim = this.geomSequence.getSDim();
      this.copySelectionSettings(resetFeature, sDim, -1);

      for(int level = sDim; level >= 0; --level) {
         this.copySelectionSettings(resetFeature, sDim, level);
      }

   }

   /**
    * Copies contribution, keep and show values into the target, matched by tag. Only entries that
    * differ are written, and tags the target lacks are skipped.
    */
   private void copySelectionSettings(GeomFeature target, int sDim, int level) {
      String levelLabel = GeomSequenceUtil.getLevelLabel(sDim, level);
      String tagProp = "seltag" + levelLabel;
      String contributeProp = "selcontributeto" + levelLabel;
      String keepProp = "selkeep" + levelLabel;
      String showProp = "selshow" + levelLabel;
      boolean hasShow = this.feature.hasProperty(showProp);
      String[] tags = this.feature.getStringArray(tagProp);
      String[] contributeTo = this.feature.getStringArray(contributeProp);
      String[] keep = this.feature.getStringArray(keepProp);
      String[] show = hasShow ? this.feature.getStringArray(showProp) : null;
      String[] targetTags = target.getStringArray(tagProp);
      String[] targetContributeTo = target.getStringArray(contributeProp);
      String[] targetKeep = target.getStringArray(keepProp);
      String[] targetShow = hasShow ? target.getStringArray(showProp) : null;

      for(int i = 0; i < tags.length; ++i) {
         int targetIndex = ArrayUtil.indexOf(targetTags, tags[i]);
         if (targetIndex >= 0) {
            if (!contributeTo[i].equals(targetContributeTo[targetIndex])) {
               target.setEntry(contributeProp, tags[i], contributeTo[i]);
            }

            if (!keep[i].equals(targetKeep[targetIndex])) {
               target.setEntry(keepProp, tags[i], keep[i]);
            }

            if (hasShow && !show[i].equals(targetShow[targetIndex])) {
               target.setEntry(showProp, tags[i], show[i]);
            }
         }
      }

   }

   @Override
   public void copyFeatureReferences(GeomFeature source, Map<String, String> tagMap) {
      if (this.geomSequence.getSDim() == 3) {
         String sourceTag = source.getString("workplanesrc");
         // In 3D, source "this" takes the default reference copy. Another source is remapped
         // through tagMap together with its plane, and a source not in the map is left unchanged.
         if (sourceTag.equals("this")) {
            super.copyFeatureReferences(source, tagMap);
         } else {
            String mappedTag = tagMap.get(sourceTag);
            if (mappedTag != null) {
               this.feature.set("workplanesrc", mappedTag);
               this.feature.set("workplane", source.getString("workplane"));
            }
         }
      }

   }

   @Override
   public void copyCumSelReferences(GeomFeature source, Map<String, String> tagMap) {
      int sDim = this.geomSequence.getSDim();

      for(int level = -1; level <= sDim; ++level) {
         String propName = "selcontributeto" + GeomSequenceUtil.getLevelLabel(sDim, level);
         String[] contributeTo = this.feature.getStringArray(propName);

         // Each contribution present in tagMap is renamed, and the rest stay as they are.
         for(int i = 0; i < contributeTo.length; ++i) {
            String mappedTag = tagMap.get(contributeTo[i]);
            if (mappedTag != null) {
               contributeTo[i] = mappedTag;
            }
         }

         this.feature.set(propName, contributeTo);
      }

   }

   @Override
   public void collectObjectsToCopy(GeomFeature source, Collection<PrimitiveModelEntity> objects, CopyPasteInfo info) {
      GeomSubsequence subsequence = this.getSubsequence();
      if (subsequence != null) {
         // A loaded, password-protected part is not copied; only a message is recorded.
         if (subsequence.loaded() && GeomSequenceUtil.isPartModelProtected(source.getModel(), subsequence.filename())) {
            info.addMessage("#Encountered a link to a password-protected part in node '" + source.getDisplayString() + "', which " + "is ignored. Can cause an invalid geometry.", null);
         } else if (!"local".equals(source.getString("part"))) {
            String featurePath = ModelEntityUtil.getEntityPath(source);
            String subsequencePath = ModelEntityUtil.getEntityPath(subsequence);
            // For a referenced part, the reference from this feature's "part" to the part's path
            // is recorded. If the part lies outside the feature's path and addCopiedReference
            // succeeds for a part that is not loaded, the part's objects and its global parameters
            // are collected too.
            info.addReferenceSetting(featurePath + ":" + "part", subsequencePath);
            if (!subsequencePath.startsWith(featurePath)) {
               if (ModelEntityUtil.addCopiedReference(source, objects, info, subsequence, subsequencePath) && !subsequence.loaded()) {
                  subsequence.collectObjectsToCopy(objects, info);
                  ModelEntityUtil.collectGlobalParameters(subsequence, objects, info);
               }
            }
         }
      }
   }

   // Keeps edited expressions when table rows are reordered or replaced.
   private static class ArgumentSyncHandler implements PropAnnotationInfo.TableInfo.RowUpdateHandler {
      /**
       * Edited rows arrive in display order, keyed by argument name. Each edited expression is
       * written back at the current index of its name; for example, keys {a,b} edited as {b,a}
       * with {"2","1"} set b to "2" and a to "1". The keys then return to current order. The
       * derived Value and Description columns are removed so they are recomputed, not written.
       */
      public void update(PropValueContext keyValue, LinkedHashMap<String, PropValueContext> values, List<String> keys, Map<String, List<String>> columns, List<String[]> rows, Map<String, List<String[]>> rowColumns) {
         String[] currentKeys = keyValue.getStringArray();
         HashMap indexByKey = new HashMap<>();

         for(int i = 0; i < currentKeys.length; ++i) {
            indexByKey.put(currentKeys[i], i);
         }

         List editedExprs = columns.get("inputexpr");
         String[] exprs = values.get("inputexpr").getStringArray();

         for(int i = 0; i < keys.size(); ++i) {
            Integer index = (Integer)indexByKey.get(keys.get(i));
            if (index != null) {
               exprs[index.intValue()] = (String)editedExprs.get(i);
            }
         }

         keys.clear();

         for (String key : currentKeys) {
            keys.add(key);
         }

         columns.put("inputexpr", Arrays.asList(exprs));
         columns.remove("inputvalue");
         columns.remove("inputdescr");
      }
   }

   /**
    * Reads the string array property on every call, so lookups always follow the current rows.
    * getKey returns null for an index out of range, and getKeys keeps the order while dropping
    * duplicates.
    */
   private static class StringArrayLookup implements PropAnnotationInfo.RowLookup {
      private final GeomFeature owner;
      private final String key;

      private StringArrayLookup(GeomFeature owner, String key) {
         this.owner = owner;
         this.key = key;
      }

      public int indexOf(String value) {
         return FlStringUtil.indexOf(this.owner.getStringArray(this.key), value);
      }

      public String getKey(int index) {
         String[] values = this.owner.getStringArray(this.key);
         if (index >= 0 && index < values.length) {
            return values[index];
         } else {
            return null;
         }
      }

      public Set<String> getKeys() {
         LinkedHashSet keys = new LinkedHashSet<>();
         Collections.addAll(keys, this.owner.getStringArray(this.key));
         return keys;
      }
   }

   /**
    * One selection of the part. The tag is trimmed, objects holds output object tags and entities
    * holds per-object entity indices. buildOutputs leaves entities null at the object level, and
    * refreshSelectionCache leaves both arrays empty.
    */
   private static class SelectionSpec {
      public String tag;
      public String name;
      public int dim;
      public String[] objects;
      public int[][] entities;
      public boolean hasSuffix;

      public SelectionSpec(String tag, String name, int dim, String[] objects, int[][] entities, boolean hasSuffix) {
         this.tag = tag;
         this.name = name;
         this.dim = dim;
         this.objects = objects;
         this.entities = entities;
         this.hasSuffix = hasSuffix;
      }
   }

   private static class InputValueProvider implements PropAnnotationInfo.ValueProvider {
      private final GeomFeature feature;

      private InputValueProvider(GeomFeature feature) {
         this.feature = feature;
      }

      public String[][] getStringMatrix(PropValueContext context) {
         return null;
      }

      public String[] getStringArray(PropValueContext context) {
         // Rounds each stored value string to the output precision preference, for display only.
         int precision = Preferences.getInstance().getIntegerPreference("general.precision.output");
         String[] values = this.feature.getStringArray("inputvalue");

         for(int i = 0; i < values.length; ++i) {
            values[i] = FlNumberUtil.roundToPrecision(values[i], precision);
         }

         return values;
      }

      /**
       * Rows and columns map one to one.
       */
      public int[] translateIndex(int row, int column) {
         return new int[]{row, column};
      }
   }
}
