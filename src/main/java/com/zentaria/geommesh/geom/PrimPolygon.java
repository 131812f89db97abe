/*
 * Builds a 2D or 3D polyline or polygon from the rows of a coordinate table property and keeps
 * that table in step with sketch editing. createPropSet registers the type choice and the table.
 * vertexRows decides whether a closing row is appended, and getVertices, doExecutePrimitive,
 * getNumberOfSegments, compositeCurves and restrict see the vertices through that decision.
 * doExecutePrimitive turns each pair of consecutive vertices into a weighted two-point curve and
 * composes them, up to dimension 2 for the solid type. The move, scale, reverse, restrict and
 * merge methods rewrite the table, while the snapshot, CG handler and byte methods carry the
 * points to and from the sketch as per-coordinate rows.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.model.operations.CompositeCurveComponent;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativemph.geom.CGHandler;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.DoubleMatrixProp;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.util.classes.AuxEntityCount;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.ArrayUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/* Polygon through the points of a coordinate table; closed types get a closing segment */
public class PrimPolygon extends AbstractCompositeCurveComponent {
	/**
	 * Keys of the two properties this primitive reads: the type choice and the coordinate table,
	 * one row per vertex.
	 */
	private static final String TYPE_PROP = "type";
	private static final String TABLE_PROP = "table";
	/**
	 * Solid lets doExecutePrimitive compose up to dimension 2, giving a filled region, and it also
	 * bars the polygon from composite curves.
	 */
	private static final String SOLID_VALUE = "solid";
	/**
	 * Open is the default type and the one type for which vertexRows never appends a closing row.
	 */
	private static final String OPEN_VALUE = "open";

	public PrimPolygon(final String tag) {
		super(tag);
	}

