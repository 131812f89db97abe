/*
 * Lists the model's active global expressions as the choices for a property that refers to several
 * of them. getAllowedValues and getAllowedEntities apply the same isGlobal filter, returning tags
 * and entities respectively.
 */
package com.zentaria.geommesh;

import com.zentaria.model.dbimodel.Expr;
import com.zentaria.model.dbimodel.ExprList;
import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.operations.ReferenceArrayPropCheck;
import com.zentaria.util.classes.FlStringList;

import java.util.ArrayList;
import java.util.List;

public class GlobalVariableCheck extends ReferenceArrayPropCheck {

	public GlobalVariableCheck(PropFeature feature, ExprList list){
		
		super(feature, list);
		
	}
	
	/**
	 * Looks up each label directly in the list without checking it against the allowed values.
	 */
	public List<ModelEntity> resolveEntities(String[] labels) {
		
		List<ModelEntity> list = new ArrayList<ModelEntity>();
		for (int i=0; i<labels.length; i++)
			list.add(resolveEntityList().get(labels[i]));

		return list;
		
	}
	
	public String[] describeValid(){
		
		return new String[]{"A_reference_to_global_variables"};
		
	}
	
	/**
	 * The default is no reference at all.
	 */
	public String[] getDefaultValue() {
		return new String[0];
	}
	
	public String[] getAllowedValues(){
		
		FlStringList list = new FlStringList();
		
		for( Expr var : ((ExprList) resolveEntityList()).getActiveList() )
			if( var.selection().isGlobal() )
				list.add(var.tag());
			
		return list.toArray();
		
	}
	
	public List<ModelEntity> getAllowedEntities(){
		
		List<ModelEntity> list = new ArrayList<ModelEntity>(resolveEntityList().size());
		
		for( Expr var : ((ExprList) resolveEntityList()).getActiveList() )
			if( var.selection().isGlobal() )
				list.add(var);
			
		return list;
		
	}
	
}
