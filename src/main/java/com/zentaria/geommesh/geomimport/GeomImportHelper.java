/*
 * Imports ECAD geometry into a geometry feature and provides the unit helpers the import settings
 * need. importGeometry checks the license and opens the file through the filter that matches its
 * type. It then calls run() on a GeomImportTask, copies the task's warnings onto the feature as
 * numbered problem entries and returns the task's geoms. openTable reads only the file header and
 * passes the length units and the net and other names back through arrays the caller supplies. The
 * length-property helpers scale plain numbers by the factor of the file unit, and
 * formatValuesWithUnit turns numbers back into strings with a unit for display.
 */
package com.zentaria.geommesh.geomimport;

import com.zentaria.ecad.CoordinateWarning;
import com.zentaria.ecad.ECADFile;
import com.zentaria.ecad.ECADGeomBuilder;
import com.zentaria.ecad.ECADNetFile;
import com.zentaria.ecad.ECADTable;
import com.zentaria.ecad.common.CommonNetFile;
import com.zentaria.model.applapi.UnitConverter;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.ModelNode;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativeutil.license.LicenseManager;
import com.zentaria.nativeutil.parser.ParseUtil;
import com.zentaria.util.classes.FlFileTypes;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;
import com.zentaria.util.methods.ArrayUtil;
import com.zentaria.util.methods.FlNumberUtil;
import com.zentaria.util.methods.StringArrayOps;

import java.io.File;

public class GeomImportHelper
{
	public static Geom[] importGeometry(final double[] height, final double[] elevation, final String[] layername, final File fileName, final ECADFile.ECADProperties ecadProps, final GeomFeature feature, final GeomImport.Output out) {
		LicenseManager.check(GeomImport.ECADLicenseRequirement);
		final GeomSequence gs = feature.getSequence();
		final UnitConverter uc = getUnitConverter(gs);
		final int sDim = gs.getSDim();
		final ECADFile ecadFile = ECADFile.create(FlFileTypes.getFilter(fileName, ECADGeomBuilder.getFileFilters()).getType(), fileName, ecadProps, sDim, uc);
		final GeomImportTask gt = new GeomImportTask(ecadFile, gs, height, elevation, layername, out);
		// The task's getters are read right after run(), so they depend on execute having filled
		// geoms, layerNames and coordWarnings.
		gt.run();
		final String[] layerNames = gt.getLayerNames();
		// k is declared outside the loop so one counter numbers both kinds of warning: two text
		// warnings and one coordinate warning become warning1, warning2 and warning3.
		int k;
		for (k = 0; k < layerNames.length; ++k) {
			feature.problem().create("warning" + (k + 1), "GeomWarning").set("message", layerNames[k]);
		}
		for (final CoordinateWarning crdw : gt.getCoordWarnings()) {
			final PropFeature warn = feature.problem().create("warning" + (k + 1), "GeomWarningCrd").set("message", crdw.getMessage());
			if (crdw.getX().length > 0) {
				// Each row has sDim entries; x and y are always filled, and z is filled only when
				// sDim > 2.
				final double[][] coords = new double[crdw.getX().length][sDim];
				for (int l = 0; l < crdw.getX().length; ++l) {
					coords[l][0] = crdw.getX()[l];
					coords[l][1] = crdw.getY()[l];
					if (sDim > 2) {
						coords[l][2] = crdw.getZ()[l];
					}
				}
				warn.set("coordlist", coords);
			}
			// The for-each loop does not advance k, so it is stepped here to keep the warning
			// names distinct.
			++k;
		}
		return gt.geoms;
	}
	
	/**
	 * ulen and names are output arrays and need at least two slots each: ulen[0] is the length
	 * unit and ulen[1] the display unit, names[0] holds the net names and names[1] the other
	 * names.
	 */
	public static ECADTable openTable(final File fileName, final GeomSequence gs, final String[] ulen, final String[][] names, final boolean margin) {
		final ECADFile.ECADProperties props = new ECADFile.ECADProperties(margin);
		final ECADFile ecadFile = ECADFile.create(FlFileTypes.getFilter(fileName, ECADGeomBuilder.getFileFilters()).getType(), fileName, props, gs.getSDim(), getUnitConverter(gs));
		ecadFile.readHeader();
		// The file's metric scale is matched to a unit name, and the file's own unit name is used
		// when no name matches.
		ulen[0] = ((UnitConverter)gs.getConverter()).lengthUnitFromMetricScale(ecadFile.metricScale);
		if (ulen[0] == null) {
			ulen[0] = ecadFile.getUnitName();
		}
		// A mil file is shown in inches, so ulen[1] differs from ulen[0] only in this case.
		if (ulen[0].equals("mil")) {
			ulen[1] = "in";
		}
		else {
			ulen[1] = ulen[0];
		}
		if (ecadFile instanceof CommonNetFile) {
			final CommonNetFile commonFile = (CommonNetFile)ecadFile;
			names[0] = commonFile.getNetNames();
			if (names[0] != null) {
				// One empty-string entry is appended, so {"GND","VCC"} becomes {"GND","VCC",""}; a
				// null list stays null.
				names[0] = ArrayUtil.concat(names[0], new String[] { "" });
			}
			names[1] = commonFile.getOtherNames();
		}
		else if (ecadFile instanceof ECADNetFile) {
			final ECADNetFile netFile = (ECADNetFile)ecadFile;
			names[0] = netFile.getNetNames();
			if (names[0] != null) {
				names[0] = ArrayUtil.concat(names[0], new String[] { "" });
			}
			names[1] = netFile.getOtherNames();
		}
		else {
			names[0] = new String[0];
			names[1] = new String[0];
		}
		final ECADTable table = ecadFile.getTable();
		// A missing table is an error only when the reader reported an unknown element; otherwise
		// null is returned to the caller.
		if (table == null) {
			final String elem = ecadFile.getUnknownElement();
			if (elem != null) {
				throw new FlException("Unknown_XML_element_X#" + elem);
			}
		}
		return table;
	}
	
