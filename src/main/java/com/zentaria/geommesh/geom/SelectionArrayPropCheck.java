/*
 * Validates and resolves array properties that name selection features of one geometry sequence,
 * for the entity dimension stored in "entitydim". The allowed tags are the trimmed tags of the
 * visible selections at the property's own index in the sequence. resolveEntities checks each tag
 * against both that list and a tag index built from the entity list, and on failure throws an
 * exception that separates wrong geometry, wrong entity level and unknown selection. lookupEntity
 * also accepts a tag that exists only with a level-label suffix.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomObjectSelectionFeature;
import com.zentaria.model.dbimodel.GeomObjectSelectionFeatureList;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.ModelEntityList;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.operations.ReferenceArrayPropCheck;
import com.zentaria.model.util.GeomSequenceUtil;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.exceptions.UnknownEntityException;
import com.zentaria.util.methods.FlStringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*****************************************************
 * property value validator for selection arrays
 * 
 * This validator can be restricted to a certain edim
 * An empty value is allowed.
 */
public class SelectionArrayPropCheck extends  ReferenceArrayPropCheck {

    public SelectionArrayPropCheck(PropFeature feature, GeomObjectSelectionFeatureList<? extends GeomObjectSelectionFeature> sels) {
        super(feature, sels);
    }

    /**
     * Gives 0 when there is no property feature or "entitydim" fails number parsing.
     */
    public int getEntityDim() {
      if( propFeature != null ){
        try {
          return (propFeature.getInt("entitydim"));
        }
        catch (NumberFormatException e) {}
      }
      return 0;
    }

    @Override
    public String[] getAllowedValues() {
        GeomSequence seq = ((GeomFeature) propFeature).getSequence();
        int selIndex = seq.getFeatureLinear().index(propFeature.tag());
        List<GeomObjectSelectionFeature> vSel = seq.getVisibleSelections(getEntityDim(), selIndex);
        String[] tags = new String[vSel.size()];
        for (int ii=0; ii<vSel.size(); ii++) tags[ii] = GeomSequenceUtil.trimmedTag(vSel.get(ii).tag());
        return tags;
    }

    @Override
    public List<ModelEntity> getAllowedEntities() {
        return null;
    }

    @Override
    public List<ModelEntity> resolveEntities(String[] tags) {
        List<ModelEntity> resolved = new ArrayList<ModelEntity>();
        // Null or empty input gives an empty list, not an error.
        if ((tags == null) || (tags.length == 0)) {
          return resolved;
        }
        String[] allowedTags = getAllowedValues();
        HashMap<String, GeomObjectSelectionFeature> lookup = indexByTag((GeomObjectSelectionFeatureList<GeomObjectSelectionFeature>)resolveEntityList());
        for (String tag : tags) {
          // Null entries are skipped, so the result can be shorter than the input.
          if (tag != null) {
            GeomObjectSelectionFeature sel = lookup.get(tag);
            String modifiedTag = tag;
            // The exact tag is tried first; only on a miss is the trimmed form used, and that form
            // is then what must appear among the allowed tags.
            if( sel == null ){
              // Fall back to the trimmed tag.
              modifiedTag = GeomSequenceUtil.trimmedTag(tag);
              sel = lookup.get(modifiedTag);
            }
              if (sel == null || !FlStringUtil.contains(allowedTags, modifiedTag)) {
                  RuntimeException e;
                  // A found, visible but disallowed selection is reported as wrong geometry when
                  // it belongs to another sequence, else as wrong entity level; a missing or
                  // hidden one is reported as unknown.
                  if (sel!=null && sel.isVisible()) {
                      if (sel.getGeom()!=((GeomFeature)propFeature).getSequence()) {
                          e = new FlException("Selection_on_wrong_geometry");
                      }
                      else {
                          e = new FlException("Selection_on_wrong_geometric_entity_level");
                      }
                  }
                  else {
                      e = new UnknownEntityException("Unknown_selection");
                  }
                  ((FlException) e).addParameterPair("Selection", tag);
                  throw e;
              }
              resolved.add(sel);
          }
        }
        return resolved;
    }

    private HashMap<String, GeomObjectSelectionFeature> indexByTag(
						 GeomObjectSelectionFeatureList<GeomObjectSelectionFeature> sels) {
      HashMap<String, GeomObjectSelectionFeature> tbl = new HashMap<String, GeomObjectSelectionFeature>();
      int edim = getEntityDim();
      for (GeomObjectSelectionFeature sel : sels) {
        // Selections owned by a "Finalize" operation and those of another dimension are left out;
        // a later selection with the same trimmed tag replaces an earlier one.
        if( sel.getOwner() != null &&
			sel.getOwner().getOperationID().equals("Finalize") ){
	  continue;
        }
        if (edim != sel.getDim()) {
	  continue;
	} 
        String tag =  GeomSequenceUtil.trimmedTag(sel.tag());
        tbl.put(tag, sel);
      }
      return tbl;
    }

    /**
     * Returns a human-readable description of the valid values for the property.
     */
    public String[] describeValid() {
        return new String[] { "A_reference_to_a_selection" };
    }

    @Override
    protected ModelEntity lookupEntity(ModelEntityList<?> entities, final String tag) {
      ModelEntity e = null;
      // A lookup exception is swallowed so a miss falls through to the labeled form.
      try {
        e = entities.get(tag);
      } catch (FlException e2){

      }
      if( e != null ){
        return e;
      }

      // Possible labeled selection
      String sdimLabel = GeomSequenceUtil.getLevelLabel(((GeomFeature) propFeature).getSequence().getSDim(), 
							getEntityDim());
      try {
        e = entities.get(tag+"."+sdimLabel);
      }
      catch (FlException e2) {
      }
      return e;
    }

}
