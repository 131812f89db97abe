/*
 * Problem-report feature that shows a mesh error's message, details and parameters. Its property
 * set depends on the operation ID. "MeshErrorCoord" adds a coordinate and a zoom action that is
 * disabled unless a three-component error coordinate exists. Other IDs get coordinate properties
 * from addCoordinateProps instead, and "MeshErrorFile" also shows a line property. initialize
 * flags the feature so it cannot be removed, retagged or deactivated, and only "MeshErrorSel"
 * reports having a selection.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.nativeutil.properties.ActionHandler;
import com.zentaria.nativeutil.properties.ActionProp;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.interfaces.IUnitConverter;

public class MeshError
  extends MeshProblemOperation
{
  public static final String MESH_ZOOM_TO_ERROR = "mesh_zoom_to_error";
  static final MeshOperation.SelectionSpec opConfig = new MeshOperation.SelectionSpec(new int[] { 0, 1, 2, 3 }, new int[] { 0, 1, 2, 3 }, new int[0], false, false);
  
  public MeshError(MeshOperationID.ID opid)
  {
    super(opid);
  }
  
  public String getDescription()
  {
    return "Error";
  }
  
  public void initialize(MeshSequence meshin, MeshFeature feat)
  {
    super.initialize(meshin, feat);
    // The flags are added after the superclass initialization, on the feature passed in.
    feat.addFlag(ModelEntity.Flags.NOREMOVE);
    feat.addFlag(ModelEntity.Flags.NORETAG);
    feat.addFlag(ModelEntity.Flags.NODEACTIVATE);
  }
  
  public PropSet createPropSet(final MeshFeature feature, IUnitConverter unitConv, int sDim)
  {
    PropSet ps = new PropSet("mesherrorprop", "Mesh_error_properties");
    ps.registerProp(MeshPropertyFactory.createErrorProperty("message", feature));
    ps.registerProp(MeshPropertyFactory.createErrorProperty("details", feature));
    ps.registerProp(MeshPropertyFactory.createErrorProperty("parameters", feature));
    if (getID().equals("MeshErrorCoord"))
    {
      ps.registerProp(MeshPropertyFactory.createErrorProperty("coord", feature));
      
      // The operation itself is registered as the action handler for the zoom command.
      ActionProp zoomProp = new ActionProp("zoomto", new ActionHandler[] { this });
      // The command string is the same value as MESH_ZOOM_TO_ERROR.
      zoomProp.annotate().setCommand("mesh_zoom_to_error");
      ps.registerProp(zoomProp);
      // Zooming is only possible when a 3D error coordinate is available
      zoomProp.annotate().setDisabledCheck(new PropAnnotationInfo.DisabledCheck()
      {
        public boolean isDisabled()
        {
          DimensionSpec pnt = MeshError.this.getErrorCoordinates();
          if ((pnt == null) || (pnt.values.length != 3)) {
            return true;
          }
          return false;
        }
      });
    }
    else
    {
      // All IDs other than "MeshErrorCoord" take this branch, including "MeshErrorFile", which
      // adds its line property below.
      addCoordinateProps(feature, ps);
    }
    if (getID().equals("MeshErrorFile")) {
      ps.registerProp(MeshPropertyFactory.createErrorProperty("line", feature));
    }
    return ps;
  }
  
  MeshOperation.SelectionSpec getSelectionSpec()
  {
    return opConfig;
  }
  
  public String[] getAllowedSubOperations()
  {
    // Only error feature types may be placed under this feature.
    return MeshOperationID.errorNames;
  }
  
  public boolean hasSelection()
  {
    return getID().equals("MeshErrorSel");
  }
}
