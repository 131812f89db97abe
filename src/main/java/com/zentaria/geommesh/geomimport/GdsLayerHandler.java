/*
 * Re-reads a GDS feature's layers and carries per-layer elevation, height and import values over
 * to the new layer list. updateGdsLayers writes names and layer properties, then, if the layer
 * count changed, matches layers between old and new lists by name and remaps the three per-layer
 * properties through remapProperty. A missing or unreadable file clears the layer data, and the
 * busy flag keeps activate from re-entering through its own property writes.
 */
package com.zentaria.geommesh.geomimport;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.Model;
import com.zentaria.model.util.ModelInternalUtil;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.SideEffect;
import com.zentaria.util.exceptions.FlException;

import java.io.File;

/**
 * Updates the GDS layer list when the split by data type setting changes.
 */
public class GdsLayerHandler implements SideEffect
{
  private final GeomFeature feature;

  public GdsLayerHandler(GeomFeature feature) {
    this.feature = feature;
    if (feature!=null) {
      if(feature.getModel().isCreateReset())
        busy = true;
    }
  }

  private void updateGdsLayers() {
    // Acts only when the ECAD subtype is gds.
    if (feature.getString("ecadtype").equals("gds")) {
      String layerfile = feature.getString("filename");

      Model model = feature.getModel();
      File layerfilef = null;
      try {
        layerfilef = ModelInternalUtil.getExistingFile(layerfile, model);
      } catch (FlException flsue) {}

      if (layerfilef == null || !layerfilef.exists()) {
        clearGdsLayers();
        return;
      }
      try {
        String[][] layers = this.feature.getLayers();

        String[] layerName = layers[0];
        // Each layerprop entry pairs row 0 and row 1 of getLayers, one entry per element of row 2.
        String[][] layerProp = new String[layers[2].length][2];

        for (int jj = 0; jj < layers[2].length; jj++) {
          layerProp[jj][0] = layers[0][jj];
          layerProp[jj][1] = layers[1][jj];
        }
        
        // Previous layer names, to detect added or removed layers
        String[] oldLayerNames = this.feature.getStringArray("layername");
        
        this.feature.set("layername", layerName);
        this.feature.set("layerprop", layerProp);
        
        // If layers have been added or removed, remap elevation, height, and import
        if (oldLayerNames.length < layerName.length) {
          int[] oldIndexOfNew = matchLayerIndices(layerName, oldLayerNames);
          remapProperty("elevation", layerName.length, oldIndexOfNew);
          remapProperty("height", layerName.length, oldIndexOfNew);
          remapProperty("importlayer", layerName.length, oldIndexOfNew);
        } else if (oldLayerNames.length > layerName.length) {
          // Fewer layers now: each old name's base maps to a new index, and the reverse loop lets
          // the lowest old index win, e.g. old L1_0 at 0 and L1_2 at 1 give new L1 the values of
          // index 0.
          int[] newIndexOfOld = matchLayerIndices(oldLayerNames, layerName);
          int[] oldIndexOfNew = new int[layerName.length];
          for (int jj = newIndexOfOld.length - 1; jj >= 0; jj--) {
            oldIndexOfNew[newIndexOfOld[jj]] = jj;
          }
          remapProperty("elevation", layerName.length, oldIndexOfNew);
          remapProperty("height", layerName.length, oldIndexOfNew);
          remapProperty("importlayer", layerName.length, oldIndexOfNew);
        }
      } catch (FlException flsue) {
        clearGdsLayers();
        throw flsue;
      }
    }
  }
  
  /**
   * Sets the property to the old values taken at the given indices.
   */
  public void remapProperty(String propName, int len, int[] indices) {
    String[] data = new String[len];
    String[] oldData = this.feature.getStringArray(propName);
    for (int ii = 0; ii < data.length; ii++) {
      data[ii] = oldData[indices[ii]];
    }
    this.feature.set(propName, data);
  }
  
  /**
   * For each name, finds the first exact match of the part before its first underscore in
   * allLayerNames; a name without a match gets index 0, the array default.
   */
  private int[] matchLayerIndices(String[] layerNames, String[] allLayerNames) {
    int[] indices = new int[layerNames.length];
    for (int ii = 0; ii < indices.length; ii++) {
      String[] splits = layerNames[ii].split("_");
      for (int jj = 0; jj < allLayerNames.length; jj++) {
        if (allLayerNames[jj].equals(splits[0])) {
          indices[ii] = jj;
          break;
        }
      }
    }
    return indices;
  }

  /**
   * Empties the layer list, layer properties, the three per-layer properties and the file unit.
   */
  private void clearGdsLayers() {
    feature.set("layerprop", new String[0][]);
    feature.set("layername", new String[0]);
    feature.set("height", new double[0]);
    feature.set("elevation", new double[0]);
    feature.set("importlayer", new String[0]);
    feature.set("fileunit","");
  }

  private boolean busy = false;

  @Override
  public void activate(Property property) {
    if (busy)
      return;
    busy = true;
    try {
      // Only splitbydatatype triggers a refresh; if busy was set in the constructor, every call
      // returns at once.
      if (property.getName().equals("splitbydatatype")) {
        updateGdsLayers();
      }
    }
    finally {
      busy = false;
    }
  }
}
