/*
 * Runs one GeomImportCad importer as a progress task. The constructor stores the build settings
 * and unit-conversion arguments, and runImport calls importGeometry once, then copies the import
 * unit, loaded file names and result attribute lists from the importer. The getters return these
 * copies, so their values come from the last runImport call.
 */
package com.zentaria.geommesh.geomimport;

import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.NativeGeom;
import com.zentaria.nativeutil.runnable.ProgressItem;
import com.zentaria.nativeutil.runnable.ProgressTask;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;
import com.zentaria.util.methods.FlStringUtil;

import java.util.ArrayList;

public class GeomImportTask2 extends ProgressTask
{
  private Geom[][] geometries;
  private String message;
  private String[] fileNames;
  private ArrayList<ArrayList<GeomBuildOptions>> attributeLists;
  private final String geometryName;

  private final String geometryTag;

  private GeomImportCad geomImporter = null;
  private GeomBuildOptions settings;
  private final double unitScale;
  private boolean convertUnits;
  private String sourceUnit;
  private String targetUnit;
  private IUnitConverter unitConverter;

  public GeomImportTask2(String geometryName, String geometryTag, GeomImportCad geomImporter,
                         GeomBuildOptions settings, double unitScale, boolean convertUnits,
                         String sourceUnit, String targetUnit,
                         IUnitConverter unitConverter) throws FlException {
    // The importer is the task's only progress item, so its progress drives this task.
    super(new ProgressItem[] {geomImporter});
    this.geomImporter = geomImporter;
    this.unitScale = unitScale;
    this.convertUnits = convertUnits;
    this.sourceUnit = sourceUnit;
    this.targetUnit = targetUnit;
    this.unitConverter = unitConverter;
    this.settings = settings;
    this.geometryName = geometryName;
    this.geometryTag = geometryTag;
    this.attributeLists = new ArrayList<ArrayList<GeomBuildOptions>>();
  }

  protected void runImport() {
    // convertUnits is passed as the synchronize argument, which the Parasolid importer uses to
    // decide whether to scale from source to target unit.
    geometries = this.geomImporter.importGeometry(this.settings, this.unitScale, geometryName, this.geometryTag, this.convertUnits, this.sourceUnit, this.targetUnit, this.unitConverter, this);
    // The importer's import unit becomes the task's message.
    message = this.geomImporter.getImportUnit();
    fileNames = this.geomImporter.getLoadedFiles();
    attributeLists = this.geomImporter.getResultParams();
  }

  public boolean isIncremental() {
    return false;
  }

  public boolean isOptional() {
    return false;
  }

  public boolean isThreadSafe() {
    return true;
  }

  /**
   * The stored arrays must have NativeGeom as their runtime component type, or this cast throws.
   */
  public NativeGeom[][] getGeometries() {
    return (NativeGeom[][]) this.geometries;
  }

  public String getMessage() {
    return this.message;
  }

  /**
   * Removes duplicate file names, e.g. a file loaded twice appears once.
   */
  public String[] getFileNames() {
    return FlStringUtil.unique(new String[][] {this.fileNames});
  }

  public ArrayList<ArrayList<GeomBuildOptions>> getAttributeLists() {
    return this.attributeLists;
  }
}