	@Override
	public PropSet createPropSet(final IGeomOperation.SequenceInfo sequenceInfo) {
		final PropSet propSet = super.createPropSet(sequenceInfo);
		propSet.setCurrentGroupDescription("Object_type");
		final ChoiceProp typeProp;
		// Only 2D sequences offer the solid type; in 3D the choice is between closed and open
		// curves.
		if (sequenceInfo.sdim == 2) {
			typeProp = new ChoiceProp(TYPE_PROP, "Type", OPEN_VALUE, new String[] { "solid", "closed", "open" },
					new String[] { "Solid[geometric]", "Closed_curve", "Open_curve" });
		} else {
			typeProp = new ChoiceProp(TYPE_PROP, "Type", OPEN_VALUE, new String[] { "closed", "open" },
					new String[] { "Closed_curve", "Open_curve" });
		}
		propSet.registerProp(typeProp);
		propSet.setCurrentGroupDescription("Coordinates");
		// The table starts with no rows and one column per space dimension, each entry checked as
		// a length in the sequence's unit.
		final DoubleMatrixProp tableProp = new DoubleMatrixProp(TABLE_PROP, "Coordinates",
				new double[0][sequenceInfo.sdim],
				new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), sequenceInfo.uConv, this.feature));
		// Only 2D tables get a constraint property, registered before the table itself.
		if (sequenceInfo.sdim == 2) {
			propSet.registerProp(this.createConstraintProp(tableProp, -1, false));
		}
		propSet.registerProp(tableProp);
		return propSet;
	}

	@Override
	public Geom doExecutePrimitive() {
		final double[][] vertices = this.getVertices();
		// Counted after any closing row is added; a two-row closed table gets no closing row and
		// so makes a single segment.
		if (vertices.length < 2) {
			throw new FlException("At_least_two_vertices_are_needed");
		}
		final int sdim = this.geomSequence.getSDim();
		// n vertices make n-1 segments: a closed triangle's three rows plus the closing row give
		// four vertices and three segments.
		final Geom[] segments = new Geom[vertices.length - 1];
		for (int i = 0; i < segments.length; ++i) {
			// end points with unit weights
			final double[][] line = new double[2][sdim + 1];
			for (int j = 0; j < sdim; ++j) {
				line[0][j] = vertices[i][j];
				line[1][j] = vertices[i + 1][j];
			}
			line[0][sdim] = 1.0;
			line[1][sdim] = 1.0;
			segments[i] = Geom.createCurve(line);
		}
		// Solid composes up to dimension 2; closed and open stop at dimension 1.
		final int maxDim = this.feature.getString(TYPE_PROP).equals(SOLID_VALUE) ? 2 : 1;
		final Geom geom = Geom.compose(segments, sdim, maxDim, new GeomBuildOptions(), new GeomBuildOptions());
		// Only 3D geometry is placed from the work plane named by the workplanesrc and workplane
		// properties.
		if (sdim == 3) {
			((Geom3) geom).transformFromWorkPlane(new double[] { 0.0, 0.0, 0.0 }, new double[] { 0.0, 0.0, 1.0 }, 0.0,
					getInputWorkPlaneTransformation(this.feature, "workplanesrc", "workplane"));
		}
		return geom;
	}

	@Override
	public boolean shouldHaveSketchObject() {
		// Sketch objects exist only in 2D; the snapshot and CG handler methods treat a 3D polygon
		// as dead.
		return this.geomSequence.getSDim() == 2;
	}

	@Override
	protected int[][] createSketchAssoc(final int[][] assoc) {
		// The returned unit association is also registered with the native geometry manager
		// together with auxiliary vertex and edge counts, which getNumAuxEntities gives as zero
		// for a polygon.
		final int[][] unitAssoc = this.makeUnitAssoc(assoc);
		final AuxEntityCount auxEntities = this.getNumAuxEntities();
		this.geomSequence.geomManagerNative().getGeomManagerNewVersion().addAuxEntities(unitAssoc[0], assoc[0],
				auxEntities.numVertices, auxEntities.numEdges);
		return unitAssoc;
	}

	// Table row of each vertex; a closed polygon repeats its first row at the end.
	private int[] vertexRows() {
		final double[][] table = this.feature.getDoubleMatrix(TABLE_PROP);
		// A closing row is added only for a non-open type with at least three rows that isClosed
		// does not report as closed: a closed table (0,0), (1,0), (1,1) gives rows 0, 1, 2, 0.
		final boolean addClosing = !this.feature.getString(TYPE_PROP).equals(OPEN_VALUE) && table.length > 2
				&& !isClosed(table);
		final int[] rows = new int[addClosing ? table.length + 1 : table.length];
		for (int i = 0; i < table.length; ++i) {
			rows[i] = i;
		}
		if (addClosing) {
			rows[table.length] = 0;
		}
		return rows;
	}

	@Override
	public double[][] getVertices() {
		final double[][] table = this.feature.getDoubleMatrix(TABLE_PROP);
		// The closing vertex is the same row array as the first vertex in the returned array.
		final int[] rows = this.vertexRows();
		final double[][] vertices = new double[rows.length][];
		for (int i = 0; i < rows.length; ++i) {
			vertices[i] = table[rows[i]];
		}
		return vertices;
	}

	@Override
	public boolean moveObjectsByTransformingProps(final double[] displacement, final boolean skip) {
		// With skip set the table is left alone, yet true is still returned.
		if (!skip) {
			final String[][] expressions = this.feature.getStringMatrix(TABLE_PROP);
			final double[][] table = this.feature.getDoubleMatrix(TABLE_PROP);
			for (int i = 0; i < expressions.length; ++i) {
				for (int j = 0; j < expressions[i].length; ++j) {
					// Factor 1 with offset displacement[j] shifts column j, so displacement needs
					// one entry per table column.
					expressions[i][j] = scaleExpression(expressions[i][j], table[i][j], 1.0, displacement[j]);
				}
			}
			this.feature.set(TABLE_PROP, expressions);
			return true;
		}
		return true;
	}

	@Override
	public boolean scaleObjectsByTransformingProps(final double[] factors, final boolean isUniform, final double[] center,
			final boolean skip) {
		if (!skip) {
			final String[][] expressions = this.feature.getStringMatrix(TABLE_PROP);
			final double[][] table = this.feature.getDoubleMatrix(TABLE_PROP);
			for (int i = 0; i < expressions.length; ++i) {
				for (int j = 0; j < expressions[i].length; ++j) {
					// The offset center*(1-factor) keeps the center fixed under factor*x+offset:
					// center 1 and factor 2 give offset -1, and 2*1-1 = 1.
					expressions[i][j] = scaleExpression(expressions[i][j], table[i][j], factors[j],
							center[j] * (1.0 - factors[j]));
				}
			}
			this.feature.set(TABLE_PROP, expressions);
			return true;
		}
		return true;
	}

	public boolean canBeAComponent() {
		// Solid polygons cannot join a composite curve; closed and open ones can.
		return !this.feature.getString(TYPE_PROP).equals(SOLID_VALUE);
	}

	public double[] getPoint(final boolean end) {
		// Reads through the closing row, so the end point of a closed polygon is its first row
		// again.
		final double[][] vertices = this.getVertices();
		if (vertices.length < 2) {
			throw new FlException("At_least_two_vertices_are_needed");
		}
		return vertices[end ? (vertices.length - 1) : 0];
	}

	public double[] getPointIgnoreCheck(final boolean end) {
		// Reads the stored table without any closing row and returns a NaN pair instead of
		// throwing when fewer than two rows exist.
		final double[][] table = this.feature.getPropValueInternal(TABLE_PROP).getDoubleMatrixValue();
		if (table.length < 2) {
			return new double[] { Double.NaN, Double.NaN };
		}
		return table[end ? (table.length - 1) : 0];
	}

	public boolean movePoint(final double[] point, final boolean end) {
		final double[][] table = this.feature.getPropValueInternal(TABLE_PROP).getDoubleMatrixValue();
		if (table.length < 2) {
			return false;
		}
		// Moves the first or last stored row; on a closed polygon the closing vertex repeats row
		// 0, so moving the end changes the last stored row, not the closing vertex.
		this.feature.setIndex(TABLE_PROP, point, end ? (table.length - 1) : 0);
		return true;
	}

	public void reverse() {
		// Reverses the row order of the table's expression strings; the type is kept as it was.
		final String[][] table = this.feature.getStringMatrix(TABLE_PROP);
		final String[][] reversed = new String[table.length][];
		for (int i = 0; i < table.length; ++i) {
			reversed[i] = table[table.length - 1 - i];
		}
		this.feature.set(TABLE_PROP, reversed);
	}

	public boolean canMergeWithSame() {
		return true;
	}

	public boolean canMergeWithAny() {
		return false;
	}

	public int getNumberOfSegments() {
		// An empty table yields no rows and so -1, hence the clamp to 0.
		return Math.max(this.vertexRows().length - 1, 0);
	}

	public AuxEntityCount getNumAuxEntities() {
		return new AuxEntityCount(0, 0);
	}

	public void compositeCurves(final List<CompositeCurveComponent> before, final List<CompositeCurveComponent> after) {
		// Each other component shares one end point with its neighbour and so adds its vertex
		// count minus one: before with 3 vertices, this with 2 and after with 2 give 2+2+1 = 5.
		int n = this.getVertices().length;
		for (final CompositeCurveComponent component : before) {
			n += this.polygonVertices(component).length - 1;
		}
		for (final CompositeCurveComponent component : after) {
			n += this.polygonVertices(component).length - 1;
		}
		// shared end points are kept once
		final double[][] merged = new double[n][];
		int k = 0;
		// Components before this one drop their last vertex, which the next part starts with.
		for (final CompositeCurveComponent component : before) {
			final double[][] vertices = this.polygonVertices(component);
			for (int i = 0; i < vertices.length - 1; ++i) {
				merged[k++] = vertices[i];
			}
		}
		for (final double[] vertex : this.getVertices()) {
			merged[k++] = vertex;
		}
		for (final CompositeCurveComponent component : after) {
			final double[][] vertices = this.polygonVertices(component);
			// Components after this one drop their first vertex, which the previous part ends
			// with.
			for (int i = 1; i < vertices.length; ++i) {
				merged[k++] = vertices[i];
			}
		}
		// The type is left as it was; only the table takes the merged vertices.
		this.feature.set(TABLE_PROP, merged);
	}

	private double[][] polygonVertices(final CompositeCurveComponent component) {
		// Only polygons can merge; any other component type is an error.
		if (!(component instanceof PrimPolygon)) {
			throw new FlException("Invalid_curve_component");
		}
		return ((PrimPolygon) component).getVertices();
	}

	// Keeps the vertices from start to end; on a closed polygon the range may wrap around.
	public void restrict(final int start, final int end) {
		final String[][] table = this.feature.getStringMatrix(TABLE_PROP);
		final int[] rows = this.vertexRows();
		// start and end index the vertexRows; an end at or before start wraps past the closing
		// row: rows 0, 1, 2, 0 of a closed triangle with start 2 and end 1 give 4-1-2+1 = 2
		// segments.
		final int numSegments = (end <= start) ? (rows.length - 1 - start + end) : (end - start);
		final String[][] kept = new String[numSegments + 1][];
		int i = start;
		for (int k = 0; k <= numSegments; ++k, ++i) {
			// Past the closing row the walk resumes at index 1, as the closing row already repeats
			// index 0, so the example keeps rows 2, 0, 1.
			if (i == rows.length) {
				i = 1;
			}
			kept[k] = table[rows[i]];
		}
		// A restricted range is always stored as an open curve.
		this.feature.set(TYPE_PROP, OPEN_VALUE);
		this.feature.set(TABLE_PROP, kept);
	}

	public CompositeCurveComponent.VERTEXMOVED determineIfStartOrEndVertexIsMoved(final String propName) {
		// Any table change counts as moving both ends; changes to other properties move neither.
		return propName.equals(TABLE_PROP) ? CompositeCurveComponent.VERTEXMOVED.BOTH
				: CompositeCurveComponent.VERTEXMOVED.NONE;
	}

	@Override
	public void prepareForEditingInPlace() {
	}

	@Override
	public void collectSnapshotData(final SketchSnapshotData data) {
		// A 3D polygon stores only the dead flag.
		final boolean dead = !this.shouldHaveSketchObject();
		data.set("dead", dead);
		if (dead) {
			return;
		}
		final double[][] table = this.feature.getDoubleMatrix(TABLE_PROP);
		// Points are stored transposed, one row of x values and one of y values; an empty table
		// still gives two empty rows so readers find both.
		data.set("p", table.length > 0 ? ArrayUtil.transpose(table) : new double[][] { new double[0], new double[0] });
		final int[] flags = this.getConstrFlags(TABLE_PROP);
		final int[] pointConstr = new int[table.length];
		// One constraint flag per table row: missing flags leave 0 and extra flags are dropped.
		for (int i = 0; i < pointConstr.length && i < flags.length; ++i) {
			pointConstr[i] = flags[i];
		}
		data.set("pConstr", pointConstr);
		// Closed is 1 for both the closed and the solid type.
		data.set("closed", this.feature.getString(TYPE_PROP).equals(OPEN_VALUE) ? 0 : 1);
		data.set("solid", this.feature.getString(TYPE_PROP).equals(SOLID_VALUE) ? 1 : 0);
	}

	public static void setCGHandlerProperties(final CGHandler cgHandler, final SketchSnapshotData data, final boolean flag) {
		final GeomBuildOptions options = new GeomBuildOptions();
		final boolean dead = data.getBoolean("dead");
		options.setInt("dead", dead ? 1 : 0);
		// A dead object gets only its dead flag; otherwise the snapshot values are copied under
		// the same keys.
		if (!dead) {
			options.setDoubleMatrix("p", data.getDoubleMatrix("p"));
			options.setIntArray("pConstr", data.getIntArray("pConstr"));
			options.setInt("closed", data.getInt("closed"));
			options.setInt("solid", data.getInt("solid"));
		}
		cgHandler.setObjectProperties(data.getId(), options, data.getParentId());
	}

	@Override
	public void updateFromCGHandler(final CGHandler cgHandler, final boolean update, final boolean flag,
			final SketchSnapshotData data) {
		// Nothing is read back unless an update is asked for and the polygon has a sketch object.
		if (!update || !this.shouldHaveSketchObject()) {
			return;
		}
		final GeomBuildOptions options = new GeomBuildOptions();
		cgHandler.getObjectProperties(this.feature.getId(), options, this.getCGHParent());
		final double[][] points = options.getDoubleMatrix("p");
		// The handler's points are per-coordinate rows, transposed back to one row per point for
		// the table; the snapshot keeps them untransposed, as collectSnapshotData stores them.
		SketchPropUtil.setDoubleMatrixIfUnconstrained(this.feature, TABLE_PROP, ArrayUtil.transpose(points), null);
		data.set("p", points);
	}

	// Layout: type id, closed flag, number of points, then the x and y of each point.
	public static byte[] serializeDrawEditData(final SketchSnapshotData data) {
		if (data.getBoolean("dead")) {
			return null;
		}
		final double[][] points = data.getDoubleMatrix("p");
		final int numPoints = points[0].length;
		// 12 bytes hold the three ints and 16 each point's two doubles, so 5 points need 12 + 80 =
		// 92 bytes; the count comes from the x row, so an empty table writes only the 12-byte
		// header.
		final ByteBuffer buffer = ByteBuffer.allocate(12 + numPoints * 16);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(FreeDrawEditEnums.POLYGON.getTypeId());
		buffer.putInt(data.getInt("closed"));
		buffer.putInt(numPoints);
		for (int i = 0; i < numPoints; ++i) {
			buffer.putDouble(points[0][i]);
			buffer.putDouble(points[1][i]);
		}
		return buffer.array();
	}

	// Read after the type id: the closed flag (the type is kept), the number of points, the x and y of each point.
	@Override
	public void deserializeDrawEditData(final ByteBuffer buffer) {
		// The closed flag is read and dropped, so the type property keeps its value; values are
		// read in the buffer's own byte order, which must match the little-endian layout that
		// serializeDrawEditData writes.
		buffer.getInt();
		final int numPoints = buffer.getInt();
		final double[][] table = new double[numPoints][];
		for (int i = 0; i < numPoints; ++i) {
			table[i] = new double[] { buffer.getDouble(), buffer.getDouble() };
		}
		this.setMatrixIfChanged(TABLE_PROP, table);
	}
}
