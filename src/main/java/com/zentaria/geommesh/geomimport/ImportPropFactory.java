/*
 * Builds the property tree for a geometry import feature. buildImportProps creates a top-level
 * source-type choice and registers, under each source value the import lists, the subproperties
 * for that source. Side effects on those properties write derived values back into the shared
 * feature. ECAD sources get a second, hidden choice keyed by ECAD format. Its subsets reuse
 * property objects that the getters create once and keep in fields, so one object can sit under
 * several formats and its side effects fire whichever format is active. Checks, headers and
 * updaters read the feature and its sequence when they run. The file-type helpers filter by
 * platform support flags and sort the result for the browse dialog.
 */
package com.zentaria.geommesh.geomimport;

import com.zentaria.core.units.FileUnitCheck;
import com.zentaria.ecad.ECADTable;
import com.zentaria.geommesh.EntityReferenceCheck;
import com.zentaria.geommesh.MeshReferenceCheck;
import com.zentaria.geommesh.mesh.MeshPropertyFactory;
import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.ManyToOneEffect;
import com.zentaria.model.operations.ReferenceProperty;
import com.zentaria.nativeutil.properties.ActionProp;
import com.zentaria.nativeutil.properties.ActionSideEffect;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.BoundedValueCheck;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.IAnnotation;
import com.zentaria.nativeutil.properties.InclusiveRangeCheck;
import com.zentaria.nativeutil.properties.IndexMapProp;
import com.zentaria.nativeutil.properties.IntProp;
import com.zentaria.nativeutil.properties.IntValueCheck;
import com.zentaria.nativeutil.properties.LowerBoundCheck;
import com.zentaria.nativeutil.properties.MatrixSizeCheck;
import com.zentaria.nativeutil.properties.MinValueCheck;
import com.zentaria.nativeutil.properties.MultiChoiceProp;
import com.zentaria.nativeutil.properties.OnOffProp;
import com.zentaria.nativeutil.properties.OnOffValueCheck;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.PropValueContext;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.ReferenceChoiceProp;
import com.zentaria.nativeutil.properties.SideEffect;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.nativeutil.properties.TableProp;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.FlFileTypes;
import com.zentaria.util.classes.UndoType;
import com.zentaria.util.interfaces.IUnitConverter;
import com.zentaria.util.methods.ArrayUtil;
import com.zentaria.util.methods.FlLocale;
import com.zentaria.util.methods.FlStringUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.IntStream;

public class ImportPropFactory {
  /**
   * Values of the CAD length-unit choice built in addCadProps, offered in the order source, then
   * current; buildImportProps passes current as the default.
   */
  static final String CURRENT_OPTION = "current";
  static final String SOURCE_OPTION = "source";
  static final String FILE_UNIT_NAME = "fileunit";
  static final String TABLE_UNIT_NAME = "tableunit";
  static final String UPDATE_GEOM_UNIT_NAME = "updategeomunit";
  static final String LAYER_NAME_PROP_NAME = "layername";
  static final String SHOW_NAMES_FROM_FILE_NAME = "shownamesfromfile";
  static final String SPLIT_BY_DATATYPE_NAME = "splitbydatatype";
  static final String IGNORE_LINE_WIDTH_NAME = "ignorelinewidth";
  static final String ALL_LAYERS_NAME = "alllayers";
  static final String START_ROWS_NAME = "startrows";
  /**
   * Key of the hidden ECAD format choice. The *_TYPE constants below are its values, and they
   * equal the strings in EcadType, so the two must be changed together.
   */
  public static final String ECAD_TYPE_KEY = "ecadtype";
  public static final String GDS_TYPE = "gds";
  public static final String NETEX_TYPE = "netex";
  public static final String ODB_TYPE = "odb++";
  public static final String ODBX_TYPE = "odb++(x)";
  public static final String IPC2581_TYPE = "ipc2581";
  public static final String UNKNOWN_TYPE = "unknown";
  public static final String IGNORE_OUTSIDE_BOARD_NAME = "ignoreoutsideboard";
  public static final String IGNORE_OFFSET_NAME = "ignoreoffset";

  /**
   * One filename property shared by several sources: buildImportProps registers it under file and
   * ecad, and the add* helpers register it under cad, stlvrml, dxf and native. Side effects added
   * to it (geomImport, the ECAD handler, the DXF layer handler) are therefore attached to the same
   * object whichever source is chosen.
   */
  StringProp fileNameProp;
  /**
   * This field and those after it start null and are filled by their getters on first use; a later
   * ECAD format reuses the same object instead of building a new one.
   */
  Property fileUnitProp;
  Property tableUnitProp;
  Property updateGeomUnitProp;
  ChoiceProp repairGeomSelector;
  ChoiceProp ecadTypeSelector;
  Property dielectricProp;
  Property layerPropProp;
  Property manualElevationProp;
  ChoiceProp layerDefTypeSelector;
  Property layerNameProp;
  Property heightProp;
  Property elevationProp;
  Property startRowsProp;
  Property importLayerProp;
  BooleanProp keepInteriorBoundariesProp;
  StringProp importTypeProp;
  StringProp groupingProp;
  ChoiceProp ignoreOutsideBoardSelector;
  /**
   * sequence is derived from feature in the constructor and is null whenever feature is null.
   */
  GeomFeature feature;
  GeomSequence sequence;
  StringProp bondTypeProp;

  /**
   * Formats that buildImportProps walks in declaration order to build one ECAD subset each;
   * getEcadName returns the value under which that subset is registered in the ECAD type choice.
   */
  enum EcadType {
    GDS("gds"),
    NETEX("netex"),
    ODBX("odb++(x)"),
    ODBPP("odb++"),
    IPC2581("ipc2581");

    private final String name;

    private EcadType(String name) {
      this.name = name;
    }

    String getEcadName() {
      return this.name;
    }
  };

  /**
   * Orders file types for the browse dialog: the 3D and 2D all-import entries go ahead of every
   * other type. Next come types whose unlocalized description starts with "All_", then the rest,
   * each group sorted by localized description with the current locale's collator.
   */
  static private class FileTypeComparator implements Comparator {
    private final Collator collator = Collator.getInstance(FlLocale.getLocale());

    public int compareTypes(FlFileTypes.Type t0, FlFileTypes.Type t1) {
      if (t0 == FlFileTypes.Type.ALL_3D_IMPORT) {
        return t1 == FlFileTypes.Type.ALL_3D_IMPORT ? 0 : -1;
      }
      if (t0 == FlFileTypes.Type.ALL_2D_IMPORT) {
        return t1 == FlFileTypes.Type.ALL_2D_IMPORT ? 0 : -1;
      }
      if (t1 == FlFileTypes.Type.ALL_3D_IMPORT) {
        return 1;
      }
      if (t1 == FlFileTypes.Type.ALL_2D_IMPORT) {
        return 1;
      }
      FlFileTypes fileType0 = new FlFileTypes(t0);
      FlFileTypes fileType1 = new FlFileTypes(t1);
      // The "ZZZ" prefix is added only to types without an "All_" description, which moves them
      // after the grouped entries when the collator compares. Example: a description "All CAD
      // files" with an "All_" key is compared against "ZZZDXF file", so the group entry sorts
      // first.
      String o0 = new StringBuilder(!fileType0.getUnlocalizedDescription().startsWith("All_") ? "ZZZ" : "").
          append(fileType0.getDescription()).toString();
      String o1 = new StringBuilder(!fileType1.getUnlocalizedDescription().startsWith("All_") ? "ZZZ" : "").
          append(fileType1.getDescription()).toString();
      return collator.compare(o0, o1);
    }

    /**
     * Raw Comparator entry used by Arrays.sort in getFileTypes; the casts mean every sorted
     * element must be an FlFileTypes.Type.
     */
    public int compare(Object o0, Object o1) {
      return compareTypes((FlFileTypes.Type) o0, (FlFileTypes.Type) o1);
    }
  }

  /**
   * feature may be null, and sequence then stays null; the getters that read sequence fall back to
   * a null converter, default angles or blank headers.
   */
  ImportPropFactory(GeomFeature feature) {
    this.feature = feature;
    this.sequence = (feature != null) ? feature.getSequence() : null;
  }

