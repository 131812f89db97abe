/*
 * Runs automatic detail removal on a geometry sequence: in automatic mode a native
 * virtual-geometry process analyzes the input geometry and, step by step, describes virtual
 * operations that this group records as child features. initializeBuilding resets the process and
 * decides whether a build is needed, and preBuild then calls createDetailFeature, which adds at
 * most one child per call. createDetailFeature finds the nearest active feature with geometry,
 * turns the group's properties into native parameters, creates the process on first use, and runs
 * it until it yields a result or reports that it is finished. When the process finishes, its
 * removed-details table and a status message are written to output properties and the process is
 * discarded. doExecute passes the geometry through unchanged and records the software version and
 * the input feature tag, which later decide whether a stored result can be reused.
 */
package com.zentaria.geommesh.geomvirtual;

import com.zentaria.geommesh.AngleRangeCheck;
import com.zentaria.geommesh.geom.GeomOperationID;
import com.zentaria.geommesh.geom.GeomSubFeatureGroup;
import com.zentaria.geommesh.geom.GeometryOperation;
import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.data.Primitives;
import com.zentaria.model.data.events.NAMED_EVENT;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.dbimodel.GeomObject;
import com.zentaria.model.dbimodel.GeomObjectSelection;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.ManyToOneEffect;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.model.selections.GeomObjectSelectionFilter;
import com.zentaria.model.util.GeomSequenceUtil;
import com.zentaria.model.util.LinearGeomFeatureList;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.VirtualGeomProcess;
import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.data.RenderLevel;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.DependsOnProps;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.IAnnotation;
import com.zentaria.nativeutil.properties.InclusiveRangeCheck;
import com.zentaria.nativeutil.properties.MinValueCheck;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.PropValueContext;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.SideEffect;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.nativeutil.properties.TableProp;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.runnable.GeomRunnable;
import com.zentaria.nativeutil.runnable.ProgressMonitor;
import com.zentaria.util.classes.FlVersion;
import com.zentaria.util.classes.NamedPrimitive;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.ArrayUtil;
import com.zentaria.util.methods.FlLocale;
import com.zentaria.util.methods.FlStringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VirtualRemoveDetails extends GeomSubFeatureGroup {
  /**
   * Set by initializeBuilding when an automatic build is needed; the finally block in preBuild
   * clears it, so only the first preBuild after initialization validates the selection and
   * discards the old children.
   */
  private boolean pendingBuild = false;
  /**
   * Native process shared by all steps of one build; null means the next createDetailFeature call
   * creates a new one. It is cleared by initializeBuilding and again when the process reports that
   * it is finished.
   */
  private VirtualGeomProcess virtualProcess = null;
  /**
   * Work left for the remaining steps; each step uses 30% of it, e.g. 20 gives a step of 6 and
   * leaves 14, and the next step uses 4.2 and leaves 9.8.
   */
  private double workEstimate = 20.0D;
  private String[] allowedSubOperations = null;
  /**
   * Work used by the most recent step; preBuild divides it by the total work to advance progress.
   */
  private double stepWork;
  /**
   * True only while createDetailFeature creates a child feature; the finally block resets it even
   * if creation throws.
   */
  private boolean creatingFeature = false;
  /**
   * True when the stored result is still valid, so preBuild returns null without running the
   * process; doExecute clears it.
   */
  private boolean rebuilding = false;
  /**
   * Set when a named selection resolves to no entities; doExecute turns it into a single warning
   * and then clears it.
   */
  private boolean emptySelection = false;

  public VirtualRemoveDetails(String tag) {
    super(tag);
  }

  @Override
  public PropSet createPropSet(IGeomOperation.SequenceInfo info) {
    PropSet props = buildPropSet(info);
    // Mode switch whose value is written to the feature's "automatic" property; hideChildren and
    // automaticMode read it as "on" or "off".
    ChoiceProp automaticProp = new ChoiceProp("automatic", "Mode_of_operation", "on", new String[]{"on", "off"}, new String[]{"Automatic", "Manual"}, new ManyToOneEffect(this.feature, "automatic"));
    // Changing the mode also sends a TOUCHED event for this feature through TouchModelEffect.
    automaticProp.addSideEffect(new TouchModelEffect());
    automaticProp.annotate().widgetType(IAnnotation.WidgetType.MODE_CHOICE);
    props.registerProp(automaticProp);
    Property<?> prop = new BooleanProp("shortedges", "Short_edges", true);
    // When the group is not in automatic mode, editing this detail option sets the automatic
    // property to true; each detail option below gets the same side effect.
    prop.addSideEffect(new SideEffect() {
      public void activate(Property<?> property) {
        if(!VirtualRemoveDetails.this.automaticMode()) {
          VirtualRemoveDetails.this.feature.set("automatic", true);
        }

      }
    });
    props.registerProp(prop);
    // The allowed values of the face and domain options depend on the "selection" and "input"
    // properties.
    DependsOnProps dependsOnSelection = new DependsOnProps();
    dependsOnSelection.setAllowedValuesDependProps(new String[]{"selection", "input"});
    prop = new BooleanProp("smallfaces", "Small_faces", true, dependsOnSelection);
    prop.addSideEffect(new SideEffect() {
      public void activate(Property<?> property) {
        if(!VirtualRemoveDetails.this.automaticMode()) {
          VirtualRemoveDetails.this.feature.set("automatic", true);
        }

      }
    });
    // With the entire geometry the option is always enabled; with a selection it is disabled when
    // the selected entities have dimension below 2, e.g. an edge selection of dimension 1 disables
    // small faces.
    PropAnnotationInfo.DisabledCheck disabledCheck = new PropAnnotationInfo.DisabledCheck() {
      public boolean isDisabled() {
        if("geometry".equals(VirtualRemoveDetails.this.feature.getString("selection"))) {
          return false;
        } else {
          return VirtualRemoveDetails.this.feature.selection("input").getDim() < 2;
        }
      }
    };
    prop.annotate().disabledCheck(disabledCheck);
    props.registerProp(prop);
    prop = new BooleanProp("sliverfaces", "Sliver_faces", true, dependsOnSelection);
    prop.addSideEffect(new SideEffect() {
      public void activate(Property<?> property) {
        if(!VirtualRemoveDetails.this.automaticMode()) {
          VirtualRemoveDetails.this.feature.set("automatic", true);
        }

      }
    });
    disabledCheck = new PropAnnotationInfo.DisabledCheck() {
      public boolean isDisabled() {
        if("geometry".equals(VirtualRemoveDetails.this.feature.getString("selection"))) {
          return false;
        } else {
          return VirtualRemoveDetails.this.feature.selection("input").getDim() < 2;
        }
      }
    };
    prop.annotate().disabledCheck(disabledCheck);
    props.registerProp(prop);
    prop = new BooleanProp("contvertices", "Vertices_with_continuous_tangent", true);
    prop.addSideEffect(new SideEffect() {
      public void activate(Property<?> property) {
        if(!VirtualRemoveDetails.this.automaticMode()) {
          VirtualRemoveDetails.this.feature.set("automatic", true);
        }

      }
    });
    props.registerProp(prop);
    prop = new BooleanProp("narrowfaceregions", "Narrow_face_regions", true, dependsOnSelection);
    prop.addSideEffect(new SideEffect() {
      public void activate(Property<?> property) {
        if(!VirtualRemoveDetails.this.automaticMode()) {
          VirtualRemoveDetails.this.feature.set("automatic", true);
        }

      }
    });
    disabledCheck = new PropAnnotationInfo.DisabledCheck() {
      public boolean isDisabled() {
        if("geometry".equals(VirtualRemoveDetails.this.feature.getString("selection"))) {
          return false;
        } else {
          return VirtualRemoveDetails.this.feature.selection("input").getDim() < 2;
        }
      }
    };
    prop.annotate().disabledCheck(disabledCheck);
    props.registerProp(prop);
    prop = new BooleanProp("thindomains", "Thin_domains", true, dependsOnSelection);
    prop.addSideEffect(new SideEffect() {
      public void activate(Property<?> property) {
        if(!VirtualRemoveDetails.this.automaticMode()) {
          VirtualRemoveDetails.this.feature.set("automatic", true);
        }

      }
    });
    // Thin domains need volume entities, so any selection below dimension 3 disables this option.
    disabledCheck = new PropAnnotationInfo.DisabledCheck() {
      public boolean isDisabled() {
        if("geometry".equals(VirtualRemoveDetails.this.feature.getString("selection"))) {
          return false;
        } else {
          return VirtualRemoveDetails.this.feature.selection("input").getDim() < 3;
        }
      }
    };
    prop.annotate().disabledCheck(disabledCheck);
    props.registerProp(prop);
    // Detail size mode; the relative and absolute size values are registered as its
    // sub-properties.
    ChoiceProp detailSizeProp = new ChoiceProp("detailsizetype", "Detail_size", "auto", new String[]{"auto", "relative", "absolute"}, new String[]{"Automatic", "Relative", "Absolute"}, new ManyToOneEffect(this.feature, "detailsizetype"));
    // Editing a size value switches the size mode to match it, e.g. typing a new maxabssize
    // selects "absolute".
    SideEffect sizeTypeEffect = new SideEffect() {
      public void activate(Property<?> property) {
        String name = property.getName();
        if(name.equals("maxrelsize")) {
          VirtualRemoveDetails.this.feature.set("detailsizetype", "relative");
        } else if(name.equals("maxabssize")) {
          VirtualRemoveDetails.this.feature.set("detailsizetype", "absolute");
        }

      }
    };
    CheckList relSizeChecks = new CheckList();
    // The relative size must lie within 0 to 1 inclusive.
    relSizeChecks.add(new InclusiveRangeCheck(0.0D, true, 1.0D, true));
    relSizeChecks.add(new UnitCheck(info.uConv, this.feature));
    DoubleProp relSizeProp = new DoubleProp("maxrelsize", "Maximum_relative_size", 0.001D, relSizeChecks);
    relSizeProp.addSideEffect(sizeTypeEffect);
    detailSizeProp.registerProp("relative", relSizeProp);
    CheckList absSizeChecks = new CheckList();
    // The absolute size must be at least 0 and uses the length unit.
    absSizeChecks.add(new MinValueCheck(0.0D));
    absSizeChecks.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), info.uConv, this.feature));
    DoubleProp absSizeProp = new DoubleProp("maxabssize", "Maximum_absolute_size", 0.001D, absSizeChecks);
    absSizeProp.addSideEffect(sizeTypeEffect);
    detailSizeProp.registerProp("absolute", absSizeProp);
    detailSizeProp.addSideEffect(new SideEffect() {
      public void activate(Property<?> property) {
        if(!VirtualRemoveDetails.this.automaticMode()) {
          VirtualRemoveDetails.this.feature.set("automatic", true);
        }

      }
    });
    props.registerProp(detailSizeProp);
    CheckList angleChecks = new CheckList();
    // The tangent tolerance must lie strictly between 0 and π.
    angleChecks.add(new AngleRangeCheck(0.0D, false, Math.PI, false, this.geomSequence));
    angleChecks.add(new UnitCheck(PhysicalQuantityID.PLANEANGLE.dimension(), PhysicalQuantityID.PLANEANGLE.fieldName(), info.uAngleConv, this.feature));
    String defaultAngle;
    // If the angle converter does not use unit systems, the default is the value getRadian
    // computes from 5 in the sequence's angular unit. Otherwise it is plain "5" when the unit is
    // already degrees, or "5[deg]" so the unit is given explicitly.
    if(info.uAngleConv != null && !info.uAngleConv.useUnitSystems()) {
      defaultAngle = String.valueOf(GeomSequenceUtil.getRadian(5.0D, info.angularUnit));
    } else if(info.angularUnit.equals("deg")) {
      defaultAngle = "5";
    } else {
      defaultAngle = "5[deg]";
    }

    DoubleProp angleTolProp = new DoubleProp("contangletol", "Continuous_tangent_tolerance", defaultAngle, angleChecks);
    angleTolProp.addSideEffect(new SideEffect() {
      public void activate(Property<?> property) {
        if(!VirtualRemoveDetails.this.automaticMode()) {
          VirtualRemoveDetails.this.feature.set("automatic", true);
        }

      }
    });
    props.registerProp(angleTolProp);
    // Read-only output panel: "empty" shows the nodetail message and "result" shows the
    // removed-details table.
    ChoiceProp infoTypeProp = new ChoiceProp("infotype", "Type of information", "empty", new String[]{"empty", "result"}, new String[]{"Empty", "Result"}, new ManyToOneEffect(this.feature, "infotype"));
    infoTypeProp.annotate().outputOnly().readOnly().widgetType(IAnnotation.WidgetType.PANEL_SWITCH);
    final StringProp noDetailProp = new StringProp("nodetail", "Not_removed_details", "");
    noDetailProp.annotate().outputOnly().readOnly();
    noDetailProp.annotate().widgetType(IAnnotation.WidgetType.MESSAGE_TEXT).wrapText().hideLabel();
    infoTypeProp.registerProp("empty", noDetailProp);
    // Two-column table holding a removal type and the entities it removed, as filled by
    // createDetailFeature from removedDetails.
    final TableProp removedDetailsProp = new TableProp("removeddetails", "Removed_details", 2);
    removedDetailsProp.annotate().outputOnly().readOnly();
    PropAnnotationInfo.TableInfo columns = new PropAnnotationInfo.TableInfo(new String[]{"Type_of_removal", "Removed_entities"});
    columns.columnEditable(new boolean[]{false, false});
    columns.columnWidths(new int[]{140, 80}).fillWidth();
    removedDetailsProp.annotate().tableInfo(columns);
    // Shows the removal types localized
    removedDetailsProp.annotate().displayTranslator(new PropAnnotationInfo.DisplayTranslator() {
      public String[][] getStringMatrix(PropValueContext context) {
        // Works on a copy so that localizing the first column changes only what is displayed, not
        // the stored matrix.
        String[][] rows = FlStringUtil.copy(removedDetailsProp.getStringMatrix());

        for(int i = 0; i < rows.length; ++i) {
          rows[i][0] = FlLocale.getString(rows[i][0]);
        }

        return rows;
      }

      public String[] getStringArray(PropValueContext context) {
        // No array form of this value is supplied.
        return null;
      }

      public int[] translateIndex(int row, int column) {
        // Display cells map one-to-one to stored cells.
        return new int[]{row, column};
      }
    });
    infoTypeProp.registerProp("result", removedDetailsProp);
    props.registerProp(infoTypeProp);
    // Chooses between the entire geometry and an explicit selection; only "entities" exposes the
    // input selection.
    ChoiceProp selectionProp = new ChoiceProp("selection", "Entities", "geometry", new String[]{"geometry", "entities"}, new String[]{"Entire_geometry", "Selection"});
    GeomObjectSelectionFilter.Type[] filterTypes = new GeomObjectSelectionFilter.Type[]{GeomObjectSelectionFilter.Type.VIRTUALGEOMETRY};
    // The input selection accepts only virtual geometry entities.
    GeomObjectSelectionFilter filter = new GeomObjectSelectionFilter(this.geomSequence, this.feature, ArrayUtil.range(1, 1, info.sdim), filterTypes);
    Property inputProp = new SelectionProperty("input", "Selection", filter);
    inputProp.annotate().activeSelection();
    selectionProp.registerProp("entities", inputProp);
    props.registerProp(selectionProp);
    return props;
  }

  /**
   * Copies the sizes computed by the process into the size properties, with both muted while they
   * are written and unmuted in finally even if a write throws. Only sizes the user did not choose
   * are overwritten: in relative mode maxrelsize keeps the user's value and maxabssize shows the
   * computed one, and in auto mode both are overwritten.
   */
  protected void syncDetailSizes() {
    Property relSizeProp = this.propSet.getFromAllProperty("maxrelsize");
    Property absSizeProp = this.propSet.getFromAllProperty("maxabssize");
    relSizeProp.mute();
    absSizeProp.mute();

    try {
      String sizeType = this.feature.getString("detailsizetype");
      if(!sizeType.equals("relative")) {
        this.feature.set("maxrelsize", this.virtualProcess.maxRelSize());
      }

      if(!sizeType.equals("absolute")) {
        this.feature.set("maxabssize", this.virtualProcess.maxAbsSize());
      }
    } finally {
      relSizeProp.unmute();
      absSizeProp.unmute();
    }

  }

  @Override
  public boolean hideChildren() {
    // Child features are hidden while the group runs automatically.
    return this.automaticMode();
  }

  @Override
  public boolean automaticMode() {
    return this.feature.getString("automatic").equals("on");
  }

  @Override
  protected Geom[] doExecute(Geom[] geoms, ArrayList<String> names, ArrayList<Integer> dims, ArrayList<String> tags) {
    this.updateBuiltInVersion(this.automaticMode());
    this.storeInputTag();
    this.rebuilding = false;
    if(this.emptySelection) {
      this.feature.problem().create("warning", "GeomWarning").set("message", "Empty_selection");
      this.emptySelection = false;
    }

    return geoms;
  }

  @Override
  public int[][] createOutputAssoc(Geom[] geoms, int[][] assoc, List<GeomFeatureList> lists) {
    // Geometry is not changed, so the incoming association is returned as is.
    return assoc;
  }

  @Override
  public final boolean isVirtual() {
    return true;
  }

  @Override
  public final IGeomOperation.InsertionType getInsertionType() {
    return IGeomOperation.InsertionType.AfterFinalize;
  }

  @Override
  protected GeomObjectSelectionFilter.Type[] getSelectionTypes() {
    return new GeomObjectSelectionFilter.Type[0];
  }

  @Override
  public GeometryOperation.KeepType getKeepInputObjectsType() {
    return GeometryOperation.KeepType.NO;
  }

  @Override
  protected void finalizeGeoms(Geom[] geoms) {
  }

  @Override
  public String[] getInputPropNames() {
    // The "input" selection counts as input only when the user chose explicit entities.
    return this.feature.getString("selection").equals("entities")?new String[]{"input"}:new String[0];
  }

  @Override
  public String[] getInputPropNamesUsedInExecute() {
    return new String[0];
  }

  @Override
  public int[][] getAllowedSelectionEdims() {
    return new int[0][];
  }

  @Override
  public String[] getSelectionDescriptions() {
    return new String[0];
  }

  @Override
  public int maxEDimFeatureSelections(IGeomOperation.SequenceInfo info) {
    return -1;
  }

  @Override
  public boolean hasCGHData() {
    return false;
  }

  @Override
  public double getWorkEstimate() {
    return this.workEstimate;
  }

  @Override
  public String[] getAllowedSubOperations() {
    // Computed once and cached: the parent's allowed operations plus every operation ID in the
    // virtual-operation GUI group.
    if(this.allowedSubOperations == null) {
      List operations = new ArrayList(Arrays.asList(super.getAllowedSubOperations()));
      for(GeomOperationID.ID id : GeomOperationID.ID.values()) {
        if(id.guiGroup() == GeomOperationID.GUI_GROUP.VIRTUAL_OPERATION) {
          operations.add(id.toString());
        }
      }

      this.allowedSubOperations = (String[])operations.toArray(new String[0]);
    }

    return this.allowedSubOperations;
  }

  @Override
  public double initializeBuilding() {
    super.initializeBuilding();
    this.virtualProcess = null;
    this.rebuilding = false;
    double previousEstimate = this.workEstimate;
    if(this.automaticMode()) {
      // The stored result is reused only if the feature is built, its state key has not changed
      // and it was built with the current version.
      if(this.feature.getStatus().isBuilt() && !this.feature.isStateKeyChanged() && this.isVersionCurrent()) {
        this.rebuilding = true;
      } else {
        this.workEstimate = 20.0D;
        this.pendingBuild = true;
      }
    } else {
      this.workEstimate = 0.0D;
      this.pendingBuild = false;
    }

    return this.workEstimate - previousEstimate;
  }

  protected boolean isPendingBuild() {
    return this.pendingBuild;
  }

  @Override
  public IGeomOperation.PreBuildInfo preBuild(double totalWork, double progress) {
    assert super.preBuild(0.0D, progress) == null;

    GeomFeature created;
    // In manual mode or when the feature is inactive no step runs; old problems and the
    // empty-selection flag are cleared.
    if(this.automaticMode() && this.feature.isActive()) {
      if(this.isRebuilding()) {
        return null;
      }

      try {
        String[] objects;
        int oldSize;
        // First step of a build: check the selection, discard the existing children and create the
        // first new child.
        if(this.pendingBuild) {
          this.emptySelection = false;
          this.feature.resetProblems();
          GeomObjectSelection selection = null;
          int selDim = -1;
          int[] selEntities = null;
          if("entities".equals(this.feature.getString("selection"))) {
            selection = this.feature.selection("input");
            selDim = selection.getDim();
            objects = selection.objects();
            // The selection may refer to at most one geometry object; its entities are read at the
            // selection's own dimension.
            if(objects.length != 0) {
              if(objects.length > 1) {
                throw new IllegalStateException();
              }

              selEntities = selection.entities(objects[0], selDim);
            }

            // A selection with no entities is allowed only if it is named, in which case a warning
            // follows in doExecute; otherwise the input property is reported as missing.
            if(selEntities == null || selEntities.length == 0) {
              if(!selection.named().isEmpty()) {
                this.emptySelection = true;
              } else {
                FlException exception = new FlException("You_need_to_provide_input_entities");
                exception.addParameterPair("Property", "input");
                throw exception;
              }
            }
          }

          this.feature.set("nodetail", "");
          oldSize = this.feature.feature().size();
          this.stepWork = 0.0D;
          this.feature.feature().clearRaw();
          created = this.createDetailFeature(totalWork, progress, selDim, selEntities);
          progress += this.stepWork / totalWork;
          // The count change covers the removed children, e.g. 4 old children with a new one gives
          // 1 - 4 = -3, and with no new one gives -4, with this group passed as the feature.
          if(created == null) {
            created = this.feature;
            return new IGeomOperation.PreBuildInfo(created, -oldSize, progress);
          }

          return new IGeomOperation.PreBuildInfo(created, 1 - oldSize, progress);
        }

        // Later steps reuse the process from the first step; the selection arguments are read only
        // when no process exists, so -2 and null are passed here.
        created = this.createDetailFeature(totalWork, progress, -2, null);
        if(created == null) {
          return null;
        }

        progress += this.stepWork / totalWork;
        return new IGeomOperation.PreBuildInfo(created, 1, progress);
      } finally {
        // Cleared even when a step throws, so later calls take the continuation path.
        this.pendingBuild = false;
      }
    } else {
      this.emptySelection = false;
      this.feature.resetProblems();
      return null;
    }
  }

  /**
   * Runs one step of the process against the nearest active geometry and returns the child feature
   * describing the operation found, or null once the process is finished.
   */
  private GeomFeature createDetailFeature(double totalWork, double progress, int selDim, int[] selEntities) {
    GeomFeature current = this.geomSequence.getCurrent();

    while(true) {
      // Step back to the closest active feature that has a geometry
      while(!current.isActive() || current.getGeom().size() == 0 || current.getGeom().get(0).getGeom() == null) {
        // Reaching the first feature without finding usable geometry is an internal error.
        int index = this.geomSequence.getFeatureLinear().index(current.tag());
        if(index <= 0) {
          throw new FlException("Internal_geometry_error");
        }

        current = this.geomSequence.getFeatureLinear().get(index - 1);
      }

      GeomObject object = current.getGeom().get(0);
      final Geom geom = object.getGeom();
      final MeshLog params = new MeshLog();
      final MeshLog output = new MeshLog();
      // Only the size matching the chosen mode is passed on; the other is passed as 0, and in auto
      // mode both are 0.
      if(this.feature.getString("detailsizetype").equals("auto")) {
        params.setDouble("maxrelsize", 0.0D);
        params.setDouble("maxabssize", 0.0D);
      } else if(this.feature.getString("detailsizetype").equals("relative")) {
        params.setDouble("maxrelsize", this.feature.getDouble("maxrelsize"));
        params.setDouble("maxabssize", 0.0D);
      } else {
        params.setDouble("maxrelsize", 0.0D);
        params.setDouble("maxabssize", this.feature.getDouble("maxabssize"));
      }

      // The tangent tolerance is converted to radians before it reaches the native code.
      params.setAngle("contangletol", this.geomSequence.getRadians(this.feature.getDouble("contangletol")));
      // Names of properties this method writes itself or that only drive the panel; they are
      // passed to toProp together with the parameter log.
      ArrayList handledProps = new ArrayList();
      handledProps.add("contangletol");
      handledProps.add("detailsizetype");
      handledProps.add("automatic");
      handledProps.add("infotype");
      handledProps.add("nodetail");
      handledProps.add("selection");
      this.propSet.toProp(params, handledProps);
      // The process is created once per build with the selection dimension; -1 means the entire
      // geometry, so no entity array is passed.
      if(this.virtualProcess == null) {
        assert selDim >= -1 && selDim <= 3;

        params.setInt("seldim", selDim);
        if(selDim != -1) {
          params.setIntArray("selection", selEntities);
        }

        this.virtualProcess = new VirtualGeomProcess(geom, params);
        // Shows the sizes chosen by the new process in the properties the user did not set.
        this.syncDetailSizes();
      }

      // Takes 30% of the remaining work for this step; stepFraction is this step's share of the
      // total.
      this.stepWork = this.workEstimate * 0.3D;
      this.workEstimate -= this.stepWork;
      double stepFraction = this.stepWork / totalWork;
      params.setObject("virtopprocess", this.virtualProcess);
      int elapsedMillis = 0;
      // A one-element array lets the anonymous runnable hand its result back to this method.
      final Geom[] result = new Geom[1];
      GeomRunnable runnable = new GeomRunnable() {
        protected void execute() {
          result[0] = geom.runVirtualOperation(params, output, this);
        }

        public boolean isModal() {
          return false;
        }

        public boolean isCancelable() {
          return true;
        }

        public boolean isExclusive() {
          return false;
        }
      };

      // Repeats until the native call returns geometry: if the process asks for a render level it
      // analyzes first, then runs the operation, and stops with null once the continue flag is no
      // longer 1.
      do {
        int levelValue;
        if((levelValue = this.virtualProcess.renderLevelNeeded()) >= 0) {
          RenderLevel level = null;

          // Looks up the render level whose numeric level equals the requested value.
          for(RenderLevel candidate : RenderLevel.values()) {
            if(candidate.level == levelValue) {
              level = candidate;
              break;
            }
          }

          assert level != null && (level == RenderLevel.BASIC || level == RenderLevel.DETAILED);

          progress = this.analyzeWithLevel(progress, stepFraction, object, level, this.virtualProcess);
        }

        long startMillis = System.currentTimeMillis();
        // Cleared so that a result left from an earlier pass cannot end the loop.
        result[0] = null;

        try {
          ProgressMonitor.begin("#" + this.geomSequence.label(), progress, 0.5D * stepFraction, new String[0], "#" + this.feature.label(), "", 0.0D, false, "#" + this.feature.label(), false, false);
          runnable.run();
        } finally {
          // Checked in finally so a cancel is recorded as the nodetail message and raised even if
          // the run itself throws.
          if(ProgressMonitor.current().isCanceled()) {
            this.feature.set("nodetail", "Operation_was_canceled");
            throw new FlException("<CANCEL>");
          }

        }

        // Time is summed over all passes and later handed to setAutomaticResult.
        elapsedMillis += (int)(System.currentTimeMillis() - startMillis);
        int continueFlag;
        // A continue flag of -1 means the native run was canceled.
        if((continueFlag = output.getInt("VirtOpContinue")) == -1) {
          this.feature.set("nodetail", "Operation_was_canceled");
          throw new FlException("<CANCEL>");
        }

        // The process is finished: store the removed-details table, explain an empty table by
        // whether details were found at all, and drop the process.
        if(continueFlag != 1) {
          String[][] removed = this.virtualProcess.removedDetails();
          this.feature.set("removeddetails", removed);
          if(removed.length == 0) {
            this.feature.set("nodetail", this.virtualProcess.detailsFound()?"Details_were_found_but_could_not_be_removed":"No_details_were_found");
          }

          this.virtualProcess = null;
          return null;
        }
      } while(result[0] == null);

      // The output describes the operation to record: its name, matching property and value
      // arrays, and named selections with their entity lists.
      String opName = output.getString("VirtOpName");
      String[] opProps = output.getStringArray("VirtOpProperties");
      String[] opValues = output.getStringArray("VirtOpValues");

      assert opValues.length == opProps.length;

      String[] opSelections = output.getStringArray("VirtOpSelections");
      int[][] opSelectionEntities = output.getIntMatrix("VirtOpSelectionEntities");

      assert opSelections.length == opSelectionEntities.length;

      GeomOperationID.ID opId = GeomOperationID.ID.fromName(opName);
      GeomFeature created;
      try {
        this.creatingFeature = true;
        // The child tag is made unique from "a" plus the operation's tag prefix.
        created = this.feature.feature().create(this.geomSequence.uniquetag("a" + opId.tagPrefix()), opName);
      } finally {
        this.creatingFeature = false;
      }

      for(int i = 0; i < opProps.length; ++i) {
        created.set(opProps[i], opValues[i]);
      }

      for(int i = 0; i < opSelections.length; ++i) {
        // Each selection refers to entities of the input feature found above.
        created.selection(opSelections[i]).set(current.tag(), opSelectionEntities[i]);
      }

      // Every operation created here is expected to be a VirtualOperation.
      VirtualOperation operation = (VirtualOperation)created.getOperation();
      // Without an error the computed geometry and time are stored on the child; with an error the
      // group is switched to manual mode.
      if(output.getInt("hasError") == 0) {
        operation.setAutomaticResult(result[0], elapsedMillis);
      } else {
        this.feature.set("automatic", "off");
      }

      return created;
    }
  }

  /**
   * Analyzes the rendered geometry at the given level, using the first half of the step's progress
   * share. Example: progress 0.2 with stepFraction 0.1 returns 0.25. A cancel, whether thrown or
   * seen in the monitor, sets the nodetail message before the exception propagates.
   */
  double analyzeWithLevel(double progress, double stepFraction, GeomObject object, RenderLevel level, VirtualGeomProcess process) {
    try {
      ProgressMonitor.begin("#" + this.geomSequence.label(), progress, 0.5D * stepFraction, new String[0], "#" + this.feature.label(), "", 0.0D, false, "#" + this.feature.label(), false, false);
      process.analyze(object.getRenderGeom(level, 0, null, null, "Analyzing_geometry", true, false), level.level);
    } catch (FlException exception) {
      if(exception.isCancelException()) {
        this.feature.set("nodetail", "Operation_was_canceled");
      }
      throw exception;
    } finally {
      if(ProgressMonitor.current().isCanceled()) {
        this.feature.set("nodetail", "Operation_was_canceled");
        throw new FlException("<CANCEL>");
      }

    }

    return progress + 0.5D * stepFraction;
  }

  /**
   * Extra node attributes this group stores: the version it was built with and the tag of its
   * input feature.
   */
  public List<NamedPrimitive<String, Primitives>> getExtraAttributes() {
    return Arrays.asList(new NamedPrimitive[]{new NamedPrimitive("zentariaVersion", Primitives.STRING), new NamedPrimitive("inputFeature", Primitives.STRING)});
  }

  /**
   * In manual mode the version is cleared, so isVersionCurrent is false and the next automatic
   * build runs again instead of reusing its result.
   */
  public void updateBuiltInVersion(boolean automatic) {
    String version = automatic ? FlVersion.currentFullNumericalVersion() : null;
    this.feature.getNode().dSet("zentariaVersion", version);
  }

  private boolean isVersionCurrent() {
    return FlVersion.currentFullNumericalVersion().equals(this.feature.getNode().dGet("zentariaVersion"));
  }

  public boolean isRebuilding() {
    return this.rebuilding;
  }

  private String readInputTag() {
    return (String)this.feature.getNode().dGet("inputFeature");
  }

  private void storeInputTag() {
    String tag = this.findInputFeature().tag();
    this.feature.getNode().dSet("inputFeature", tag);
  }

  @Override
  public boolean extraInputHasChanged() {
    if(this.automaticMode()) {
      GeomFeature input = this.findInputFeature();
      return !input.tag().equals(this.readInputTag()) || !input.isBuilt();
    } else {
      return false;
    }
  }

  // The closest active feature before this group in the linear feature list
  private GeomFeature findInputFeature() {
    LinearGeomFeatureList featureLinear = this.geomSequence.getFeatureLinear();

    int index;
    // Starts at the group's own entry and steps back until an active feature is found.
    for(index = featureLinear.index(this.feature.tag() + "/"); !featureLinear.get(index).isActive(); --index) {
      ;
    }

    return featureLinear.get(index);
  }

  @Override
  protected GeometryOperation.CacheType getCacheType() {
    return GeometryOperation.CacheType.NO;
  }

  @Override
  public boolean ignoreSelectionInStatusUpdate(boolean force) {
    if(force) {
      return false;
    } else if(this.feature.getString("selection").equals("entities") && this.automaticMode() && this.feature.feature().size() <= 0) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Sends a TOUCHED event for this group's feature whenever the property it is attached to
   * changes.
   */
  class TouchModelEffect implements SideEffect {

    public void activate(Property<?> property) {
      VirtualRemoveDetails.this.feature.getModel().metaUtil().getModelEventManager().sendNamedEvent(VirtualRemoveDetails.this.feature, NAMED_EVENT.TOUCHED);
    }
  }
}
