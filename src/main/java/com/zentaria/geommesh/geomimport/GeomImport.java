/*
 * Produces geometry objects from one of three sources chosen by the import type: a mesh sequence,
 * another geometry sequence, or a file matched against the allowed formats. doExecute first
 * returns any stored import, and otherwise reads the source, names the objects and stores them
 * with a hash. It also sets a message describing the import. activate clears that store when the
 * source changes, so the next run reads again. importFile sends ECAD files to the ECAD helper and
 * every other file to importGeometries. DXF files also carry a layer selection and a knit setting,
 * and getLayers reads and saves their layer names.
 */
package com.zentaria.geommesh.geomimport;

import com.zentaria.ecad.ECADFile;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.util.ModelInternalUtil;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.GeomFileReadTask;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.GeomResult;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.SideEffect;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.nativeutil.runnable.GeomRunnable;
import com.zentaria.util.classes.FlFileTypes;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.ArrayUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The geometry import operation ("Import"): objects read from a file, taken
 * from another geometry sequence or made from a mesh. It is the side effect
 * of its file name and sequence reference: a new source drops the stored import.
 */
public class GeomImport extends GeomImportBase implements SideEffect
{
  /**
   * Holds the source types offered for this sequence's space dimension, set with all licenses
   * included each time createPropSet runs.
   */
  String[] sourceTypes;

  public GeomImport(String operationId)
  {
    super(operationId);
  }

  /**
   * What an ECAD import gives besides the objects: the layers, groups and nets
   * with their objects and entities.
   */
  public static class Output
  {
    public boolean multipleObjects;
    public boolean groupSelections;
    public boolean netSelections;
    public ArrayList<String> layerNames;
    public ArrayList<String> groupNames;
    public ArrayList<String> netNames;
    public ArrayList<ArrayList<Integer>> layerObjects;
    public ArrayList<Integer> layerDims;
    public ArrayList<Integer> groupDims;
    public ArrayList<Integer> netDims;
    public ArrayList<ArrayList<ArrayList<Integer>>> layerEntityObjects;
    public ArrayList<ArrayList<ArrayList<Integer>>> groupEntityObjects;
    public ArrayList<ArrayList<ArrayList<Integer>>> netEntityObjects;
    public ArrayList<ArrayList<ArrayList<ArrayList<Integer>>>> layerEntities;
    public ArrayList<ArrayList<ArrayList<ArrayList<Integer>>>> groupEntities;
    public ArrayList<ArrayList<ArrayList<ArrayList<Integer>>>> netEntities;
  }

  @Override
  public PropSet createPropSet(IGeomOperation.SequenceInfo sInfo)
  {
    PropSet props = super.createPropSet(sInfo);
    sourceTypes = supportedTypes(true, sInfo.sdim);
    new ImportPropFactory(feature).buildImportProps(this, sInfo, props);
    return props;
  }

  /**
   * The kind of the import's result selections, set when the source changes.
   */
  @Override
  protected void addOperationProps(PropSet propSet, IGeomOperation.SequenceInfo sInfo)
  {
    // These three hidden internal properties default to "file", false and false and take no user
    // input.
    Property selResType = new StringProp("selrestype", "Result_selection_type", "file");
    selResType.annotate().hide().internal();
    propSet.registerProp(selResType);
    Property selIndividual = new BooleanProp("selindividualintablegroup", "Individual_selections_in_table", false);
    selIndividual.annotate().hide().internal();
    propSet.registerProp(selIndividual);
    Property selDerived = new BooleanProp("selderived", "Derived_selections", false);
    selDerived.annotate().hide().internal();
    propSet.registerProp(selDerived);
  }

  String[] getImportFormats(boolean allLicenses, int sdim)
  {
    return supportedTypes(allLicenses, sdim);
  }

  /**
   * @return the sources read from files: all but another geometry sequence
   */
  String[] getFileSourceTypes(boolean allLicenses, int sdim)
  {
    return ArrayUtil.remove(supportedTypes(allLicenses, sdim), new String[] {SEQUENCE});
  }

  String getCurrentFormat()
  {
    return getImportType();
  }

  /**
   * CAD files are read by the CAD kernel.
   */
  void onCadSelected()
  {
    enableCADKernel();
  }

