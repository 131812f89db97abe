/*
 * Decides which sub sequences a sub sequence call may reference. getAllowedValues keeps
 * same-dimension sub sequences that are not in the dependent set from getDependentTags. Indirectly
 * linked ones are kept only under a condition on the base sequence. getDependentTags walks the
 * features of every same-dimension sub sequence to map each called part tag to its callers, then
 * closes that map transitively from the base sequence. resolveEntity accepts only allowed tags.
 * handleRemove resets the property to the first allowed tag, or to "local" if there is none.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomList;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.GeomSubsequence;
import com.zentaria.model.dbimodel.GeomSubsequenceCallFeature;
import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.ModelEntityList;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.dbimodel.WorkPlaneFeature;
import com.zentaria.model.operations.ReferencePropCheck;
import com.zentaria.util.exceptions.UnknownEntityException;
import com.zentaria.util.methods.ArrayUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Special reference check for the sub sequence call feature.
 */
public class SubsequenceReference extends ReferencePropCheck {

  /**
   * Both fields come from the constructors; with a null feature, sDim stays 0 and baseSequence
   * stays null.
   */
  private int sDim;
  private GeomSequence baseSequence;
  
  public SubsequenceReference(GeomFeature feature) {
    // With no feature there is no initial list, so resolveEntityList then also returns null.
    super(feature, feature != null ? ((ModelEntityList)feature.getModel().geom()) : null);
    if (feature != null) {
      sDim = feature.getSequence().getSDim();
      baseSequence = feature.getSequence();
    }
  }
  
  public SubsequenceReference(GeomSequence baseSequence) {
    // No owner feature here, so findAllSubsequences never skips a call feature as the owner.
    super(null, ((ModelEntityList)baseSequence.getModel().geom()));
    sDim = baseSequence.getSDim();
    this.baseSequence = baseSequence;
  }

  @Override
  public ModelEntityList<?> resolveEntityList() {
    return getInitialEntityList();
  }

  public ModelEntity resolveEntity(String tag) {
    if (tag == null) {
      return null;
    }
    GeomSequence s = (GeomSequence)resolveEntityList().get(tag);
    // A tag that exists in the list but is not allowed, such as a dependent sequence, still
    // throws.
    if (ArrayUtil.contains(getAllowedValues(), tag)) {
      return s;
    }
    throw new UnknownEntityException("Invalid_sequence_reference");
  }

  public String[] describeValid() {
    return new String[] { "A_reference_to_a_part" };
  }

  /**
   * Returns the tags for the sequences that can be referenced. Sub sequences of the same dimension that are
   * not indirectly linked are ok. Indirectly linked ones are ok only if the base sequence (for a work plane,
   * its main geometry or sub sequence) is a sub sequence that is loaded or local.
   * All sequences that depend directly or indirectly on the base sequence are excluded to avoid cyclic dependencies.
   */
  @Override
  public String[] getAllowedValues() {
    ArrayList<String> result = new ArrayList<String>();
    GeomList sequences = ((GeomList)resolveEntityList());
    Set<String> dependentSeqs = getDependentTags();
    
    for (Iterator<?> iter = sequences.iterator(); iter.hasNext();) {
      GeomSequence g = (GeomSequence)iter.next();
      if (g.getSDim() == sDim && g.isSubsequence() && !dependentSeqs.contains(g.tag())) {        
        final GeomSubsequence geomSubSeq = (GeomSubsequence)g;
        // A sub sequence that is not indirectly linked is allowed right away.
        if (!geomSubSeq.isIndirectlyLinked()) {
          result.add(g.tag());
          continue;
        }
        if (baseSequence != null) {
          // For a work plane base, the rule is checked against its main geometry or sub sequence.
          GeomSequence base = baseSequence.isWorkPlane() ? baseSequence.getMainGeometryOrSubsequence() : baseSequence;
          if (base.isSubsequence() && (base.loaded() || base.isLocalSubsequence())) {
            result.add(g.tag());
          }
        }
      }
    }    
    return result.toArray(new String[result.size()]);
  }
  
