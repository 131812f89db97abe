/*
 * Disconnect button for an edge end: action calls applyAction with disconnectend, labelled
 * Disconnect and recorded as a feature-edit undo step.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropActionHandler;
import com.zentaria.nativeutil.properties.PropValueContext;
import com.zentaria.util.classes.UndoType;

class GeomEditObjectDisconnectEndAction
  implements PropActionHandler
{
  final GeomEditObject editObject;

  GeomEditObjectDisconnectEndAction(GeomEditObject editObject)
  {
    this.editObject = editObject;
  }

  /**
   * Activation does nothing; the work happens only in action.
   */
  public void activate(Property prop)
  {
  }

  public UndoType getUndoType(PropValueContext context)
  {
    return UndoType.FEATURE_EDIT;
  }

  public String getActionName(PropValueContext context)
  {
    return "Disconnect";
  }

  public void action(PropValueContext context)
  {
    this.editObject.applyAction("disconnectend");
  }
}
