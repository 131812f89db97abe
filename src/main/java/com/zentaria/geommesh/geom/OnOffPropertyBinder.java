/*
 * Keeps a boolean property and a string property of one feature in step: when either one changes,
 * activate sets the other to match using the configured on and off strings. Each write happens
 * only when the other property differs, so a second call with the same values writes nothing.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.SideEffect;
import com.zentaria.nativeutil.properties.StringProp;

public class OnOffPropertyBinder implements SideEffect
{
	private PropFeature feature;
	
	String boolProp, stringProp;
	private String onValue;
	private String offValue;
	
	public OnOffPropertyBinder( PropFeature feature, String boolProp, String stringProp, String onValue, String offValue )
	{
		this.feature = feature;
		
		this.boolProp = boolProp;
		this.stringProp = stringProp;
		this.onValue = onValue;
		this.offValue = offValue;
	}

	public void activate( Property p ) 
	{
		if( p instanceof BooleanProp )
		{
			boolean on = p.getBoolean();
			
			String onoff = feature.getString( stringProp );
			
			// The stored string is the receiver of equals, so the feature's string property must
			// be non-null here.
			if( on && !onoff.equals( onValue ) )
				feature.set( stringProp, onValue ); // Turn on
			else if( !on && !onoff.equals( offValue ) )
				feature.set( stringProp, offValue ); // Turn off
		}
		else if( p instanceof StringProp )
		{
			String onoff = p.getString();
			boolean on = feature.getBoolean( boolProp );
			
			// String values other than onValue and offValue leave the boolean untouched.
			if( onoff.equals( offValue ) && on )
				feature.set( boolProp, false ); // Turn status off
			else if( onoff.equals( onValue ) && !on )
				feature.set( boolProp, true ); // Turn status on
		}
		else
			throw new RuntimeException("BooleanProp or StringProp expected");
	}
}
