/*
 * Validates and lists references from a property to other geometry or mesh sequences of the same
 * model. getAllowedValues rebuilds the candidate tags on every call from the model's active
 * geometry or mesh list, filtering by dimension, derived extra dimension, deformation and
 * dependency. isValid, getDescriptions and resolveEntity all check against that list. For
 * geometry, work planes inside 3D sequences are offered as "sequence/feature" labels, which
 * resolveEntity splits again. handleRemove writes noneValue into the property.
 */
package com.zentaria.geommesh;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.GeomSubsequence;
import com.zentaria.model.dbimodel.MODEL_NODE_TYPES;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.dbimodel.Model;
import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.ModelEntityList;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.dbimodel.WorkPlaneFeature;
import com.zentaria.model.operations.ReferencePropCheck;
import com.zentaria.model.util.DeformedConfigUtil;
import com.zentaria.util.exceptions.UnknownEntityException;
import com.zentaria.util.methods.ArrayUtil;

import java.security.InvalidParameterException;
import java.util.ArrayList;

public class EntityReferenceCheck extends ReferencePropCheck {
	
	/**
	 * The sequence that owns the referencing property; whether it is a GeomSequence or a
	 * MeshSequence selects the branch in getAllowedValues.
	 */
	ModelEntity entity;
	
	/**
	 * Every constructor except the min/max one sets minDim equal to maxDim, so mesh filtering then
	 * accepts exactly one dimension.
	 */
	int maxDim = -1;
	boolean checkDeformed = false;
	boolean sameGeom = false;
	int minDim = -1;
	String noneValue = "none";
	
	public EntityReferenceCheck(PropFeature f, GeomSequence geom, int maxDim){
		
		super(f, getEntityList(geom));
		
		entity = geom;
		this.maxDim = maxDim;
		this.minDim = maxDim;
	}
	
	public EntityReferenceCheck(PropFeature f, MeshSequence mesh, int maxDim){
		
		super(f, getEntityList(mesh));
		
		entity = mesh;
		this.maxDim = maxDim;
		this.minDim = maxDim;
	}
	
	/**
	 * This constructor always enables the deformation filter. sameGeom then requires the identical
	 * geometry, and `none` replaces the value written on removal.
	 */
	public EntityReferenceCheck(PropFeature f, MeshSequence mesh, boolean sameGeom, int maxDim, String none){
		
		super(f, getEntityList(mesh));
		
		entity = mesh;
		this.maxDim = maxDim;
		this.checkDeformed = true;
		this.sameGeom = sameGeom;
		this.minDim = maxDim;
		this.noneValue = none;
	}
	
	public EntityReferenceCheck(PropFeature f, MeshSequence mesh, boolean checkDeformed, int maxDim){
		
		super(f, getEntityList(mesh));
		
		entity = mesh;
		this.maxDim = maxDim;
		this.checkDeformed = checkDeformed;
		this.minDim = maxDim;
	}
	
	/**
	 * Accepts meshes whose dimension lies between minDim and maxDim inclusive, with no deformation
	 * filter.
	 */
	public EntityReferenceCheck(PropFeature f, MeshSequence mesh, int minDim, int maxDim){
		
		super(f, getEntityList(mesh));
		
		entity = mesh;
		this.minDim = minDim; 
		this.maxDim = maxDim;
	}
	
	public boolean isValid(String label) {

		return ArrayUtil.contains(getAllowedValues(), label);
	}
	
	/**
	 * The allowed list is computed once for all labels. An empty array is valid.
	 */
	public boolean isValid(String[] labels) {
				
		String[] allowedValues = getAllowedValues();
		for(String s : labels){
		
			if(!ArrayUtil.contains(allowedValues, s))
				return false;
		}
		
		return true;
	}

