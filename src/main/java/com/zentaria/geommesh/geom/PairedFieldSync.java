package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.SideEffect;

/** Side effect class used to synchronize two paired fields.

    Example use:


    <pre>
    GeomFeature feature = ???;
    feature.getField("seltoltype").setSideEffect(
        new PairedFieldSync(feature, "seltoltype", "modefy_tolerance_type"));
    </pre>
 */
public class PairedFieldSync implements SideEffect
{
  private String firstName;
  private String secondName;
  private boolean updating = false;
  GeomFeature feature;

  /** Create a new field sync.
      @param feature the feature that contains the fields.
      @param firstName name of the first field.
      @param secondName name of the second field.
  */
  public PairedFieldSync(GeomFeature feature, final String firstName, final String secondName)
  {
    this.feature = feature;
    this.firstName = firstName;
    this.secondName = secondName;
  }

  /** Activate the side effect. */
  @Override
  public void activate(Property property) {
    // feature.set fires activate for the other field. Without this flag the two fields would keep
    // copying into each other.
    if( updating ) return;
    updating = true;

    try{

      // The changed field's string value is copied unchanged to its partner.
      if( property.getName().equals(firstName) ){
	feature.set(secondName, feature.getString(firstName));
      }else if(property.getName().equals(secondName) ){
	feature.set(firstName, feature.getString(secondName));
      }else{
	// Only the two paired fields may carry this side effect. Any other property throws.
	throw new RuntimeException("Internal error in geometry.");
      }

    }finally{
      updating = false;
    }
  }
}