  /**
   * Returns the tags for the sequences that depend on the sequence with the sub sequence call feature
   */
  public Set<String> getDependentTags() {    
    // Check that there are no in-model cycles
    Set<String> dependentSeqs = new HashSet<String>();
    // When the base is not a sub sequence, the set stays empty and nothing is excluded.
    if (baseSequence.isSubsequence()) {
      Map<String, Set<String>> dependencies = new HashMap<String, Set<String>>();
      for (Iterator<?> iter = ((GeomList)resolveEntityList()).iterator(); iter.hasNext();) {
        GeomSequence g = (GeomSequence)iter.next();
        if (g.getSDim() == sDim && g.isSubsequence()) {
          // Each sub sequence is walked with its own tag as the caller, so calls found in its
          // nested geometry are charged to it.
          findAllSubsequences(dependencies, dependentSeqs, g, g.tag());
        }
      }
      // The map goes from callee to callers, so callers of the base are added. Example: A calls
      // the base and C calls A. The map {base:{A}, A:{C}} then gives {A, C}, plus the base's own
      // tag, which findAllSubsequences already added.
      addTransitiveTags(dependencies, dependentSeqs, baseSequence.tag());
      // Iterates a copy because addTransitiveTags adds to dependentSeqs, and changing a HashSet
      // while iterating it would fail.
      for (String s : new ArrayList<String>(dependentSeqs)) {
        addTransitiveTags(dependencies, dependentSeqs, s);
      }
    }
    return dependentSeqs;
  }

  private void findAllSubsequences(Map<String, Set<String>> dependencies, Set<String> allmatches, GeomSequence seq, String tag) {
    // Matches the base by identity, so the base's tag, or the outer tag of a sequence whose local
    // sub sequence or work plane is the base, counts as dependent.
    if (seq == baseSequence) {
      allmatches.add(tag);
    }    
    for (Iterator<?> iter = seq.feature().iterator(); iter.hasNext();) {
      PropFeature feature = (PropFeature)iter.next();
      if (feature instanceof GeomSubsequenceCallFeature) {
        // Skips the owner's own call so its current reference does not show up as a dependency.
        if (feature == ownerFeature) {
          continue;
        }
        GeomSubsequenceCallFeature c = (GeomSubsequenceCallFeature)feature;
        String ptag = c.getString("part");
        // A "local" part has no tag of its own, so its calls are charged to the enclosing
        // sequence's tag.
        if ("local".equals(ptag)) {
          findAllSubsequences(dependencies, allmatches, c.getLocalSubsequence(), tag);
        } else {
          Set<String> depend = dependencies.get(ptag);
          if (depend == null) {
            depend = new HashSet<String>();
            dependencies.put(ptag, depend);
          }
          depend.add(tag);
        }
      } else if (feature instanceof WorkPlaneFeature) {
        // Also include sub work planes
        WorkPlaneFeature wf = (WorkPlaneFeature)feature;
        // Work plane geometry is walked under the same tag, so calls inside it count for the
        // enclosing sequence.
        findAllSubsequences(dependencies, allmatches, wf.geom(), tag);
      }
    }        
  }

  private static void addTransitiveTags(Map<String, Set<String>> dependencies, Set<String> allmatches, String tag) {
    Set<String> depend = dependencies.get(tag);
    if (depend == null) {
      return;
    }
    for (String s : depend) {
      // Recursing only on newly added tags stops the walk on cyclic call chains.
      if (!allmatches.contains(s)) {
        allmatches.add(s);
        addTransitiveTags(dependencies, allmatches, s);
      }
    }
  }

  public void handleRemove(PropFeature feature, String prop) {
    String[] vals = getAllowedValues();
    // The first allowed tag follows the iteration order of the geometry list.
    if (vals.length > 0) {
      feature.set(prop, vals[0]);
    } else {
      feature.set(prop, "local");
    }
  }
  
}