  /**
   * Fills props with the source-type choice and a hidden scale. fileNameProp is created first
   * because the helpers called later register it. sdim from sInfo decides which file types, mesh
   * options and ECAD subproperties are built.
   */
  void buildImportProps(final GeomImport geomImport, IGeomOperation.SequenceInfo sInfo, PropSet props) {
    final int sdim = sInfo.sdim;
    String[] typeNames = geomImport.sourceTypes;

    this.fileNameProp = new StringProp("filename", "Filename", "");
    // The type provider runs at browse time and reads the current source type from the feature.
    // For "file" it asks geomImport for every file source type; for any other value it offers only
    // that type's files.
    fileNameProp.annotate().setBrowseInfo(new PropAnnotationInfo.BrowseInfo("Import_geometry",
        PropAnnotationInfo.BrowseOperation.OPEN,
        new PropAnnotationInfo.BrowseInfo.FileTypeProvider() {
          public FlFileTypes.Type[] getTypes() {
            String type = feature.getString("type");
            String[] sources = type.equals("file") ?
                geomImport.getFileSourceTypes(false, sdim) :
                new String[]{type};
            return getFileTypes(sources, sdim);
          }
        }, false));
    // geomImport is both the action ID source and a side effect of the filename, so a filename
    // change is passed on to the import operation.
    fileNameProp.annotate().setActions(GeomImport.getActionID());
    fileNameProp.addSideEffect(geomImport);

    ImportFormatProperty importFormat = new ImportFormatProperty(geomImport, sdim);
    // The values are the source names from geomImport, with "file" as default and labels from
    // toDisplayNames. The choice is given a ManyToOneEffect on the feature's type entry, and
    // importFormat collects per-source checks (see the sequence entry below).
    ChoiceProp typeProp = new ChoiceProp("type", "Source[import]", "file", typeNames, toDisplayNames(typeNames, sdim),
        new ManyToOneEffect(feature, "type"),
        importFormat);

    typeProp.setLicenseCheck(new GeomImportLicenseCheck());
    // Keeps the feature's result type and selection flags in step with the source. mesh always
    // sets selrestype to mesh. For sdim above 1, any source other than mesh or ecad sets it to
    // file, and ecad leaves it to the ECAD format listener. Example: sdim 2 and type cad give
    // selrestype file, selindividualintablegroup true and selderived false, then call
    // onCadSelected.
    typeProp.addSideEffect(new SideEffect() {
      public void activate(Property prop) {
        String type = prop.getString();

        if (sdim > 1 || type.equals("mesh")) {
          if (type.equals("mesh")) {
            feature.set("selrestype", "mesh");
          } else if (!type.equals("ecad")) {
            feature.set("selrestype", "file");
          }
        }
        if (type.equals("cad")) {
          geomImport.onCadSelected();
        }

        feature.set("selindividualintablegroup", type.equals("cad"));
        feature.set("selderived", type.equals("mesh"));
      }
    });

    // Each source gets subproperties only if geomImport lists it. cad is built with selection
    // handling and with current as the default unit option.
    if (ArrayUtil.contains(typeNames, "cad")) {
      addCadProps(typeProp, "cad", true, "current");
    }
    if (ArrayUtil.contains(typeNames, "stlvrml")) {
      addMeshFileProps(typeProp, "stlvrml");
    }
    if (ArrayUtil.contains(typeNames, "ecad")) {
      // For ECAD, the file handler reacts to filename changes, and the hidden format selector
      // holds one subset per ECAD format.
      EcadFileHandler ecadFileHandler = new EcadFileHandler(feature);
      fileNameProp.addSideEffect(ecadFileHandler);
      typeProp.registerProp("ecad", fileNameProp);
      ChoiceProp ecadTypeSelector = getEcadTypeSelector();
      ecadTypeSelector.addSideEffect(new OdbGroupingListener());
      // Mirrors a known ECAD format into selrestype when sdim is above 1. "unknown" is not in the
      // list, so an undetected file leaves selrestype unchanged.
      ecadTypeSelector.addSideEffect(new SideEffect() {
        public void activate(Property prop) {
          String ecadType = prop.getString();
          if (sdim > 1 &&
              (ecadType.equals("gds") || ecadType.equals("netex") || ecadType.equals("odb++(x)") ||
               ecadType.equals("odb++") || ecadType.equals("ipc2581"))) {
            feature.set("selrestype", ecadType);
          }
        }
      });
      typeProp.registerProp("ecad", ecadTypeSelector);
      // The NETEX-G and ODB++(X) subsets are built only when the platform support checks allow
      // them, the same conditions getEcadTypeSelector uses to offer those values.
      for (EcadType type : EcadType.values()) {
        if ((SystemUtil.isNetexGSupported() || type != EcadType.NETEX) &&
            (SystemUtil.isOdbppXSupported() || type != EcadType.ODBX)) {
          addEcadProps(ecadTypeSelector, type, sdim);
        }
      }
      // For ECAD imports, the filename becomes the action property of the whole set.
      props.annotate().setActions(new String[]{fileNameProp.getName()});
    }
    if (ArrayUtil.contains(typeNames, "dxf")) {
      addDxfLayerProps(typeProp, "dxf");
    }
    typeProp.registerProp("file", fileNameProp);

    // The sequence check is stored in importFormat's subProperties under "sequence"; addMeshProps
    // returns a check the same way.
    importFormat.subProperties.put("sequence", addSequenceRefProp(geomImport, feature, typeProp, "sequence", sdim));
    addMeshProps(sInfo, geomImport, feature, typeProp, props, "mesh");
    addNativeProps(sInfo, typeProp, "native");
    props.registerProp(typeProp);
    // The hidden scale defaults to 1.0 and is registered on props, not under a source, so it
    // exists for every source type.
    Property scaleProp = new DoubleProp("importedgeomscale",
        "Imported geometry scale",
        1.0);
    scaleProp.annotate().hide();
    props.registerProp(scaleProp);
  }

  /**
   * The native source reuses the shared filename. Including virtual-operation results is offered,
   * default true, only for 2D and 3D sequences that are not work planes.
   */
  private void addNativeProps(IGeomOperation.SequenceInfo sInfo, ChoiceProp typeProp, String typeName) {
    typeProp.registerProp(typeName, fileNameProp);
    if (sInfo.sdim >= 2 && !sInfo.isWorkPlane()) {
      typeProp.registerProp(typeName, new BooleanProp("includevirtual", "Include_result_from_virtual_operations", true));
    }
  }

  /**
   * Builds the chooser for importing another geometry sequence. The value starts at "none", and an
   * EntityReferenceCheck on this feature, its sequence and sdim judges the chosen reference. The
   * same check is returned so the caller can store it.
   */
  private PropCheck addSequenceRefProp(final GeomImport geomImport, final GeomFeature feature,
                                       ChoiceProp typeProp, String typeName, int sdim) {
    PropChoices sequenceChoices = new PropChoices(new String[]{"none"}, new String[]{"None"});
    StringProp sequenceProp = new StringProp("sequence", "Geometry", "none", sequenceChoices);
    ReferenceChoiceProp sequenceRef = new ReferenceChoiceProp(sequenceProp);
    PropCheck sequenceCheck = new EntityReferenceCheck(feature, sequence, sdim);
    ReferenceProperty sequenceListener = new ReferenceProperty("sequence", "Geometry", sequenceCheck);
    // A deformed sequence resolves to its first feature rather than to the sequence itself; a null
    // reference resolves to null.
    sequenceRef.annotate().setReferenceResolver(new PropAnnotationInfo.ReferenceResolver() {
      public Object resolve() {
        GeomSequence seq = (GeomSequence) feature.getPropertyReference("sequence");
        if(seq != null && seq.isDeformed()) {
          return seq.feature().get(0);
        }
        return seq;
      }
    });
    sequenceRef.setReference(sequenceListener);
    sequenceRef.annotate().setActions(GeomImport.getActionID());
    sequenceRef.addSideEffect(geomImport);
    typeProp.registerProp(typeName, sequenceRef);
    return sequenceCheck;
  }

  /**
   * Builds the mesh source: a mesh reference, a hidden selector choosing between a mesh filename,
   * a hidden placeholder and an import button, three hidden index maps, and in 3D the
   * simplification options. Returns the reference check.
   */
  private PropCheck addMeshProps(IGeomOperation.SequenceInfo sInfo, final GeomImport geomImport, final GeomFeature feature,
                                 ChoiceProp typeProp, PropSet props, String typeName) {
    PropChoices meshChoices = new PropChoices(new String[]{"none"}, new String[]{"None"});
    StringProp meshProp = new StringProp("mesh", "Mesh", "none", meshChoices);
    ReferenceChoiceProp meshRef = new ReferenceChoiceProp(meshProp);

    PropCheck meshCheck = new MeshReferenceCheck(feature);
    ReferenceProperty meshListener = new ReferenceProperty("mesh", "Mesh", meshCheck);
    meshRef.setReference(meshListener);
    typeProp.registerProp(typeName, meshRef);

    StringProp fname = new StringProp("meshfilename", "Filename", "");
    fname.annotate().setBrowse("Import_mesh", PropAnnotationInfo.BrowseOperation.OPEN, getFileTypes(new String[]{"mesh"}, sInfo.sdim));
    fname.annotate().setActions(GeomImport.getActionID());

    // The action's activate and action methods are empty; it supplies only the button name
    // "Import" and the default undo type, and the same object is both the filename's side effect
    // and the action property's effect.
    ActionSideEffect action = new ActionSideEffect() {
      public void activate(Property prop) {
      }

      public void action(PropValueContext pvc) {
      }

      public String getActionName(PropValueContext pvc) {
        return "Import";
      }

      public UndoType getUndoType(PropValueContext pvc) { return UndoType.DEFAULT; }
    };
    fname.addSideEffect(action);
    ActionProp importAction = new ActionProp("import_action", new ActionSideEffect[]{action});
    importAction.annotate().setActions(GeomImport.getActionID());

    IntProp meshHiddenProp = new IntProp("meshfilenamehidden", "Mesh_filename_hidden", 0);
    meshHiddenProp.annotate().hide();
    // An internal selector with no widget. Its current value decides which one of the filename
    // field, the hidden int or the import button is registered for display.
    final ChoiceProp showHide = new ChoiceProp("showhidemeshfile", "ShowHideMeshFile", "show",
        new String[]{"show", "hide", "onlyimport"}, new String[]{"Show", "Hide", "Import"});

    showHide.annotate().internal().setWidgetType(IAnnotation.WidgetType.NONE);
    showHide.registerProp("show", fname);
    showHide.registerProp("hide", meshHiddenProp);
    showHide.registerProp("onlyimport", importAction);
    typeProp.registerProp(typeName, showHide);

    // Example: no reference or "none" selects show (filename field); a reference to a mesh part
    // selects hide; any other mesh selects onlyimport. The referenced mesh must exist in the
    // model, because isMeshPart is called on it directly. Every change ends by clearing
    // geomImport's mesh associations.
    meshRef.addSideEffect(new SideEffect() {
      public void activate(Property prop) {
        String refName = feature.getString("mesh");
        if (refName == null || refName.equals("none")) {
          showHide.set("show");
        } else {
          if (feature.getModel().mesh(refName).isMeshPart()) {
            showHide.set("hide");
          } else {
            showHide.set("onlyimport");
          }
        }
        geomImport.clearMeshAssoc();
      }
    });

    // Three hidden integer maps sized sdim+1 with -1 as default. They are registered on props
    // rather than under the mesh source, so they exist whichever source is chosen.
    IndexMapProp meshImportAssocMapProp = new IndexMapProp("meshimportassocmap", "MeshImportAssocMap", sInfo.sdim + 1, "-1", IntValueCheck.create());
    meshImportAssocMapProp.annotate().internal().hide();
    IndexMapProp meshEntityPartMapProp = new IndexMapProp("meshentitypartmap", "MeshEntityPartMap", sInfo.sdim + 1, "-1", IntValueCheck.create());
    meshEntityPartMapProp.annotate().internal().hide();
    IndexMapProp meshEntityIndexMapProp = new IndexMapProp("meshentityindexmap", "MeshEntityIndexMap", sInfo.sdim + 1, "-1", IntValueCheck.create());
    meshEntityIndexMapProp.annotate().internal().hide();
    props.registerProp(meshImportAssocMapProp);
    props.registerProp(meshEntityPartMapProp);
    props.registerProp(meshEntityIndexMapProp);

    // Simplification and solid forming are built only in 3D. The relative tolerance is
    // range-checked between 0 and 0.1 and the defect factor between 0 and 1000, each alongside a
    // unit check on the sequence converter; simplification is on by default.
    if (sInfo.sdim == 3) {
      ChoiceProp simpleChoice = new OnOffProp("simplifymesh", "Simplify_mesh", "on",
          new ManyToOneEffect(feature, "simplifymesh"));
      CheckList simpleTolCheck = new CheckList();
      simpleTolCheck.add(new InclusiveRangeCheck(0.0, true, 0.1, false));
      simpleTolCheck.add(new UnitCheck(sInfo.uConv, feature));
      DoubleProp simpleTol = new DoubleProp("simplifytol", "Relative_simplification_tolerance", "0.01", simpleTolCheck);
      
      CheckList defectCheck = new CheckList();
      defectCheck.add(new InclusiveRangeCheck(0.0, true, 1e3, false));
      defectCheck.add(new UnitCheck(sInfo.uConv, feature));
      DoubleProp defectRemoval = new DoubleProp("defectremoval", "Defect_removal_factor", "1.0", defectCheck);
      
      simpleChoice.registerProp("on", simpleTol);
      simpleChoice.registerProp("on", defectRemoval);
      typeProp.registerProp(typeName, simpleChoice);

      BooleanProp formSolid = new BooleanProp("formsolid", "Form_solids_from_surface_objects", true);
      typeProp.registerProp(typeName, formSolid);
    }
    return meshCheck;
  }

