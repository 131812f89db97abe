/*
 * Keeps a feature's "size" property consistent with "type", "linearsize" and "fullsize". Changing
 * type copies the matching source into size, and changing a source copies it only when type
 * selects it. Changing size sets the source and type from its length. The updating flag stops
 * these writes from re-entering activate.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.SideEffect;

public class SizeSyncListener implements SideEffect
{
  private boolean updating;
  private String fullType;
  private String linearType;
  GeomFeature feature;

  public SizeSyncListener(GeomFeature feature, String linearType, String fullType)
  {
    this.feature = feature;
    this.linearType = linearType;
    this.fullType = fullType;
  }

  @Override
  public void activate(Property property) {
    if( updating ) return;
    updating = true;

    try {

      String name = property.getName();
      if( name.equals("type") ){
	// Any type other than linearType takes the fullsize array.
	if( property.getString().equals(linearType) ){
	    feature.set("size", feature.getString("linearsize") );
	  }else{
	    feature.set("size", feature.getStringArray("fullsize") );
	  }
      }else if( name.equals("linearsize") ){
	if( feature.getString("type").equals(linearType) ){
	  // Spaces are stripped only on this path, not when type changes.
	  feature.set("size", feature.getString("linearsize").replace(" ",""));
	}
      }else if( name.equals("fullsize") ){
	if( feature.getString("type").equals(fullType) ){
	  feature.set("size", feature.getStringArray("fullsize") );
	}
      }else if( name.equals("size") ){
	String[] values = feature.getStringArray("size");
	// One value means linear; any other count, including zero, is stored as fullsize.
	if( values.length == 1 ){
	    feature.set("linearsize", feature.getString("size") );
	    feature.set("type", linearType );
	  }else{
	    feature.set("fullsize", values );
	    feature.set("type", fullType );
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
