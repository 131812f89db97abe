/*
 * Builds the result from the user's own pick of entities, stored in the feature's "selection"
 * property. getOutputSelAssocIds copies the pick into the locked output, and a dynamic filter set
 * up with the property set limits which dimensions can be picked. Property side effects expand the
 * pick along continuous tangents and toggle the visibility of the tangent and angle tolerance
 * settings. That visibility is also refreshed whenever the selection changes.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.FEATURE_STATUS;
import com.zentaria.model.dbimodel.GeomObjectSelection;
import com.zentaria.model.dbimodel.GeomObjectSelectionFeature;
import com.zentaria.model.dbimodel.SEL_TYPES;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.model.properties.PropBlock;
import com.zentaria.model.selections.GeomObjectSelectionFilter;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.SideEffect;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.methods.ArrayUtil;

public class GeomSequenceExplicitSelection extends GeomSequenceSelection
{
  public GeomSequenceExplicitSelection(String tag)
  {
    super(tag);
  }

  @Override
  protected PropBlock[] usesImportedCache()
  {
    return new PropBlock[] {
      new GeomSelectionBuilder.ExplicitProps(),
      new GeomSelectionBuilder.ResultingSelection(),
    };
  }

  @Override
  public void postCreateInit()
  {
    // The selection is initialized with the spatial dimension before the superclass's own
    // initialization runs.
    feature.selection("selection").init(spatialDim);
    super.postCreateInit();
  }

  @Override
  protected boolean getOutputSelAssocIds()
  {
    GeomObjectSelectionFeature output = getTargetSelection();
    GeomObjectSelection input = feature.selection("selection");
    // The output is unlocked just for the copy and locked again right after it.
    output.setLocked(false);
    output.copySelectionFrom(input);
    output.setLocked(true);
    return true;
  }

  @Override
  public String[] getInputPropNames()
  {
    return new String[] {"selection"};
  }

  @Override
  protected void setupPropSet(PropSet propSet,int spatialDim)
  {
    // Accepts dimensions from -1 up to spatialDim, e.g. -1, 0, 1, 2, 3 in 3D, by the same range
    // form used in getAllowedEdimsForSelection. The filter also lets whole geometry objects be
    // picked.
    final int[] acceptedDims = ArrayUtil.range(-1,1,spatialDim);
    DynamicDimFilter sf = new DynamicDimFilter(geomSequence,feature,
                                        acceptedDims,GeomObjectSelectionFilter.Type.ALLOWGEOMOBJECT);
    propSet.registerProp(new SelectionProperty("selection","Entities_to_select",sf));
  }

  @Override
  protected void getSnapshotForFeature()
  {
    // The side effects below capture the selection fetched here.
    final GeomObjectSelection selection = feature.selection("selection");
    Property groupside = propSet.getFromAllProperty("groupcontang");
    if (groupside != null)
    {
      // expandContinuousTangentSelection is called only when the new value is true; a false value
      // changes nothing in this side effect.
      if (selection != null)
        groupside.addSideEffect(new SideEffect()
        {
          @Override
          public void activate(Property property)
          {
            boolean groupContang = property.getBoolean();
            if (groupContang)
              selection.expandContinuousTangentSelection();
          }
        });

      groupside.addSideEffect(new SideEffect()
      {
        @Override
        public void activate(Property property)
        {
          // The angle tolerance is shown only while tangent grouping applies to the selection's
          // dimension and groupcontang, read through the showcontang property's set, is on.
          boolean applicable = isContinuousTangentApplicable() &&
                     GeomSequenceExplicitSelection.this.propSet.getProperty("showcontang").
                                           getPropSet().getBoolean("groupcontang");
          GeomSequenceExplicitSelection.this.propSet.set("showangletol",applicable ? "on" : "off");
        }
      });
    }

    Property angletol = propSet.getFromAllProperty("angletol");
    if (angletol != null && selection != null)
    {
      // Any change to the angle tolerance runs the expansion again, without checking whether
      // grouping is on.
      angletol.addSideEffect(new SideEffect()
      {
        @Override
        public void activate(Property property)
        {
          selection.expandContinuousTangentSelection();
        }
      });
    }
  }

  private boolean isContinuousTangentApplicable()
  {
    int sdim = geomSequence.getSDim();
    int seldim = ArrayUtil.max(feature.selection("selection").dimension());
    // Uses the highest dimension in the selection: boundaries (2) or edges (1) in 3D and edges in
    // 2D qualify, while points or full-dimension domains never do.
    return (sdim == 3 && (seldim == 2 || seldim == 1)) ||
           (sdim == 2 && seldim == 1);
  }

  @Override
  public String[] getSelectionInputProperties()
  {
    // Returns an empty array because this selection takes no other selections as input.
    return new String[0];
  }

  @Override
  public String getSelectionInputPropertyDescr(String propertyName)
  {
    return null;
  }

  @Override
  protected void onEmptySelection()
  {
    // An empty pick produces a warning, not an error.
    feature.problem().create("warning","GeomWarning").set("message","Empty_selection");
  }

  @Override
  protected void onInputPropertyChanged(String propertyName)
  {
    if ("selection".equals(propertyName))
    {
      // Visibility follows the new selection first, then normalizeSelShow runs, and the selections
      // are rebuilt only outside feature initialization.
      propSet.set("showcontang",isContinuousTangentApplicable() ? "on" : "off");
      propSet.set("showangletol",isContinuousTangentApplicable() &&
        propSet.getFromAllProperty("groupcontang").getBoolean() ? "on" : "off");
      normalizeSelShow();

      if (!feature.isInitializing())
        updateSelections();
    }
  }

  @Override
  public int getOutputDimension()
  {
    // Reads the raw stored selection. With no property value, a null selection or a selection of
    // type NONE, the spatial dimension is reported instead.
    if (feature != null && feature.hasPropValue("selection"))
    {
      GeomObjectSelection selection = (GeomObjectSelection)
                                  feature.getPropValueInternal("selection").getSelectionRaw();
      if (selection != null && selection.getSelType() != SEL_TYPES.NONE)
        return selection.getDim();
      else
        return spatialDim;
    }
    return spatialDim;
  }

  @Override
  public String getOutputSelectionDimProp() { return "selection"; }

  @Override
  public int[] getAllowedEdimsForSelection()
  {

    if (feature.getOperation().getPropSet() != null)
    {
      int[] allowedDims = getAllowedDimensions(true);
      if ( allowedDims != null)
        return ArrayUtil.unique(allowedDims);
    }

    /* Choices: 0 up to the space dimension, and -1. */
    int mdim = (geomSequence != null) ? geomSequence.getSDim() : 3;
    return ArrayUtil.concat(new int[][] {ArrayUtil.range(0,1,mdim),new int[] {-1}});
  }

  @Override
  public FEATURE_STATUS getDisplayStatus()
  {
    // Errors and warnings are shown as they are; every other status is shown as BUILT.
    return (feature.getStatus()==FEATURE_STATUS.ERROR ||
            feature.getStatus()==FEATURE_STATUS.WARNING) ?
            feature.getStatus() : FEATURE_STATUS.BUILT;
  }
}
