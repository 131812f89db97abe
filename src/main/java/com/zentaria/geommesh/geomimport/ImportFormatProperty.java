package com.zentaria.geommesh.geomimport;

import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.util.methods.FlStringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The import format choices of a GeomImport feature.
 */
public class ImportFormatProperty extends PropChoices {
	private final GeomImport importer;
	private final int sdim;
	private boolean stlvrmlSelected = false;
  /**
   * Maps a format name to its sub-property check. A format whose check offers no values is hidden.
   */
  Map<String, PropCheck> subProperties = new HashMap<String, PropCheck>();

	public ImportFormatProperty(GeomImport gi, int sdim) {
		super(gi.getImportFormats(true, sdim), ImportPropFactory.toDisplayNames(gi.getImportFormats(true, sdim), sdim));
		this.importer = gi;
		this.sdim = sdim;
	}
	
	/**
	 * Formats whose sub-property has no allowed values are left out unless
	 * currently selected; stlvrml is left out until it has been selected.
	 * 
	 * @return The allowed import formats
	 */
	private String[] computeAllowedValues() {
		String[] inputFormats = importer.getImportFormats(false, sdim);
    for(java.util.Map.Entry<String, PropCheck> s: subProperties.entrySet())
    {
      if(s.getValue().getAllowedValues().length==0)
      {
        String currentFormat = importer.getCurrentFormat();
        // The format is kept when nothing is selected or when it is the current format, so the
        // current value stays offered.
        if("".equals(currentFormat)||(s.getKey()).equals(currentFormat))
          continue;
        inputFormats = com.zentaria.util.methods.ArrayUtil.remove(inputFormats, new String[]{s.getKey()}); 
      }
    }
		if (!usesStlvrml()) {
			inputFormats = com.zentaria.util.methods.ArrayUtil.remove(inputFormats, new String[] { "stlvrml" });
		}
		return inputFormats;
	}

  @Override
  public boolean isValid(String chosenValue)
  {
    if(valueListener!=null)
      valueListener.valueChecked(chosenValue);
    // The listener is told first. Validity is checked against the full list, so hidden formats are
    // still accepted.
    return FlStringUtil.contains(importer.getImportFormats(false, sdim),chosenValue);
  }
 
	
	public String[] getAllPossibleAllowedValues() {
		// Returns the unfiltered list given to the constructor.
		return super.getAllowedValues();
	}
	@Override
	public String[] getAllowedValues() {
		return computeAllowedValues();
	}
	@Override
	public String[] getDescriptions() {
		return ImportPropFactory.toDisplayNames(computeAllowedValues(), sdim);
	}
	

	private boolean usesStlvrml() {
		// Once stlvrml has been the selected format, it stays true.
		stlvrmlSelected = stlvrmlSelected || importer.getCurrentFormat().equals("stlvrml");
		return stlvrmlSelected;
	}
}
