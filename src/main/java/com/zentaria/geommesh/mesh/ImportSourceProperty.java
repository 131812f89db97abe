/*
 * Offers the import sources of one import index as a choice property and narrows the list shown on
 * each read. The "sequence" entry is dropped when the linked sequence check currently allows no
 * value, and the "filterdataset" entry is dropped when the linked filter check allows none. Either
 * entry is kept if the import's current source is that entry or empty. isValid tests against the
 * unfiltered source list, so a value hidden from the choices is still accepted.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.util.methods.ArrayUtil;
import com.zentaria.util.methods.FlStringUtil;

/**
 * Import source choices, filtered by which sources can currently be referenced
 */
public class ImportSourceProperty extends PropChoices {

  private MeshImport meshImport;
  private int index;
  /**
   * While either field is null, the matching filtering step is skipped.
   */
  PropCheck sequenceProp = null;
  PropCheck filterProp = null;

  public ImportSourceProperty(MeshImport meshImport, int index) {
    // getAllPossibleAllowedValues reads this superclass list, bypassing the filtering done in
    // getAllowedValues.
    super(meshImport.getAvailableSources(index), meshImport.toFeatureNames(meshImport.getAvailableSources(index)));
    this.meshImport = meshImport;
    this.index = index;
  }

  private String[] filteredAllowedValues() {
    String[] values = meshImport.getAvailableSources(index);

    // no sequence to refer to: drop "sequence" unless it is the current source
    if(sequenceProp != null && sequenceProp.getAllowedValues().length == 0) {
      String source = meshImport.getSource();
      if(!"".equals(source) && !"sequence".equals(source)) {
        values = (String[]) ArrayUtil.remove(values, new String[] {"sequence"});
      }
    }

    // no filter dataset to refer to: drop "filterdataset" unless it is the current source
    if(filterProp != null && filterProp.getAllowedValues().length == 0) {
      String source = meshImport.getSource();
      if(!"".equals(source) && !"filterdataset".equals(source)) {
        values = (String[]) ArrayUtil.remove(values, new String[] {"filterdataset"});
      }
    }

    return values;
  }

  @Override
  public boolean isValid(String value) {
    // The listener is told about the value before the membership test, whatever the outcome.
    if (valueListener != null) {
      valueListener.valueChecked(value);
    }
    return FlStringUtil.contains(meshImport.getAvailableSources(index), value);
  }

  public String[] getAllPossibleAllowedValues() {
    return super.getAllowedValues();
  }

  @Override
  public String[] getAllowedValues() {
    return filteredAllowedValues();
  }

  @Override
  public String[] getDescriptions() {
    // Built from the same filtered list, so the descriptions stay index-aligned with
    // getAllowedValues.
    return meshImport.toFeatureNames(filteredAllowedValues());
  }
}