  void clearMeshAssoc()
  {
    // There is one entry per entity dimension 0 through sdim, which gives four in 3D, each holding
    // the single value "-1". The three maps receive the same array.
    int levels = geomSequence.getSDim() + 1;
    String[][] unset = new String[levels][];
    for (int i = 0; i < levels; i++)
    {
      unset[i] = new String[] {"-1"};
    }
    feature.set("meshimportassocmap", unset);
    feature.set("meshentitypartmap", unset);
    feature.set("meshentityindexmap", unset);
  }

  /**
   * @return the sequence's relative repair tolerance
   */
  static String getAutoRepairTol(GeomFeature feature)
  {
    return new IGeomOperation.SequenceInfo(feature, feature.getSequence()).repairTol;
  }

  @Override
  public void activate(Property prop)
  {
    if (feature != null)
    {
      // Dropping the stored geometry makes the next doExecute read the source again instead of
      // returning the stored objects.
      feature.clearImportedGeom();
    }
  }

  @Override
  protected Geom[] doExecute(Geom[] inputs, ArrayList<String> namesOut,
                             ArrayList<Integer> entityDimToMatch, ArrayList<String> removeTags)
  {
    // Objects stored by an earlier run are returned as they are, without warnings, renaming or a
    // new message.
    Geom[] geoms = getImportedGeometries();
    if (geoms.length > 0)
    {
      return geoms;
    }
    initWarnings();
    String type = getImportType();
    String source;
    boolean isMeshImport = false;
    if (type.equals(MESH))
    {
      MeshSequence mesh = (MeshSequence) feature.getPropertyReference(MESH);
      // A missing mesh reference is an error rather than an empty result.
      if (mesh == null)
      {
        throw new FlException("No_sequence_specified");
      }
      source = mesh.tag();
      isMeshImport = mesh.isMeshPart();
      geoms = new Geom[] {importMesh(mesh)};
    }
    else if (type.equals(SEQUENCE))
    {
      GeomSequence sequence = (GeomSequence) feature.getPropertyReference(SEQUENCE);
      if (sequence == null)
      {
        throw new FlException("No_sequence_specified");
      }
      source = sequence.tag();
      // The referenced sequence is run before its geometry is read, and a null geometry gives an
      // empty array.
      sequence.run();
      Geom g = sequence.getGeom();
      geoms = g == null ? new Geom[0] : new Geom[] {g.copy()};
    }
    else
    {
      source = feature.getString("filename");
      geoms = importFile(type, source);
    }
    ArrayList<String> names = new ArrayList<String>();
    for (int i = 0; i < geoms.length; i++)
    {
      // Object tags are numbered from 1, so three objects get the tags for 1, 2 and 3.
      names.add(makeObjectTag(i + 1));
    }
    addImportWarnings(geoms, names);
    // The objects are stored under a hash of themselves, which is what getImportedGeometries can
    // return on the next call.
    storeImportedGeometry(geomsHash(geoms), geoms);
    feature.setMessages(new String[] {describeImport(geoms, source, isMeshImport)});
    return geoms;
  }

  /**
   * The geometry of the mesh's boundary, with the mesh import settings and
   * the sequence's repair tolerance.
   */
  private Geom importMesh(MeshSequence mesh)
  {
    // The mesh sequence is built only if it has no mesh yet.
    if (mesh.getMesh() == null)
    {
      mesh.run();
    }
    GeomBuildOptions op = new GeomBuildOptions();
    // The simplification settings are passed only when the feature has them, while the repair
    // tolerance is always passed.
    if (feature.hasProperty("simplifymesh"))
    {
      op.setInt("simplify", feature.getBoolean("simplifymesh") ? 1 : 0);
      op.setDouble("simplifytol", feature.getDouble("simplifytol"));
      op.setDouble("defectremoval", feature.getDouble("defectremoval"));
      op.setInt("formsolid", feature.getBoolean("formsolid") ? 1 : 0);
    }
    op.setString("repairtol", getAutoRepairTol(feature));
    return mesh.getMesh().createGeom(op, (GeomRunnable) null);
  }

