/*
 * Supplies the allowed layer names for a DXF import feature and re-reads them when the file name
 * or layer selection changes. Allowed values are the layers read from the file plus any layer
 * already in the feature's "layers" array, and descriptions prefix each with '#'. readDxfLayers
 * keeps the last file name and modification time so the file is re-read only when either differs,
 * and activate uses the busy flag to avoid re-entry.
 */
package com.zentaria.geommesh.geomimport;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.util.ModelInternalUtil;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.SideEffect;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.classes.FileCache;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.FlStringUtil;

import java.io.File;

public class DxfLayerSelection extends PropCheck implements SideEffect
{
  private final GeomFeature feature;
  private String lastFile = null;
  private long lastModified = 0;

  public DxfLayerSelection(GeomFeature feature) {
    super();
    this.feature = feature;
    // While the model is being created or reset, busy starts true, and activate then returns at
    // once on every call.
    if (feature!=null) {
      if(feature.getModel().isCreateReset())
        busy = true;
    }
  }

  public boolean isValid(String value) {
    return true;
  }
  public boolean isValid(String[] value) {
    return true;
  }
  /**
   * Starts from the file layers and appends each selected layer not already present, so a current
   * selection stays among the choices.
   */
  private FlStringList collectLayerChoices() {
    FlStringList out = readDxfLayers();
    if (feature == null)
      return out;
    else {
      String[] directLayers = feature.getStringArray("layers");
      for (String s: directLayers) {
        if (!out.contains(s))
          out.add(s);
      }
      return out;
    }
  }

  @Override
  public String[] getAllowedValues() {
    return collectLayerChoices().toArray();
  }

  /**
   * Built from the same list as getAllowedValues, so descriptions match it index for index, e.g.
   * layers A and B give #A and #B.
   */
  public String[] getDescriptions() {
    FlStringList list = collectLayerChoices();
    String[] descriptions = new String[list.size()];
    for (int ii = 0; ii < descriptions.length; ii++)
      descriptions[ii] = "#" + list.get(ii);
    return descriptions;
  }

  public String[] allowedValuesDependProps() {
    return new String[] {"filename", "layerselection"};
  }

  /**
   * Joins all allowed values into one quoted description, e.g. A and B give #"A", "B".
   */
  public String[] describeValid() {
    return new String[] {"#\"" +
      FlStringUtil.delimitedString(getAllowedValues(), "\", \"") + '\"'};
  }

  /**
   * @return the list of layer names in the file
   */
  private FlStringList readDxfLayers() {
    FlStringList out = new FlStringList();
    // Only features of type dxf contribute layers; no feature or another type gives an empty list.
    if (feature != null && feature.getString("type").equals("dxf")) {
      String filename = feature.getString("filename");
      File f = null;
      try
      {
        f = ModelInternalUtil.getExistingFile(filename, feature.getModel());
      }
      catch(FlException e)
      {
      }
      // An unresolvable or absent file falls back to the current selection as the choices.
      if (f == null || !f.exists())
        out.add(feature.getStringArray("layers"));
      else {
        long fileModified;
        // The modification time comes from the file cache when the file is cached there, otherwise
        // from the file itself.
        if (!FileCache.getInstance().isUncached(filename))
          fileModified = FileCache.getInstance().getEntry(filename).lastModified;
        else
          fileModified = f.lastModified();
        // Reads again only when the file name or its modification time differs from the last
        // successful read; otherwise the stored alllayers property is used.
        if (lastFile == null || !lastFile.equals(filename) ||
                lastModified != fileModified) {
          try {
            // Row 0 of getLayers holds the layer names; the file and time are recorded only after
            // a successful read, so a failed read is tried again next time.
            out.add(feature.getLayers()[0]);
            lastFile = filename;
            lastModified = fileModified;
          } catch (FlException flsue) {
            // an unreadable file contributes no layers; keep the current selection
            out.add(feature.getStringArray("layers"));
          } finally {
            // If any selected layer is missing from the choices, the whole selection is cleared,
            // not just the missing entry.
            String[] directLayers = feature.getStringArray("layers");
            for (String s: directLayers) {
              if (!out.contains(s)) {
                feature.set("layers", new String[0]);
                break;
              }
            }
          }
        }
        else
          out.add(feature.getStringArray("alllayers"));
      }
    }
    return out;
  }

  private boolean busy = false;

  @Override
  public void activate(Property property) {
    if (busy)
      return;
    busy = true;
    try {
      if (property.getName().equals("layerselection")
              || property.getName().equals("filename")) {
        // The returned list is not used; the call is made for its effect on the feature's layers
        // and the remembered file state.
        readDxfLayers();
      }
    }
    finally {
      busy = false;
    }
  }
}
