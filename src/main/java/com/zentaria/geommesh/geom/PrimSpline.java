/*
 * Models a planar curve as a chain of cubic Bezier segments stored in one control-point table.
 * Neighbouring segments share an endpoint row, so n segments use 3n+1 rows, and a parallel string
 * array holds one tangent-continuity flag per row. createPropSet builds the editable table, and
 * doExecutePrimitive checks it and turns each four-row window into a rational Bezier before
 * composing the pieces. handlePropertyEvent reacts to edits by reapplying smoothing through
 * smoothSegment and the Keep strategies, which rewrite handle rows as symbolic expressions. The
 * updatingProps flag marks writes made by this class itself so that their events skip that logic.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.dbimodel.PropValue;
import com.zentaria.model.operations.CompositeCurveComponent;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.util.EventWrapper;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom2;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.DoubleMatrixProp;
import com.zentaria.nativeutil.properties.InvalidPropertyValueException;
import com.zentaria.nativeutil.properties.MultiChoiceProp;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.PropValueContext;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.nativeutil.properties.TableCell;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.util.classes.AuxEntityCount;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.ArrayUtil;
import com.zentaria.util.methods.StringArrayOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/* Curve made of cubic Bezier segments given by control points */
public class PrimSpline extends AbstractCompositeCurveComponent {
	private static final String TYPE_PROP = "type";
	private static final String CONTROL_PROP = "control";
	private static final String SMOOTH_PROP = "smooth";
	private static final String OBJECT_TYPE_LABEL = "Object_type";
	private static final String CONTROL_POINTS_LABEL = "Control_points";
	private static final String TANGENT_CONTINUITY_LABEL = "Tangent_continuity";
	private static final String SOLID_VALUE = "solid";
	private static final String CURVE_VALUE = "curve";
	private static final String ON_VALUE = "on";
	private static final String OFF_VALUE = "off";
	private static final String SOLID_LABEL = "Solid[geometric]";
	private static final String CURVE_LABEL = "Curve";
	private static final int STRIDE = 3;
	private static final int COORD_DIM = 2;
	/**
	 * Set to true only around property writes made by this class, so handlePropertyEvent ignores
	 * the events those writes raise instead of re-smoothing recursively.
	 */
	private transient volatile boolean updatingProps;
	/**
	 * Receives the segment end vertices, every third row, on each execution and control edit, and
	 * registers its own properties into the prop set built here.
	 */
	private transient volatile SegmentIdProps stateTracker;

	public PrimSpline(final String s_Tag) {
		super(s_Tag);
		this.updatingProps = false;
		this.stateTracker = new SegmentIdProps(true);
	}