  private Geom[] importFile(String type, String filename)
  {
    File file = ModelInternalUtil.getExistingFileOrThrow(filename, feature.getModel());
    // The generic file type tries every file format except a sequence, while a specific type
    // allows only its own formats.
    String[] sources = type.equals(FILE) ?
        getFileSourceTypes(true, geomSequence.getSDim()) : new String[] {type};
    FlFileTypes types = FlFileTypes.getFilter(file, fileTypes(sources));
    // When no allowed type fits the file, the import stops with an error that names the file.
    if (types == null)
    {
      throw new FlException("Unrecognized_file_type").addParameterPair("File", filename);
    }
    if (ArrayUtil.contains(FlFileTypes.ALL_ECAD_TYPES, types.getType()))
    {
      // ECAD files go to the ECAD helper with ECAD properties built from false, and the Output
      // created here is not kept.
      return GeomImportHelper.importGeometry(null, null, null, file,
          new ECADFile.ECADProperties(false), feature, new Output());
    }
    // Only one file is passed, so only the first result set is returned.
    return importGeometries(types, new String[] {filename}, new File[] {file},
        null, null, null, null)[0];
  }

  private static FlFileTypes.Type[] fileTypes(String[] sources)
  {
    List<FlFileTypes.Type> types = new ArrayList<FlFileTypes.Type>();
    for (String source : sources)
    {
      // Each source name adds its file types, and a name that matches none, such as MESH or
      // SEQUENCE, adds nothing.
      if (source.equals(NATIVE))
        types.addAll(Arrays.asList(FlFileTypes.NATIVE_TYPES));
      else if (source.equals(CAD))
        types.addAll(Arrays.asList(FlFileTypes.ALL3DCAD_TYPES));
      else if (source.equals(STLVRML))
        types.addAll(Arrays.asList(FlFileTypes.STLVRML_TYPES));
      else if (source.equals(ECAD))
        types.addAll(Arrays.asList(FlFileTypes.ALL_ECAD_TYPES));
      else if (source.equals(DXF))
        types.add(FlFileTypes.Type.DXF);
    }
    return types.toArray(new FlFileTypes.Type[types.size()]);
  }

  /**
   * The layers of a DXF file: their names, as the geometry file reader lists
   * them; they are kept as the file's layers.
   */
  @Override
  public String[][] getLayers()
  {
    // Only DXF imports read layers here, and other types use the inherited method.
    if (!getImportType().equals(DXF))
    {
      return super.getLayers();
    }
    File file = ModelInternalUtil.getExistingFileOrThrow(feature.getString("filename"), feature.getModel());
    String[] layers = new GeomFileReadTask(file.getAbsolutePath(), geomSequence.getSDim()).getLayerNames();
    // Every call re-reads the file and overwrites the stored list of all layer names.
    feature.set(ImportPropFactory.ALL_LAYERS_NAME, layers);
    return new String[][] {layers};
  }

  /**
   * Files that no CAD reader takes are read by the geometry file reader; a DXF
   * file with the layers to read (the chosen ones, or all of the file's) and
   * the knitting of its curves.
   */
  @Override
  protected GeomResult[][] loadGeometryObjects(FlFileTypes type, File[] paths)
  {
    // Files that are not DXF are read with null options.
    GeomBuildOptions options = null;
    if (type.getType() == FlFileTypes.Type.DXF)
    {
      options = new GeomBuildOptions();
      // With the selection set to SELECTED only the chosen layers are read. Otherwise all layers
      // are read, which calls getLayers and so re-reads and stores the layer names.
      options.setStringArray(LAYERS, feature.getString(LAYER_SELECTION).equals(SELECTED) ?
          feature.getStringArray(LAYERS) : getLayers()[0]);
      options.setString("coercion", feature.getString("knit"));
    }
    GeomResult[][] geoms = new GeomResult[paths.length][];
    for (int i = 0; i < paths.length; i++)
    {
      GeomFileReadTask task = new GeomFileReadTask(paths[i].getAbsolutePath(), geomSequence.getSDim(), options);
      task.run();
      // Only the first geometry set the reader returns for each file is kept.
      geoms[i] = task.getGeometries()[0];
    }
    return geoms;
  }

  @Override
  public int[][] createOutputAssoc(Geom[] outputGeoms, int[][] inputAssocIds, List<GeomFeatureList> outputLists)
  {
    int[][] outputAssocIds = buildOutputAssocIds(outputGeoms);
    addOutputAssocs(outputGeoms, outputAssocIds, inputAssocIds, 0, outputLists);
    return outputAssocIds;
  }
}