	/**
	 * A zero value is returned unchanged before any unit lookup. Otherwise the value is multiplied
	 * by the SI factor of one file unit, but only when the stored expression's dimension is not
	 * consistent with length, such as a bare number. If that factor is 0.001, a bare 2 becomes
	 * 0.002.
	 */
	public static double getLengthProperty(final GeomFeature feat, final String name) {
		double value = feat.getDouble(name);
		if (value == 0.0) {
			return value;
		}
		String unit = feat.getString("fileunit");
		// A blank fileunit falls back to the sequence's length unit.
		if (unit.trim().length() == 0) {
			unit = feat.getSequence().lengthUnit();
		}
		final IUnitConverter uc = feat.getSequence().getConverter();
		final String siExpression = StringArrayOps.toSIExpression("1[" + unit + "]", uc, new boolean[] { true });
		final double factor = ParseUtil.parseDouble(siExpression);
		if (!uc.isConsistent(uc.getDimension("1[" + unit + "]", 0), uc.getDimension("{" + feat.getString(name) + "}", 0), false)) {
			value *= factor;
		}
		return value;
	}
	
	/**
	 * Works like getLengthProperty for each element: zeros are skipped, and so is any entry whose
	 * expression already has a length dimension. The loop runs over the units array, and the file
	 * unit's dimension is computed once.
	 */
	public static double[] getLengthArrayProperty(final GeomFeature gf, final String name) {
		final double[] values = gf.getDoubleArray(name);
		final String[] units = gf.getStringArray(name);
		String sunit = gf.getString("fileunit");
		if (sunit.trim().length() == 0) {
			sunit = gf.getSequence().lengthUnit();
		}
		final IUnitConverter uc = gf.getSequence().getConverter();
		final String str = StringArrayOps.toSIExpression("1[" + sunit + "]", uc, new boolean[] { true });
		final double factor = ParseUtil.parseDouble(str);
		final int[] dim = uc.getDimension("1[" + sunit + "]", 0);
		for (int i = 0; i < units.length; ++i) {
			if (values[i] != 0.0) {
				if (!uc.isConsistent(dim, uc.getDimension("{" + units[i] + "}", 0), false)) {
					values[i] *= factor;
				}
			}
		}
		return values;
	}
	
	/**
	 * The scale is the factor of scaleStr (1 when blank) divided by the factor of fileUnit. For
	 * example, factors of 1 and 0.001 make 0.0025 print as 2.5. The unit suffix is left off when
	 * the file unit equals the model unit, and for values that format as "0".
	 */
	public static String[] formatValuesWithUnit(final String modelLengthUnit, final String fileUnit, final IUnitConverter uc, final double[] values, final String scaleStr) {
		final String[] valuesFormatted = new String[values.length];
		final String unit = modelLengthUnit.equals(fileUnit) ? "" : fileUnit;
		double scale = scaleStr.trim().isEmpty() ? 1.0 : uc.convertUnit(scaleStr)[1];
		if (!fileUnit.isEmpty()) {
			scale /= uc.convertUnit(fileUnit)[1];
		}
		for (int i = 0; i < valuesFormatted.length; ++i) {
			valuesFormatted[i] = FlNumberUtil.formatNumber(values[i] * scale, 5, 1.0E-10);
			if (!unit.isEmpty() && !"0".equals(valuesFormatted[i])) {
				valuesFormatted[i] = valuesFormatted[i] + "[" + unit + "]";
			}
		}
		return valuesFormatted;
	}
	
	/**
	 * The parent model's converter takes precedence, and the sequence's own model is used only
	 * when there is no parent.
	 */
	private static UnitConverter getUnitConverter(final GeomSequence gs) {
		final ModelNode parent = gs.getParentModel();
		if (parent != null) {
			return (UnitConverter)parent.getConverter();
		}
		return (UnitConverter)gs.getModel().getConverter();
	}
}
