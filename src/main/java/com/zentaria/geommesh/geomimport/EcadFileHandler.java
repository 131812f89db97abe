/*
 * Keeps an ECAD import feature's layer properties in step with its file. When "filename" changes,
 * activate reads the file's layers and writes names, layer properties, heights, elevations, import
 * flags and cell data into the feature. The file name and modification time of the last read are
 * stored in the feature under the public key constants, so the file is read again only when either
 * changes. A missing or unreadable file clears these properties, and validateCellSelection drops a
 * cell or cell filter the new data no longer allows.
 */
package com.zentaria.geommesh.geomimport;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.Model;
import com.zentaria.model.util.ModelInternalUtil;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.SideEffect;
import com.zentaria.util.classes.FileCache;
import com.zentaria.util.exceptions.FlException;

import java.io.File;

public class EcadFileHandler implements SideEffect
{
  private final GeomFeature feature;
  /**
   * Starts true, so on the first update existing heights, elevations and import flags are kept
   * when their counts match the file.
   */
  private boolean filenameWasEmpty = true;

  public EcadFileHandler(GeomFeature feature) {
    this.feature = feature;
    if (feature!=null) {
      if(feature.getModel().isCreateReset())
        busy = true;
    }
  }

  private void updateEcadLayers() {
    if (feature.getString("type").equals("ecad")) {
      String layerfile = feature.getString("filename");

      // The previous emptiness is saved before being overwritten, so the checks below see the
      // state before this change.
      boolean oldFilenameWasEmpty = filenameWasEmpty;
      filenameWasEmpty = layerfile.equals("");
      Model model = feature.getModel();
      File layerfilef = null;
      try {
        layerfilef = ModelInternalUtil.getExistingFile(layerfile, model);
      } catch (FlException flsue) {
        // a missing file is handled below
      }

      // An unresolvable or absent file clears all layer data and ends the update.
      if (layerfilef == null || !layerfilef.exists()) {
        clearEcadLayers();
        return;
      }

      // The time is narrowed to int both here and when stored, so the comparison below uses the
      // same truncated value.
      int lastModified;
      if (!FileCache.getInstance().isUncached(layerfile))
        lastModified = (int) FileCache.getInstance().getEntry(layerfile).lastModified;
      else
        lastModified = (int) layerfilef.lastModified();
      String lastCheckedFileName = feature.getString(ecadLastCheckedFileKey);
      int lastCheckedModDate = feature.getInt(ecadLastCheckedDateKey);

      if (lastCheckedFileName == null || !lastCheckedFileName.equals(layerfile)
          || lastCheckedModDate != lastModified) {
        try {
          // Rows used: 0 names, 1 the value paired with each name in layerprop, 2 default heights,
          // 3 default import flags, 4 elevations, 5 valid cells, 6 cell tree.
          String[][] layers = feature.getLayers();
          String[] layerName = layers[0];
          String[] defaultHeight = layers[2];
          String[] defaultImportLayer = layers[3];
          String[] elevation = layers[4];

          // One layerprop row per layer, counted by the height row.
          String[][] layerProp = new String[defaultHeight.length][2];

          for (int jj = 0; jj < defaultHeight.length; jj++) {
            layerProp[jj][0] = layers[0][jj];
            layerProp[jj][1] = layers[1][jj];
          }

          feature.set("layername", layerName);
          feature.set("layerprop", layerProp);
          // File defaults replace the current values when the previous file name was non-empty or
          // the count differs; after an empty name, values with a matching count are kept.
          if (!oldFilenameWasEmpty
            || feature.getStringArray("height").length != defaultHeight.length)
            feature.set("height", defaultHeight);
          if (!oldFilenameWasEmpty
            || feature.getStringArray("elevation").length != elevation.length)
            feature.set("elevation", elevation);
          if (!oldFilenameWasEmpty
            || feature.getStringArray("importlayer").length != defaultImportLayer.length)
            feature.set("importlayer", defaultImportLayer);
          // The current cell choices are checked against the new valid cells before those are
          // stored.
          validateCellSelection(layers[5], layers[6]);
          feature.set("cellvalid", layers[5]);
          feature.set("celltree", layers[6]);
          // File name and time are stored only after a successful read; on failure the data is
          // cleared and the exception rethrown.
          feature.set(ecadLastCheckedFileKey, layerfile);
          feature.set(ecadLastCheckedDateKey, lastModified);
          feature.set(heightWhenFileReadKey, defaultHeight);
        } catch (FlException flsue) {
          clearEcadLayers();
          throw flsue;
        }
      }

    }
  }

  /**
   * Resets every property the update fills and blanks the stored file name, so the next update
   * reads the file again; the stored date is not reset.
   */
  private void clearEcadLayers() {
    feature.set(heightWhenFileReadKey, new String[0]);
    feature.set(ecadLastCheckedFileKey, "");
    feature.set("layerprop", new String[0][]);
    feature.set("layername", new String[0]);
    feature.set("height", new double[0]);
    feature.set("elevation", new double[0]);
    feature.set("importlayer", new String[0]);
    feature.set("startrows",new String[0]);
    feature.set("fileunit","");
    feature.set("tableunit","");
    String[] empty = new String[0];
    validateCellSelection(empty, empty);
    feature.set("cellvalid",empty);
    feature.set("celltree",new String[0]);
  }

  /**
   * Acts only when valid cells exist: clears the cell if it is not among them, then clears the
   * cell filter if it is not among the subnets filterSubnets gives for that cell and tree.
   */
  private void validateCellSelection(String[] cellvalid,String[] celltree)
  {
    if(cellvalid.length>0)
    {
      String cell = feature.getString("cell");
      if(cell.length()>0&&!com.zentaria.util.methods.ArrayUtil.contains(cellvalid,cell))
      {
        cell="";
        feature.set("cell",cell);
      }
      String cellfilter = feature.getString("cellfilter");
      if(cellfilter.length()>0)
      {
        String[] vc = ImportPropFactory.CellFilterCheck.filterSubnets(cell,celltree);
        if(!com.zentaria.util.methods.ArrayUtil.contains(vc,cellfilter))
          feature.set("cellfilter","");
      }
    }
  }

  /**
   * Feature keys for the file name and modification time of the last read and the heights taken
   * from that read.
   */
  public static final String ecadLastCheckedFileKey = "ecadlastcheckedfile";
  public static final String ecadLastCheckedDateKey = "ecadlastcheckeddate";
  public static final String heightWhenFileReadKey = "heightwhenfileread";

  /**
   * Set during activate so property writes made by the update do not start another update; if set
   * in the constructor, activate returns at once on every call.
   */
  private boolean busy = false;
  @Override
  public void activate(Property property) {
    if (busy)
      return;
    busy = true;
    try {
      if (property.getName().equals("filename"))
        updateEcadLayers();
    }
    finally {
      busy = false;
    }
  }

}
