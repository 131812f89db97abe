/*
 * Validates a single reference to a geometry sequence, limited to a set of space dimensions. The
 * allowed dimensions are packed into a bit mask at construction. One validity test (dimension in
 * the mask, main geometry, not in a derived extra dimension) drives both the allowed tags and tag
 * resolution. On removal the property is reset to the given default, else the first allowed tag,
 * else null.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomList;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.operations.ReferencePropCheck;
import com.zentaria.util.exceptions.UnknownEntityException;

import java.util.ArrayList;

public class SequenceRefPropCheck extends ReferencePropCheck {

    private final String defaultValue;
    private int sdimMask;

    public SequenceRefPropCheck(PropFeature feature, GeomList sequenceFeatures, int[] allowedSdims, final String defaultValue) {
        super(feature, sequenceFeatures);
	this.defaultValue = defaultValue;
	// Each allowed dimension d sets bit d, e.g. {2,3} gives mask 12; null sets every bit so every
	// dimension passes.
	if( allowedSdims != null ){
	    for(int i=0; i<allowedSdims.length; i++){
		sdimMask |= 1<<allowedSdims[i];
	    }
	}else{
	    sdimMask = -1;
	} 
    }

    @Override
    public ModelEntity resolveEntity(String tag) {
        // A null tag resolves to null without any validity test.
        if (tag == null) {
            return null;
        }
        GeomSequence seq = (GeomSequence) resolveEntityList().get(tag);
        // A sequence that fails the validity test is rejected with an exception rather than
        // returned.
        if( !isValidSequence(seq) ){
            throw new UnknownEntityException("Invalid_sequence_reference");
        }
        return seq;
    }

    /** Check if the given sequence dimension is allowed by this
	sequence ref check. */
    private boolean hasSDim(final int sdim) {
	if( (sdimMask & 1<<sdim) != 0 ){
	    return true;
	}
	return false;
    } 

    @Override
    public String[] describeValid() {
        return new String[] {"A_reference_to_a_geometry_sequence"};
    }

    /** Test if a sequence is valid. */
    private boolean isValidSequence(GeomSequence seq) {
        return ( hasSDim(seq.getSDim() ) && 
		 seq.isMainGeometry(false) &&
		 !seq.isInDerivedExtraDim() );
    }

    @Override
    public String[] getAllowedValues() {
	ArrayList<String> tags = new ArrayList<String>();
	GeomList geomSequences = (GeomList)resolveEntityList();
	// A null entity list yields an empty array.
	if( geomSequences != null ){
	  for ( GeomSequence seq : (GeomList)resolveEntityList() ) {
	    if( isValidSequence(seq) ){
		tags.add( seq.tag() );
	    }
	  }
	}
	return tags.toArray(new String[tags.size()]);
    }

    @Override
    public void handleRemove(PropFeature feature, String propName) {
        String[] validValues = getAllowedValues();
        if (defaultValue != null) {
            feature.set(propName, defaultValue);
        } else if (validValues.length > 0) {
            feature.set(propName, validValues[0]);
        } else {
            feature.set(propName, (String) null);
        }
    }

}
