package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomList;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.MODEL_NODE_TYPES;
import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.PrimitiveModelEntity;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.operations.ReferenceArrayPropCheck;
import com.zentaria.util.exceptions.UnknownEntityException;

import java.util.ArrayList;
import java.util.List;

/** Custom property value validator for sequence references, with a
    space dimension filter.
*/
public class SequenceArrayPropCheck extends ReferenceArrayPropCheck {
    private boolean defaultAll=false;
    private int sdimMask;

    /** Construct new sequence array value validator.
    * @param feature the geometry feature associated with this validator. 
    * @param sequenceFeatures the sequence feature list containing the sequences
    *  to check for.
    * @param allowedSdims the allowed integer values for sequence dimension to
    *  limit the validator to one or more space dimensions.
    */
    public SequenceArrayPropCheck(PropFeature feature, GeomList sequenceFeatures,
				  int[] allowedSdims) {
        super(feature, sequenceFeatures);
	if( allowedSdims != null ){
	    for(int i=0; i<allowedSdims.length; i++){
		// Bit n set means space dimension n is allowed. For example, {2, 3} gives mask 12 (binary
		// 1100). An empty array gives 0, which allows nothing. Java masks shift counts to 0..31.
		sdimMask |= 1<<allowedSdims[i];
	    }
	}else{
	    // All bits set, so every space dimension passes.
	    sdimMask = -1;
	} 
	defaultAll = false;
    }

    /** Construct new sequence array value validator.
    * @param feature the geometry feature associated with this validator. 
    * @param sequenceFeatures the sequence feature list containing the sequences
    *  to check for.
    * @param allowedSdims the allowed integer values for sequence dimension to
    *  limit the validator to one or more space dimensions.
    * @param defaultToAll when <code>true</code>, always set the validator value
    *  to contain all the valid sequences when the property is added to the
    *  represented feature.
    */
    public SequenceArrayPropCheck(PropFeature feature, GeomList sequenceFeatures,
				  int[] allowedSdims, boolean defaultToAll) {
        super(feature, sequenceFeatures);
	if( allowedSdims != null ){
	    for(int i=0; i<allowedSdims.length; i++){
		sdimMask |= 1<<allowedSdims[i];
	    }
	}else{
	    sdimMask = -1;
	} 
	this.defaultAll = defaultToAll;
    }

    /** Check if the given sequence dimension is allowed by this
	sequence ref check.*/
    private boolean hasSDim(int sdim) {
	// << binds tighter than &, so this tests bit sdim.
	if( (sdimMask & 1<<sdim) != 0 ){
	    return true;
	}
	return false;
    } 
    
    @Override
    public String[] describeValid() {
        return new String[] {"A_reference_to_a_geometry_sequence"};
    }

    @Override
    public String[] getDefaultValue() {
      if( defaultAll ){
	// With defaultAll the default is every currently valid sequence. Otherwise it is an empty
	// array.
	return getAllowedValues();
      }else{
	return new String[0];
      }
    }

    
    /** Check if a sequence is a valid sequence according to this selection
	category. */
    private boolean isValidSequence(GeomSequence seq) {
        // A valid sequence must have an allowed space dimension, must not be in a derived extra
        // dimension, and must have a parent model that is not a mesh part.
        if( hasSDim( seq.getSDim() ) && 
	    !seq.isInDerivedExtraDim() &&
	    seq.getParentModel() != null &&
	    seq.getParentModel().getModelType() != MODEL_NODE_TYPES.MESH_PART ) {
	    return true;
	}
	return false;
    }

    @Override
    public String[] getAllowedValues() {
	ArrayList<String> tags = new ArrayList<String>();
	for (GeomSequence seq : (GeomList)resolveEntityList()) {
	    if( isValidSequence(seq) ){
		tags.add( seq.tag() );
	    }
	}
	return tags.toArray(new String[tags.size()]);
    }
    
    @Override
    public List<ModelEntity> getAllowedEntities() {
	ArrayList<ModelEntity> seqList = new ArrayList<ModelEntity>();
	for ( GeomSequence seq : (GeomList)resolveEntityList() ) {
	    if( isValidSequence(seq) ){
		seqList.add( seq );
	    }
	}
	return seqList;
    }

    @Override
    public boolean autoAddNewEntity(PrimitiveModelEntity entity) {
      GeomSequence seq = (GeomSequence)entity;
      // New sequences are added automatically only when defaultAll is set and they pass the same
      // filter.
      if( defaultAll && isValidSequence(seq) ){
	return true;
      }
      return false;
    }
    
    @Override
    public List<ModelEntity> resolveEntities(String[] tags) {
        // A null array gives null, while an empty array gives an empty list.
        if (tags == null) {
            return null;
        }
        List<ModelEntity> resolved = new ArrayList<ModelEntity>();
        for (String tag : tags) {
            GeomSequence seq = (GeomSequence)resolveEntityList().get(tag);
	    // Any tag whose sequence fails the filter aborts the whole resolution.
	    if( !isValidSequence(seq) ){
	      throw new UnknownEntityException("Invalid_sequence_reference");
	    }
	    resolved.add( seq );
        }
        return resolved;
    }
}
