package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.SideEffect;

import java.util.Vector;

/** Side effect class used to synchronize a field array with its
    scalar counterparts.

    Example use:

    <pre>
    GeomFeature feature = ???;
    feature.getField("seltol").setSideEffect(
        new FieldArraySync(feature, "seltol",
                           new String[] {"seltolfactorx", "seltolfactory", "seltolfactorz"}));
    </pre>
 */
public class FieldArraySync implements SideEffect
{
  private String arrayName;
  private Vector<String> subNames;
  private boolean updating = false;
  GeomFeature feature;

  /** Create a new field sync.
      @param feature the feature that contains the fields.
      @param arrayName name of the array.
      @param subNames names of the subfields.
  */
  public FieldArraySync(GeomFeature feature, final String arrayName, final String ... subNames)
  {
    this.feature = feature;
    this.arrayName = arrayName;
    // The order of subNames fixes the mapping: array element i corresponds to subNames[i].
    this.subNames = new Vector<String>(subNames.length);
    for( String subName : subNames ){
      this.subNames.add(subName);
    }
  }

  /** Activate the side effect. */
  @Override
  public void activate(Property property) {
    // Each feature.set below fires activate again for the field it changes. The flag turns those
    // nested calls into no-ops, which prevents endless mutual updates.
    if( updating ) return;
    updating = true;

    try{

      if( property.getName().equals(arrayName) ){

	// array field modified, update scalar fields
	String[] a = feature.getStringArray(arrayName);

	// The array and the scalar list must have the same length, or the positional mapping breaks.
	if( a.length != subNames.size() ){
	  throw new RuntimeException("Internal error in geometry.");
	}

	for( int i=0; i<a.length; i++ ){
	  feature.set(subNames.get(i), a[i] );
	}

      }else{

	// scalar field modified, update array field

	int index = this.subNames.indexOf(property.getName());
	// Only the array field and the listed scalar fields may carry this side effect.
	if( index < 0 ){
	  throw new RuntimeException("Internal error in geometry.");
	}

	String[] a = feature.getStringArray(arrayName);

	if( a.length != subNames.size() ){
	  throw new RuntimeException("Internal error in geometry.");
	}

	// Only the changed slot is replaced. For example, changing subNames[1] rewrites a[1] and keeps
	// a[0] and a[2].
	a[index] = feature.getString( subNames.get(index) );

	feature.set(arrayName,a);

      }

    }finally{
      // Reset in finally so that a thrown error does not leave later activations ignored.
      updating = false;
    }
  }
}
