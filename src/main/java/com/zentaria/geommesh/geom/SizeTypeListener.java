/*
 * Keeps a feature's "factor" property in step with its "type" and the "isotropic" and
 * "anisotropic" properties, whose names double as the two type values. A type change copies the
 * selected source into factor, and a source change is copied only when type selects it. A factor
 * change writes back to a source and sets type by its length. The updating flag blocks re-entry
 * from these writes, and any other property name throws.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.SideEffect;

public class SizeTypeListener implements SideEffect
{
  private boolean updating;
  private String isotropicValue      = "isotropic";
  private String anisotropicValue    = "anisotropic";
  private String factorName          = "factor";
  private String typeName            = "type";
  GeomFeature feature;

  public SizeTypeListener(GeomFeature feature)
  {
    this.feature = feature;
  }

  @Override
  public void activate(Property property) {
    if( updating) return;
    updating = true;

    try {

    String propertyName = property.getName();
    if( propertyName.equals(typeName) ){
      if( property.getString().equals(isotropicValue) ){
	feature.set(factorName, feature.getString(isotropicValue) );
      }else{
	  feature.set(factorName, feature.getStringArray(anisotropicValue) );
      }
    }
    else if( propertyName.equals(isotropicValue) ){
      if( feature.getString(typeName).equals(isotropicValue) ){
	feature.set(factorName, feature.getString(isotropicValue) );
      }
      }
    else if( propertyName.equals(anisotropicValue) ){
      if( feature.getString(typeName).equals(anisotropicValue) ){
	feature.set(factorName, feature.getStringArray(anisotropicValue) );
      }
      }
    else if( propertyName.equals(factorName) ){
	String[] values = feature.getStringArray("factor");
	// A single value, e.g. {"2"}, counts as isotropic; any other count, including zero, is stored
	// as anisotropic.
	if( values.length == 1 ){
	    feature.set(isotropicValue, feature.getString(factorName) );
	    feature.set(typeName, isotropicValue );
	  }else{
	    feature.set(anisotropicValue, values );
	    feature.set(typeName, anisotropicValue );
	  }
      }else{
	throw new RuntimeException("Internal error in geometry.");
      }

    }
    finally {
      updating = false;
    }
  }
}
