/*
 * Checks a property that refers to a mesh sequence. A sequence is a valid target only if its space
 * dimension is in an allowed set and, unless extra dimensions are permitted, its geometry is not
 * in a derived extra dimension. The same test drives both resolving a tag and listing allowed
 * tags. When the referenced entity goes away, the owning feature is either removed from its
 * container or its property is reset to the first allowed tag or a fixed default.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshList;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.ModelEntityList;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.dbimodel.PropFeatureList;
import com.zentaria.model.operations.ReferencePropCheck;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;

public class MeshReferenceCheck extends ReferencePropCheck {

	/**
	 * Bit d is set for each allowed dimension d; for example, optDim {2, 3} gives 0b1100 = 12. A
	 * null optDim gives -1, which has every bit set and so admits any dimension.
	 */
	private int dimMask;
	private final String defaultValue;
	private final boolean useFirstAllowed;
	private final boolean removeOnDelete;
	private final boolean allowExtraDim;

	public MeshReferenceCheck(PropFeature f, MeshList<? extends MeshSequence> entityList, int[] optDim, String defVal, boolean useFirstAllowed,
			boolean removeOnDelete, boolean allowExtraDim) {
		super(f, (ModelEntityList) entityList);
		defaultValue = defVal;
		if(optDim != null) {
			for(int i = 0; i < optDim.length; i++) {
				dimMask |= 1 << optDim[i];
			}
		} else {
			this.dimMask = -1;
		}
		this.useFirstAllowed = useFirstAllowed;
		this.removeOnDelete = removeOnDelete;
		this.allowExtraDim = allowExtraDim;
	}

	public ModelEntity resolveEntity(String meshTag) {
		MeshSequence meshSeq = (MeshSequence) resolveEntityList().get(meshTag);
		if(isValidSequence(meshSeq)) {
			return meshSeq;
		}

		// Reached when the found sequence fails the dimension test or the extra-dimension test.
		throw new FlException("Invalid_mesh_type");
	}

	private boolean hasDim(int d) {
		return ((dimMask & (1 << d)) != 0);
	}

	public String[] describeValid() {
		return new String[] { "A_reference_to_a_mesh" };
	}

	private boolean isValidSequence(MeshSequence meshSeq) {
		return (hasDim(meshSeq.getSDim()) && (!meshSeq.getGeom().isInDerivedExtraDim() || allowExtraDim));
	}

	@Override
	public String[] getAllowedValues() {
		// Tags are collected in list order, so the first allowed value used by resetToDefault is
		// the first valid sequence in the list.
		MeshList<? extends MeshSequence> lst = (MeshList<? extends MeshSequence>) resolveEntityList();
		ArrayList<String> tags = new ArrayList<String>();

		for (MeshSequence meshSeq : lst) {
			if(isValidSequence(meshSeq)) {
				tags.add(meshSeq.tag());
			}
		}

		return tags.toArray(new String[tags.size()]);
	}

	/**
	 * Resets the property to the first allowed value or to its default value
	 */
	public void resetToDefault(PropFeature feature, String propName) {
		if(useFirstAllowed) { // this can cause resolveEntityList to execute unnecessarily
			String[] allowed = getAllowedValues();
			if(allowed != null && allowed.length > 0) {
				feature.set(propName, allowed[0]);
			} else {
				// With no valid sequence, the fixed default is used instead.
				feature.set(propName, defaultValue);
			}
		} else {
			feature.set(propName, defaultValue);
		}
	}

	/**
	 * Handles entity removal - removes the feature or resets the property reference
	 */
	public void handleRemove(PropFeature feature, String propName) {
		// Removal is by the feature's own tag from its containing list, so the property is not
		// reset in that case.
		if(removeOnDelete) {
			((PropFeatureList)(feature.getContainer())).remove(feature.tag());
		} else {
			resetToDefault(feature, propName);
		}
	}
}
