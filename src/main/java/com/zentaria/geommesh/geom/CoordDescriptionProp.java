/*
 * Builds the label for one coordinate of a geometry feature by appending the coordinate's name,
 * minus its first character, to a base name. getSequence hands the feature's sequence to the base
 * class and to the fallback naming path.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.core.coord.CoordDescriptionBase;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.savepoint.interfaces.IGeomSequence;
import com.zentaria.model.util.GeomSequenceUtil;

public class CoordDescriptionProp extends CoordDescriptionBase
{
	public CoordDescriptionProp( int index, GeomFeature key, String baseName )
	{
		super( index, key, baseName ); 
	}
	
	@Override
	protected IGeomSequence getSequence()
	{
		GeomFeature feature = (GeomFeature)key;
		return feature != null ? feature.getSequence() : null;
	}
	
	public String getDescription()
	{
		String coordDescription;
		
		if( key != null )
			coordDescription = ((GeometryOperation)((GeomFeature)key).getOperation()).getCoordName( index );
		else
			coordDescription = GeomSequenceUtil.getCoordName( (GeomSequence)getSequence(), index );

		// For a coordinate name "#x" and base name "p" this yields "px"; a null base name is
		// written as "null".
		return new StringBuilder( String.valueOf( baseName ) ).append( coordDescription.substring(1) ).toString();
	}	
}
