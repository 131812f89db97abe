/*
 * Imports geometry for a geometry sequence. It turns feature properties into reader options, picks
 * a CAD reader for the file type, runs it through an import task, and then checks and normalizes
 * the results: space dimension, virtual parts and composite splitting. Warnings become problem
 * features on the feature. Imported objects are cached on the feature: getImportedGeometries
 * reuses them, rescaling by the pending factor that updateImportedGeomScale accumulates, and
 * storeImportedGeometry resets that factor to 1. addWarning and the kernel path of
 * importGeometries rely on the list and map that initWarnings creates, so it has to run first.
 */
package com.zentaria.geommesh.geomimport;

import com.zentaria.geommesh.geom.GeometryOperation;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomObject;
import com.zentaria.model.dbimodel.GeomObjectSelection;
import com.zentaria.model.dbimodel.GeomObjectSelectionFeature;
import com.zentaria.model.dbimodel.GeomProblemFeature;
import com.zentaria.model.dbimodel.GeomProblemFeatureList;
import com.zentaria.model.dbimodel.History;
import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.dbimodel.Model;
import com.zentaria.model.dbimodel.PrimitiveModelEntity;
import com.zentaria.model.history.MethodCall;
import com.zentaria.model.util.EventWrapper;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom2;
import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativemph.util.DimensionNames;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.GeomResult;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.FileUtil;
import com.zentaria.util.classes.FlFileTypes;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.license.LicenseType;
import com.zentaria.util.license.LicenseUtil;
import com.zentaria.util.methods.ArrayUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class GeomImportBase extends GeometryOperation
{
  final static String
    LAYERS = "layers";
  public static final String TYPE = "type";
  /**
   * Values and keys compared against the TYPE property; supportedTypes offers FILE, SEQUENCE, MESH
   * and NATIVE for every dimension.
   */
  final static String
    FILE = "file",
    SEQUENCE = "sequence",
    MESH = "mesh",
    NATIVE = "native",
    CAD = "cad",
    STLVRML = "stlvrml",
    ECAD = "ecad",
    DXF = "dxf",
    ALL = "all",
    SELECTED = "selected",
    LAYER_SELECTION = "layerselection";

  protected static String[] SELECTION_RESULT_TYPES
    = { "selresult", "selindividual", "sellayer", "selcell", "selnet" };


  /**
   * Checked by hasECad; the ECAD type is offered only when this passes or supportedTypes is called
   * with allLicenses true.
   */
  public static final LicenseType[] ECADLicenseRequirement = {LicenseType.ECADIMPORT};

  String[] sourceNames = null;

  /**
   * Set to true by getImportedGeometries on every call made while the feature is not built, even
   * when the pending scale is 1.
   */
  protected boolean scaleChanged = false;
  /**
   * Maps each kernel result to the attribute options reported for it; importGeometries fills it
   * and addImportWarnings reads it and then sets it to null.
   */
  protected HashMap<GeomResult, GeomBuildOptions> warningsByGeom = null;

  /**
   * Suffix for the next "warning<n>" problem tag; it restarts at 1 in initWarnings and grows with
   * each created warning, so tags stay distinct.
   */
  protected int warningCount;

  public GeomImportBase(String operationId) 
  {
    super(operationId);
  }

  /**
   * Example: dim 3, allLicenses false, no CAD license and hasECad false gives file, sequence,
   * mesh, native, stlvrml; a dim other than 2 or 3 gives only the four base types.
   */
  String[] supportedTypes(boolean allLicenses, int dim) 
  {
    ArrayList<String> types = new ArrayList<String>();
    types.add(FILE);
    types.add(SEQUENCE);
    types.add(MESH);
    types.add(NATIVE);
    if (dim == 3)
    {
      if (allLicenses || LicenseUtil.hasCadImportLicense())
      {
        types.add(CAD);
      }
      types.add(STLVRML);
      if (allLicenses || hasECad())
      {
        types.add(ECAD);
      }
    }
    else if (dim == 2)
    {
      types.add(DXF);
      if (allLicenses || hasECad())
      {
        types.add(ECAD);
      }
    }
    return types.toArray(new String[types.size()]);
  }

  /**
   * Returns the TYPE value only when a property set exists and the feature has both the property
   * and a value for it; otherwise it returns the empty string.
   */
  String getImportType()
  {
    if (propSet != null)
    {
      if (feature.hasPropValue(TYPE) && feature.hasProperty(TYPE))
        return feature.getString(TYPE);
    }
    return "";
  }
  
  public static boolean hasECad()
  {
    return LicenseUtil.hasLicense(ECADLicenseRequirement);
  }

  /**
   * Boolean options are passed as 1 or 0. An optional flag that is absent counts as 0, while
   * removeredundant, repair, importtol, unit, conversionunit and check are read without a presence
   * test. The same object is returned for chaining.
   */
  protected GeomBuildOptions applyImportOptions(GeomBuildOptions op) 
  {
    LicenseUtil.requireLicense();
    op.setInt("keepfree", 
              feature.hasProperty("keepfree") && 
              feature.getBoolean("keepfree") ? 1 : 0);
    op.setInt("keepbnd", 
              feature.hasProperty("keepbnd") && 
              feature.getBoolean("keepbnd") ? 1 : 0);
    op.setInt("keepsolid",
      feature.hasProperty("keepsolid") &&
        feature.getBoolean("keepsolid") ? 1 : 0);

    op.setInt("removeredundant", feature.getBoolean("removeredundant") ? 1 : 0);
    op.setInt("repair", feature.getBoolean("repair") ? 1 : 0);    
    if (feature.hasProperty("viaacis"))
      op.setString("viaacis", feature.getString("viaacis"));
    // Coercion stays "off" unless the property set offers a "knit" property, in which case the
    // feature's knit value is used.
    String coercion = "off";
    if (propSet.getFromAllProperty("knit") != null) 
    {
      coercion = feature.getString("knit");
    }
    op.setString("coercion", coercion);
    op.setDouble("importtol", feature.getDouble("importtol"));
    // The sequence's length unit value and its code are passed only when unit is "current" and
    // isLiveLink() is false; otherwise no geomunit is set.
    if (feature.getString("unit").equals("current") && !isLiveLink())
    {
      op.setDouble("geomunit", geomSequence.lengthUnitValue());
      String lengthUnit = geomSequence.lengthUnit();
      op.setString("geomunitcode", GeomImportCad.unitIndex(lengthUnit));
    }
    String conversion = feature.getString("conversionunit");
    op.setString("conversionunitcode", GeomImportCad.unitIndex(conversion));
    // Set when the JVM system property cs.ckl is defined at all, whatever its value.
    if (System.getProperty("cs.ckl") != null)
      op.setInt("ckl", 1);
    op.setOption("check", feature.getString("check"));
    op.setInt("islivelink", isLiveLink() ? 1 : 0);    
    op.setInt("fillholes", feature.hasProperty("fillholes") && 
                          feature.getBoolean("fillholes") ? 1 : 0);
    String unitecurves = "off";
    if (feature.hasProperty("unitecurves"))
      unitecurves = feature.getString("unitecurves");
    op.setString("unitecurves", unitecurves);
    return op;
  }

  @Override
  protected boolean usesUnitConverter() 
  {
    return false;
  }

  @Override
  protected void addSelectionsOfResultProps(ArrayList<String> selectionProps) 
  {
    selectionProps.add("selrestype");
  }
  
  /**
   * Resets the message list, the tag counter and the per-object option map; call this before each
   * import that reports warnings.
   */
  protected void initWarnings()
  {
    warningMessages = new ArrayList<String>();
    warningCount = 1;
    warningsByGeom = new HashMap<GeomResult, GeomBuildOptions>();
  }
  /**
   * Deduplicates by exact message text with a linear search. Only a new message creates a
   * GeomWarning problem feature and advances warningCount.
   */
  protected void addWarning(String message)
  {
    if(!ArrayUtil.contains(warningMessages.toArray(), message))
    {
      warningMessages.add(message);
      feature.problem().create("warning" + warningCount, "GeomWarning").set("message", message);
      warningCount++;
    }
  }
  /**
   * True only when unit is "source" and either isLiveLink() holds or TYPE is "cad". For example,
   * type "cad" with unit "source" gives true, while type "dxf" with unit "source" outside
   * live-link gives false.
   */
  protected boolean isUnitFromSource()
  {
    if (!(isLiveLink() || feature.getString(TYPE).equals(CAD)) ||
        !feature.getString("unit").equals("source"))
    {
      return false;
    }
    return true;
  }

  /**
   * Single-name form of makeUniqueTags; the returned tag is also added to usedTags.
   */
  protected static String uniqueTag(String base, HashSet<String> usedTags)
  {
    List<String> bases = new ArrayList<String>(1);
    bases.add(base);
    return makeUniqueTags(bases, usedTags)[0];
  }
  
  /**
   * Each base is sanitized, and an empty result becomes "T<i+1>". Then "_1", "_2" and so on are
   * appended until the tag is unused. Each tag is added to usedTags, so later entries in the same
   * call avoid it too. Example: ["a b","a b"] with an empty set gives "a_b" and then "a_b_1".
   */
  public static String[] makeUniqueTags(List<String> bases, Set<String> usedTags)
  {
    String[] tags = new String[bases.size()];
    for (int i = 0; i < tags.length; i++)
    {
      String base = sanitizeName(bases.get(i));
      if (base.length() == 0)
      {
        base = "T" + (i+1);
      }
      int n = 1;
      String b = base;
      while (usedTags.contains(base))
      {
        base = b + "_" + n++;
      }
      usedTags.add(base);
      tags[i] = base;
    }
    return tags;
  }

  /**
   * Example: "Part 1.step(2)" becomes "Part 1.step_2" from the trailing digits in parentheses,
   * then "Part_1_step_2" from dots and spaces. Characters outside Java's \w class, [a-zA-Z_0-9],
   * are then removed.
   */
  protected static String sanitizeName(String name)
  {
    return name.trim().
        replaceFirst("\\(([0-9]+)\\)$", "_$1").
        replaceAll("\\.|\\s", "_").
        replaceAll("\\W", "");
  }
  
  /**
   * First pass counts each non-empty sanitized name. Second pass gives names that occur more than
   * once a "(n)" suffix with the lowest n not yet produced; empty names stay empty. Example:
   * ["a","a","b"] becomes "a(1)","a(2)","b". Sanitized names contain no parentheses, so suffixed
   * forms never clash with plain ones.
   */
  public static void sanitizeUniqueNames(List<String> baseNames)
  {
    HashMap<String, Integer> nameUsage = new HashMap<String, Integer>();
    for (int i = 0; i < baseNames.size(); i++)
    {
      String name = sanitizeName(baseNames.get(i));
      if (name.length() > 0)
      {
        int count = nameUsage.containsKey(name) ? nameUsage.get(name) : 0;        
        nameUsage.put(name, count+1);
      }
    }
    HashSet<String> sanitizedNames = new HashSet<String>();
    for (int i = 0; i < baseNames.size(); i++)
    {
      String name = sanitizeName(baseNames.get(i));
      if (name.length() > 0)
      {
        if (nameUsage.get(name) > 1)
        {
          int n = 1;
          String b = name;
          do
            name = b + "(" + (n++) + ")";
          while (sanitizedNames.contains(name));
        }
        sanitizedNames.add(name);
      }
      baseNames.set(i, name);
    }
  }

  /**
   * After disambiguation, a non-empty name becomes "<feature tag>.<name>", and an empty one
   * becomes makeObjectTag of its 1-based position.
   */
  protected void prefixTags(List<String> baseNames)
  {
    sanitizeUniqueNames(baseNames);
    for (int i = 0; i < baseNames.size(); i++)
    {
      if (baseNames.get(i).length() > 0)
      {
        baseNames.set(i, feature.tag() + "." + baseNames.get(i));
      }
      else
      {
        baseNames.set(i, makeObjectTag(i+1));
      }
    }
  }

  private ArrayList<String> warningMessages;

  /**
   * Three passes run over all objects, so warnings appear grouped: removed-face counts first, then
   * check messages, then status messages with selections. Only objects that are keys in
   * warningsByGeom produce warnings, and geomNames must align with objects by index. Message keys
   * carry parameters after "#". Because the map is cleared at the end, a second call returns at
   * once.
   */
  protected void addImportWarnings(Geom[] objects, ArrayList<String> geomNames)
  {
    if (warningsByGeom == null) {
      return;
    }
    for (int i = 0; i < objects.length; i++)
    {
      GeomBuildOptions op = warningsByGeom.get(objects[i]);
      if (op == null || !op.hasKey("removedfac")) {
        continue;
      }
      int nrem = op.getInt("removedfac");
      // A count of 1 uses the singular message and a count of 0 adds nothing.
      if (nrem == 1) {
        addWarning("Removed_1_face_having_no_surface_in_object_X#" + geomNames.get(i));
      } else if (nrem > 1) {
        String msg = "Removed_X_faces_having_no_surface_in_object_Y";
        msg += "#" + nrem + "#" + geomNames.get(i);
        addWarning(msg);
      }
    }

    for (int i = 0; i < objects.length; i++)
    {
      GeomBuildOptions op = warningsByGeom.get(objects[i]);
      if (op == null || !op.hasMessage("checkmsg")) {
        continue;
      }
      addWarning(op.getString("checkmsg"));
    }
    for (int i = 0; i < objects.length; i++)
    {
      GeomBuildOptions op = warningsByGeom.get(objects[i]);
      if (op == null) {
        continue;
      }
      String name = geomNames.get(i);
      if (!op.hasStatusMessages("statusmsg")) {
        continue;
      }
      // These arrays are parallel; index wi picks the dimensions, entity lists, coordinate index
      // table and point coordinates for message wi.
      String[] messages = op.getStrings("statusmsg");
      int[] dim1 = op.getIntArray("dim1");
      int[] dim2 = op.getIntArray("dim2");
      int[][] ent1 = op.getIntMatrix("ent1");
      int[][] ent2 = op.getIntMatrix("ent2");
      int[][] ent1tocrd = op.getIntMatrix("ent1tocrd");
      double[][] x = op.getDoubleMatrix("posx");
      double[][] y = op.getDoubleMatrix("posy");
      double[][] z = op.getDoubleMatrix("posz");
      for (int wi = 0; wi < messages.length; wi++) {
        int dim1i, dim2i;
        int useSel = 0;
        String type;
        dim1i = dim1[wi];
        dim2i = dim2[wi];
        double[] wx = x[wi];
        double[] wy = y[wi];
        double[] wz = z[wi];
        // The warning type depends on what data is present. A second entity dimension of 0 or more
        // gives a two-selection warning, otherwise a first dimension gives a one-selection
        // warning, otherwise coordinates give GeomWarningCrd, and otherwise the whole object is
        // selected. Example: dim1 1, dim2 -1, no points gives GeomWarningSel.
        if (dim2i >= 0) {
          useSel = 2;
          type = "GeomWarningSel2";
        } else if (dim1i >= 0) {
          useSel = 1;
          type = "GeomWarningSel";
        } else if (wx.length > 0) {
          type = "GeomWarningCrd";
        } else {
          type = "GeomWarningObjSel";
        }
        GeomProblemFeature pf = (GeomProblemFeature) feature.problem().create("warning" + warningCount, type);
        warningCount++;
        pf.set("message", messages[wi]);
        // Coordinate-only and object warnings both get a locked selection of the whole named
        // object.
        if (useSel < 1) {
          GeomObjectSelection sel = pf.selection("objsel");
          sel.init();
          sel.add(new String[]{name});
          sel.setLocked(true);
        }
        if (useSel >= 1) {
          int[] w = ent1[wi];
          int[] ctable = ent1tocrd[wi];
          // For dimensions other than 3, entity indices are incremented by one. The coordinate
          // index table is shifted right by one with -1 at position 0, matching that shift.
          if (dim1i != 3) {
            for (int j = 0; j < w.length; j++) {
              w[j]++;
            }
            int[] tmp = new int[ctable.length + 1];
            tmp[0] = -1;
            System.arraycopy(ctable, 0, tmp, 1, ctable.length);
            ctable = tmp;
          }
          GeomObjectSelection esel = pf.selection("entity1");
          esel.init(dim1i);
          esel.add(name, w);
          esel.setLocked(true);
          pf.set("ent1tocrdidx", ctable);
        }
        if (useSel >= 2) {
          int[] w = ent2[wi];
          if (dim2i != 3) {
            for (int j = 0; j < w.length; j++) {
              w[j]++;
            }
          }
          GeomObjectSelection esel = pf.selection("entity2");
          esel.init(dim2i);
          esel.add(name, w);
          esel.setLocked(true);
        }
        // Builds one x,y,z row per point from the three parallel arrays.
        if (wx.length > 0) {
          double[][] coordList = new double[wx.length][3];
          for (int j = 0; j < wx.length; j++) {
            coordList[j][0] = wx[j];
            coordList[j][1] = wy[j];
            coordList[j][2] = wz[j];
          }
          pf.set("coordlist", coordList);
        }
      }
    }
    warningsByGeom = null;
  }

  /**
   * Counts objects per dimension, with empty objects in slot 0 and dimension d in slot d+2. It
   * emits one label per non-zero slot from sdim down, then picks a template by label count.
   * Example: sdim 3, two solids and one empty object gives two labels, "X_and_Y", and
   * "Imported_X_and_Y_from_F#<solids>#<empties>#<source>".
   */
  protected String describeImport(Geom[] objs, String sourceName, boolean isMeshImport)
  {
    int sdim = geomSequence.getSDim();

    int[] dims = new int[sdim + 3]; // index 0: empty objects, index d+2: objects of dimension d
    for (int i = 0; i < objs.length; i++)
    {
      if (ArrayUtil.sum(objs[i].getEntityCounts()) == 0) // Empty object
      {
        dims[0]++;
      }
      else
      {
        dims[objs[i].getDim() + 2]++;
      }
    }
    StringBuilder legend = new StringBuilder();

    int nlabels = 0;
    for (int d = sdim; d >= -2; d--)
    {
      if (dims[d + 2] > 0)
      {
        String dimName = DimensionNames.label(sdim, d, dims[d + 2]);
        nlabels++;
        legend.append("#").append(dimName);
      }
    }
    String domains = "";
    switch (nlabels)
    {
      case 0: domains = "nothing"; break;
      case 1: domains = "X"; break;
      case 2: domains = "X_and_Y"; break;
      case 3: domains = "X_Y_and_Z"; break;
      case 4: domains = "X_Y_Z_and_U"; break;
      case 5: domains = "X_Y_Z_U_and_V"; break;
      case 6: domains = "X_Y_Z_U_V_and_W"; break;
    }
    String legend_;
    if (isMeshImport)
    {
      // For a mesh import, the file name is taken from the first feature of the mesh that the MESH
      // property names, and it comes before the source name in the parameters.
      MeshFeature mesh = (MeshFeature)
        feature.getModel().mesh(feature.getString(MESH)).feature().get(0);
      String meshName = mesh.getString("filename");
      legend_ = "Imported_" + domains + "_from_O_via_F" + legend.toString() + "#" + meshName + "#" + sourceName;
    }
    else
    {
      legend_ = "Imported_" + domains + "_from_F" + legend.toString() + "#" + sourceName;
    }
    return legend_;
  }

  /**
   * Rejects an empty result. Resetting the pending scale to 1 keeps getImportedGeometries from
   * rescaling freshly stored geometry.
   */
  protected void storeImportedGeometry(long tag, Geom[] geoms)
  {
    if (geoms.length == 0)
    {
      throw new FlException("No_geometry_was_imported");
    }
    feature.set("importedgeomscale", 1.0);
    feature.clearImportedGeom();
    feature.storeImportedGeom(tag, geoms, "part");
  }

  @Override
  protected Geom[] collectInputGeoms(ArrayList<String> geomNames,
                                  ArrayList<Integer> elementaryIndices,
                                  ArrayList<int[]> selections) throws FlException
  {
    return null; 
  }

  /**
   * Follows the imported cache tag, which getImportedGeometries replaces whenever it rescales the
   * cached geometry.
   */
  @Override
  protected long computeCacheKey()
  {    
    return feature.getCacheTagImported();
  }
  
  /**
   * True only for a mesh-type import whose referenced mesh is a mesh part with an unbuilt finalize
   * feature; getImportedGeometries then treats the cache as stale.
   */
  private boolean usesImportedCache()
  {
    if (feature.hasProperty(TYPE) && feature.hasPropValue(TYPE) && feature.getString(TYPE).equals(MESH))
    {
      MeshSequence mesh = (MeshSequence) feature.getPropertyReference(MESH);
      if (mesh.isMeshPart() && !mesh.getFinalizeFeature().isBuilt())
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the cached geometries, or an empty array to signal that a new import is needed. When
   * the feature is not built, the pending scale is read and reset to 1. A scale of 0 forces a new
   * import; otherwise a changed state key, changed extra input or the mesh-part case does. Any
   * cached object whose Geom has been dropped also forces one.
   */
  protected Geom[] getImportedGeometries()
  {
    List<GeomObject> lGeomObj = feature.getImportedGeom();
    if (lGeomObj != null && lGeomObj.size() > 0)
    {
      boolean recompute = false;
      double scale = 1.0;
      if (!feature.isBuilt())
      {
        scale = feature.getDouble("importedgeomscale");
        if (scale != 1.0)
        {
          feature.set("importedgeomscale", 1.0);
        }
        if (scale == 0.0)
        {
          recompute = true;
        }
        else
        {
          recompute = feature.isStateKeyChanged() || extraInputHasChanged() || usesImportedCache();
        }
        scaleChanged = true;
      }
      if (!recompute)
      {
        // Check that all geometries are still cached
        for (GeomObject go : lGeomObj)
        {
          if (go.getGeom() == null)
          {
            recompute = true;
            break;
          }
        }
      }
      if(!recompute)
      {
        // Reused geometry is scaled about the origin. A new cache tag is derived from the old tag
        // and the scale's bit pattern, so the cache key changes. Example: tag 5 gives 5*1609 plus
        // the scale bits, wrapping on long overflow. Warning coordinates are scaled to match.
        if (scale != 1.0)
        {
          double[] sclVec = ArrayUtil.scaleVector(geomSequence.getSDim(), scale);
          double[] zero = new double[geomSequence.getSDim()];
          long tag = feature.getCacheTagImported();
          tag = tag * 1609 + Double.doubleToLongBits(scale);
          Geom[] geoms = new Geom[lGeomObj.size()];
          for (int i = 0; i < geoms.length; i++)
          {
            geoms[i] = lGeomObj.get(i).getGeom().scaled(sclVec, zero);
          }
          for (int i = 0; i < geoms.length; i++)
          {
            lGeomObj.get(i).setGeom(tag, geoms, i);
          }
          feature.setCacheTagImported(tag);
          scaleWarningCoordinates(scale);
        }
        Geom[] result = new Geom[lGeomObj.size()];
        int i = 0;
        for (GeomObject go : lGeomObj)
        {
          result[i++] = go.getGeom();
        }
        return result;
      }
    } 
    // A stored scale of 0 left over when nothing could be reused is reset to 1, so it cannot force
    // a new import again.
    if (feature.getDouble("importedgeomscale") == 0.0)
    {
      feature.set("importedgeomscale", 1.0);
    }
    return new Geom[0];
  }

  /**
   * Reads the given files into geometry objects, one array per file.
   */
  protected Geom[][] importGeometries(FlFileTypes types, String[] geomNames,
      File[] paths, String[] associativeAttributes,
      String importUnit, String convsersionUnit, 
      boolean[] excludeFromBrep)
  {
    // A non-null result from the subclass hook skips all reader-based processing.
    Geom[][] geoms = importKnownFormats(types, paths);
    if (geoms != null)
    {
      return geoms;
    }
    int sdim = geomSequence.getSDim();
    // 1. Create GeomImport and GeomImportOptions
    GeomImportCad kernel = null;

    // 2. Read file into geomObjects
    GeomResult[][] geomObjects;
    String[] names = new String[paths.length];
    for (int i = 0; i < paths.length; i++)
      names[i] = paths[i].getAbsolutePath();

    switch (types.getType())
    {
      case IGES: 
        kernel = new IgesCadImport(geomNames, names);
        break;
      case SOLIDWORKS:
        kernel = new SolidWorksCadImport(geomNames, names);
        break;
      case INVENTOR:
        kernel = new InventorCadImport(geomNames, names);
        break;
      case PARASOLID:
        kernel = new ParasolidCadImport(
            geomNames, names, associativeAttributes, excludeFromBrep);
        break;
      case CATIA4_MODEL: case CATIA4: case CATIA_CGR:
        kernel = new CatiaCadImport(geomNames, names);
        break;
      case ASSOC_FILE2:
        kernel = new AssocFileCadImport2(geomNames, names, associativeAttributes);
        break;
      case CATIA5:
        kernel = new Catia5CadImport(geomNames, names);
        break;
      case ASSOC_FILE_ATTRIBUTES: // Associative read
        kernel = new AssocFileCadImport(geomNames, names, associativeAttributes);
        break;
      // The plain associative format gets a reader only in 3D; in 2D it falls through to
      // loadGeometryObjects.
      case ASSOC_FILE: // Associative read
        if (sdim == 3)
          kernel = new AssocFileCadImport(geomNames, names, null);
        break;
      case STEP:
        kernel = new StepCadImport(geomNames, names);
        break;
    }
    String unit = null;
    if (kernel != null)
    {
      enableCADKernel();
      // Marks the reader as external when isLiveLink() holds, when running as an application
      // server, or when the first geometry name is a readable file.
      boolean extfile = isLiveLink() || SystemUtil.isApplicationServer() || 
          FileUtil.getInstance().canRead(geomNames[0]);
      kernel.setUseExternal(extfile);
      double unitValue;
      // A unit value of -1 means the unit is taken from the source file.
      if (isUnitFromSource()) 
      {
        unitValue = -1;
      }
      else
      {
        unitValue = geomSequence.lengthUnitValue();
      }
      Model model = feature.getModel();
      GeomBuildOptions options = new GeomBuildOptions();
      applyImportOptions(options);
      GeomImportTask2 task = new GeomImportTask2(model.tag(), model.modelPath(), kernel,
                                                 options, unitValue,
                                                 isLiveLink(), importUnit, convsersionUnit, geomSequence.getUnitConverter());
      task.run();
      geomObjects = task.getGeometries();
      unit = task.getMessage();

      // Strings reported by getFileNames are added as deduplicated warnings.
      String[] msg = task.getFileNames();
      // Add unique warnings
      for (int i = 0; i < msg.length; i++)
      {
        addWarning(msg[i]);
      }
      ArrayList<ArrayList<GeomBuildOptions>> options_ = task.getAttributeLists();
      // Pairs each result [i][j] with attribute list entry [i][j], only where both exist, for
      // addImportWarnings to read later.
      for (int i = 0; i < geomObjects.length; i++)
      {
        if (i < options_.size())
        {
          ArrayList<GeomBuildOptions> attributeList = options_.get(i);
          for (int j = 0; j < geomObjects[i].length; j++)
          {
            if (j < attributeList.size())
            {
              warningsByGeom.put(geomObjects[i][j], attributeList.get(j));
            }
          }
        }
      }
    }
    else
      geomObjects = loadGeometryObjects(types, paths);

    // Each entry must be a Geom with the sequence's space dimension, or an exception naming the
    // file is thrown. A virtual object is replaced by its non-virtual form when includevirtual is
    // explicitly false or the sequence is a work plane; in 2D work planes this also adds a
    // warning. Composites are split, so one file can yield several objects.
    ArrayList<ArrayList<Geom>> geomObjectsList = new ArrayList<ArrayList<Geom>>(geomObjects.length);
    for (int i = 0; i < geomObjects.length; i++)
    {
      geomObjectsList.add(new ArrayList<Geom>());
      for (int j = 0; j < geomObjects[i].length; j++)
      {
        if( !(geomObjects[i][j] instanceof Geom))
        {
          FlException fe = new FlException("The_file_does_not_contain_a_geometry");
          fe.addParameterPair("Filename", geomNames[i]);
          throw fe;
        }
        Geom g = (Geom) geomObjects[i][j];
        if (g.getSpaceDim() != sdim)
          throw new FlException("Cannot_import_a_X_D_geometry_into_a_X_D_sequence"+
        				"#" + g.getSpaceDim()+ 
        				"#" + sdim);
        if (g.isVirtual() && 
        		(feature.hasPropValue("includevirtual") && 
          !feature.getBoolean("includevirtual")
          || 	geomSequence.isWorkPlane()))
        {
          if (g.getSpaceDim() == 2)
          {
            g = ((Geom2)g).getNonVirtual();
            if( geomSequence.isWorkPlane() )
            	this.addWarning("Excluded_result_from_virtual_operations");
          }
          else if (g.getSpaceDim() == 3)
            g = ((Geom3)g).getNonVirtual();
        }
        if (g.isComposite())
        {
          Geom[] geoms2 = g.decompose(new GeomBuildOptions(), new GeomBuildOptions());
          for (Geom g2: geoms2)
          {
            geomObjectsList.get(i).add(g2);
          }
        }
        else
        {
          geomObjectsList.get(i).add(g);
        }
      }
    }
    // Adopts the unit reported by the reader as the sequence length unit only outside live-link,
    // when isUnitFromSource holds and the unit is neither null nor "unknown".
    if (!isLiveLink())
    {
      if (isUnitFromSource() && unit != null && !unit.equals("unknown"))
        geomSequence.lengthUnit(unit);
    }
    Geom[][] result = new Geom[geomObjectsList.size()][];
    for (int i = 0; i < result.length; i++)
    {
      result[i] = geomObjectsList.get(i).
        toArray(new Geom[geomObjectsList.get(i).size()]);
    }
    return result;
  }

  /**
   * Hook for subclasses; a non-null result is returned directly by
   * importGeometries.
   */
  protected Geom[][] importKnownFormats(FlFileTypes type, File[] paths)
  {
    return null; // Base class does nothing
  }

  protected GeomResult[][] loadGeometryObjects(FlFileTypes type, File[] paths)
  {
    return null; // Base class does nothing
  }

  /**
   * Multiplies stored coordinates in place, only for GeomWarningSel, GeomWarningSel2 and
   * GeomWarningSelCrd warnings, so their positions follow rescaled geometry.
   */
  private void scaleWarningCoordinates(double scale)
  {
    if (!feature.hasProblem()){
      return;
    }
    
    GeomProblemFeatureList probList = feature.problem();
    for (String warningName : probList.warningNames())
    {
      GeomProblemFeature warning = (GeomProblemFeature) probList.get(warningName);
      String type = warning.getType();
      if (type.equals("GeomWarningSel") || 
          type.equals("GeomWarningSel2") || 
          type.equals("GeomWarningSelCrd") )
      {
        double[][] coords = warning.getDoubleMatrix("coordlist");
        for (int i = 0; i < coords.length; i++)
          for (int j = 0; j < coords[i].length; j++)
            coords[i][j] *= scale;
        warning.set("coordlist", coords);
      }
    }
  }

  /**
   * Divides the pending factor, so successive calls compound. Example: factor 1 with newScale 1000
   * gives 0.001, which getImportedGeometries later applies to the cached geometry.
   */
  @Override
  public void updateImportedGeomScale(double newScale)
  {
    double scale = feature.getDouble("importedgeomscale");
    feature.set("importedgeomscale", scale/newScale);
  }  

  @Override
  protected CacheType getCacheType()
  {
    return CacheType.SELF_IMPGEOM;
  }

  public static String getActionID()
  {
    return "Geometry_import";
  }

  @Override
  protected boolean shouldWarnEmptyObjects()
  {
    return false;
  }

  @Override
  public KeepType getKeepInputObjectsType()
  {
    return KeepType.YES;
  }

  @Override
  public double getWorkEstimate()
  {
    return 10.0;
  }

  /**
   * Mirrors this feature's output selections onto geomFeature and propagates them while history is
   * disabled. The finally block re-enables history even when a step throws.
   */
  @Override
  public void createResetPre(GeomFeature geomFeature)
  {
    History history = geomFeature.getModel().hist();
    history.disable();
    try
    {
      List<GeomObjectSelectionFeature> li = getObjectSelections(geomFeature);
      geomFeature.updateOutputSelections(li);      
      geomFeature.getOperation().propagateSelections();
    }
    finally
    {
      history.enable();
    }
  }
  
  /**
   * Splits each output selection tag at its last dot: "a.b.c" gives ("a.b","c"), and a tag without
   * a dot gives (tag, null). It then copies the dimension (-1 means init without a dimension), the
   * category and the entity name.
   */
  protected List<GeomObjectSelectionFeature> getObjectSelections(GeomFeature geomFeature)
  {
    List<GeomObjectSelectionFeature> li = new ArrayList<GeomObjectSelectionFeature>();
    for (GeomObjectSelectionFeature gosf: (List<GeomObjectSelectionFeature>) (List) feature.getOutputSelection())
    {
      String tag = gosf.tag();

      String[] parts;
      int i = tag.lastIndexOf(".");
      if (i>=0)
      {
        parts = new String[]{tag.substring(0,i), tag.substring(i+1)};
      }
      else
      {
        parts = new String[]{tag, null};
      }
      GeomObjectSelectionFeature locSel = 
          geomFeature.getCreateObjectSelection(parts[0], parts[1]);
      li.add(locSel);
      
      int dim = gosf.getDim();
      if (dim == -1)
        locSel.init();
      else
        locSel.init(dim);
      locSel.setCategory(gosf.getCategory());
      locSel.setEntityName(gosf.getEntityName());
    }
    return li;
  }

  /**
   * Logs a no-argument importData call on geomFeature, only when this feature has output
   * selections.
   */
  @Override
  public void createResetPost(GeomFeature geomFeature)
  {
    if (!feature.getOutputSelection().isEmpty())
    {
      History history = geomFeature.getModel().hist();
      MethodCall mc = new MethodCall((PrimitiveModelEntity) geomFeature, "importData", new Object[]{});
      history.log(mc);
    }
  }
  
  /**
   * After the default handling, a length or angular unit change marks the feature as changed by
   * extra input and refreshes its hash key.
   */
  @Override
  public void handleEntityEvent(EventWrapper ev) 
  {
    super.handleEntityEvent(ev);
    String tag = ev.getTag();
    if (tag.equals("geom_angular_unit_changed") ||
        tag.equals("geom_length_unit_changed"))
    {
      feature.updateStatusDueToExtraInput();
      feature.updateHashKey();
    }
  }
  
}