	public String[] getAllowedValues() {
	
		if(entity == null)
			return new String[0];
		
		// Work planes from 3D sequences are offered only when a geometry entity asks for dimension
		// 2.
		boolean canReferToSketch = false;
		
		ModelEntityList<?> list;
		if(entity instanceof GeomSequence){
			list = (ModelEntityList)entity.getModel().geom();
			canReferToSketch = (maxDim==2);
		} else if(entity instanceof MeshSequence){
			list = entity.getModel().mesh();
		} else {
			throw new InvalidParameterException();
		}
		
		ArrayList<String> labels = new ArrayList<String>();
		for(ModelEntity child : list.getActiveList()){
			
			// The entity itself is never listed, so it cannot refer to itself.
			if((child != entity) && (entity instanceof GeomSequence)){
				
				GeomSequence gSeq = (GeomSequence)child;
				// Skips sequences in a derived extra dimension, those whose parent model is a mesh
				// part, and indirectly linked subsequences.
				if( gSeq.isInDerivedExtraDim() ||
				   (gSeq.getParentModel()!=null && gSeq.getParentModel().getModelType().equals(MODEL_NODE_TYPES.MESH_PART)) ||
				   (gSeq.isSubsequence() && ((GeomSubsequence)gSeq).isIndirectlyLinked()))
					continue;
				
				// An exact dimension match adds the plain tag. Otherwise a 3D sequence contributes
				// its work plane features, except those whose geometry is the entity itself.
				if(gSeq.getSDim() == maxDim){
					
					labels.add(child.tag());
				}
				else if(canReferToSketch && gSeq.getSDim() == 3){
					
					// work planes of 3D sequences are referenced as "sequence/feature"
					for(PropFeature feat : gSeq.feature())
						if(feat instanceof WorkPlaneFeature && ((WorkPlaneFeature)feat).geom()!=entity)
							labels.add(child.tag() + "/" + feat.tag());
				}
			
			}else if((child != entity) && (entity instanceof MeshSequence)){
				MeshSequence mSeq = (MeshSequence)child;
				// Meshes outside [minDim, maxDim] are skipped.
				if(mSeq.getSDim()>maxDim || mSeq.getSDim()<minDim)
					continue;
				
				if(mSeq.getGeom().isInDerivedExtraDim())
					continue;
				
				// When deformation checking is on, the candidate's geometry must either be
				// identical (sameGeom) or share the same undeformed geometry.
				boolean accept = true;
				if(checkDeformed)
					accept = sameGeom ? mSeq.getGeom() == ((MeshSequence)entity).getGeom() :
						DeformedConfigUtil.getUndefGeom(mSeq.getGeom()) == DeformedConfigUtil.getUndefGeom(((MeshSequence)entity).getGeom());
				if(!accept)
					continue;
				
				// Meshes whose dependency sequence already contains this entity are excluded.
				MeshSequence[] deps = mSeq.getDependencySequence();
				if(deps!=null && ArrayUtil.contains(deps, entity))
					continue;
				
				labels.add(mSeq.tag());
			}
			
					
		}
		
		return labels.toArray(new String[labels.size()]);
	}
	
	/**
	 * Each allowed label is prefixed with '#'. A work plane label such as "geom1/wp1" becomes "#"
	 * plus the feature's display string, a comma and the sequence label. A label that cannot be
	 * resolved keeps its raw text.
	 */
	public String[] getDescriptions() {
		
		String[] values = getAllowedValues();
		
		for(int i=0; i<values.length; i++){
			
			ModelEntity e = null;
			try{
				e = resolveEntity(values[i]);
			}catch(UnknownEntityException ex){
				
			}
			
			
			if(e!=null){
				
				// A slash after the first character marks a "sequence/feature" label.
				if(values[i].indexOf("/")>0){
				
					GeomFeature geomFeature = (GeomFeature)e.getContainer();
					GeomSequence seq = geomFeature.getSequence();
					values[i] = new StringBuilder("#").append(geomFeature.getDisplayString()).append(", ").append(seq.label()).toString();
				}
				else
					values[i] = new StringBuilder("#").append(e.getDisplayString()).toString();
			}else
				values[i] = new StringBuilder("#").append(values[i]).toString();
		}
		
		return values;
	}

	/**
	 * Static so it can run in the super call before any field is set. A null entity yields a null
	 * list.
	 */
	public static ModelEntityList<?> getEntityList(ModelEntity e){
		
		if(e==null)
			return null;
		
		Model model = e.getModel();
		ModelEntityList list;
		if(e instanceof MeshSequence)
			list = model.mesh();
		else if(e instanceof GeomSequence)
			list = (ModelEntityList)model.geom();
		else
			throw new RuntimeException("Unexpected sequence");
		
		return list;
	}
	
	public String[] describeValid() {

		if(entity instanceof GeomSequence)
			return new String[] { "A_reference_to_a_geometry_sequence" };
		if(entity instanceof MeshSequence)
			return new String[] { "A_reference_to_a_mesh" };
		return null;
	}

	public void handleRemove(PropFeature feat, String propname) {
		
		if (!feat.isInitializing())
			feat.set(propname, noneValue);
	}

	/**
	 * The label is split at the first '/': "geom1/wp1" looks up "geom1", then returns the geometry
	 * of its feature "wp1". The full label, or for a plain label the entity's tag, must be in the
	 * allowed list, or UnknownEntityException is thrown.
	 */
	public ModelEntity resolveEntity(String label) {
	
		String geomSeqFeatLabel = null;
		
		if(label.contains("/")){
		
			geomSeqFeatLabel = label.substring(label.indexOf('/')+1);
			
			label = label.substring(0, label.indexOf('/'));
		}
		
		ModelEntity entity = resolveEntityList().get(label);
		
		if(geomSeqFeatLabel != null && entity instanceof GeomSequence){
			entity = ((GeomSequence)entity).feature(geomSeqFeatLabel).geom();
			
			if(!ArrayUtil.contains(getAllowedValues(), label + "/" + geomSeqFeatLabel))
				throw new UnknownEntityException("Invalid_sequence_reference");
		}
		else if(!ArrayUtil.contains(getAllowedValues(), entity.tag()))
			throw new UnknownEntityException("Invalid_sequence_reference");
		return entity;
	}

}
