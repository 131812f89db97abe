/*
 * Lists and validates references from a property to meshes of other models that have a given space
 * dimension. getAllowedValues is recomputed on each call. isValid, getDescriptions and
 * resolveEntity check against it. With a null feature the list is empty.
 */
package com.zentaria.geommesh;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.ModelNode;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.operations.ReferencePropCheck;
import com.zentaria.util.exceptions.UnknownEntityException;
import com.zentaria.util.methods.ArrayUtil;

import java.util.ArrayList;

public class MeshReferenceCheck extends ReferencePropCheck {

	final int spaceDim;
	final ModelNode parentModel;
	
	public MeshReferenceCheck(final GeomFeature f) {
		
		super(f, (f!=null)?f.getModel().mesh():null);
		
		// The first constructor takes the space dimension from the feature's own geometry
		// sequence; a null feature gives -1.
		this.spaceDim = (f!=null)?f.getSequence().getSDim():-1;
		this.parentModel = (f!=null)?f.getParentModel():null;
	}


	public MeshReferenceCheck(PropFeature f, int spaceDim) {
		
		super(f, (f!=null)?f.getModel().mesh():null);
		
		this.spaceDim = spaceDim;	
		this.parentModel = (f!=null)?f.getParentModel():null;
	}
	
	public boolean isValid(String label) {
		
		return ArrayUtil.contains(getAllowedValues(), label);
	}
		
	public boolean isValid(String[] labels) {
				
		String[] allowedValues = getAllowedValues();
		for(String s : labels){
		
			if(!ArrayUtil.contains(allowedValues, s))
				return false;
		}
		return true;
	}	
	
	//tags of active meshes with the given space dimension that belong to another model
	public String[] getAllowedValues() {
		
		if(feature==null)
			return new String[]{};
		
		ArrayList<String> labels = new ArrayList<String>();
		for(MeshSequence s : feature.getModel().mesh().getActiveList())
			
			if(s.getSDim() == spaceDim && s.getParentModel()!=parentModel && !isDependencyInParent(s))
				labels.add(s.tag());
				
		return labels.toArray(new String[labels.size()]);
	}
	
	//true if the mesh depends on a mesh of the feature's parent model
	private boolean isDependencyInParent(MeshSequence s)
	{
		// Uses the feature's current parent model rather than the stored field. With no parent,
		// nothing counts as a dependency.
		ModelNode parModel = feature.getParentModel();
		if(parModel != null)
		{
			MeshSequence[] deps = s.getDependencySequence();
			// A mesh with no dependency sequence is never excluded here.
			if(deps!=null)
				for(MeshSequence ms :  parModel.mesh())
					if(ArrayUtil.contains(deps, ms))
						return true;
		}
		return false;
	}
	
	public String[] getDescriptions() {
		
		String[] values = getAllowedValues();
		
		for(int i=0; i<values.length; i++){
						
			ModelEntity e = null;
			try{
				// resolveEntity throws for labels not in the allowed list; the raw label is then
				// shown with a '#' prefix.
				e = resolveEntity(values[i]);
			}catch(UnknownEntityException ex){
				
			}
			
			
			if(e!=null)
				values[i] = "#" + e.getDisplayString();
			else
				values[i] = "#" + values[i];
		}
		
		return values;
	}
	
	public String[] describeValid() {
		
		return new String[]{"A_reference_to_a_mesh"};
	}
	
	//it replace the mesh that is removed by "none" value
	public void handleRemove(PropFeature feat, String propname) {
				
		feat.set(propname, "none");
	}

	public ModelEntity resolveEntity(String label){
		
		// After the lookup, the tag must still be among the allowed values, otherwise
		// UnknownEntityException is thrown.
		ModelEntity entity = resolveEntityList().get(label);
		
		if(!ArrayUtil.contains(getAllowedValues(), entity.tag()))
			throw new UnknownEntityException("Invalid_sequence_reference");
		return entity;
	}
	
}
