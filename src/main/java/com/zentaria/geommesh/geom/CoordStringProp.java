/*
 * Supplies the column headings of a coordinate table, one per space dimension of the feature's
 * geometry sequence. Each heading is the base name followed by the coordinate name without its
 * first character. When there is no feature or no sequence, three fixed headings are returned
 * instead.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.core.coord.CoordStringsBase;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.savepoint.interfaces.IGeomSequence;
import com.zentaria.nativeutil.properties.PropValueContext;

public class CoordStringProp extends CoordStringsBase
{
	public CoordStringProp( PropFeature key, String baseName )
	{
		super( key, baseName ); 
	}
	
	@Override
	protected IGeomSequence getSequence()
	{
		GeomFeature feature = (GeomFeature)key;
		return feature != null ? feature.getSequence() : null;
	}
	
	public String[] getStringArray( PropValueContext context )
	{
		GeomSequence sequence = (GeomSequence)getSequence();
		
		if( sequence == null )
			return new String[] { "#x", "#y", "#z" }; // Different column headers when geom is not set
		
		GeometryOperation op = (GeometryOperation)((GeomFeature)key).getOperation();
		
		// For a two-dimensional sequence with base name "p", the loop fills two entries built from
		// getCoordName(0) and getCoordName(1).
		String[] headings = new String[sequence.getSDim()]; // One header per space dimension
		
		for( int i = 0; i < headings.length; i++)
			headings[i] = new StringBuilder( String.valueOf( baseName ) ).append( op.getCoordName( i ).substring(1) ).toString();
		
		return headings;
	}
}