  /**
   * DXF source: the shared filename, a hidden all-layers list, an all/selected layer choice with
   * the layer list under "selected", the knitting option and the shared repair selector.
   */
  private void addDxfLayerProps(ChoiceProp typeProp, String typeName) {
    typeProp.registerProp(typeName, fileNameProp);
    Property allLayers = new MultiChoiceProp(ALL_LAYERS_NAME, "Layer_name", new String[]{});
    allLayers.annotate().hide().excludeFromView();
    typeProp.registerProp(typeName, allLayers);

    ChoiceProp choice = new ChoiceProp("layerselection", "Layer_selection",
        "all", new String[]{"all", "selected"}, new String[]{"All", "Selected"}, new ManyToOneEffect(feature, "layerselection"));
    typeProp.registerProp(typeName, choice);
    // One DxfLayerSelection is a side effect of both the layer choice and the filename and is also
    // passed to the layer list, so it is notified when either changes.
    final DxfLayerSelection dxfHandler = new DxfLayerSelection(feature);
    choice.addSideEffect(dxfHandler);
    fileNameProp.addSideEffect(dxfHandler);
    MultiChoiceProp layers = new MultiChoiceProp("layers", "Layers_to_import", new String[]{}, dxfHandler);
    // Values outside the current layer choices are not rejected, so a stored selection is kept
    // even if the file's layers change.
    layers.setRestrictToChoices(false);
    layers.annotate().setWidgetType(IAnnotation.WidgetType.LIST);
    choice.registerProp("selected", layers);
    StringProp knitting = new StringProp("knit", "Knitting_of_curves",
        "solid", new PropChoices(
        new String[]{"solid", "curve", "off"},
        new String[]{"Form_solids", "Knit_curves", "Do_not_knit"}));
    knitting.annotate().setGroup("Import_options").asRadioButtons();
    typeProp.registerProp(typeName, knitting);
    // The repair selector is the same object that every ECAD format registers, also with false as
    // the third argument.
    typeProp.registerProp(typeName, getRepairGeomProp(), false);
  }

  /**
   * Attached to both the tolerance type and the tolerance value, it keeps them consistent with
   * repair turned on. Picking relative resets the value to GeomImport's automatic tolerance;
   * editing the value switches the type to relative. Either change turns repairgeom on if it was
   * off.
   */
  private class RepairTolListener implements SideEffect {
    boolean busy = false;

    @Override
    public void activate(Property prop) {
      // The busy flag makes a nested call return at once while this listener's own feature.set
      // calls run, since those calls write the very properties it listens to.
      if (busy) return;
      busy = true;
      try {
        if (prop.getName().equals("repairtoltype")) {
          if (prop.getString().equals("relative")) {
            feature.set("repairtol", GeomImport.getAutoRepairTol(feature));
          }
          if (!feature.getBoolean("repairgeom")) {
            feature.set("repairgeom", "on");
          }
        } else if (prop.getName().equals("repairtol")) {
          if (!feature.getString("repairtoltype").equals("relative")) {
            feature.set("repairtoltype", "relative");
          }
          if (!feature.getBoolean("repairgeom")) {
            feature.set("repairgeom", "on");
          }
        }
      } finally {
        busy = false;
      }
    }
  }

  /**
   * Built once and shared by DXF and every ECAD format. When on, it offers auto or relative
   * tolerance; relative shows a tolerance defaulting to 1e-5, bounded below by 0, using the
   * sequence's unit converter or none when there is no sequence.
   */
  private ChoiceProp getRepairGeomProp() {
    if (repairGeomSelector == null) {
      repairGeomSelector = new OnOffProp("repairgeom", "Repair_imported_objects", "on");
      ChoiceProp repairTolSelector = new ChoiceProp("repairtoltype", "Repair_tolerance",
          "auto", new String[]{"auto", "relative"}, new String[]{"Automatic", "Relative"});
      RepairTolListener listener = new RepairTolListener();
      repairTolSelector.addSideEffect(listener);
      repairGeomSelector.registerProp("on", repairTolSelector);
      CheckList repairTolCheck = new CheckList();
      IUnitConverter uConv = (sequence != null) ? sequence.getUnitConverter() : null;
      repairTolCheck.add(new LowerBoundCheck(0.0));
      repairTolCheck.add(new UnitCheck(uConv, feature));
      DoubleProp repairTol = new DoubleProp("repairtol", "Relative_repair_tolerance", 1e-5, repairTolCheck);
      repairTol.addSideEffect(listener);
      repairTolSelector.registerProp("relative", repairTol);
    }
    return repairGeomSelector;
  }

  /**
   * Base for checks whose choices come from other stored properties. Both isValid methods return
   * true. The offered list holds an empty default entry, the valid values, and the current
   * selection when it is not among them.
   */
  private static abstract class AllowedValuesCheck extends PropCheck {
    protected PropSet propSet;

    public AllowedValuesCheck(PropSet propSet_) {
      propSet = propSet_;
    }

    public boolean isValid(String str) {
      return true;
    }

    public boolean isValid(String[] string) {
      return true;
    }

    protected abstract String getSelectedValue();
    public abstract String[] getValidValues();
    protected abstract String getDefaultLabel();

    /**
     * Example: valid values {c1, c2} and selection c9 give {"", c1, c2, c9}. Selection c1 or an
     * empty selection gives {"", c1, c2}.
     */
    public String[] getAllowedValues() {
      String sel = getSelectedValue();
      String[] v = getValidValues();
      if (sel.length() > 0 && !ArrayUtil.contains(v, sel)) {
        v = ArrayUtil.concat(new String[][]{v, {sel}});
      }
      String[] ret = new String[v.length + 1];
      ret[0] = "";
      for (int i = 1; i < ret.length; i++) {
        ret[i] = v[i - 1];
      }
      return ret;
    }

    /**
     * Labels line up index by index with getAllowedValues: first getDefaultLabel, then each value
     * with a "#" prefix. Example: {c1, c2} with selection c9 gives {default label, "#c1", "#c2",
     * "#c9"}.
     */
    public String[] getDescriptions() {
      String sel = getSelectedValue();
      String[] v = getValidValues();
      if (sel.length() > 0 && !ArrayUtil.contains(v, sel)) {
        v = ArrayUtil.concat(new String[][]{v, {sel}});
      }

      String[] ret = new String[v.length + 1];
      ret[0] = getDefaultLabel();
      for (int i = 1; i < ret.length; i++) {
        ret[i] = new StringBuilder("#").append(v[i - 1]).toString();
      }
      return ret;
    }

    /**
     * Joins the allowed values into one quoted string behind "#". Example: {"", c1} gives #"",
     * "c1".
     */
    public String[] describeValid() {
      return new String[]{new StringBuilder("#\"").append(FlStringUtil.delimitedString(getAllowedValues(), "\", \"")).append("\"").toString()};
    }
  }

  /**
   * Offers the cells or nets stored in the hidden cellvalid property. The constructor hides that
   * property, registers it in the same set, and makes the allowed values depend on cellvalid and
   * type.
   */
  private static class CellValuesCheck extends AllowedValuesCheck {
    public CellValuesCheck(PropSet propSet_, Property valP) {
      super(propSet_);
      valP.annotate().hide();
      propSet_.registerProp(valP);
      setAllowedValuesDependProps(new String[]{"cellvalid", "type"});
    }

    protected String getSelectedValue() {
      return propSet.getString("cell");
    }

    public String[] getValidValues() {
      return propSet.getStringArray("cellvalid");
    }

    protected String getDefaultLabel() {
      return "Default_(top_cell)";
    }
  }

  /**
   * Offers the subcells or subnets below the selected cell, taken from the hidden celltree
   * property. The constructor registers that property and makes the allowed values depend on
   * celltree, cell and type.
   */
  static class CellFilterCheck extends AllowedValuesCheck {
    public CellFilterCheck(PropSet propSet_, Property valP) {
      super(propSet_);
      valP.annotate().hide();
      propSet_.registerProp(valP);
      setAllowedValuesDependProps(new String[]{"celltree", "cell", "type"});
    }

    protected String getSelectedValue() {
      return propSet.getString("cellfilter");
    }

    /**
     * celltree is a flat list of parent, child pairs. Starting from the cell, or from the first
     * entry when cell is empty, each child whose parent is already collected is added in one
     * forward pass. The start is then removed and the rest returned sorted. Example: cell "" and
     * tree {top, a, a, b, x, y} start at top, add a, then b, skip y, and return {a, b}. A child
     * listed before its parent's own pair is missed, and an odd trailing entry is ignored; an
     * empty tree returns an empty array.
     */
    public static String[] filterSubnets(String cell, String[] celltree) {
      if (celltree.length == 0) {
        return new String[0];
      }
      String cellName = cell.length() != 0 ? cell : celltree[0];
      TreeSet<String> considerNodes = new TreeSet<String>();
      considerNodes.add(cellName);

      for (int i = 0; i + 1 < celltree.length; i += 2) {
        if (considerNodes.contains(celltree[i])) {
          considerNodes.add(celltree[i + 1]);
        }
      }
      considerNodes.remove(cellName);
      return considerNodes.toArray(new String[considerNodes.size()]);
    }

    public String[] getValidValues() {
      String[] celltree = propSet.getStringArray("celltree");
      return filterSubnets(propSet.getString("cell"), celltree);
    }

    protected String getDefaultLabel() {
      return "All";
    }
  }

  /**
   * Offers all, layer and none when includeAll is true (getGroupingProp passes sdim == 3),
   * otherwise only layer and none. The labels are taken from the array that matches the values.
   */
  private static class GroupingCheck extends PropCheck {
    private final boolean includeAll;

    // Stored grouping values
    private static final String[] ALL_VALUES = {"all", "layer", "none"};
    private static final String[] LAYER_VALUES = {"layer", "none"};

    // Display labels, in the same order as the values above
    private static final String[] ALL_LABELS = {"All", "By_layer", "No_grouping"};
    private static final String[] LAYER_LABELS = {"By_layer", "No_grouping"};

    GroupingCheck(boolean includeAll_) {
      includeAll = includeAll_;
    }