	@Override
	public PropSet createPropSet(final IGeomOperation.SequenceInfo sequenceInfo) {
		// Adds three properties: the object type (defaults to curve), the hidden smooth flags and
		// the control matrix. The smooth flags are shown only as column 2 of the control table.
		final PropSet propSet = super.createPropSet(sequenceInfo);
		final PropChoices sp2PropChoices = new PropChoices(new String[] { "solid", "curve" },
				new String[] { "Solid[geometric]", "Curve" });
		propSet.registerProp(new StringProp(PrimSpline.TYPE_PROP, "Object_type", "curve", sp2PropChoices));
		final PropChoices sp3PropChoices = new PropChoices(new String[] { "on", "off" }, new String[] { "on", "off" });
		final MultiChoiceProp v2 = new MultiChoiceProp(PrimSpline.SMOOTH_PROP, "Tangent_continuity",
				new String[0], "off", sp3PropChoices);
		v2.annotate().hidden().embeddedInTable();
		propSet.registerProp(v2);
		final UnitCheck unitCheck = new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), sequenceInfo.uConv,
				this.feature);
		// Starts as a 0x2 matrix whose entries are checked against the length dimension, so each
		// row is an (x, y) point in the sequence's length unit.
		final DoubleMatrixProp doubleMatrixProp = new DoubleMatrixProp(PrimSpline.CONTROL_PROP,
				PrimSpline.CONTROL_POINTS_LABEL, new double[0][2], unitCheck);
		final String[] array5 = { "x", "y", PrimSpline.TANGENT_CONTINUITY_LABEL };
		final PropAnnotationInfo.TableInfo tableInfo5 = new PropAnnotationInfo.TableInfo(array5);
		// The first two columns get the length unit appended and are named from the coordinate
		// names. The third keeps its literal header; see TableHeaderProvider.getHeaders.
		final boolean[] array6 = { true, true, false };
		final boolean[] array7 = { true, true, false };
		final PropAnnotationInfo.TableInfo d2 = tableInfo5
				.setHeaderProvider(new TableHeaderProvider(array5, array6, array7))
				.mapColumns(PrimSpline.CONTROL_PROP, new int[] { 0, 1 })
				.mapColumns(PrimSpline.SMOOTH_PROP, new int[] { 2 }).setPreferredHeight(500)
				.setColumnWidths(new int[] { 60, 60, 30 })
				.setColumnsEditable(new boolean[] { true, true, true })
				.setColumnsResizable(new boolean[] { true, true, true }).setMinRows(1)
				.setColumnsVisible(new boolean[] { true, true, true }).setAddRowsEnabled(true)
				.bindProperty(doubleMatrixProp, propSet.getPropSet())
				.setChoiceColumns(new boolean[] { false, false, true })
				.setCellDisabledChecker(new PropAnnotationInfo.TableInfo.CellDisabledChecker() {
					// tangent continuity can only be set at inner segment end points
					@Override
					public boolean isCellDisabled(final int n, final int n2, final TableCell tableCell) {
						// Row n, column n2. For example, rows 3 and 6 stay editable, while rows 0,
						// 1, 2, 4 and 5 are greyed out.
						return n2 == 2 && (n == 0 || n % 3 != 0);
					}
				}).setCellValueAccessor(new SmoothValueFixer(this));
		doubleMatrixProp.annotate().setTableInfo(d2.setCellIcons(new String[][] {
				{ null, null, "square.png" }, { null, null, "analysis_case_solve.png" } })).fullWidth().setLabel("");
		propSet.registerProp(doubleMatrixProp);
		this.stateTracker.registerProps(propSet);
		return propSet;
	}

	/**
	 * Row j*3 starts segment j, and segments overlap by one row. With 7 rows this gives segments
	 * 0-3 and 3-6. Integer division ignores any leftover rows, so the caller must first make sure
	 * the count is 3k+1.
	 */
	private Geom buildSegmentGeom(final double[][] array) {
		final ArrayList<Geom> list = new ArrayList<Geom>();
		int i = 0;
		final int n = array.length / 3;
		for (int j = 0; j < n; ++j) {
			// each segment: four control points with unit weights
			final double[][] array2 = new double[4][3];
			for (int k = 0; k <= 3; ++k) {
				for (int l = 0; l < 2; ++l) {
					array2[k][l] = array[k + i][l];
				}
				array2[k][2] = 1.0;
			}
			final int length = array2.length;
			// Always true here because each window has four rows.
			if (length > 1) {
				boolean b = true;
				// b is true when the first handle sits exactly on the segment's start point. b2 is
				// true when the last handle sits on its end point. Either case leaves the segment
				// without a tangent direction at that end.
				for (int n2 = 0; b && n2 < 2; ++n2) {
					b = (array2[0][n2] == array2[1][n2]);
				}
				boolean b2 = true;
				for (int n3 = 0; b2 && n3 < 2; ++n3) {
					b2 = (array2[length - 2][n3] == array2[length - 1][n3]);
				}
				if (b || b2) {
					final FlException ex = new FlException("Coinciding_control_points");
					// The segment number reported is 1-based.
					ex.addParameterPair("Segment", String.valueOf(j + 1));
					throw ex;
				}
				list.add(Geom.rationalBezier(array2));
			}
			i += 3;
		}
		// Passes 2 instead of 1 as the third compose argument only when the type is "solid" and
		// the control points form a closed loop.
		final int n4 = (this.feature.getString(PrimSpline.TYPE_PROP).equals("solid") && isClosed(array)) ? 2 : 1;
		return Geom.compose(list.toArray(new Geom[list.size()]), 2, n4, new GeomBuildOptions(),
				new GeomBuildOptions());
	}

	/**
	 * Builds a single clamped cubic B-spline over the same rows. The knot vector has rows+4
	 * entries. With 7 rows (2 segments) the step is 0.5 and the knots are
	 * 0,0,0,0,0.5,0.5,0.5,1,1,1,1. Each interior value is repeated three times so that the spline
	 * passes through the segment end rows.
	 */
	private Geom buildSplineGeom(final double[][] array) {
		final double[] array2 = new double[array.length + 3 + 1];
		final double n = 1.0 / (array.length / 3);
		for (int i = 0; i <= 3; ++i) {
			array2[i] = 0.0;
		}
		int j = 4;
		int n2 = 1;
		// j advances by three rows per segment boundary. n2*n gives the parameter value of that
		// boundary.
		while (j < array.length) {
			for (int k = 0; k < 3; ++k) {
				array2[j + k] = n2 * n;
			}
			j += 3;
			++n2;
		}
		for (int l = array.length; l < array2.length; ++l) {
			array2[l] = 1.0;
		}
		// Unlike buildSegmentGeom, this reads the type with a null check before comparing it to
		// "solid".
		final Geom spline = Geom2.bspline(3, array2, array, new double[] { 0.0, 0.0 }, 0.0, false);
		final String string = this.feature.getString(PrimSpline.TYPE_PROP);
		if (string != null && string.equals("solid") && isClosed(array)) {
			return Geom.compose(new Geom[] { spline }, 2, 2, new GeomBuildOptions(), new GeomBuildOptions());
		}
		return spline;
	}

	@Override
	public Geom doExecutePrimitive() {
		final double[][] controlMatrix = this.getControlMatrix();
		final String[] smoothFlags = this.getSmoothFlags();
		// Each control row needs exactly one smooth flag.
		if (controlMatrix.length != smoothFlags.length) {
			throw new FlException("Incorrect_number_of_smooth_points");
		}
		// Despite its name, isValidControlCount returns true when the count is not of the form
		// 3k+1 with at least 4 rows. That case is rejected here.
		if (this.isValidControlCount(controlMatrix)) {
			throw new FlException("Incorrect_number_of_control_points");
		}
		// Passes false where handlePropertyEvent passes true for the same update.
		this.stateTracker.updateSegments(this.feature, this.extractVertices(controlMatrix), false);
		return this.buildSegmentGeom(controlMatrix);
	}

	@Override
	public int[][] createOutputAssoc(final Geom[] array, final int[][] array2,
			final List<GeomFeatureList> list) {
		assert array.length == 1;
		// A single output geometry is expected. Its entity keys become the only row of the
		// association table, which is also passed on for the feature-list update.
		final int[][] array3 = { this.getEntityKey(array[0]) };
		SegmentIdProps.applyGeomUpdate(this.feature, this.geomSequence, array, array3, list);
		return array3;
	}

	/**
	 * Builds expression text, not numbers, so table entries keep any parameters they refer to. For
	 * example, plus("a", "b") gives "a+(b)". The second operand is always bracketed to keep
	 * operator precedence.
	 */
	static String plus(final String s, final String s2) {
		return String.valueOf(s) + "+" + parenthesize(s2);
	}

	static String minus(final String s, final String s2) {
		return String.valueOf(s) + "-" + parenthesize(s2);
	}

	/**
	 * The factor comes first. For example, times("x", 2.0) gives "2.0*(x)".
	 */
	static String times(final String s, final double a) {
		return String.valueOf(a) + "*" + parenthesize(s);
	}

	private static String parenthesize(final String s) {
		return "(" + s + ")";
	}

	/**
	 * Reapplies symmetric (Keep.NONE) smoothing at every vertex flagged "on". Returns true if any
	 * vertex was rewritten. A table that cannot be read or has a bad layout yields false instead
	 * of an exception.
	 */
	boolean hasSmoothedSegments() {
		double[][] controlMatrix;
		try {
			controlMatrix = this.getControlMatrix();
		} catch (FlException ex) {
			return false;
		}
		final String[] smoothFlags = this.getSmoothFlags();
		if (controlMatrix.length != smoothFlags.length || this.isValidControlCount(controlMatrix)) {
			return false;
		}
		final boolean[] parseSmoothFlags = this.parseSmoothFlags(smoothFlags);
		boolean b = false;
		for (int i = 0; i < parseSmoothFlags.length; ++i) {
			if (parseSmoothFlags[i]) {
				b = (this.smoothSegment(i, Keep.NONE) || b);
			}
		}
		return b;
	}

	/**
	 * array holds the control matrix before the edit, and the current matrix holds it after. At
	 * each smooth vertex, the handle the user moved is kept and the other handle is mirrored
	 * through the vertex. The incoming handle is checked first, so if both moved, the incoming one
	 * wins.
	 */
	boolean updateSmoothAfterMove(final double[][] array) {
		double[][] controlMatrix;
		try {
			controlMatrix = this.getControlMatrix();
		} catch (FlException ex) {
			return false;
		}
		final String[] smoothFlags = this.getSmoothFlags();
		if (controlMatrix.length != smoothFlags.length || this.isValidControlCount(controlMatrix)) {
			return false;
		}
		final boolean[] parseSmoothFlags = this.parseSmoothFlags(smoothFlags);
		final double boundingSize = PrimCompositeCurve.boundingSize(controlMatrix);
		boolean b = false;
		for (int i = 0; i < parseSmoothFlags.length; ++i) {
			if (parseSmoothFlags[i]) {
				// pointsCoincide is given the bounding size, presumably so the coincidence test
				// can be scaled to the curve's extent.
				if (!pointsCoincide(array[3 * i + 2], controlMatrix[3 * i + 2], boundingSize)) {
					b = (this.smoothSegment(i, Keep.BEFORE) || b);
				} else {
					// This is the handle after vertex 3i+3. The modulus by rows-1 wraps the last
					// vertex of a closed curve to row 1. For example, with 7 rows and i=1: (3+4+4)
					// % 6 = 5. Wait, that is 3*1+4 = 7, and 7 % 6 = 1.
					final int n = (3 * i + 4) % (controlMatrix.length - 1);
					if (!pointsCoincide(array[n], controlMatrix[n], boundingSize)) {
						b = (this.smoothSegment(i, Keep.AFTER) || b);
					}
				}
			}
		}
		// If the edit has just closed the loop, the flagged end vertex has no previous handle
		// state to compare, so both handles are set symmetrically.
		if (parseSmoothFlags[parseSmoothFlags.length - 1] && isClosed(controlMatrix) && !isClosed(array)) {
			b = this.smoothSegment(parseSmoothFlags.length - 1, Keep.NONE);
		}
		return b;
	}

	/**
	 * Entry n is the flag of row 3(n+1), the end vertex of segment n. The last entry belongs to
	 * the final row, which matters only for closed curves. With 7 rows, entries 0 and 1 read rows
	 * 3 and 6.
	 */
	private boolean[] parseSmoothFlags(final String[] array) {
		final boolean[] array2 = new boolean[array.length / 3];
		int i = 3;
		int n = 0;
		while (i < array.length) {
			array2[n] = array[i].equals("on");
			i += 3;
			++n;
		}
		return array2;
	}

	/**
	 * Enforces the same layout as the table checks: rows 0 to 2 must be "off", and after each
	 * vertex row 3, 6 and so on, the next two rows must be "off". Vertex rows themselves are not
	 * restricted here.
	 */
	private void validateSmoothFlags() {
		final String[] smoothFlags = this.getSmoothFlags();
		int i;
		for (i = 0; i < 3 && i < smoothFlags.length; ++i) {
			if (smoothFlags.length > 0 && !smoothFlags[i].equals("off")) {
				// The reported index is the offending row.
				throw new InvalidPropertyValueException(new FlException("Invalid_smooth_value_" + "off" + "_expected_at_index_" + "X" + "#" + i));
			}
		}
		while (i < smoothFlags.length) {
			if (!smoothFlags[i].equals("on")) {
				smoothFlags[i].equals("off");
			}
			for (int j = 1; j < 3 && i + j < smoothFlags.length; ++j) {
				if (!smoothFlags[i + j].equals("off")) {
					throw new InvalidPropertyValueException(new FlException("Invalid_smooth_value_" + "off" + "_expected_at_index_" + "X" + "#" + (i + j)));
				}
			}
			i += 3;
		}
	}

	/**
	 * Smooths vertex row 3n+3 using handle rows 3n+2 before it and 3n+4 after it, taken modulo
	 * rows-1. When that wraps back to the start on an open curve, there is no following handle and
	 * false is returned. Throws if either handle nearly coincides with the vertex, because a
	 * tangent direction then cannot be derived.
	 */
	boolean smoothSegment(final int n, final Keep keep) {
		final double[][] controlMatrix = this.getControlMatrix();
		final int n2 = 2 + 3 * n;
		final int n3 = n2 + 1;
		final int n4 = (n3 + 1) % (controlMatrix.length - 1);
		if (n4 < n3 && !isClosed(controlMatrix)) {
			return false;
		}
		final double[] array = controlMatrix[n2];
		final double[] array2 = controlMatrix[n4];
		final double norm = ArrayUtil.distance(array, controlMatrix[n3]);
		final double norm2 = ArrayUtil.distance(array2, controlMatrix[n3]);
		final double boundingSize = PrimCompositeCurve.boundingSize(controlMatrix);
		// The tolerance is relative. For example, a bounding size of 10 makes any handle closer
		// than 1e-11 count as too close.
		if (norm2 < 1.0E-12 * boundingSize || norm < 1.0E-12 * boundingSize) {
			throw new FlException("Control_points_too_close");
		}
		// The replacement is built from the text entries, not the evaluated numbers, so
		// expressions and parameters carry into the new handles.
		final String[][] stringMatrix = this.feature.getStringMatrix(PrimSpline.CONTROL_PROP);
		final String[] array3 = stringMatrix[n3];
		final String[][] buildReplacement = keep.buildReplacement(stringMatrix[n2], array3, stringMatrix[n4]);
		// The flag stays set while both rows are written, so each setIndex event bypasses
		// handlePropertyEvent's smoothing.
		this.updatingProps = true;
		// BEFORE keeps the incoming handle, so only the outgoing row is written. AFTER is the
		// reverse, and NONE writes both rows.
		if (keep != Keep.BEFORE) {
			this.feature.setIndex(PrimSpline.CONTROL_PROP, buildReplacement[0], n2);
		}
		if (keep != Keep.AFTER) {
			this.feature.setIndex(PrimSpline.CONTROL_PROP, buildReplacement[1], n4);
		}
		this.updatingProps = false;
		return true;
	}

	private boolean isValidControlCount(final double[][] array) {
		return array.length < 3 || array.length % 3 != 1;
	}

	@Override
	public void handlePropertyEvent(final EventWrapper eventWrapper, final Object o, final Object o2) {
		// Writes made by this class while the flag is set fall straight through to the superclass.
		if (!this.updatingProps) {
			final String propName = eventWrapper.getPropName();
			if (propName.equals(PrimSpline.SMOOTH_PROP)) {
				this.validateSmoothFlags();
				// A changed flag set is validated first. An invalid layout throws before any
				// handle is rewritten. The return value is not used.
				this.hasSmoothedSegments();
			} else if (propName.equals(PrimSpline.CONTROL_PROP)) {
				try {
					final PropValue propValue = (PropValue) eventWrapper.getOldValue();
					final PropValue propValue2 = (PropValue) eventWrapper.getNewValue();
					final double[][] doubleMatrixValue = propValue.getDoubleMatrixValue();
					final double[][] doubleMatrixValue2 = propValue2.getDoubleMatrixValue();
					// A point move keeps the row count, so old and new rows can be paired. When
					// rows are added or removed, the handle-preservation step is skipped.
					if (doubleMatrixValue != null && doubleMatrixValue2 != null
							&& doubleMatrixValue.length == doubleMatrixValue2.length) {
						this.updateSmoothAfterMove(doubleMatrixValue);
					}
					this.stateTracker.updateSegments(this.feature, this.extractVertices(this.getControlMatrix()),
							true);
					final PrimCompositeCurve composite = getComposite();
					if (composite != null) {
						// The owning composite is notified twice, first with false and then with
						// true, after the segment tracker has been refreshed.
						composite.componentChanged(this.feature.getTag(), false);
						composite.componentChanged(this.feature.getTag(), true);
					}
				} catch (FlException ex) {
				}
			}
		}
		super.handlePropertyEvent(eventWrapper, o, o2);
	}

	@Override
	public List<FeatureGroupInfo> getGUIGroupInfoList() {
		// The smooth property gets no group of its own; it is edited only through the control
		// table.
		final ArrayList<FeatureGroupInfo> list = new ArrayList<FeatureGroupInfo>(3);
		list.add(new FeatureGroupInfo("Object_type", true, true, new String[] { PrimSpline.TYPE_PROP }));
		list.add(
				new FeatureGroupInfo("Control_points", true, true, new String[] { PrimSpline.CONTROL_PROP }));
		return list;
	}

	@Override
	public boolean moveObjectsByTransformingProps(final double[] array, final boolean b) {
		// When b is true the method changes nothing and still reports success.
		if (!b) {
			final String[][] stringMatrix = this.feature.getStringMatrix(PrimSpline.CONTROL_PROP);
			final double[][] controlMatrix = this.getControlMatrix();
			for (int i = 0; i < stringMatrix.length; ++i) {
				for (int j = 0; j < stringMatrix[i].length; ++j) {
					// Each entry is rewritten by scaleExpression with factor 1 and offset
					// array[j]. Only the x or y column j is shifted, and expressions stay
					// symbolic.
					stringMatrix[i][j] = scaleExpression(stringMatrix[i][j], controlMatrix[i][j], 1.0, array[j]);
				}
			}
			this.feature.set(PrimSpline.CONTROL_PROP, stringMatrix);
			return true;
		}
		return true;
	}

	@Override
	public boolean scaleObjectsByTransformingProps(final double[] array, final boolean b, final double[] array2,
			final boolean b2) {
		// When b2 is true the method changes nothing and still reports success.
		if (!b2) {
			final String[][] stringMatrix = this.feature.getStringMatrix(PrimSpline.CONTROL_PROP);
			final double[][] controlMatrix = this.getControlMatrix();
			for (int i = 0; i < stringMatrix.length; ++i) {
				for (int j = 0; j < stringMatrix[i].length; ++j) {
					// Scaling about centre c by factor s maps x to s*x + c*(1-s). The offset
					// argument is therefore array2[j]*(1-array[j]). For example, with s=2 and c=1,
					// x=3 becomes 5.
					stringMatrix[i][j] = scaleExpression(stringMatrix[i][j], controlMatrix[i][j], array[j],
							array2[j] * (1.0 - array[j]));
				}
			}
			this.feature.set(PrimSpline.CONTROL_PROP, stringMatrix);
			return true;
		}
		return true;
	}

	/**
	 * Picks rows 0, 3, 6 and so on, the segment end points. With 7 rows this returns rows 0, 3 and
	 * 6. The result shares row arrays with the input rather than copying them.
	 */
	private double[][] extractVertices(final double[][] array) {
		final double[][] array2 = new double[(array.length - 1) / 3 + 1][];
		for (int i = 0; i < array2.length; ++i) {
			array2[i] = array[3 * i];
		}
		return array2;
	}

	@Override
	public double[][] getVertices() {
		return this.extractVertices(this.getControlMatrix());
	}

	private double[][] getControlMatrix() {
		return this.feature.getDoubleMatrix(PrimSpline.CONTROL_PROP);
	}

	private String[] getSmoothFlags() {
		return this.feature.getStringArray(PrimSpline.SMOOTH_PROP);
	}

	public boolean canBeAComponent() {
		return this.feature.getString(PrimSpline.TYPE_PROP).equals("curve");
	}

	@Override
	public double[] getPoint(final boolean b) {
		final double[][] controlMatrix = this.getControlMatrix();
		if (controlMatrix.length < 4) {
			throw new FlException("At_least_two_vertices_are_needed");
		}
		return controlMatrix[b ? (controlMatrix.length - 1) : 0];
	}

	@Override
	public double[] getPointIgnoreCheck(final boolean b) {
		// Reads the raw internal value, and returns NaN coordinates where getPoint would throw.
		final double[][] doubleMatrixValue = this.feature.getPropValueInternal(PrimSpline.CONTROL_PROP)
				.getDoubleMatrixValue();
		if (doubleMatrixValue.length < 4) {
			return new double[] { Double.NaN, Double.NaN };
		}
		return doubleMatrixValue[b ? (doubleMatrixValue.length - 1) : 0];
	}

	@Override
	public boolean movePoint(final double[] array, final boolean b) {
		final double[][] doubleMatrixValue = this.feature.getPropValueInternal(PrimSpline.CONTROL_PROP)
				.getDoubleMatrixValue();
		if (doubleMatrixValue.length < 4) {
			return false;
		}
		if (b) {
			this.feature.setIndex(PrimSpline.CONTROL_PROP, array, doubleMatrixValue.length - 1);
		} else {
			this.feature.setIndex(PrimSpline.CONTROL_PROP, array, 0);
		}
		return true;
	}

	/**
	 * Reverses rows and flags together. With 3k+1 rows, row i maps to 3k-i, so vertex rows stay on
	 * multiples of three and their flags remain valid.
	 */
	@Override
	public void reverse() {
		final double[][] controlMatrix = this.getControlMatrix();
		final double[][] set = new double[controlMatrix.length][];
		for (int i = 0; i < controlMatrix.length; ++i) {
			set[i] = controlMatrix[controlMatrix.length - 1 - i];
		}
		final String[] smoothFlags = this.getSmoothFlags();
		final String[] smoothSet = new String[smoothFlags.length];
		for (int i = 0; i < smoothFlags.length; ++i) {
			smoothSet[i] = smoothFlags[smoothFlags.length - 1 - i];
		}
		// Only the smooth write is suppressed. The control write that follows raises a normal
		// event, so the tracker and composite are refreshed once the flags are already in reversed
		// order.
		this.updatingProps = true;
		this.feature.set(PrimSpline.SMOOTH_PROP, smoothSet);
		this.updatingProps = false;
		this.feature.set(PrimSpline.CONTROL_PROP, set);
	}

	@Override
	public boolean canMergeWithSame() {
		return true;
	}

	public boolean canMergeWithAny() {
		return false;
	}

	@Override
	public int getNumberOfSegments() {
		// For 3k+1 rows this yields k.
		return this.getControlMatrix().length / 3;
	}

	@Override
	public AuxEntityCount getNumAuxEntities() {
		return new AuxEntityCount(0, 0);
	}

	@Override
	public void compositeCurves(final List<CompositeCurveComponent> list, final List<CompositeCurveComponent> list2) {
		int n = 0;
		final double[][] controlMatrix = this.getControlMatrix();
		final int size = list.size();
		final int size2 = list2.size();
		final double[][][] array = new double[size + size2][][];
		int n2 = 0;
		for (final CompositeCurveComponent compositeCurveComponent : list) {
			if (!(compositeCurveComponent instanceof PrimSpline)) {
				throw new FlException("Invalid_curve_component");
			}
			array[n2++] = ((PrimSpline) compositeCurveComponent).getControlMatrix();
		}
		for (final CompositeCurveComponent compositeCurveComponent2 : list2) {
			if (!(compositeCurveComponent2 instanceof PrimSpline)) {
				throw new FlException("Invalid_curve_component");
			}
			array[n2++] = ((PrimSpline) compositeCurveComponent2).getControlMatrix();
		}
		int n3 = controlMatrix.length;
		for (int i = 0; i < array.length; ++i) {
			n3 += array[i].length - 1;
		}
		final double[][] array2 = new double[n3][];
		int n4 = 0;
		for (int j = 0; j < size; ++j) {
			for (int k = 0; k < array[j].length - 1; ++k) {
				array2[n4++] = array[j][k];
			}
		}
		for (final double[] array3 : controlMatrix) {
			array2[n4++] = array3;
		}
		for (int l = size; l < size + size2; ++l) {
			for (int n5 = 1; n5 < array[l].length; ++n5) {
				array2[n4++] = array[l][n5];
			}
		}
		// Flags are rebuilt to the same length: each curve contributes its inner flags, and every
		// joint and both ends are forced to "off". Smoothing is never switched on across a joint.
		final String[] smoothFlags = this.getSmoothFlags();
		final String[] set = new String[array2.length];
		set[n++] = "off";
		for (final CompositeCurveComponent compositeCurveComponent3 : list) {
			if (!(compositeCurveComponent3 instanceof PrimSpline)) {
				throw new FlException("Invalid_curve_component");
			}
			final String[] smoothFlags2 = ((PrimSpline) compositeCurveComponent3).getSmoothFlags();
			for (int n6 = 1; n6 < smoothFlags2.length - 1; ++n6) {
				set[n++] = smoothFlags2[n6];
			}
			set[n++] = "off";
		}
		for (int n7 = 1; n7 < smoothFlags.length - 1; ++n7) {
			set[n++] = smoothFlags[n7];
		}
		set[n++] = "off";
		for (final CompositeCurveComponent compositeCurveComponent4 : list2) {
			if (!(compositeCurveComponent4 instanceof PrimSpline)) {
				throw new FlException("Invalid_curve_component");
			}
			final String[] smoothFlags3 = ((PrimSpline) compositeCurveComponent4).getSmoothFlags();
			for (int n8 = 1; n8 < smoothFlags3.length - 1; ++n8) {
				set[n++] = smoothFlags3[n8];
			}
			set[n++] = "off";
		}
		this.feature.set(PrimSpline.CONTROL_PROP, array2);
		this.feature.set(PrimSpline.SMOOTH_PROP, set);
	}

	/**
	 * Keeps segments n up to, but not including, n2. If n2 <= n on a closed curve, the range wraps
	 * past the end. For example, with 4 segments, n=3 and n2=1, two segments are kept, taken from
	 * rows 9, 10, 11, 12, 1, 2 and 3. Row 0 is skipped because it repeats row 12.
	 */
	@Override
	public void restrict(final int n, final int n2) {
		final String[][] stringMatrix = this.feature.getStringMatrix(PrimSpline.CONTROL_PROP);
		final String[] smoothFlags = this.getSmoothFlags();
		final int n3 = (n2 <= n) ? (stringMatrix.length / 3 - n + n2) : (n2 - n);
		final String[][] array = new String[n3 * 3 + 1][];
		final String[] array2 = new String[n3 * 3 + 1];
		int n4 = 0;
		int i = n * 3;
		for (int j = 0; j < n3; ++j) {
			for (int n5 = 0; n5 < 3; ++n5, ++n4, ++i) {
				// wrap around on a closed curve, whose first point repeats the last
				if (i == stringMatrix.length) {
					i = 1;
				}
				array[n4] = stringMatrix[i];
				array2[n4] = smoothFlags[i];
			}
		}
		// The loop leaves i on the end row of the last kept segment, which closes the new table at
		// 3k+1 rows.
		array[n4] = stringMatrix[i];
		array2[n4] = smoothFlags[i];
		// The new start row has no previous segment, so its flag must be "off".
		array2[0] = "off";
		this.feature.set(PrimSpline.CONTROL_PROP, array);
		this.feature.set(PrimSpline.SMOOTH_PROP, array2);
	}

	@Override
	public VERTEXMOVED determineIfStartOrEndVertexIsMoved(final String s) {
		return VERTEXMOVED.NONE;
	}

	@Override
	public void prepareForEditingInPlace() {
	}

	/**
	 * Strategies for restoring tangent continuity at a vertex. Each receives the text of the
	 * incoming handle, the vertex and the outgoing handle, and returns the new [incoming,
	 * outgoing] pair, built as expressions and simplified.
	 */
	enum Keep {
		BEFORE {
			@Override
			String[][] buildReplacement(final String[] array, final String[] array2, final String[] array3) {
				final String[][] array4 = new String[2][];
				array4[0] = array;
				array4[1] = new String[] {
						PrimSpline.minus(PrimSpline.times(array2[0], 2.0), array[0]),
						PrimSpline.minus(PrimSpline.times(array2[1], 2.0), array[1]) };
				array4[1] = StringArrayOps.simplify(array4[1]);
				return array4;
			}
		},
		AFTER {
			@Override
			String[][] buildReplacement(final String[] array, final String[] array2, final String[] array3) {
				final String[][] array4 = new String[2][];
				array4[0] = new String[] {
						PrimSpline.minus(PrimSpline.times(array2[0], 2.0), array3[0]),
						PrimSpline.minus(PrimSpline.times(array2[1], 2.0), array3[1]) };
				array4[1] = array3;
				array4[0] = StringArrayOps.simplify(array4[0]);
				return array4;
			}
		},
		NONE {
			@Override
			String[][] buildReplacement(final String[] array, final String[] array2, final String[] array3) {
				final String[][] array4 = new String[2][];
				array4[0] = new String[] {
						PrimSpline.plus(PrimSpline.times(PrimSpline.minus(array[0], array3[0]), 0.5),
								array2[0]),
						PrimSpline.plus(PrimSpline.times(PrimSpline.minus(array[1], array3[1]), 0.5),
								array2[1]) };
				array4[1] = new String[] {
						PrimSpline.plus(PrimSpline.times(PrimSpline.minus(array3[0], array[0]), 0.5),
								array2[0]),
						PrimSpline.plus(PrimSpline.times(PrimSpline.minus(array3[1], array[1]), 0.5),
								array2[1]) };
				array4[0] = StringArrayOps.simplify(array4[0]);
				array4[1] = StringArrayOps.simplify(array4[1]);
				return array4;
			}
		};

		abstract String[][] buildReplacement(final String[] p0, final String[] p1, final String[] p2);
	}

	/**
	 * Builds the table column headers from the sequence's current coordinate names and length
	 * unit. Without a sequence it returns the literal headers.
	 */
	private class TableHeaderProvider implements PropAnnotationInfo.TableInfo.HeaderProvider {
		String[] headers;
		boolean[] appendUnit;
		boolean[] useCoordNames;

		TableHeaderProvider(final String[] headers, final boolean[] appendUnit, final boolean[] useCoordNames) {
			this.headers = headers;
			this.appendUnit = appendUnit;
			this.useCoordNames = useCoordNames;
		}

		@Override
		public String[] getHeaders() {
			if (PrimSpline.this.geomSequence == null) {
				return this.headers;
			}
			final String s = PrimSpline.this.geomSequence.getUnitConverter().useUnitSystems()
					? (" (" + PrimSpline.this.geomSequence.getLengthUnit() + ")") : "";
			final String[] coordNames = PrimSpline.this.getCoordNames();
			final String[] array = new String[this.headers.length];
			for (int i = 0; i < array.length; ++i) {
				// Only columns flagged in useCoordNames take a coordinate name; with the flags set
				// in createPropSet these are columns 0 and 1.
				array[i] = this.useCoordNames[i] ? coordNames[i] : this.headers[i];
				if (this.appendUnit[i]) {
					final String[] array2 = array;
					final int n = i;
					array2[n] += s;
				}
			}
			return array;
		}
	}

	static class SmoothValueFixer implements PropAnnotationInfo.TableInfo.ValueFixer {
		final PrimSpline spline;

		SmoothValueFixer(PrimSpline spline) {
			this.spline = spline;
		}

		/**
		 * Works on the "smooth" column as edited in the table, changing list entries in place. A
		 * null at a vertex row becomes "off", as does any value other than "on" or "off".
		 */
		public void fixValues(PropValueContext vc, LinkedHashMap<String, PropValueContext> pvctxMap, List<String> usedFull, Map<String, List<String>> colMap, List<String[]> tableData, Map<String, List<String[]>> tableColMap) {
			List smoothValues = colMap.get("smooth");

			for (int i = 0; i < smoothValues.size(); i++) {
				String s = (String)smoothValues.get(i);

				// Only every third entry after the first may be "on"; all other entries are forced to "off".
				if ((i == 0) || (i % 3 != 0)) {
					if ((s == null) || (!s.equals("off"))) {
						smoothValues.set(i, "off");
					}
				}
				else if ((s == null) || ((!s.equals("on")) && (!s.equals("off")))) {
					smoothValues.set(i, "off");
				}
			}
		}
	}
}
