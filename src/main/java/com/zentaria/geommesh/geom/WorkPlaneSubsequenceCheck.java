/*
 * Resolves which geometry sequence a subsequence call uses and, from that, whether its work plane
 * is shown. With no property name the feature's own operation is used; otherwise the subsequence
 * call referenced by that property is used, falling back to the default sequence. Static helpers
 * fetch this check from a property and move the "showworkplane" event handler when the work plane
 * changes.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.GeomSubsequenceCallFeature;
import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.dbimodel.WorkPlaneFeature;
import com.zentaria.model.properties.WorkPlaneReferenceCheck;
import com.zentaria.model.util.EventManagerWrapper;
import com.zentaria.model.util.MetaModelUtil;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.Property;

// Decides whether the work plane is shown for a subsequence call
public class WorkPlaneSubsequenceCheck extends WorkPlaneReferenceCheck
{
	private final String subsequenceProp;
	private final GeomSequence defaultSequence;
	
	public WorkPlaneSubsequenceCheck( PropFeature h, GeomSequence defaultSequence, String subsequenceProp, String noneValue )
	{
		super( h, noneValue );
		
		this.subsequenceProp = subsequenceProp;
		this.defaultSequence = defaultSequence;
	}
	
	@Override
	protected GeomSequence resolveSequence() 
	{
		// With no property name, the feature itself must be a subsequence call, because its
		// operation is cast directly.
		if( subsequenceProp == null)
		{
			SubsequenceCall op = (SubsequenceCall)h.getOperation();
			return op.getSubsequence();
		}
		
		ModelEntity mh = h.getPropertyReference( subsequenceProp );
		
		if( mh != null )
		{
			SubsequenceCall op = (SubsequenceCall)((GeomSubsequenceCallFeature)mh).getOperation();
			return op.getSubsequence();
		}
		
		return defaultSequence;
	}
	
	@Override
	protected boolean isWorkPlaneShown( PropFeature h )
	{
		GeomSequence sequence = resolveSequence();
		
		// The sequences are compared by identity. The flag below is read from the h argument,
		// while resolveSequence uses the h held by the base class.
		if( sequence == defaultSequence )
			return true;
		
		return h.getBoolean( "showworkplane" );
	}
	
	// The work plane check of a work plane property (its check, or the first in its check list)
	public static WorkPlaneSubsequenceCheck getCheck( Property prop )
	{
		PropCheck check = prop.getCheck();
		
		// When the check is a list, its first entry must be of this type, or the cast fails.
		if( check instanceof CheckList )
			check = ((CheckList)check).getChecks()[0];
		
		return (WorkPlaneSubsequenceCheck)check;
	}
	
	// Moves the "showworkplane" event handler from the old to the new work plane
	public static void updateEventHandlers( WorkPlaneFeature oldWP, WorkPlaneFeature newWP, EventManagerWrapper eventManager, PropFeature h, String eventTag )
	{
		// A null on either side skips that step, so the same call can attach a first work plane or
		// detach the last one.
		if( oldWP != null )
			eventManager.removePropertyEventHandler( oldWP, eventTag, h, MetaModelUtil.META_EVENT_INFO.MODIFY_PERMANENT, new String[] { "showworkplane" });
		
		if( newWP != null )
			eventManager.addPropertyEventHandler( newWP, eventTag, h, MetaModelUtil.META_EVENT_INFO.MODIFY_PERMANENT, new String[] { "showworkplane" });
	}
}
