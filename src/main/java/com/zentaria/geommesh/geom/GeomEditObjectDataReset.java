/*
 * Activation listener that passes the activated property's name to the edit object's applyAction,
 * so the property name itself selects which action runs.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropActivationListener;

class GeomEditObjectDataReset
  implements PropActivationListener
{
  final GeomEditObject editObject;

  GeomEditObjectDataReset(GeomEditObject editObject)
  {
    this.editObject = editObject;
  }

  public void activate(Property prop)
  {
    this.editObject.applyAction(prop.getName());
  }
}