    public boolean isValid(String val) {
      return FlStringUtil.contains(ALL_VALUES, val);
    }

    /**
     * An empty array is valid; otherwise every element must pass the single-value check.
     */
    public boolean isValid(String[] vals) {
      for (String val : vals) {
        if (!isValid(val)) {
          return false;
        }
      }
      return true;
    }

    public String[] getAllowedValues() {
      return includeAll ? ALL_VALUES : LAYER_VALUES;
    }

    public String[] getDescriptions() {
      return includeAll ? ALL_LABELS : LAYER_LABELS;
    }

    public String[] describeValid() {
      return new String[]{new StringBuilder("#\"").append(FlStringUtil.delimitedString(getAllowedValues(), "\", \"")).append("\"").toString()};
    }
  }

  /**
   * Fills the subset for one ECAD format, mostly with shared objects from the lazy getters. Format
   * and sdim decide the rest: GDS and NETEX-G add cell filters and hidden bookkeeping, and 3D adds
   * import type, manual elevation and dielectric settings. NETEX-G adds bond type and GDS adds
   * datatype split. ODB++, ODB++(X) and IPC-2581 get text ignoring, while the others get arc
   * recognition. ODB++ and IPC-2581 also get board clipping.
   */
  private void addEcadProps(ChoiceProp mainChoice, EcadType ecadType, int sdim) {
    String ecadTypeName = ecadType.getEcadName();
    mainChoice.registerProp(ecadTypeName, getFileUnitProp());
    mainChoice.registerProp(ecadTypeName, getTableUnitProp());
    // isFirstInSequence is used only when the shared property is first built, so its default comes
    // from the first format processed.
    mainChoice.registerProp(ecadTypeName, getUpdateGeomUnitProp(isFirstInSequence()));
    if (ecadType == EcadType.GDS || ecadType == EcadType.NETEX) {
      final Property cellVal = getCellProp(mainChoice.getPropSet(ecadTypeName));
      final Property cellFilterVal = getCellFilterProp(mainChoice.getPropSet(ecadTypeName));
      // When the cell changes, a subnet filter that is no longer below the new cell is reset to
      // the empty default. Example: filter x with a new cell whose subtree is {a, b} becomes "".
      cellVal.addSideEffect(new SideEffect() {
        public void activate(Property prop) {
          String subnetStr = feature.getString("cellfilter");
          if (subnetStr.length() > 0 && !ArrayUtil.contains(((CellFilterCheck) cellFilterVal.getCheck()).getValidValues(), subnetStr)) {
            feature.set("cellfilter", "");
          }
        }
      });
      mainChoice.registerProp(ecadTypeName, cellVal);
      mainChoice.registerProp(ecadTypeName, cellFilterVal);
      // Hidden bookkeeping entries are registered with false as the third argument, like the
      // shared repair selector.
      Property lastCheckedProp = getLastCheckedFileProp();
      lastCheckedProp.annotate().hide();
      mainChoice.registerProp(ecadTypeName, lastCheckedProp, false);
      Property lastCheckedDate = getLastCheckedDateProp();
      lastCheckedDate.annotate().hide();
      mainChoice.registerProp(ecadTypeName, lastCheckedDate, false);
      Property heightWhenRead = getHeightWhenReadProp();
      heightWhenRead.annotate().hide();
      mainChoice.registerProp(ecadTypeName, heightWhenRead, false);
    }
    mainChoice.registerProp(ecadTypeName, getGroupingProp(sdim));
    mainChoice.registerProp(ecadTypeName, getOdbGroupingNoneProp());
    if (sdim == 3) {
      mainChoice.registerProp(ecadTypeName, getImportTypeProp());
    }
    if (ecadType == EcadType.NETEX) {
      mainChoice.registerProp(ecadTypeName, getBondTypeProp());
    }
    // In 3D, manual elevation goes into the layers group; otherwise the show-names flag is placed
    // there instead.
    if (sdim == 3) {
      mainChoice.registerProp(ecadTypeName, getManualElevationProp());
      getManualElevationProp().annotate().setGroup("Layers_to_import");
    }
    mainChoice.registerProp(ecadTypeName, getShowNamesFromFileProp());
    if (sdim != 3) {
      getShowNamesFromFileProp().annotate().setGroup("Layers_to_import");
    }
    if (ecadType == EcadType.GDS) {
      mainChoice.registerProp(ecadTypeName, getSplitByDatatypeProp());
    }
    IUnitConverter uConv = (sequence != null) ? sequence.getUnitConverter() : null;
    mainChoice.registerProp(ecadTypeName, getLayerProps(mainChoice, ecadTypeName, uConv));
    // Dielectric import, with margins when available, is added in 3D for every format except GDS.
    // Its length check is non-negative and uses the file's unit via FILE_UNIT_NAME.
    if (sdim == 3 && ecadType != EcadType.GDS) {
      CheckList lengthCheck = new CheckList();
      lengthCheck.add(new LowerBoundCheck(0.0));
      lengthCheck.add(new FileUnitCheck(uConv, feature, FILE_UNIT_NAME));
      // setupLayerTableHeights builds its property once, so later calls ignore the check passed
      // in. The file-unit dependency is added under the same NETEX-G support condition under which
      // that method returns the margin-bearing choice.
      Property leftMargin = setupLayerTableHeights(lengthCheck, sdim);
      if (SystemUtil.isNetexGSupported()) {
        leftMargin.getCheck().setAllowedValuesDependProps(new String[]{FILE_UNIT_NAME});
      }
      mainChoice.registerProp(ecadTypeName, leftMargin);
    }
    mainChoice.registerProp(ecadTypeName, getKeepInteriorProp());
    // Text ignoring and arc recognition are mutually exclusive per format: the three board formats
    // get the former and GDS and NETEX-G the latter.
    if (ecadType == EcadType.ODBX || ecadType == EcadType.ODBPP || ecadType == EcadType.IPC2581) {
      mainChoice.registerProp(ecadTypeName, getIgnoreTextProp());
    } else {
      mainChoice.registerProp(ecadTypeName, getFindArcsSelector(uConv));
    }
    if (ecadType == EcadType.ODBPP || ecadType == EcadType.IPC2581) {
      mainChoice.registerProp(ecadTypeName, getIgnoreOutsideBoardProp(uConv));
    }
    mainChoice.registerProp(ecadTypeName, getRepairGeomProp(), false);
  }

  /**
   * Off by default. When on, it offers an offset from the board boundary, defaulting to -0.1 mm
   * and checked in the file's length unit.
   */
  private ChoiceProp getIgnoreOutsideBoardProp(IUnitConverter uConv) {
    if (ignoreOutsideBoardSelector == null) {
      FileUnitCheck offsetCheck = new FileUnitCheck(uConv, feature, FILE_UNIT_NAME);
      ignoreOutsideBoardSelector = new OnOffProp(IGNORE_OUTSIDE_BOARD_NAME,
          "Ignore_objects_outside_of_board",
          "off");
      Property offsetProp = new DoubleProp(IGNORE_OFFSET_NAME, "Offset_from_boundary", "-0.1 [mm]", offsetCheck);
      ignoreOutsideBoardSelector.registerProp("on", offsetProp);
    }
    return ignoreOutsideBoardSelector;
  }

  /**
   * False without a sequence; otherwise true only when this feature's tag sits at index 0 of the
   * sequence's feature list.
   */
  private boolean isFirstInSequence() {
    return sequence == null ? false : sequence.feature().index(feature.tag()) == 0;
  }

  /**
   * Built once. Without NETEX-G support it is a plain flag, default true. With support it is an
   * on/off choice whose "on" subset holds four margins, each defaulting to 0, sharing one length
   * check and laid out in two columns.
   */
  private Property setupLayerTableHeights(CheckList lengthCheck, int sdim) {
    if (dielectricProp == null) {
      if (!SystemUtil.isNetexGSupported()) {
        dielectricProp = new BooleanProp("dielectric", "Import_dielectric_regions", true);
      } else {
        ChoiceProp choice = new OnOffProp("dielectric",
            "Import_dielectric_regions",
            "on");
        // Margins are disabled while the stored ECAD type is ODB++, ODB++(X) or IPC-2581, so they
        // stay editable only for GDS, NETEX-G and unknown.
        PropAnnotationInfo.DisabledCheck disabledOdbCheck = new PropAnnotationInfo.DisabledCheck() {
          @Override
          public boolean isDisabled() {
            String typeName = feature.getString(ECAD_TYPE_KEY);
            if (ODBX_TYPE.equals(typeName) || ODB_TYPE.equals(typeName) || IPC2581_TYPE.equals(typeName)) {
              return true;
            }
            return false;
          }
        };
        Property leftMargin = new DoubleProp("leftmargin", "Left_margin", 0.0, lengthCheck);
        leftMargin.annotate().setWidgetSize(IAnnotation.WidgetSize.SMALL);
        leftMargin.getCheck().setAllowedValuesDependProps(new String[]{"type"});
        leftMargin.annotate().setDisabledCheck(disabledOdbCheck);
        choice.registerProp("on", leftMargin);
        Property rightMargin = new DoubleProp("rightmargin", "Right_margin", 0.0, lengthCheck);
        rightMargin.annotate().setWidgetSize(IAnnotation.WidgetSize.SMALL);
        rightMargin.getCheck().setAllowedValuesDependProps(new String[]{"type"});
        rightMargin.annotate().setDisabledCheck(disabledOdbCheck);
        choice.registerProp("on", rightMargin);
        Property topMargin = new DoubleProp("topmargin", "Top_margin", 0.0, lengthCheck);
        topMargin.annotate().setWidgetSize(IAnnotation.WidgetSize.SMALL);
        topMargin.getCheck().setAllowedValuesDependProps(new String[]{"type"});
        topMargin.annotate().setDisabledCheck(disabledOdbCheck);
        choice.registerProp("on", topMargin);
        Property bottomMargin = new DoubleProp("bottommargin", "Bottom_margin", 0.0, lengthCheck);
        bottomMargin.annotate().setWidgetSize(IAnnotation.WidgetSize.SMALL);
        bottomMargin.getCheck().setAllowedValuesDependProps(new String[]{"type"});
        bottomMargin.annotate().setDisabledCheck(disabledOdbCheck);
        choice.registerProp("on", bottomMargin);
        choice.annotate().setColumnCount(2);
        dielectricProp = choice;
      }
    }
    return dielectricProp;
  }

