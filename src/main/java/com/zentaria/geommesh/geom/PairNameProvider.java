/*
 * Produces six headings, one for each ordered pair of distinct coordinates of the feature's
 * sequence. Each heading is the prefix plus "#" followed by both coordinate names with their first
 * character removed. The index table fixes the order: the three cyclic pairs first, then their
 * reverses.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.PropValueContext;

public class PairNameProvider implements PropAnnotationInfo.StringProvider
{
	protected final GeomFeature feature;
	protected final String prefix;
	
	public PairNameProvider( GeomFeature feature, String prefix )
	{
		this.feature = feature;
		// The "#" is appended once here, so every heading starts with the prefix and "#"; a null
		// prefix becomes "null#".
		this.prefix = new StringBuilder(String.valueOf(prefix)).append("#").toString();
	}
	
    public String[] getStringArray( PropValueContext context )
    {
    	// Coordinate index pairs
    	int[][] index = new int[][] 
    	{
			{ 0, 1 }, { 1, 2 }, { 2, 0 }, 
			{ 1, 0 }, { 2, 1 }, { 0, 2 }, 
    	};
    	
    	// Each entry is the prefix followed by both coordinate names
    	String[] hdrStrings = new String[index.length];
    	
    	// Without a feature, the six-element array is returned with every entry null.
    	if( feature != null )
    	{
    		GeomSequence sequence = feature.getSequence();
    		
    		for( int i = 0; i < index.length; i++ )
    			hdrStrings[ i ] = new StringBuilder(prefix).append( sequence.getCoordName( index[i][0], false ).substring(1) ).
				append(sequence.getCoordName( index[i][1], false ).substring(1)).toString();    		
    	}
    	
    	return hdrStrings;
    }
    
	public int[] translateIndex( int i, int j )
	{
		return null;
	}

	public String[][] getStringMatrix(PropValueContext c)
	{
		return null;
	}
}
