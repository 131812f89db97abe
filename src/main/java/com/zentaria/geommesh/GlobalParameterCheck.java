/*
 * Offers the model's parameter names, preceded by "0", as the choices for a mesh feature's update
 * condition. The stored condition is appended to the list if it is not among them, so a previously
 * chosen value stays valid. getDescriptions shows "0" as "None".
 */
package com.zentaria.geommesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.util.methods.ArrayUtil;
import com.zentaria.util.methods.FlStringUtil;

public class GlobalParameterCheck extends PropCheck{

	final MeshFeature feat;
	
	public GlobalParameterCheck(MeshFeature f){
		
		feat = f;
	}
	
	public boolean isValid(String s){
		
		// "none" is accepted only by this single-value check; the array check uses the list alone.
		if("none".equals(s))
			return true;
		
		String[] allowedValues = getAllowedValues();
		return ArrayUtil.contains(allowedValues, s);
	}
	
	public boolean isValid(String[] s_array){
		
		String[] allowedValues = getAllowedValues();
		for(String s : s_array){
		
			if(!ArrayUtil.contains(allowedValues, s))
				return false;
		}
		
		return true;
	}	
	
	/**
	 * Every numeric value is accepted.
	 */
	public boolean isValid(double d){
		
		return true;
	}
	
	public String[] getAllowedValues(){
		
		String[] varNames = feat.getModel().param().varnames();
		varNames = FlStringUtil.merge(new String[]{"0"}, varNames);
		
		// keep the current update condition selectable even if it is no longer a parameter
		String cond = feat.getString("updatecondition");
		// For example, if the stored condition is "p1" and no parameter named "p1" exists, the
		// result ends with "p1".
		boolean missing = true;
		for(String name : varNames)
			if(cond.equals(name)){
				missing = false;
				break;		
			}
		
		if(missing){
			
			varNames = FlStringUtil.merge(varNames, new String[]{cond});
		}		
		
		return varNames;
	}
	
	public String[] getDescriptions(){
		
		String[] values = getAllowedValues();
		
		for(int i=0; i<values.length; i++)
			if("0".equals(values[i]))
				values[i] = "None";
			else
				values[i] = "#" + values[i];
		
		return values;
	}
	
	public String[] describeValid(){
		
		return new String[]{"A_global_parameter"};
	}
	
}
