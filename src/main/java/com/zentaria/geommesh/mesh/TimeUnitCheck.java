/*
 * Checks time-valued properties against the time unit of the solution a feature refers to, and
 * falls back to the base time dimension and unit when no such unit is found. lookupTimeUnit
 * provides that unit and is re-run on every call. As a result, the converter's forced unit, getDim
 * and getBaseUnit follow changes to the feature's solution setting.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.dbimodel.SolutionInfo;
import com.zentaria.model.util.ForcedUnitConverter;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;
import com.zentaria.util.methods.BaseDimensions;

public class TimeUnitCheck extends UnitCheck {

	private final IUnitConverter unitConverter;
	private final PropFeature feature;
	
	public TimeUnitCheck(PropFeature feature) {
		super(BaseDimensions.time(), null, feature);
		this.feature = feature;
		// With a null feature no converter is made, but getDim never reaches conversion then,
		// because lookupTimeUnit returns null.
		this.unitConverter = (feature == null ? null : new ForcedUnitConverter(feature.getModel(), null, "timeunit", null) {
			@Override
			protected String[] getForcedUnits() {
				String unit = lookupTimeUnit(feature);
				if(unit==null){
					return new String[0]; // no valid units
				}
				return new String[] {unit};
			}
		});
	}

	public int[] getDim() {
		String unit = lookupTimeUnit(feature);
		if (unit!=null) {
			try {
				// Gets the dimension of one unit of the solution's time unit; a conversion error
				// is swallowed and the base time dimension returned instead.
				return getUnitConverter().getDimension("1["+unit+"]",0);
			} catch (FlException ex) {
			}
		}

		return BaseDimensions.time();
	}

	public IUnitConverter getUnitConverter() {
		return unitConverter;
	}

	@Override
	public String getBaseUnit() {
		String unit = lookupTimeUnit(feature);
		if (unit!=null) {
			return unit;
		}

		return super.getBaseUnit();
	}

	/**
	 * Returns the time unit used in the associated {@link PropFeature} from the solver of the feature.
	 * Returns null if the solver has not been set or it can not be found.
	 */
	public static String lookupTimeUnit(PropFeature feature) {
		if (feature == null || feature.getOperation().getPropSet() == null) {
			return null;
		}

		String solStr = feature.getString("solution");
		// A solution setting of "none" means no solution time unit applies.
		if ("none".equals(solStr)) {
			return null;
		}
		SolutionInfo solInfo = feature.getModel().sol(solStr).getSolutioninfo();
		if (solInfo == null)
			return null;

		// Only the first split level unit is taken as the time unit; an empty array yields null.
		String[] units = solInfo.getSplitLevelUnits();
		return (units.length > 0 ? units[0] : null);
	}

	public static double getSIFactor2(PropFeature feature) {
		String timeUnit = lookupTimeUnit(feature);
		// Gets the factor from the converter of the property set's "t" property; the feature must
		// be non-null, and a null time unit is passed along unchanged.
		return feature.getOperation().getPropSet().getFromAllProperty("t").getUnitConverter().getSIFactor(timeUnit);
	}
}
