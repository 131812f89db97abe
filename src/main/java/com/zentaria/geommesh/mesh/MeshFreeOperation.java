/*
 * Shared base for the free meshing operations. It builds the common property set, whose scale
 * properties grow with the space dimension, and decides which sub-operations may be added below
 * the feature. It also maps a method property onto the native method option. Subclasses call
 * super.createPropSet and add their own properties, and they may call setMethodOption from their
 * builds.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.interfaces.IUnitConverter;

@SuppressWarnings("serial")
public abstract class MeshFreeOperation extends MeshOperation {

	public MeshFreeOperation(MeshOperationID.ID id) {
		super(id);
	}

	@Override
	public PropSet createPropSet(MeshFeature p, IUnitConverter u, int dim) {
		PropSet props = new PropSet("meshfreeprop", "Free_meshing_properties");
		props.setUnitConverter(u);
		// Each dimension adds one scale property, so dim 3 gets xscale, yscale and zscale, while
		// dim 0 gets an empty set.
		if (dim >= 1) {
			props.registerProp(MeshPropertyFactory.createOptionProperty(
					"xscale", u, p));
		}
		if (dim >= 2) {
			props.registerProp(MeshPropertyFactory.createOptionProperty(
					"yscale", u, p));

			// Smoothcontrol is only offered without a feature or for generating sequences.
			if (p == null || p.getSequence().isGeneratingSequence()) {
				props.registerProp(MeshPropertyFactory.createSmoothingProperty(p, dim,
						"smoothcontrol"));
			}
		}
		if (dim >= 3) {
			props.registerProp(MeshPropertyFactory.createOptionProperty(
					"zscale", u, p));
		}
		return props;
	}

	@Override
	public String[] getAllowedSubOperations() {
		// Import sequences allow only the size property. Otherwise the list depends on sDim, and
		// every sDim above 2 takes the alternative corner list.
		if (sequence.isImportSequence()) {
			return new String[] { MeshOperationID.ID.SIZEPROP.getName() };
		} else if (sDim == 1) {
			return MeshOperationID.attribNamesBasic;
		} else if (sDim == 2) {
			return MeshOperationID.attribNamesWithCorner;
		} else {
			return MeshOperationID.attribNamesWithCornerAlt;
		}
	}
	
	protected void setMethodOption(GeomBuildOptions g, String optionPropName) {
		// In 2D the choice goes to methodsub and in 3D to methodfac: auto stays auto, af becomes
		// triaf, and any other value becomes tri. Other sDim values set nothing, and the property
		// value must be non-null, or equals throws.
		if (sDim == 2) {
			if (this.propSet.getString(optionPropName).equals(
					"auto"))
				g.setOption("methodsub", "auto");
			else if (this.propSet.getString(optionPropName).equals(
					"af"))
				g.setOption("methodsub", "triaf");
			else
				g.setOption("methodsub", "tri");
		} else if (sDim == 3) {
			if (this.propSet.getString(optionPropName).equals(
					"auto"))
				g.setOption("methodfac", "auto");
			else if (this.propSet.getString(optionPropName).equals(
					"af"))
				g.setOption("methodfac", "triaf");
			else
				g.setOption("methodfac", "tri");
		}
	}

	@Override
	boolean isSelectionDependent() {
		return true;
	}

	@Override
	public double getWorkEstimate() {
		return 10;
	}

}
