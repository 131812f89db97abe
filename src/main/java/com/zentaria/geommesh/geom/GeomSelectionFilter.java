/*
 * Restricts selection to whole objects in the single geometry sequence given at construction. It
 * reports the tag of the feature's "workplane" reference as the allowed feature, or null when that
 * reference is unset.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.selections.ISelectionFilter;
import com.zentaria.model.selections.SelectionFilterAdapter;

public class GeomSelectionFilter extends SelectionFilterAdapter
{
	private GeomSequence sequence;
	private GeomFeature feature;
	
	public GeomSelectionFilter( GeomSequence sequence, GeomFeature feature )
	{
		this.sequence = sequence;
		this.feature = feature;
	}

	public final ISelectionFilter.SelectionType[] getAllowedTypes()
	{
		return new ISelectionFilter.SelectionType[] { ISelectionFilter.SelectionType.OBJECT };
	}
	
	public final String[] getAllowedGeometries()
	{
		return new String[] { sequence.tag() };
	}
	
	public String getAllowedFeature()
	{
		// The reference is looked up on every call, so a changed work plane shows up without
		// rebuilding the filter.
		ModelEntity iwp = feature.getPropertyReference("workplane");
		return iwp != null ? iwp.tag() : null;
	}
}