  /**
   * Drives the hidden odbgroupingnone flag. GDS and NETEX-G always get NO; the three board formats
   * get YES only while grouping is none; unknown leaves it as it is. YES is the case in which
   * getOdbGroupingNoneProp exposes the ignore-line-width option.
   */
  private class OdbGroupingListener implements SideEffect {
    public void activate(Property prop) {
      String type = feature.getString(ECAD_TYPE_KEY);
      if (type.equals(GDS_TYPE) || type.equals(NETEX_TYPE)) {
        feature.set("odbgroupingnone", "NO");
      } else if (type.equals(ODBX_TYPE) || type.equals(ODB_TYPE) || type.equals(IPC2581_TYPE)) {
        final boolean noGroupingChecked = feature.getString("grouping").equals("none");
        String value = noGroupingChecked ? "YES" : "NO";
        feature.set("odbgroupingnone", value);
      }
    }
  }

  /**
   * Recomputes automatic elevations in 3D when manual elevation is off. It maps each layer's type
   * to ECADTable's enum, pairs it with its thickness, and marks rows named in startrows. It then
   * formats the result from the file unit to the table unit and stores it in elevation.
   */
  private class ElevationUpdater implements SideEffect {
    @Override
    public void activate(Property property) {
      if (sequence.getSDim() == 3 && !feature.getBoolean("manualelevation")) {
        String[] importLayers = feature.getStringArray(START_ROWS_NAME);
        String[][] layerProp = feature.getStringMatrix("layerprop");
        double[] thickness = GeomImportHelper.getLengthArrayProperty(feature, "height");
        boolean fullThickness = "shell".equals(feature.getString("importtype"));
        // The arrays follow layerprop's row count, so the height array must be at least that long.
        ECADTable.LayerType[] layerTypes = new ECADTable.LayerType[layerProp.length];
        Double[] thicknessObjects = new Double[layerProp.length];
        Integer[] importFlags = new Integer[layerProp.length];
        // Type names match ignoring case; any type outside metal, dielectric, drill, wirebond and
        // other stops the update with an exception.
        for (int i = 0; i < layerProp.length; i++) {
          String layerType = layerProp[i][1];
          if ("metal".equalsIgnoreCase(layerType)) {
            layerTypes[i] = ECADTable.LayerType.METAL;
          } else if ("dielectric".equalsIgnoreCase(layerType)) {
            layerTypes[i] = ECADTable.LayerType.DIELECTRIC;
          } else if ("drill".equalsIgnoreCase(layerType)) {
            layerTypes[i] = ECADTable.LayerType.DRILL;
          } else if ("wirebond".equalsIgnoreCase(layerType)) {
            layerTypes[i] = ECADTable.LayerType.WIREBOND;
          } else if ("other".equalsIgnoreCase(layerType)) {
            layerTypes[i] = ECADTable.LayerType.OTHER;
          } else {
            throw new IllegalStateException("Unknown layer type: " + layerType);
          }
          thicknessObjects[i] = thickness[i];
          // For row i with a non-empty startrows entry, the flag is the index of the first layer
          // whose name in file matches that entry ignoring case. Example: startrows {"", "L3"} and
          // names {L1, L2, L3} give {null, 2, null}. Rows past the end of startrows, or with no
          // match, stay null.
          if (importLayers.length > i && importLayers[i] != null && !importLayers[i].isEmpty()) {
            for (int j = 0; j < layerProp.length; j++) {
              if (layerProp[j][0].equalsIgnoreCase(importLayers[i])) {
                importFlags[i] = j;
                break;
              }
            }
          }
        }
        // "shell" import type is passed as the full-thickness flag.
        double[] elevations = ECADTable.computeElevations(fullThickness, layerTypes, thicknessObjects, importFlags);
        String fromUnit = feature.getString(FILE_UNIT_NAME);
        String toUnit = feature.getString(TABLE_UNIT_NAME);
        String unitLength = feature.getSequence().getLengthUnit();
        feature.set("elevation", GeomImportHelper.formatValuesWithUnit(fromUnit, toUnit,
                                                                       feature.getConverter(), elevations, unitLength));
      }
    }
  }

  /**
   * Picks which of the four layer tables is active. Manual elevation counts only in 3D, with the
   * flag on and grouping not "all". Example: sdim 3, flag on, grouping layer and names shown give
   * manualelevationshowname, the table built with manual elevations and names; grouping all with
   * the same flags gives autoelevationshowname.
   */
  private class LayerDefTypeUpdater implements SideEffect {
    @Override
    public void activate(Property property) {
      int sdim = sequence.getSDim();
      boolean elevationAvailable = feature.getString("grouping").equals("all");
      boolean manualElevation = sdim == 3 && feature.getBoolean("manualelevation") && !elevationAvailable;
      boolean showNames = feature.getBoolean(SHOW_NAMES_FROM_FILE_NAME);
      feature.set("layerdeftype", manualElevation ?
          (showNames ? "manualelevationshowname" : "manualelevation") :
          (showNames ? "autoelevationshowname" : "autoelevation"));
    }
  }

  /**
   * Default false and disabled while grouping is "all", the same case LayerDefTypeUpdater ignores
   * it in. A change selects the table variant and reruns ElevationUpdater, which recomputes only
   * while the flag is off. It depends on grouping so its state is refreshed when grouping changes.
   */
  private Property getManualElevationProp() {
    if (manualElevationProp == null) {
      manualElevationProp = new BooleanProp("manualelevation", "Manual_control_of_elevations", false, false);
      manualElevationProp.addSideEffect(new LayerDefTypeUpdater());
      manualElevationProp.addSideEffect(new ElevationUpdater());
      manualElevationProp.getCheck().setAllowedValuesDependProps(new String[]{"grouping"});
      manualElevationProp.annotate().setDisabledCheck(new PropAnnotationInfo.DisabledCheck() {
        @Override
        public boolean isDisabled() {
          return feature.getString("grouping").equals("all");
        }
      });
    }
    return manualElevationProp;
  }

  /**
   * Merges edited table columns back into the full stored arrays. Rows whose import cell is empty
   * are first shifted one column to the right. Rows are then matched to stored layers by name in
   * file, so stored layers missing from the edit keep their values and edited rows with unknown
   * names are dropped.
   */
  private static class LayerTableUpdater implements PropAnnotationInfo.TableInfo.Updater {
    @SuppressWarnings("unchecked")
    public void updateLayerTable(PropValueContext propContext, LinkedHashMap<String, PropValueContext> current,
                                 List<String> columnNames,
                                 Map<String, List<String>> columns,
                                 List<String[]> columnsMulti,
                                 Map<String, List<String[]>> colMulti) {
      List<String[]> nodeProps = colMulti.get("layerprop");
      List<String> heights = columns.get("height");
      List<String> importLayers = columns.get("importlayer");
      List<String> elevations = columns.get("elevation");
      List<String> layerNames = columns.get(LAYER_NAME_PROP_NAME);
      String[][] oldNodeProps = current.get("layerprop").getStringMatrix();
      String[] oldHeights = current.get("height").getStringArray();
      String[] oldImportLayers = current.get("importlayer").getStringArray();
      String[] oldElevations = current.get("elevation").getStringArray();
      String[] oldLayerNames = current.get(LAYER_NAME_PROP_NAME).getStringArray();
      // rows without an import value are shifted into place
      for (int i = 0; i < importLayers.size(); i++) {
        if (importLayers.get(i).length() == 0) {
          String elevation = elevations.get(i);
          if (elevation.length() == 0) {
            // shifting values
            importLayers.set(i, heights.get(i));
            heights.set(i, nodeProps.get(i)[1]);
            nodeProps.set(i, new String[]{layerNames.get(i), nodeProps.get(i)[0]});
            elevations.set(i, null);
            layerNames.set(i, null);
          } else {
            // shifting values
            importLayers.set(i, elevation);
            elevations.set(i, heights.get(i));
            heights.set(i, nodeProps.get(i)[1]);
            nodeProps.set(i, new String[]{layerNames.get(i), nodeProps.get(i)[0]});
            layerNames.set(i, null);
          }
        }
      }
      // write the edited values back to the matching layers
      Map<String, Integer> nameIndexMap = new HashMap<String, Integer>();
      for (int i = 0; i < oldNodeProps.length; i++) {
        nameIndexMap.put(oldNodeProps[i][0], i);
      }
      for (int i = 0; i < nodeProps.size(); i++) {
        Integer index = nameIndexMap.get(nodeProps.get(i)[0]);
        if (index != null) {
          oldHeights[index] = heights.get(i);
          oldImportLayers[index] = importLayers.get(i);
          String newLayerName = layerNames.get(i);
          // null means the column was shifted away, so the stored name or elevation is kept.
          if (newLayerName != null) {
            oldLayerNames[index] = newLayerName;
          }
          String elevation = elevations.get(i);
          if (elevation != null) {
            oldElevations[index] = elevation;
          }
        }
      }
      // The columns are replaced by the full stored arrays, so every stored layer is returned,
      // edited or not.
      colMulti.put("layerprop", Arrays.asList(oldNodeProps));
      columns.put(LAYER_NAME_PROP_NAME, Arrays.asList(oldLayerNames));
      columns.put("height", Arrays.asList(oldHeights));
      columns.put("importlayer", Arrays.asList(oldImportLayers));
      columns.put("elevation", Arrays.asList(oldElevations));
    }
  }

