/*
 * Resolves and lists references to work planes as "sequence/feature" tags. listWorkPlanes gathers
 * work plane features from main 3D geometries that are not in a derived extra dimension.
 * getAllowedValues and getDescriptions both derive from that list. handleRemove restores the
 * default value given at construction.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.Model;
import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.dbimodel.WorkPlaneFeature;
import com.zentaria.model.operations.ReferencePropCheck;
import com.zentaria.util.exceptions.UnknownEntityException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reference to an existing work plane in the model. Returns the name of the
 * sequence and workplane tag such as "geom3/wp1".
 */
public class WorkPlaneReference extends ReferencePropCheck {
  private final Model m;
  private final String defaultValue;

  public WorkPlaneReference(Model m, GeomFeature feature, String defaultValue) {
    super(feature, null);
    this.m = m;
    this.defaultValue = defaultValue;
  }

  // The work plane reference is expected to be e.g. geom1/wp1
  public ModelEntity resolveEntity(String entity)  {
    // "geom1/wp1" splits into two parts: a sequence tag and a feature tag. With three parts, the
    // middle feature's own geometry holds the work plane.
    String[] tags = entity.split("/");
    if (tags.length == 2) {
      return m.geom(tags[0]).feature(tags[1]);
    } else if (tags.length == 3) {
      // handles subsequence work plane
      return m.geom(tags[0]).feature(tags[1]).geom().feature(tags[2]);
    } else {
      // Any other part count, such as a bare tag or four parts, is rejected.
      throw new UnknownEntityException("Invalid_geometry_feature_type");
    }
  }
  
  private List<WorkPlaneFeature> listWorkPlanes() {
    List<WorkPlaneFeature> result = new ArrayList<WorkPlaneFeature>();
    // iterate main 3D geometries
    for (Iterator<?> iter = m.geom().iterator(); iter.hasNext();) {
      GeomSequence g = (GeomSequence)iter.next();
      if (g.isMainGeometry(false) && g.getSDim() == 3 && !g.isInDerivedExtraDim()) {
        for (Iterator<?> iterFeat = g.feature().iterator(); iterFeat.hasNext();) {
          PropFeature feature = (PropFeature)iterFeat.next();
          // In the owner's sequence, only work planes before the owner are listed. Other sequences
          // contribute all of theirs.
          if (feature == ownerFeature) {
            break;
          }
          if (feature instanceof WorkPlaneFeature) {
            result.add(((WorkPlaneFeature)feature));
          }
        }
      }
    }
    return result;
  }

  @Override
  public String[] getAllowedValues() {
    List<WorkPlaneFeature> wps = listWorkPlanes();
    String[] result = new String[wps.size()];
    int i = 0;
    for (WorkPlaneFeature wp : wps) {
      result[i++] = getTag(wp);
    }
    return result;
  }

  public String[] getDescriptions() {
    List<WorkPlaneFeature> wps = listWorkPlanes();
    String[] result = new String[wps.size()];
    int i = 0;
    for (WorkPlaneFeature wp : wps) {
      // Entries line up index for index with getAllowedValues because both walk the same list.
      result[i++] = "#" + getDisplayName(wp);
    }
    return result;
  }

  public String[] describeValid() {
    return new String[] { "A_reference_to_a_work_plane" };
  }

  public void handleRemove(PropFeature feature, String prop) {
    feature.set(prop, defaultValue);
  }
  
  public boolean includeSequenceInTag() {
    return true;
  }
  
  /**
   * Produces the two-part form that resolveEntity accepts.
   */
  public static String getTag(WorkPlaneFeature wp) {
    return wp.getSequence().tag() + "/" + wp.tag();
  }
  
  public static String getDisplayName(WorkPlaneFeature wp) {
    return wp.getSequence().getDisplayString() + ": " + wp.getDisplayString();
  }
  
}
