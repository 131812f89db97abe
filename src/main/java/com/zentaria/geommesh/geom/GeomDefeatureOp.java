/*
 * Abstract base for defeaturing geometry operations that offers deletion of selected or all
 * entities, runs those deletions on its feature, and refreshes the property display when the
 * detail selection changes. createPropSet(seqinfo, seltext) registers either a deletion-type
 * choice or delete/deleteall action properties with this object as their handler. action then
 * dispatches on the property name to the feature. addEventHandlers subscribes to a
 * detail_selection_change attribute event and handleEntityEvent matches that same literal tag, so
 * the two strings must stay equal.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.data.events.NODE_EVENT_TYPES;
import com.zentaria.model.dbimodel.GeomDefeature;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.util.EventManagerWrapper;
import com.zentaria.model.util.EventWrapper;
import com.zentaria.model.util.MetaModelUtil;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.GeomManager;
import com.zentaria.nativeutil.properties.ActionProp;
import com.zentaria.nativeutil.properties.PropActionHandler;
import com.zentaria.nativeutil.properties.PropValueContext;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.util.classes.UndoType;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.FlNumberUtil;

public abstract class GeomDefeatureOp extends GeomOpFeature implements PropActionHandler
{
  public GeomDefeatureOp(String name)
  {
    super(name);
  }

  @Override
  protected int getPrimarySelectionIndex() {
    return 0;
  }

  @Override
  protected void onAssocRegistered(Geom[] inputObs, Geom[] resultObs, GeomManager geomManager, int[][] inAssoc, int[][] outAssoc)
  {
    // The render cache is rebuilt every time input and result associations are registered.
    assembleRenderCache(inputObs, resultObs, geomManager, inAssoc, outAssoc);
  }

  /**
   * Returns a new array with each element plus one and leaves ar untouched, so {0, 2} gives {1,
   * 3}; under Java int arithmetic Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
   */
  protected final static int[] incrementAll(int[] ar) {
    int[] newar = new int[ar.length];
    for (int i = 0; i < ar.length; i++) {
      newar[i] = (ar[i] + 1);
    }
    return newar;
  }

  /**
   * Mirror of incrementAll: {1, 3} gives {0, 2}, and Integer.MIN_VALUE wraps to Integer.MAX_VALUE.
   */
  protected final static int[] decrementAll(int[] ar) {
    int[] newar = new int[ar.length];
    for (int i = 0; i < ar.length; i++) {
      newar[i] = (ar[i] - 1);
    }
    return newar;
  }

  protected void checkSelection(boolean haveSelection, boolean haveDeletableEntities)
  {
    // The empty-selection check runs first, so with no selection that message is reported even
    // when nothing would be deletable.
    if (!haveSelection)
      throw new FlException("No_entity_selected");
    if (!haveDeletableEntities)
      throw new FlException("None_of_the_selected_entities_could_be_deleted");
  }

  public GeometryOperation.KeepType getKeepInputObjectsType()
  {
    return GeometryOperation.KeepType.NO;
  }

  public String getDocMarker()
  {
    String m = super.getDocMarker();
    // Defeature variants get the marker with a _tool suffix.
    if (isDefeature())
      m = m + "_tool";
    return m;
  }

  public boolean requireCad()
  {
    return true;
  }

  protected String entitySizeText() {
    return FlNumberUtil.formatNumber(this.feature.getDouble("entsize"), 4, 1.0E-20D) + " " + this.geomSequence.getLengthUnit();
  }

  public boolean hasDefeaturingDetail()
  {
    return true;
  }

  public int maxEDimFeatureSelections(IGeomOperation.SequenceInfo seqinfo)
  {
    // In defeaturing sequences the superclass limit is bypassed and -1 is returned.
    if (seqinfo.isGeomDefeaturing) {
      return -1;
    }
    return super.maxEDimFeatureSelections(seqinfo);
  }

  public PropSet createPropSet(IGeomOperation.SequenceInfo seqinfo, String seltext) {
    PropSet pset = super.createPropSet(seqinfo);
    // Outside a defeaturing sequence deletion is a stored choice whose labels come from seltext,
    // so seltext faces gives All_faces and Selected_faces, with selected as the default.
    if (!seqinfo.isGeomDefeaturing)
    {
      if (hasDefeaturingDetail()) {
        PropChoices deletetype = new PropChoices(
          new String[] { "all", "selected" }, new String[] { "All_" + seltext, "Selected_" + seltext });

        StringProp deleteProp = new StringProp("delete", "Deletion_type", "selected", deletetype);
        pset.registerProp(deleteProp);
      }

    }
    else
    {
      // Inside a defeaturing sequence delete and deleteall become buttons that call back into
      // action on this object.
      pset.registerProp(new ActionProp("delete", new PropActionHandler[] { this }));
      if (hasDefeaturingDetail()) {
        pset.registerProp(new ActionProp("deleteall", new PropActionHandler[] { this }));
      }
    }
    return pset;
  }

  public void action(PropValueContext context)
  {
    try
    {
      // Auto-switching to CAD is suppressed while the feature call runs; the finally block
      // restores it even when find or a deletion throws.
      this.geomSequence.setAllowAutoSwitchToCad(false);
      String name = context.getName();
      if (name.equals("entsize")) {
        this.feature.find();
      } else if (name.equals("delete")) {
        ((GeomDefeature)this.feature).delete(this.geomSequence.feature().uniquetag(getShortName()));
      } else if (name.equals("deleteall")) {
        ((GeomDefeature)this.feature).deleteAll(this.geomSequence.feature().uniquetag(getShortName()));
      }
    }
    finally
    {
      this.geomSequence.setAllowAutoSwitchToCad(true);
    }
  }

  public UndoType getUndoType(PropValueContext context)
  {
    return UndoType.NEW_FEATURE;
  }

  public String getActionName(PropValueContext context) {
    String name = context.getName();
    if (name.equals("delete"))
      return "Delete_selected";
    if (name.equals("deleteall")) {
      return "Delete_all";
    }
    // Only delete and deleteall have labels; any other name, entsize included, throws.
    throw new RuntimeException("Unexpected action");
  }

  private static final String detailSelectionChangeTag = "detail_selection_change";

  public void addEventHandlers(EventManagerWrapper evmanager) {
    if (hasDefeaturingDetail()) {
      evmanager.addPropertyEventHandler(this.feature, "tag", this.feature.detail(), MetaModelUtil.META_EVENT_INFO.MODIFY_PERMANENT, new String[] { "input" });

      evmanager.addAttributeEventHandler(this.feature, "detail_selection_change", this.feature, "defeatureSelection", MetaModelUtil.META_EVENT_INFO.MODIFY_PERMANENT);
    }

    super.addEventHandlers(evmanager);
  }

  public void handleEntityEvent(EventWrapper evdata)
  {
    super.handleEntityEvent(evdata);
    if ((evdata.getEventType() == NODE_EVENT_TYPES.ATTRIBUTE) && "detail_selection_change".equals(evdata.getTag()))
      this.feature.notifyPropertyChanged(null);
  }

  @Override
  public PropSet createPropSet(IGeomOperation.SequenceInfo seqinfo)
  {
    // Only the two-argument overload builds a property set; calling this one always throws.
    throw new RuntimeException("Abstract class");
  }
}