  /**
   * On the first call it creates the layer column properties, the persistent layerprop matrix, the
   * internal table-variant selector and the four table views, registering them under this format.
   * Later calls re-register existing objects under the new format. Returns layerprop for the
   * caller to register.
   */
  private Property getLayerProps(ChoiceProp mainChoice, String ecadTypeName, final IUnitConverter uConv) {
    if (layerPropProp == null) {
      CheckList lengthCheck = new CheckList();
      lengthCheck.add(new LowerBoundCheck(0.0));
      lengthCheck.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), uConv, feature));
      // Thickness entries are non-negative lengths, default 0; a change reruns ElevationUpdater.
      heightProp = new VectorProp("height", "Height", new String[]{}, "0", lengthCheck);
      heightProp.addSideEffect(new ElevationUpdater());
      UnitCheck unitCheck = new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), uConv, feature);
      elevationProp = new VectorProp("elevation", "Elevation", new String[]{}, "0", unitCheck);
      layerNameProp = new MultiChoiceProp(LAYER_NAME_PROP_NAME, "Layer_name", new String[]{});
      importLayerProp = new MultiChoiceProp("importlayer", "Import", new String[]{}, "on",
          OnOffValueCheck.get());
      startRowsProp = new MultiChoiceProp(START_ROWS_NAME, "#Start_rows", new String[]{});
      mainChoice.registerProp(ecadTypeName, layerNameProp);
      mainChoice.registerProp(ecadTypeName, heightProp);
      mainChoice.registerProp(ecadTypeName, elevationProp);
      mainChoice.registerProp(ecadTypeName, importLayerProp);
      mainChoice.registerProp(ecadTypeName, startRowsProp);
      layerNameProp.annotate().hide().excludeFromView();
      heightProp.annotate().hide().excludeFromView();
      elevationProp.annotate().hide().excludeFromView();
      importLayerProp.annotate().hide().excludeFromView();
      startRowsProp.annotate().hide().internal();
      // Rows must have exactly two columns: name in file and layer type, shown as table columns 1
      // and 2. ElevationUpdater reads the type from index 1.
      layerPropProp = new TableProp("layerprop", "Definitions", new String[][]{}, new MatrixSizeCheck(0, Integer.MAX_VALUE, 2, 2));
      layerPropProp.annotate().hide().persistent();
      // Its value is set by LayerDefTypeUpdater and selects one of the four tables registered
      // below.
      layerDefTypeSelector = new ChoiceProp("layerdeftype", "Layer definition type", "autoelevation",
          new String[]{"autoelevation", "manualelevation", "autoelevationshowname", "manualelevationshowname"},
          new String[]{"AutoElevation", "ManualElevation", "AutoElevationShowName", "ManualElevationShowName"});
      layerDefTypeSelector.annotate().setWidgetType(IAnnotation.WidgetType.NONE);
      layerDefTypeSelector.annotate().internal();
      mainChoice.registerProp(ecadTypeName, layerDefTypeSelector);

      // Four views of the same data: 1 manual, 2 automatic, 3 manual with names, 4 automatic with
      // names. The id only makes each view's reset button name unique.
      TableProp table1 = new TableProp("ld1", "Definitions", new String[][]{});
      setupLayerTable(table1, true, false, 1);

      TableProp table2 = new TableProp("ld2", "Definitions", new String[][]{});
      setupLayerTable(table2, false, false, 2);

      TableProp table3 = new TableProp("ld3", "Definitions", new String[][]{});
      setupLayerTable(table3, true, true, 3);

      TableProp table4 = new TableProp("ld4", "Definitions", new String[][]{});
      setupLayerTable(table4, false, true, 4);

      layerDefTypeSelector.registerProp("manualelevation", table1);
      layerDefTypeSelector.registerProp("autoelevation", table2);
      layerDefTypeSelector.registerProp("manualelevationshowname", table3);
      layerDefTypeSelector.registerProp("autoelevationshowname", table4);
    } else {
      mainChoice.registerProp(ecadTypeName, layerDefTypeSelector);
      mainChoice.registerProp(ecadTypeName, layerNameProp);
      mainChoice.registerProp(ecadTypeName, heightProp);
      mainChoice.registerProp(ecadTypeName, elevationProp);
      mainChoice.registerProp(ecadTypeName, importLayerProp);
    }
    return layerPropProp;
  }

  /**
   * Configures one table view over the columns in layerDefTypeSelector's set. The flags hide
   * columns by zero width and by the visible and exported masks: names from file appear only with
   * showNames, elevation only with manualElevations. Edits return through LayerTableUpdater.
   */
  private void setupLayerTable(Property prop, boolean manualElevations, boolean showNames, int id) {
    PropAnnotationInfo.TableInfo info = new PropAnnotationInfo.TableInfo(new String[]{})
        .setHeaderProvider(new PropAnnotationInfo.TableInfo.HeaderProvider() {
          @Override
          public String[] getHeaders() {
            // Without a sequence the six headers are blank.
            if (sequence == null) {
              return new String[]{"", "", "", "", "", ""};
            }
            String fileUnitName = null;
            // The unit suffix comes from the stored file unit once the feature has finished
            // initializing. Otherwise it is the sequence's length unit when unit systems are in
            // use, or nothing. Example: file unit mm gives "#Thickness (mm)" and "#Elevation
            // (mm)".
            if (feature != null && !feature.isInitializing()) {
              String fileUnit = feature.getString(FILE_UNIT_NAME);
              if (fileUnit != null && !fileUnit.isEmpty()) {
                fileUnitName = new StringBuilder(" (").append(fileUnit).append(")").toString();
              }
            }
            if (fileUnitName == null) {
              fileUnitName = sequence.getUnitConverter().useUnitSystems() ?
                  new StringBuilder(" (").append(sequence.getLengthUnit()).append(")").toString() :
                  "";
            }
            String thickness = FlLocale.getString("Thickness");
            String elevation = FlLocale.getString("Elevation");
            return new String[]{
                "Name",
                "Name_in_file",
                "Type",
                new StringBuilder("#").append(thickness).append(fileUnitName).toString(),
                new StringBuilder("#").append(elevation).append(fileUnitName).toString(),
                "Import"};
          }
        });
    info.setTable(prop, layerDefTypeSelector.getPropSet());
    info.setUpdater(new LayerTableUpdater());

    info.setColumns(LAYER_NAME_PROP_NAME, new int[]{0});
    info.setColumns("layerprop", new int[]{1, 2}); // name in file and type
    info.setColumns("height", new int[]{3}); // Height
    info.setColumns("elevation", new int[]{4}); // Elevation
    info.setColumns("importlayer", new int[]{5}); // Import
    // Name, thickness, elevation and the import checkbox are editable; name in file and type are
    // fixed.
    info.setEditableColumns(new boolean[]{true, false, false, true, true, true});
    info.setColumnWidths(new int[]{140, showNames ? 140 : 0, 70, 90, manualElevations ? 90 : 0, 70});
    info.setExportedColumns(new boolean[]{false, showNames, true, true, manualElevations, false});
    info.setVisibleColumns(new boolean[]{true, showNames, true, true, manualElevations, true});
    info.setHeight(160);
    info.setCheckBoxColumns(new boolean[]{false, false, false, false, false, true});
    info.addButton("ecad_reset_thickness_and_elevation" + id);
    info.addButton("ecad_select_import_layers");
    info.addButton("ecad_clear_import_layers");
    info.addButton("ecad_reload_layer_information");

    prop.annotate().setTableInfo(info).spanColumns().setLabel("");
  }

  private StringProp getBondTypeProp() {
    if (bondTypeProp == null) {
      bondTypeProp = new StringProp("bondtype", "Type_of_bond_wires",
          "edge", new PropChoices(
          new String[]{"edge", "block", "cylinder"},
          new String[]{"Edges", "Blocks", "Cylinders"}));
    }
    return bondTypeProp;
  }

  private BooleanProp getKeepInteriorProp() {
    if (keepInteriorBoundariesProp == null) {
      keepInteriorBoundariesProp = new BooleanProp("intbnd", "Keep_interior_boundaries", false);
    }
    return keepInteriorBoundariesProp;
  }

  /**
   * Default full 3D; switching to metal shell reruns ElevationUpdater, which passes shell as the
   * full-thickness flag.
   */
  private StringProp getImportTypeProp() {
    if (importTypeProp == null) {
      importTypeProp = new StringProp("importtype", "Type_of_import",
          "full3d", new PropChoices(
          new String[]{"full3d", "shell"},
          new String[]{"Full_3D", "Metal_shell"}));
      importTypeProp.addSideEffect(new ElevationUpdater());
    }
    return importTypeProp;
  }

  private Property cellValidProp, cellTreeProp, cellProp, cellFilterProp, heightWhenReadProp;
  private Property lastCheckedFileProp, lastCheckedDateProp;
  private ChoiceProp findArcsSelector;
  private Property ignoreLineWidthProp, ignoreTextProp;
  private Property minArcAngleProp, maxArcAngleProp;
  private Property arcRadiusTolProp, arcDistanceTolProp, arcMaxCircleDevProp, findLinesProp;
  private ChoiceProp odbGroupingNoneSelector;
  private Property showNamesFromFileProp;
  private Property splitByDatatypeProp;

  private Property getCellValidProp() {
    if (cellValidProp == null) {
      cellValidProp = new MultiChoiceProp("cellvalid", "Allowed cell values", new String[]{});
    }
    return cellValidProp;
  }

  private Property getCellTreeProp() {
    if (cellTreeProp == null) {
      cellTreeProp = new MultiChoiceProp("celltree", "Cell tree", new String[]{});
    }
    return cellTreeProp;
  }

  /**
   * The check is built with the set passed on the first call, and cellvalid is registered into it.
   * The label reads cell for GDS and net for any other or missing type.
   */
  private Property getCellProp(PropSet propSet) {
    if (cellProp == null) {
      cellProp = new StringProp("cell", "Net_to_import", "", new CellValuesCheck(propSet, getCellValidProp()));
      cellProp.annotate().setDescriptionProvider(new PropAnnotationInfo.DescriptionProvider() {
        @Override
        public String getDescription() {
          String type = feature == null ? null : feature.getString(ECAD_TYPE_KEY);
          if (type == null || !type.equals(GDS_TYPE)) {
            return "Net_to_import";
          } else {
            return "Cell_to_import";
          }
        }
      });
    }
    return cellProp;
  }

  /**
   * Same pattern as getCellProp, with celltree registered into the set of the first call; the
   * label reads subcell for GDS and subnet otherwise.
   */
  private Property getCellFilterProp(PropSet propSet) {
    if (cellFilterProp == null) {
      cellFilterProp = new StringProp("cellfilter", "Filter_by_subnet", "",
          new CellFilterCheck(propSet, getCellTreeProp()));
      cellFilterProp.annotate().setDescriptionProvider(new PropAnnotationInfo.DescriptionProvider() {
        @Override
        public String getDescription() {
          String type = feature == null ? null : feature.getString(ECAD_TYPE_KEY);
          if (type == null || !type.equals(GDS_TYPE)) {
            return "Filter_by_subnet";
          } else {
            return "Filter_by_subcell";
          }
        }
      });
    }
    return cellFilterProp;
  }

  private Property getHeightWhenReadProp() {
    if (heightWhenReadProp == null) {
      heightWhenReadProp = new MultiChoiceProp("heightwhenfileread", "height when file read", new String[]{});
    }
    return heightWhenReadProp;
  }

  private Property getLastCheckedFileProp() {
    if (lastCheckedFileProp == null) {
      lastCheckedFileProp = new StringProp("ecadlastcheckedfile", "last checked file", "");
    }
    return lastCheckedFileProp;
  }

  private Property getLastCheckedDateProp() {
    if (lastCheckedDateProp == null) {
      lastCheckedDateProp = new IntProp("ecadlastcheckeddate", "last checked file date", 0);
    }
    return lastCheckedDateProp;
  }

  /**
   * Arc recognition defaults to automatic. Manual exposes the angle limits, the radius and
   * distance tolerances (non-negative, sequence length unit), the circle deviation (bounded by 0
   * and 0.1) and straight-line finding.
   */
  private ChoiceProp getFindArcsSelector(IUnitConverter uConv) {
    if (findArcsSelector == null) {
      findArcsSelector = new ChoiceProp("findarcs", "Recognize_arcs",
          "auto", new String[]{"auto", "manual", "off"},
          new String[]{"Automatic", "Manual", "Off"});

      CheckList angleTolCheck = new CheckList();
      angleTolCheck.add(new LowerBoundCheck(0.0));
      // Angles use the sequence's angle converter, or none without a sequence.
      angleTolCheck.add(new UnitCheck(
          PhysicalQuantityID.PLANEANGLE.dimension(),
          PhysicalQuantityID.PLANEANGLE.fieldName(),
          sequence != null ? sequence.getAngleUnitConverter() : null,
          feature
      ));
      findArcsSelector.registerProp("manual", getMinArcAngleProp(angleTolCheck));
      findArcsSelector.registerProp("manual", getMaxArcAngleProp(angleTolCheck));

      CheckList lengthTolCheck = new CheckList();
      lengthTolCheck.add(new MinValueCheck(0.0));
      lengthTolCheck.add(new UnitCheck(uConv, feature));
      findArcsSelector.registerProp("manual", getArcRadiusTolProp(lengthTolCheck));
      findArcsSelector.registerProp("manual", getArcDistanceTolProp(lengthTolCheck));

      CheckList tolCheck = new CheckList();
      tolCheck.add(new BoundedValueCheck(0.0, 0.1));
      tolCheck.add(new UnitCheck(uConv, feature));
      findArcsSelector.registerProp("manual", getArcMaxCircleDevProp(tolCheck));

      findArcsSelector.registerProp("manual", getFindLinesProp());
    }
    return findArcsSelector;
  }

  private Property getIgnoreLineWidthProp() {
    if (ignoreLineWidthProp == null) {
      ignoreLineWidthProp = new BooleanProp(IGNORE_LINE_WIDTH_NAME, "Ignore_line_width", false);
    }
    return ignoreLineWidthProp;
  }

  private Property getIgnoreTextProp() {
    if (ignoreTextProp == null) {
      ignoreTextProp = new BooleanProp("ignoretext", "Ignore_text_objects", true);
    }
    return ignoreTextProp;
  }

  /**
   * The default is 3.6 degrees, converted when the sequence's angular unit is rad: 3.6 × π/180 ≈
   * 0.0628. The check list from the first call is kept.
   */
  private Property getMinArcAngleProp(CheckList angleTolCheck) {
    if (minArcAngleProp == null) {
      double angle = 3.6;
      if (sequence != null && sequence.getAngularUnit().equals("rad")) {
        angle *= Math.PI / 180.0f;
      }
      minArcAngleProp = new DoubleProp("arcminangle", "Minimum_angle_between_segments", angle, angleTolCheck);
    }
    return minArcAngleProp;
  }

  /**
   * Same conversion for 36 degrees: about 0.628 rad.
   */
  private Property getMaxArcAngleProp(CheckList angleTolCheck) {
    if (maxArcAngleProp == null) {
      double angle = 36;
      if (sequence != null && sequence.getAngularUnit().equals("rad")) {
        angle *= Math.PI / 180.0f;
      }
      maxArcAngleProp = new DoubleProp("arcmaxangle", "Maximum_angle_between_segments", angle, angleTolCheck);
    }
    return maxArcAngleProp;
  }

  private Property getArcRadiusTolProp(CheckList check) {
    if (arcRadiusTolProp == null) {
      arcRadiusTolProp = new DoubleProp("arcradiustol", "Maximum_curvature_deviation", 0.4, check);
    }
    return arcRadiusTolProp;
  }

  private Property getArcDistanceTolProp(CheckList check) {
    if (arcDistanceTolProp == null) {
      arcDistanceTolProp = new DoubleProp("arcdistancetol", "Maximum_length_deviation", 0.3, check);
    }
    return arcDistanceTolProp;
  }

  private Property getArcMaxCircleDevProp(CheckList check) {
    if (arcMaxCircleDevProp == null) {
      arcMaxCircleDevProp = new DoubleProp("arcmaxcircledev", "Maximum_deviation_from_circle", 1e-3, check);
    }
    return arcMaxCircleDevProp;
  }

  private Property getFindLinesProp() {
    if (findLinesProp == null) {
      findLinesProp = new BooleanProp("findlines", "Find_straight_lines", true);
    }
    return findLinesProp;
  }

  /**
   * The sdim of the first call decides whether "all" is offered. A grouping change updates the
   * table variant and the ODB grouping flag.
   */
  private StringProp getGroupingProp(int sdim) {
    if (groupingProp == null) {
      groupingProp = new StringProp("grouping", "Grouping_of_geometries", "layer",
          new GroupingCheck(sdim == 3));
      groupingProp.addSideEffect(new LayerDefTypeUpdater());
      groupingProp.addSideEffect(new OdbGroupingListener());
    }
    return groupingProp;
  }

  /**
   * Internal flag with no widget, default NO, written by OdbGroupingListener. The
   * ignore-line-width option is registered only under YES.
   */
  private Property getOdbGroupingNoneProp() {
    if (odbGroupingNoneSelector == null) {
      odbGroupingNoneSelector = new ChoiceProp("odbgroupingnone", "odbgroupingnone", "NO",
          new String[]{"YES", "NO"}, new String[]{"YES", "NO"});
      odbGroupingNoneSelector.annotate().setWidgetType(IAnnotation.WidgetType.NONE);
      odbGroupingNoneSelector.annotate().internal();
      odbGroupingNoneSelector.registerProp("YES", getIgnoreLineWidthProp());
    }
    return odbGroupingNoneSelector;
  }

  /**
   * A change picks the table variant that shows or hides the names-from-file column.
   */
  private Property getShowNamesFromFileProp() {
    if (showNamesFromFileProp == null) {
      showNamesFromFileProp = new BooleanProp(SHOW_NAMES_FROM_FILE_NAME, "Show_names_from_file", false);
      showNamesFromFileProp.addSideEffect(new LayerDefTypeUpdater());
    }
    return showNamesFromFileProp;
  }

  /**
   * GDS only; a change is passed to a GdsLayerHandler for the feature.
   */
  private Property getSplitByDatatypeProp() {
    if (splitByDatatypeProp == null) {
      splitByDatatypeProp = new BooleanProp(SPLIT_BY_DATATYPE_NAME, "Split_by_datatype", false);
      splitByDatatypeProp.addSideEffect(new GdsLayerHandler(feature));
    }
    return splitByDatatypeProp;
  }

  /**
   * Needs a 3D sequence when a feature is given and throws before adding the face partition
   * properties otherwise; with a null feature the check is skipped.
   */
  private void addMeshFileProps(ChoiceProp typeProp, String typeName) {
    typeProp.registerProp(typeName, fileNameProp);

    if (feature != null && feature.getSequence().getSDim() != 3) throw new RuntimeException();

    typeProp.registerProp(typeName, MeshPropertyFactory.createFacePartitionProps(true, feature, 3));
  }

  /**
   * Builds the CAD import options. With handleSelection true, surfaces and curves are on/off
   * choices with nested knit, hole-filling and curve-uniting options, repair defaults on, and a
   * hidden translation option is added. Otherwise the feature's operation supplies import flags
   * and the options are plain flags.
   */
  void addCadProps(ChoiceProp typeProp, String typeName, boolean handleSelection, String defaultUnitOption) {
    if (fileNameProp != null) {
      typeProp.registerProp(typeName, fileNameProp);
    }

    PropChoices unitChoices = new PropChoices(new String[]{SOURCE_OPTION, CURRENT_OPTION}, new String[]{"From_CAD_document", "From_ZENTARIA"});
    Property unitProp = new StringProp("unit", "Length_unit", defaultUnitOption, unitChoices);
    // On the CAD desktop the unit choice is hidden but still registered.
    if (SystemUtil.isCadDesktop()) {
      unitProp.annotate().hide().excludeFromView();
    }
    typeProp.registerProp(typeName, unitProp);

    PropChoices unitForConvChoices = new PropChoices(
        new String[]{"auto", "nm", "uin", "um", "min", "mm", "cm", "in", "dm", "ft", "m", "km", "mi"},
        new String[]{"Automatic", "#nm", "#µin", "#µm", "#min", "#mm", "#cm", "#in", "#dm", "#ft", "#m", "#km", "#mi"});
    Property unitConvProp = new StringProp("conversionunit", "Intermediate_conversion_unit", "auto", unitForConvChoices);
    unitConvProp.annotate().hide().excludeFromView();
    typeProp.registerProp(typeName, unitConvProp);

    boolean pSolid = true;
    boolean pBnd = true;
    boolean pFree = true;
    boolean pFilter = true;

    // the operation's import flags select which object kinds are offered
    if (!handleSelection && (feature != null)) {
      LiveLinkCad f = (LiveLinkCad) feature.getOperation();
      int importFlags = f.getImportFlags();
      if (importFlags >= 0) {
        pSolid = (importFlags & 8) == 8;
        pBnd = (importFlags & 4) == 4;
        pFree = (importFlags & 2) == 2;
        pFilter = (importFlags & 0x20) != 0x20;
      }
    }

    // Only the first object option offered gets the "Objects_to_import" group, so the group
    // heading sits on whichever of solids, surfaces or curves is listed first.
    boolean hasShow = false;
    final String group = "Objects_to_import";

    if (pSolid) {
      hasShow = true;
      Property solidKeepProperty = new BooleanProp("keepsolid", "Solids", true);
      solidKeepProperty.annotate().setGroup(group);
      typeProp.registerProp(typeName, solidKeepProperty);
    }

    if (pBnd) {
      if (handleSelection) {
        ChoiceProp bndKeepProperty = new OnOffProp("keepbnd", "Surfaces", "on");
        typeProp.registerProp(typeName, bndKeepProperty);

        String[] formBndsOptions = new String[]{"solid", "surface", "off"};
        String[] formBndsDescs = new String[]{"Form_solids", "Knit", "Do_not_knit"};
        ChoiceProp knitProp = new ChoiceProp("knit", "For_surface_objects",
            "solid", new PropChoices(formBndsOptions, formBndsDescs));

        BooleanProp fillHolesProp = new BooleanProp("fillholes", "Fill_holes", false);

        knitProp.registerProp(new String[]{"solid", "surface"}, fillHolesProp);
        bndKeepProperty.registerProp("on", knitProp);
      } else {
        BooleanProp bndKeepProperty = new BooleanProp("keepbnd", "Surfaces", true);
        typeProp.registerProp(typeName, bndKeepProperty);
      }

      if (!hasShow) {
        hasShow = true;
        typeProp.getFromAllProperty("keepbnd").annotate().setGroup(group);
      }
    }

    if (pFree) {
      if (!handleSelection) {
        // Without selection handling, pFilter is the curves default: an import flag with bit 0x20
        // set makes it false.
        typeProp.registerProp(typeName, new BooleanProp("keepfree", "Curves_and_points", pFilter));
      } else {
        ChoiceProp freeKeepProperty = new OnOffProp("keepfree", "Curves_and_points", "off");
        typeProp.registerProp(typeName, freeKeepProperty);

        BooleanProp unitCurves = new BooleanProp("unitecurves", "Unite_curve_objects", true);
        freeKeepProperty.registerProp("on", unitCurves);
      }

      if (!hasShow) {
        hasShow = true;
        typeProp.getFromAllProperty("keepfree").annotate().setGroup(group);
      }
    }

    CheckList checkList = new CheckList();
    IUnitConverter uConv = (sequence != null) ? sequence.getUnitConverter() : null;
    checkList.add(new LowerBoundCheck(0.0));
    checkList.add(new UnitCheck(uConv, feature));
    // Absolute tolerance, default 1e-5, non-negative, in the sequence's length unit or with no
    // converter when there is no sequence.
    Property importTolProp = new DoubleProp("importtol", "Absolute_import_tolerance", 1e-5, checkList);
    importTolProp.annotate().setGroup("Import_options");
    typeProp.registerProp(typeName, importTolProp);

    typeProp.registerProp(typeName, new BooleanProp("check", "Check_imported_objects_for_errors", true));
    // Repair defaults to handleSelection, so it starts on only in the selection-handling case.
    typeProp.registerProp(typeName, new BooleanProp("repair", "Repair_imported_objects", handleSelection));
    typeProp.registerProp(typeName, new BooleanProp("removeredundant", "Remove_redundant_edges_and_vertices", false));

    if (handleSelection) {
      String[] optionList = new String[]{"auto", "on", "off"};
      PropChoices viaACISChoice = new PropChoices(optionList, new String[]{"Automatic", "On", "Off"});

      Property viaACIS = new StringProp("viaacis", "Translate_via_ACIS", "auto", viaACISChoice);
      viaACIS.annotate().hide().excludeFromView();
      typeProp.registerProp(typeName, viaACIS);
    }
  }

  /**
   * Built once. The values are unknown, gds, odb++ and ipc2581, then netex and odb++(x) only when
   * supported. The default is unknown, and the choice is internal, persistent, read-only and has
   * no widget, so its value is set in code rather than by the user.
   */
  private ChoiceProp getEcadTypeSelector() {
    if (ecadTypeSelector == null) {
      ArrayList<String> values = new ArrayList<String>();
      values.add(UNKNOWN_TYPE);
      values.add(GDS_TYPE);
      values.add(ODB_TYPE);
      values.add(IPC2581_TYPE);
      if (SystemUtil.isNetexGSupported()) {
        values.add(NETEX_TYPE);
      }
      if (SystemUtil.isOdbppXSupported()) {
        values.add(ODBX_TYPE);
      }
      // Labels are generated placeholders "#dummy0", "#dummy1" and so on, one per value, since the
      // choice has no widget.
      String[] valuesForLabels = IntStream.range(0, values.size()).mapToObj(i -> "#dummy" + i).toArray(String[]::new);
      String[] valuesStr = values.toArray(new String[values.size()]);
      ecadTypeSelector = new ChoiceProp(ECAD_TYPE_KEY, "#Ecad_type", UNKNOWN_TYPE, valuesStr, valuesForLabels);
      ecadTypeSelector.annotate().internal().persistent().setWidgetType(IAnnotation.WidgetType.NONE);
      ecadTypeSelector.annotate().setReadOnly(true);
    }
    return ecadTypeSelector;
  }

  /**
   * Read-only, internal and persistent, empty by default. The file-unit checks, ElevationUpdater
   * and the table headers read it through FILE_UNIT_NAME.
   */
  private Property getFileUnitProp() {
    if (fileUnitProp == null) {
      fileUnitProp = new StringProp(FILE_UNIT_NAME, "Length_unit_in_file", "");
      fileUnitProp.annotate().internal().persistent().setWidgetType(IAnnotation.WidgetType.LABEL);
      fileUnitProp.annotate().setReadOnly(true);
    }
    return fileUnitProp;
  }

  /**
   * Hidden and read-only; ElevationUpdater converts elevations into this unit.
   */
  private Property getTableUnitProp() {
    if (tableUnitProp == null) {
      tableUnitProp = new StringProp(TABLE_UNIT_NAME, "#Table_unit", "");
      tableUnitProp.annotate().internal().hide();
      tableUnitProp.annotate().setReadOnly(true);
    }
    return tableUnitProp;
  }

  /**
   * value sets the default only on the first call; later calls return the existing property
   * unchanged.
   */
  private Property getUpdateGeomUnitProp(boolean value) {
    if (updateGeomUnitProp == null) {
      updateGeomUnitProp = new BooleanProp(UPDATE_GEOM_UNIT_NAME, "Update_geometry_unit", value);
    }
    return updateGeomUnitProp;
  }

  /**
   * Maps each source name to its label key at the same index, and any name not listed throws.
   * Example: {"file", "mesh"} in 2D gives {"Any_importable_file", "Mesh"}; in 3D the mesh label
   * mentions printing formats.
   */
  static String[] toDisplayNames(String[] names, int sdim) {
    String[] descriptions = new String[names.length];
    for (int i = 0; i < descriptions.length; i++) {
      if (names[i].equals("file")) {
        descriptions[i] = "Any_importable_file";
      } else if (names[i].equals("sequence")) {
        descriptions[i] = "Geometry_sequence";
      } else if (names[i].equals("mesh")) {
        descriptions[i] = (sdim == 3) ?
            "Mesh_or_3D_printing_file_X#(STL, 3MF, PLY)" : "Mesh";
      } else if (names[i].equals("native")) {
        descriptions[i] = "ZENTARIA_Multiphysics_file";
      } else if (names[i].equals("cad")) {
        descriptions[i] = "3D_CAD_file";
      } else if (names[i].equals("stlvrml")) {
        descriptions[i] = "STL/VRML_file";
      } else if (names[i].equals(GDS_TYPE)) {
        descriptions[i] = "ECAD_file_(GDS)";
      } else if (names[i].equals(NETEX_TYPE)) {
        descriptions[i] = "ECAD_file_(NETEX-G)";
      } else if (names[i].equals(ODB_TYPE)) {
        descriptions[i] = "ECAD_file_(ODB++)";
      } else if (names[i].equals(ODBX_TYPE)) {
        descriptions[i] = "ECAD_file_(ODB++(X))";
      } else if (names[i].equals(IPC2581_TYPE)) {
        descriptions[i] = "ECAD_file_(IPC-2581)";
      } else if (names[i].equals("ecad")) {
        descriptions[i] = "ECAD_file";
      } else if (names[i].equals("dxf")) {
        descriptions[i] = "DXF_file";
      } else {
        throw new RuntimeException();
      }
    }
    return descriptions;
  }

  /**
   * Collects the file types for the given source names without duplicates, then sorts them with
   * FileTypeComparator. "file" adds the all-import and mesh types for 2D or 3D only. Each other
   * name adds its own group, with NETEX-G and ODB++(X) left out when unsupported. Mesh maps to
   * native files in 1D, and names not handled add nothing.
   */
  private FlFileTypes.Type[] getFileTypes(String[] names, int sdim) {
    ArrayList<FlFileTypes.Type> typeList = new ArrayList<FlFileTypes.Type>();
    if (ArrayUtil.contains(names, "file")) {
      if (sdim == 3) {
        typeList.add(FlFileTypes.Type.ALL_3D_IMPORT);
        typeList.add(FlFileTypes.Type.MESH_3D);
        addAllTypes(typeList, FlFileTypes.ALL3DMESH_TYPES);
      } else if (sdim == 2) {
        typeList.add(FlFileTypes.Type.ALL_2D_IMPORT);
        typeList.add(FlFileTypes.Type.MESH_2D);
        addAllTypes(typeList, FlFileTypes.ALL2DMESH_TYPES);
      }
    }
    for (int i = 0; i < names.length; i++) {
      if (names[i].equals("native")) {
        if (!typeList.contains(FlFileTypes.Type.ZENTARIA_NATIVE)) {
          typeList.add(FlFileTypes.Type.ZENTARIA_NATIVE);
        }
      } else if (names[i].equals("cad")) {
        typeList.add(FlFileTypes.Type.ALL_3D_CAD);
        addAllTypes(typeList, FlFileTypes.ALL3DCAD_TYPES);
      } else if (names[i].equals("stlvrml")) {
        addAllTypes(typeList, FlFileTypes.STLVRML_TYPES);
      } else if (names[i].equals("ecad")) {
        typeList.add(FlFileTypes.Type.ALL_ECAD);
        ArrayList<FlFileTypes.Type> allValues = new ArrayList<FlFileTypes.Type>();
        for (FlFileTypes.Type type : FlFileTypes.ALL_ECAD_TYPES) {
          if ((type != FlFileTypes.Type.NETEX || SystemUtil.isNetexGSupported()) &&
              (type != FlFileTypes.Type.ODBPP_X || SystemUtil.isOdbppXSupported())) {
            allValues.add(type);
          }
        }
        addAllTypes(typeList, allValues.toArray(new FlFileTypes.Type[0]));
      } else if (names[i].equals("dxf")) {
        if (!typeList.contains(FlFileTypes.Type.DXF)) {
          typeList.add(FlFileTypes.Type.DXF);
        }
      } else if (names[i].equals("mesh")) {
        if (sdim == 3) {
          if (!typeList.contains(FlFileTypes.Type.MESH_3D)) {
            typeList.add(FlFileTypes.Type.MESH_3D);
          }
          addAllTypes(typeList, FlFileTypes.ALL3DMESH_TYPES);
        } else if (sdim == 2) {
          if (!typeList.contains(FlFileTypes.Type.MESH_2D)) {
            typeList.add(FlFileTypes.Type.MESH_2D);
          }
          addAllTypes(typeList, FlFileTypes.ALL2DMESH_TYPES);
        } else if (sdim == 1) {
          if (!typeList.contains(FlFileTypes.Type.ZENTARIA_NATIVE)) {
            typeList.add(FlFileTypes.Type.ZENTARIA_NATIVE);
          }
        }
      }
    }
    FlFileTypes.Type[] types = typeList.toArray(new FlFileTypes.Type[typeList.size()]);
    Arrays.sort(types, new FileTypeComparator());
    return types;
  }

  /**
   * Appends types not already present, keeping the order of otherTypes; a type already in the list
   * keeps its earlier position.
   */
  private void addAllTypes(ArrayList<FlFileTypes.Type> typeList, FlFileTypes.Type[] otherTypes) {
    for (FlFileTypes.Type type : otherTypes) {
      if (!typeList.contains(type)) {
        typeList.add(type);
      }
    }
  }
}
