package com.zentaria.geommesh.geom;

import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropActivationListener;

class GeomEditObjectClosure
  implements PropActivationListener
{
  final GeomEditObject editObject;

  GeomEditObjectClosure(GeomEditObject editObject)
  {
    this.editObject = editObject;
  }

  public void activate(Property prop)
  {
    GeomEditObject.access$000(this.editObject, prop.getName());
  }
}
