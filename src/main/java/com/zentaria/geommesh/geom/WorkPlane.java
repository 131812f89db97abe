/*
 * Builds a work plane, which is a 3D placement matrix, and uses it to embed the objects of the
 * feature's own 2D sequence into the 3D geometry. The "planetype" choice selects one of nine
 * PlaneType entries. Each entry's PlaneSpecifier adds its own properties to the property set and
 * later reads them back by key to compute the matrix. getWorkPlaneMatrix keeps the last matrix and
 * recomputes it only when the dependency key from computeCacheKey changes. doExecute embeds the 2D
 * objects one by one, or as a single union when "unite" is on, and records that union in
 * cachedGeom. createOutputAssoc then uses cachedGeom to map associative ids so that 2D selections
 * can be carried over to 3D selections.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.core.transform.TransformPropFactory;
import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.AbstractSelection;
import com.zentaria.model.dbimodel.GEOMSEQUENCE_TYPES;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.dbimodel.GeomObject;
import com.zentaria.model.dbimodel.GeomObjectList;
import com.zentaria.model.dbimodel.GeomObjectSelection;
import com.zentaria.model.dbimodel.GeomObjectSelectionFeature;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.GeomSubsequence;
import com.zentaria.model.dbimodel.GeomSubsequenceCallFeature;
import com.zentaria.model.dbimodel.History;
import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.dbimodel.PropValue;
import com.zentaria.model.dbimodel.View;
import com.zentaria.model.dbimodel.ViewList;
import com.zentaria.model.dbimodel.WorkPlaneFeature;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.IOperation;
import com.zentaria.model.operations.ReferencePropCheck;
import com.zentaria.model.operations.ReferenceProperty;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.model.selections.AdjacentSelectionFilter;
import com.zentaria.model.selections.CircularCurveSelectionFilter;
import com.zentaria.model.selections.GeomObjectSelectionFilter;
import com.zentaria.model.selections.ISelectionFilter;
import com.zentaria.model.selections.LinearEntitySelectionFilter;
import com.zentaria.model.selections.PlaneSpanningCurveFilter;
import com.zentaria.model.util.EventManagerWrapper;
import com.zentaria.model.util.EventWrapper;
import com.zentaria.model.util.GeomSequenceUtil;
import com.zentaria.nativemph.cache.CacheManager;
import com.zentaria.nativemph.geom.CoordTransform;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom2;
import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativemph.geom.GeomManager;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.data.RenderData;
import com.zentaria.nativeutil.data.RenderWorkPlane;
import com.zentaria.nativeutil.preferences.Preferences;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.CheckChain;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.DoubleMatrixProp;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.DynamicCoordProp;
import com.zentaria.nativeutil.properties.IAnnotation;
import com.zentaria.nativeutil.properties.MatrixCoordCheck;
import com.zentaria.nativeutil.properties.NonNegativeCheck;
import com.zentaria.nativeutil.properties.OnOffProp;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.RangeCheck;
import com.zentaria.nativeutil.properties.ReferencePropWrapper;
import com.zentaria.nativeutil.properties.SideEffect;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.properties.VectorCheck;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.util.classes.NamedPrimitive;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.exceptions.UnknownEntityException;
import com.zentaria.util.exceptions.WorkPlaneException;
import com.zentaria.util.methods.ArrayUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Geometry operation whose input is the feature's own 2D sequence rather than selected 3D objects.
 * cachedMatrix and cachedKey memoize the plane matrix, and cachedGeom carries the united 2D
 * geometry from doExecute to createOutputAssoc and the cache hooks.
 */
public class WorkPlane extends GeometryOperation {
	/**
	 * Property keys shared by several specifiers. Each key must match the name used when the
	 * property is created and when computeMatrix reads it back through feature.getString,
	 * getDouble or selection.
	 */
	private static final String OFFSET_TYPE_KEY = "offsettype";

	private static final String OFFSET_VERTEX_KEY = "offsetvertex";

	private static final String REVERSE_KEY = "reverse";

	private static final String DISPL_KEY = "displ";

	private static final String ROT_KEY = "rot";

	private static final String OFFSET_KEY = "offset";

	public static final String BUILDWPMATRIX = "buildwpmatrix";

	public static final String SHOWWORKPLANE = "showworkplane";
	
	public static final String SELPLANESHOW = "selplaneshow";

	private static final String DISTANCE_KEY = "distance";

	private static final String VERTEX_KEY = "vertex";

	private static final String ORIGIN_VERTEX_KEY = "originvertex";	

	private static final String VERTEX_PROJ_KEY = "vertexproj";

	private static final String VERTEX_PROJ_ALT_KEY = "vertexproj";

	private static final String AXIS_VERTEX_KEY = "axisvertex";

	private static final String START_VERTEX_KEY = "startvertex";

	private static final String END_VERTEX_KEY = "endvertex";	

	/**
	 * Label keys used as display text for properties that are shared between plane types.
	 */
	private static final String OFFSET_TYPE_LABEL = "Offset_type";

	private static final String DISTANCE_LABEL = "Distance";

	private static final String THROUGH_VERTEX_LABEL = "Through_vertex";

	private static final String OFFSET_VERTEX_LABEL = "Offset_vertex";

	private static final String REVERSE_LABEL = "Reverse_normal_direction";

	private static final String DISPLACEMENT_X_LABEL = "X-displacement";

	private static final String ROTATION_LABEL = "Rotation";

	private static final String OFFSET_NORMAL_LABEL = "Offset_in_normal_direction";

	private static final String VERTEX_PROJECTION_LABEL = "Vertex_projection";

	private static final String VERTEX_FOR_ORIGIN_LABEL = "Vertex_for_origin";

	private static final String THROUGH_VERTEX_PROJ_LABEL = "Through_vertex_projection";

	private static final String VERTEX_FOR_AXIS_LABEL = "Vertex_for_axis";

	private static final String START_VERTEX_LABEL = "Start_vertex";

	private static final String END_VERTEX_LABEL = "End_vertex";

	/**
	 * Same text as the internal string property registered in createPropSet, which holds the last
	 * saved extra input key.
	 */
	private static final String EXTRA_INPUT_KEY = "extrainputkey";

	/**
	 * Maps each "planetype" choice value to the specifier that builds its properties and matrix.
	 * createPropSet walks values() in this declaration order when registering specifier
	 * properties. The third argument is false only for COORDINATES and TRANSFORMED.
	 */
	enum PlaneType {
		QUICK("quick", new QuickSpecifier(), true),
		FACE_PARALLEL("faceparallel", new FaceParallelSpecifier(), true),
		EDGE_PARALLEL("edgeparallel", new EdgeParallelSpecifier(), true),
		EDGE_ANGLE("edgeangle", new EdgeAngleSpecifier(), true),
		CIRCLE_PERPENDICULAR("circleperpendicular", new CirclePerpendicularSpecifier(), true),
		NORMAL_VECTOR("normalvector", new NormalVectorSpecifier(), true),
		VERTICES("vertices", new VerticesSpecifier(), true),
		COORDINATES("coordinates", new CoordinatesSpecifier(), false),
		TRANSFORMED("transformed", new TransformedSpecifier(), false);

		private final String property;

		private final PlaneSpecifier workPlaneSpecifier;
		
		private final boolean hasLocalCoordSystem;

		PlaneType(String property, PlaneSpecifier workPlaneSpecifier, boolean hasLocalCoordSystem) {
			this.property = property;
			this.workPlaneSpecifier = workPlaneSpecifier;
			this.hasLocalCoordSystem = hasLocalCoordSystem;
		}

		String getProperty() {
			return property;
		}

		PlaneSpecifier getSpecifier() {
			return workPlaneSpecifier;
		}
		
		public boolean hasLocalCoordSystem() {
			return hasLocalCoordSystem;
		}
	}

	/**
	 * Contract for one plane type. createPlaneProps returns properties that createPropSet
	 * registers under the "planetype" choice, and createPropSetProps returns those registered
	 * under the hidden "csplanetype" choice. computeMatrix reads the values back from the feature
	 * and, in several implementations, returns null when the referenced object does not exist.
	 */
	interface PlaneSpecifier {
		Property[] createPlaneProps(PlaneProperties props, IGeomOperation.SequenceInfo sequenceInfo, GeomFeature feature);

		Property[] createPropSetProps(PlaneProperties props, IGeomOperation.SequenceInfo sequenceInfo);

		double[][] computeMatrix(GeomFeature feature);
	}

	/**
	 * Holds the property instances that createPlaneProperties builds once per property set. The
	 * same offset, reverse, offset type, vertex selections, displacement and rotation objects are
	 * handed to every specifier, so one instance can be registered under several plane types.
	 */
	static class PlaneProperties {
		private final Property offset;
		private final Property offsetVertex;
		private final Property reverse;
		private final ChoiceProp offsetType;
		private final Property originVertex;
		private final Property axisVertex;
		private final Property displ;
		private final Property rot;

		PlaneProperties(Property offset, Property offsetVertex, Property reverse, ChoiceProp offsetType, Property originVertex, Property axisVertex, Property displ, Property rot) {
			this.offset = offset;
			this.offsetVertex = offsetVertex;
			this.reverse = reverse;
			this.offsetType = offsetType;
			this.originVertex = originVertex;
			this.axisVertex = axisVertex;
			this.displ = displ;
			this.rot = rot;
		}
	}

	@Override
	public void reInitializeThis(PropFeature _feature) {
		updateOffsetCoordinateName((GeomFeature)_feature);
	}
	/**
	 * Picks which quick coordinate field is visible. With a distance offset, "xy"/"yx" give "z",
	 * "xz"/"zx" give "y", and any other plane gives "x". For example, quickplane "zx" gives "y",
	 * which shows the quicky field. Any non-distance offset type gives "0", under which no
	 * coordinate property is registered.
	 */
	private static void updateOffsetCoordinateName(GeomFeature _feature) {
		String quickOffsetType = _feature.getString("quickoffsettype");
		// Nothing is derived before the quick offset type has a value; the stored name is then
		// left as it is.
		if (quickOffsetType == null) {
			return;
		}
		String coordName;
		if (quickOffsetType.equals("distance")) {
			String quickPlane = _feature.getString("quickplane");

			if (quickPlane.equals("xy") || quickPlane.equals("yx")) {
				coordName = "z";
			} else
				 if (quickPlane.equals("xz") || quickPlane.equals("zx")) {
					coordName = "y";
				} else {
					coordName = "x";
				}
		} else {
			coordName = "0";
		}
		_feature.set("offsetcoordinatename", coordName);
	}
	
	static class QuickSpecifier implements WorkPlane.PlaneSpecifier {
		private static final String QUICK_ORIGIN_KEY = "quickorigin";

		private static final String GLOBAL_VALUE = "global";

		private static final String ORIGIN_LABEL = "Origin";

		private static final String GLOBAL_LABEL = "Global";

		private static final String QUICK_AXIS_KEY = "quickaxis";

		private static final String NATURAL_VALUE = "natural";

		private static final String LOCAL_X_AXIS_LABEL = "Local_x-axis";

		private static final String NATURAL_LABEL = "Natural";

		private static final String QUICK_OFFSET_TYPE_KEY = "quickoffsettype";

		private static final String OFFSET_TYPE_LABEL = "Offset_type";

		/**
		 * Side effect attached to the quick plane and quick offset type choices. It re-runs
		 * updateOffsetCoordinateName so the visible coordinate field follows either change.
		 */
		static class OffsetCoordNameUpdater implements SideEffect {
			private final GeomFeature feature;

			OffsetCoordNameUpdater(GeomFeature _feature) {
				feature = _feature;
			}

			@Override
            public void activate(Property _prop) {
                WorkPlane.updateOffsetCoordinateName(feature);
            }
		}

		@Override
		public Property[] createPlaneProps(PlaneProperties props, IGeomOperation.SequenceInfo sequenceInfo, GeomFeature feature) {
			// feature is null when the property set is built without a feature; the sequence is
			// then null too and is passed on that way to filters and checks.
			GeomSequence geomSeq = feature == null ? null : feature.getSequence();

			// Six quick planes; the reversed pairs (yx, zy, xz) list the same axes in the other
			// order. The dynamic pair names come from the feature, so they are also computed when
			// the feature is null.
			ChoiceProp quickPlane =
					new ChoiceProp("quickplane", "Plane", "xy", new String[]{"xy", "yz", "zx", "yx", "zy", "xz"},
									new String[]{"xy-plane", "yz-plane", "zx-plane", "yx-plane", "zy-plane", "xz-plane"},
									WorkPlane.getDynamicCoordPairNames(feature), "X-plane");
			// The updater needs a feature to write into, so it is attached only when one exists.
			if (feature != null) {
				quickPlane.addSideEffect(new OffsetCoordNameUpdater(feature));
			}

			ChoiceProp quickOffsetType =
					new ChoiceProp("quickoffsettype", "Offset_type", DISTANCE_KEY,
									new String[]{DISTANCE_KEY, VERTEX_KEY},
									new String[]{DISTANCE_LABEL, THROUGH_VERTEX_LABEL});
			if (feature != null) {
				quickOffsetType.addSideEffect(new OffsetCoordNameUpdater(feature));
			}
			// Registers the shared offset-vertex selection under "vertex", so it appears only when
			// the through-vertex offset is chosen. The same instance is also registered under the
			// common "offsettype" choice in createPlaneProperties.
			quickOffsetType.registerProp(VERTEX_KEY , props.offsetVertex);

			// Hidden choice whose value the user never edits; updateOffsetCoordinateName sets it.
			// Its current value decides which of quickx, quicky or quickz is shown.
			ChoiceProp offsetCoordName = new ChoiceProp("offsetcoordinatename", "#offsetcoordinatename", "z",
					new String[]{"0", "x", "y", "z"},
					new String[]{"#0", "#X", "#Y", "#Z"});
			offsetCoordName.annotate().setWidgetType(IAnnotation.WidgetType.HIDDEN);

			UnitCheck lenCheck = createLengthCheck(sequenceInfo, geomSeq);
			// Length-unit check chained after NonNegativeCheck; the same chain instance is shared
			// by all three quick coordinate fields.
			CheckChain nonNegCheck = new CheckChain(new PropCheck[] { new NonNegativeCheck(), lenCheck });

			// Each coordinate field is registered under its own letter of the hidden choice. The
			// index given to CoordDescriptionProp (2, 1, 0) lines up with z, y and x.
			DoubleProp quickZ = new DoubleProp("quickz", "z-coordinate", "0", nonNegCheck);
			quickZ.annotate().setDescriptionProvider(new CoordDescriptionProp(2, feature, "X-coordinate"));
			offsetCoordName.registerProp("z", quickZ);
			DoubleProp quickY = new DoubleProp("quicky", "y-coordinate", "0", nonNegCheck);
			quickY.annotate().setDescriptionProvider(new CoordDescriptionProp(1, feature, "X-coordinate"));
			offsetCoordName.registerProp("y", quickY);
			DoubleProp quickX = new DoubleProp("quickx", "x-coordinate", "0", nonNegCheck);
			quickX.annotate().setDescriptionProvider(new CoordDescriptionProp(0, feature, "X-coordinate"));
			offsetCoordName.registerProp("x", quickX);

			// quickx, quicky and quickz are not returned themselves; they are reachable only
			// through offsetCoordName.
			return new Property[] { quickPlane, quickOffsetType, offsetCoordName };
		}

		@Override
		public Property[] createPropSetProps(PlaneProperties props, IGeomOperation.SequenceInfo sequenceInfo) {
			// Both choices register a shared vertex selection under "vertexproj" and default to
			// plain global placement.
			ChoiceProp quickOrigin =
					new ChoiceProp("quickorigin", "Origin", "global",
									new String[]{"global", "vertexproj"},
									new String[]{"Global", VERTEX_PROJECTION_LABEL});
			quickOrigin.registerProp(VERTEX_PROJ_KEY, props.originVertex);

			ChoiceProp quickAxis =
					new ChoiceProp("quickaxis", "Local_x-axis", "natural",
									new String[]{"natural", VERTEX_PROJ_KEY},
									new String[]{"Natural", THROUGH_VERTEX_PROJ_LABEL});
			quickAxis.registerProp(VERTEX_PROJ_KEY, props.axisVertex);

			return new Property[]{quickOrigin, quickAxis, props.displ, props.rot};
		}

		@Override
		public double[][] computeMatrix(GeomFeature feature) {
			double offset;
			String quickPlane = feature.getString("quickplane");
			if (quickPlane.equals("xy") || quickPlane.equals("yx")) {
				offset = feature.getDouble("quickz");
			} else
				if (quickPlane.equals("zx") || quickPlane.equals("xz")) {
					offset = feature.getDouble("quicky");
			} else {
					offset = feature.getDouble("quickx");
			}

			double[] offsetVertexCoords = null;
			if (feature.getString("quickoffsettype").equals(VERTEX_KEY)) {
				// getVertexCoords throws a WorkPlaneException with the given message unless the
				// selection holds exactly one object with one entity.
				offsetVertexCoords = getVertexCoords(feature.selection(OFFSET_VERTEX_KEY), "You_must_specify_the_offset_vertex");
			}

			double[] originCoords = null;
			if (feature.getString("quickorigin").equals(VERTEX_PROJ_KEY)) {
				originCoords = getVertexCoords(feature.selection(ORIGIN_VERTEX_KEY), "You_must_specify_the_origin_vertex");
			}

			double[] axisCoords = null;
			double boxSize = 0.0D;
			if (feature.getString("quickaxis").equals(VERTEX_PROJ_KEY)) {
				GeomObjectSelection selection = feature.selection(AXIS_VERTEX_KEY);
				axisCoords = getVertexCoords(selection, "You_must_specify_the_axis_vertex");
				// The axis vertex object's largest bounding-box extent scales the near-zero test
				// in computeQuickMatrix; when no axis vertex is used it stays 0.
				boxSize = getBoxSize(selection, "You_must_specify_the_axis_vertex");
			}

			// The rotation is stored in the sequence's angular unit and converted to radians here;
			// the displacement is passed as stored.
			return computeQuickMatrix(quickPlane, offset, offsetVertexCoords, originCoords, axisCoords, boxSize,
							feature.getDoubleArray("displ"),
							feature.getSequence().getRadians(feature.getDouble("rot")));
		}

		/**
		 * Builds the matrix in a fixed order: orient the axes, apply the offset, move the origin,
		 * set the x-axis, displace, then rotate. The origin and axis steps convert global
		 * coordinates with toLocal on the transform built so far, so reordering the steps changes
		 * the result.
		 */
		static double[][] computeQuickMatrix(String _quickPlane, double _offset,
											double[] _offsetVertexCoords,
											double[] _originCoords,
											double[] _axisCoords,
											double boxSize, double[] _displ,
											double _rot) {
			CoordTransform trans = CoordTransform.identity();
			// "yz"/"zy" cycle the axes twice, "zx"/"xz" once, and "xy"/"yx" not at all.
			if (_quickPlane.equals("yz") || _quickPlane.equals("zy")) {
				trans.cycleAxes();
				trans.cycleAxes();
			} else
				if (_quickPlane.equals("zx") || _quickPlane.equals("xz")) {
					trans.cycleAxes();
			}
			// The reversed pairs also swap axes, and the offset sign is flipped together with the
			// swap. For example, "yx" with quickz = 2 leads to offset(-2).
			if (_quickPlane.equals("yx") || _quickPlane.equals("zy") || _quickPlane.equals("xz")) {
				trans.swapAxes();
				_offset = -_offset;
			}

			// A through-vertex offset takes precedence, and the numeric offset is then ignored.
			if (_offsetVertexCoords != null) {
				trans.offsetThrough(_offsetVertexCoords);
			} else {
				trans.offset(_offset);
			}
			if (_originCoords != null) {
				// The origin vertex is expressed in the current local frame before translating, so
				// it is measured after orientation and offset.
				trans.translate(trans.toLocal(_originCoords));
			}
			if (_axisCoords != null) {
				double[] axis = trans.toLocal(_axisCoords);
				double length = ArrayUtil.norm(axis);
				// The tolerance is relative to the axis object's size. With boxSize 10 the
				// threshold is 1e-11, and with boxSize 0 only an exactly zero local vector is
				// rejected.
				if (length <= 1.0E-12D * boxSize) {
					throw new WorkPlaneException("Axis_vertex_too_close_to_origin");
				}
				// The local axis is scaled to unit length before it becomes the x-axis.
				axis = ArrayUtil.scale(axis, 1.0D / length);
				trans.setXAxis(axis);
			}
			// Displacement is skipped when the array is null; rotation is always applied, and an
			// angle of 0 is passed through as it is.
			if (_displ != null) {
				trans.translate(_displ);
			}
			trans.rotate(_rot);
			// Passes 1.0 to toMatrix, whereas the face and vertices variants pass the largest
			// absolute coordinate of their frame.
			return trans.toMatrix(1.0D);
		}
	}

	/**
	 * Plane through one planar face of a 3D object, with an optional offset, origin, x-axis,
	 * displacement and rotation.
	 */
	static class FaceParallelSpecifier implements WorkPlane.PlaneSpecifier {
		private static final String BOX_CORNER_VALUE = "boxcorner";

		private static final String FACE_CENTER_VALUE = "facecenter";

		private static final String ORIGIN_KEY = "origin";

		private static final String FACE_PARALLEL_AXIS_KEY = "faceparallelaxis";

		private static final String S1_VALUE = "s1";

		private static final String S2_VALUE = "s2";

		private static final String FIRST_DIR_LABEL = "First_parameter_direction";

		private static final String SECOND_DIR_LABEL = "Second_parameter_direction";

		private static final String BOUNDING_BOX_CORNER_LABEL = "Bounding_box_corner";

		private static final String CENTER_OF_FACE_LABEL = "Center_of_face";

		private static final String ORIGIN_LABEL = "Origin";

		private static final String LOCAL_X_AXIS_LABEL = "Local_x-axis";

		@Override
		public Property[] createPlaneProps(WorkPlane.PlaneProperties props, IGeomOperation.SequenceInfo sequenceInfo, GeomFeature feature) {
			GeomSequence geomSeq = feature == null ? null : feature.getSequence();

			// {2} restricts picking to faces, and single selection allows only one entity.
			LinearEntitySelectionFilter filter = new LinearEntitySelectionFilter(geomSeq, feature, new int[] { 2 });

			filter.setSingleSelection(true);
			SelectionProperty selectionprop = new SelectionProperty("face", "Planar_face", filter);
			selectionprop.annotate().setFocus();
			// The offset type and reverse flag are the shared instances, so their values carry
			// over when switching between face- and edge-based plane types.
			return new Property[]{selectionprop, props.offsetType, props.reverse};
		}

		@Override
		public Property[] createPropSetProps(WorkPlane.PlaneProperties props, IGeomOperation.SequenceInfo sequenceInfo) {
			// Origin defaults to the face center; "vertexproj" reveals the shared origin-vertex
			// selection.
			ChoiceProp origin =
					new ChoiceProp("origin", "Origin", "facecenter",
									new String[]{"facecenter", "boxcorner", "vertexproj"},
									new String[]{"Center_of_face", "Bounding_box_corner", "Vertex_projection"});
			origin.registerProp("vertexproj", props.originVertex);

			ChoiceProp parallelAxis =
					new ChoiceProp("faceparallelaxis", "Local_x-axis", "s1",
									new String[]{"s1", "s2", "vertexproj"},
									new String[]{"First_parameter_direction", "Second_parameter_direction", THROUGH_VERTEX_PROJ_LABEL});
			parallelAxis.registerProp("vertexproj", props.axisVertex);

			return new Property[]{origin, parallelAxis, props.displ, props.rot};
		}

		@Override
		public double[][] computeMatrix(GeomFeature feature) {
			GeomObjectSelection selection = feature.selection("face");
			List geomObjList = selection.getGeomObjects();
			if (geomObjList.size() != 1) {
				throw new WorkPlaneException("You_must_specify_the_face");
			}

			// Selection entities are 1-based, so entities[0] - 1 is the face index passed to the
			// geometry kernel.
			GeomObject geomObj = (GeomObject)geomObjList.get(0);
			int[] entities = selection.getEntities(geomObj);

			if (entities.length != 1) {
				throw new WorkPlaneException("You_must_specify_a_planar_face");
			}

			if (!geomObj.exists()) {
				return null;
			}

			double[] offsetVertexCoords = null;
			if (feature.getString("offsettype").equals(WorkPlane.VERTEX_KEY)) {
				offsetVertexCoords = WorkPlane.getVertexCoords(feature.selection(WorkPlane.OFFSET_VERTEX_KEY), "You_must_specify_the_offset_vertex");
			}

			double[] originCoords = null;
			if (feature.getString(ORIGIN_KEY).equals(VERTEX_PROJ_KEY)) {
				originCoords = WorkPlane.getVertexCoords(feature.selection(ORIGIN_VERTEX_KEY), "You_must_specify_the_origin_vertex");
			}

			double[] axisCoords = null;
			double boxSize = 0.0D;
			String axis = feature.getString("faceparallelaxis");
			if (axis.equals(VERTEX_PROJ_KEY)) {
				GeomObjectSelection axisSel = feature.selection(AXIS_VERTEX_KEY);
				axisCoords = WorkPlane.getVertexCoords(axisSel, "You_must_specify_the_axis_vertex");
				boxSize = WorkPlane.getBoxSize(axisSel, "You_must_specify_the_axis_vertex");
			}

			// The stored reverse flag is negated, so the parameter named reverse here actually
			// means "keep the positive direction".
			return computeFaceMatrix((Geom3)geomObj.getGeom(), entities[0] - 1, !feature.getBoolean("reverse"),
					feature.getDouble("offset"), feature.getString(ORIGIN_KEY), offsetVertexCoords, originCoords, axis,
					axisCoords, boxSize, feature.getDoubleArray("displ"),
			feature.getSequence().getRadians(feature.getDouble("rot")));
		}
		static double[][] computeFaceMatrix(Geom3 geom, int _faceIndex, boolean reverse, double _offset, String _origin, double[] _offsetVertexCoords, double[] _originCoords, String _axis, double[] _axisCoords, double boxSize, double[] displ, double rot) throws FlException {

			// When the origin is a projected vertex with known coordinates, the frame is built at
			// the face center and moved later. The last argument is false only for "s2" without an
			// axis vertex. For example, axis "s2" gives false, while "s1" or "vertexproj" gives
			// true.
			double[][] mat = geom.faceFrame(_faceIndex, _originCoords != null && _origin.equals("vertexproj") ? "facecenter" : _origin, _axisCoords != null || _axis == null || !_axis.equals("s2"));

			CoordTransform trans = CoordTransform.create(mat);
			// A negative face sense flips the flag. Trace: user reverse off gives true, and sense
			// -1 turns it false, so trans.reverse() runs.
			if (geom.faceSense(_faceIndex) < 0) {
				reverse = !reverse;
			}
			if (!reverse) {
				trans.reverse();
			}
			if (_offsetVertexCoords != null) {
				trans.offsetThrough(_offsetVertexCoords);
			} else {
				trans.offset(_offset);
			}
			if (_originCoords != null) {
				trans.translate(trans.toLocal(_originCoords));
			}
			if (_axisCoords != null) {
				double[] axis = trans.toLocal(_axisCoords);
				double length = ArrayUtil.norm(axis);
				if (length <= 1.0E-12D * boxSize) {
					throw new WorkPlaneException("Axis_vertex_too_close_to_origin");
				}
				axis = ArrayUtil.scale(axis, 1.0D / length);
				trans.setXAxis(axis);
			}
			if (displ != null) {
				trans.translate(displ);
			}
			trans.rotate(rot);
			// The largest absolute entry of the face frame is passed to toMatrix.
			return trans.toMatrix(ArrayUtil.maxAbs(mat));
		}
	}

	/**
	 * Plane spanned by one planar curved edge, with the same offset, origin, axis and displacement
	 * steps as the face case.
	 */
	static class EdgeParallelSpecifier implements WorkPlane.PlaneSpecifier {
		private static final String EDGE_PARALLEL_ORIGIN_KEY = "edgeparallelorigin";

		private static final String ORIGIN_LABEL = "Origin";

		private static final String EDGE_PARALLEL_AXIS_KEY = "edgeparallelaxis";

		private static final String LOCAL_X_AXIS_LABEL = "Local_x-axis";

		private static final String TANGENT_VALUE = "tangent";

		private static final String TANGENT_DIRECTION_LABEL = "Tangent_direction";

		@Override
		public Property[] createPlaneProps(WorkPlane.PlaneProperties props, IGeomOperation.SequenceInfo sequenceInfo, GeomFeature feature) {
			GeomSequence geomSeq = feature == null ? null : feature.getSequence();

			// The filter admits only curves that span a plane, one at a time.
			GeomObjectSelectionFilter filter = new PlaneSpanningCurveFilter(geomSeq, feature);

			filter.setSingleSelection(true);
			SelectionProperty selectionprop = new SelectionProperty("planaredge", "Planar_curved_edge", filter);
			selectionprop.annotate().setFocus();
			return new Property[]{selectionprop, props.offsetType, props.reverse};
		}

		@Override
		public Property[] createPropSetProps(WorkPlane.PlaneProperties props, IGeomOperation.SequenceInfo sequenceInfo) {
			ChoiceProp origin =
					new ChoiceProp("edgeparallelorigin", "Origin", WorkPlane.START_VERTEX_KEY,
									new String[]{WorkPlane.START_VERTEX_KEY, WorkPlane.END_VERTEX_KEY, "vertexproj"},
									new String[]{WorkPlane.START_VERTEX_LABEL, WorkPlane.END_VERTEX_LABEL, WorkPlane.VERTEX_PROJECTION_LABEL});
			origin.registerProp("vertexproj", props.originVertex);

			ChoiceProp parallelAxis =
					new ChoiceProp("edgeparallelaxis", "Local_x-axis", TANGENT_VALUE,
									new String[]{TANGENT_VALUE, "vertexproj"},
									new String[]{TANGENT_DIRECTION_LABEL ,"Through_vertex_projection"});
			parallelAxis.registerProp("vertexproj", props.axisVertex);

			return new Property[]{origin, parallelAxis, props.displ, props.rot};
		}

		@Override
		public double[][] computeMatrix(GeomFeature feature) {
			GeomObjectSelection selection =
					feature.selection("planaredge");
			List geomObjList = selection.getGeomObjects();
			if (geomObjList.size() != 1) {
				throw new WorkPlaneException("You_must_specify_the_edge");
			}

			GeomObject geomObj = (GeomObject)geomObjList.get(0);
			int[] entities = selection.getEntities(geomObj);

			if (entities.length != 1) {
				throw new WorkPlaneException("You_must_specify_a_planar_curved_edge");
			}

			if (!geomObj.exists()) {
				return null;
			}

			double[] offsetVertexCoords = null;
			if (feature.getString("offsettype").equals("vertex")) {
				offsetVertexCoords = WorkPlane.getVertexCoords(feature.selection("offsetvertex"), "You_must_specify_the_offset_vertex");
			}

			double[] originCoords = null;
			if (feature.getString("edgeparallelorigin").equals("vertexproj")) {
				originCoords = WorkPlane.getVertexCoords(feature.selection("originvertex"), "You_must_specify_the_origin_vertex");
			}

			double[] axisCoords = null;
			double boxSize = 0.0D;
			if (feature.getString("edgeparallelaxis").equals("vertexproj")) {
				GeomObjectSelection axisSel = feature.selection("axisvertex");
				axisCoords = WorkPlane.getVertexCoords(axisSel, "You_must_specify_the_axis_vertex");
				boxSize = WorkPlane.getBoxSize(axisSel, "You_must_specify_the_axis_vertex");
			}

			return computeEdgeMatrix((Geom3)geomObj.getGeom(), entities[0] - 1, !feature.getBoolean("reverse"),
					feature.getDouble("offset"), offsetVertexCoords, feature
					.getString("edgeparallelorigin"), originCoords, axisCoords, boxSize, feature
					.getDoubleArray("displ"),
					feature.getSequence().getRadians(feature.getDouble("rot")));
		}

		static double[][] computeEdgeMatrix(Geom3 geom, int _edgeIndex, boolean _positive, double _offset, double[] _offsetVertexCoords, String _origin, double[] _originCoords, double[] _axisCoords, double boxSize, double[] _displ, double _rot) {
			// The frame starts at the start vertex unless the origin is "endvertex"; a null origin
			// counts as the start.
			double[][] mat = geom.edgeFrame(_edgeIndex, _origin == null || !_origin.equals(END_VERTEX_KEY));

			CoordTransform trans = CoordTransform.create(mat);
			// Unlike the face case, no sense check adjusts the direction; only the negated user
			// flag decides.
			if (!_positive) {
				trans.reverse();
			}
			if (_offsetVertexCoords != null) {
				trans.offsetThrough(_offsetVertexCoords);
			} else {
				trans.offset(_offset);
			}
			if (_originCoords != null) {
				trans.translate(trans.toLocal(_originCoords));
			}
			if (_axisCoords != null) {
				double[] axis = trans.toLocal(_axisCoords);

				double length = ArrayUtil.norm(axis);
				if (length <= 1.0E-12D * boxSize) {
					throw new WorkPlaneException("Axis_vertex_too_close_to_origin");
				}
				axis = ArrayUtil.scale(axis, 1.0D / length);
				trans.setXAxis(axis);
			}
			if (_displ != null) {
				trans.translate(_displ);
			}
			trans.rotate(_rot);
			return trans.toMatrix(1.0D);
		}
	}

	/**
	 * Plane through a straight edge, tilted by an angle from an adjacent face of the same object.
	 */
	static class EdgeAngleSpecifier implements WorkPlane.PlaneSpecifier {
		@Override
		public double[][] computeMatrix(GeomFeature feature) {
			GeomObjectSelection selection = feature.selection("edge");
			List geomObjList = selection.getGeomObjects();
			if (geomObjList.size() != 1) {
				throw new WorkPlaneException("You_must_specify_the_edge");
			}

			GeomObject geomObj = (GeomObject)geomObjList.get(0);
			int[] entities = selection.getEntities(geomObj);

			if (entities.length != 1) {
				throw new WorkPlaneException("You_must_specify_a_straight_edge");
			}

			// The adjacent face must lie in the same object as the edge; its entities are read for
			// the edge's object, and the identity check rejects any other object.
			GeomObjectSelection adjSel = feature.selection("adjface");
			List adjGeomObjList = adjSel.getGeomObjects();
			if (adjGeomObjList.size() != 1) {
				throw new WorkPlaneException("You_must_specify_the_face");
			}

			GeomObject adjGeomObj = (GeomObject)adjGeomObjList.get(0);
			int[] adjEntities = adjSel.getEntities(geomObj);
			if ((geomObj != adjGeomObj) || (adjEntities.length != 1)) {
				throw new WorkPlaneException("You_must_specify_a_face_that_is_adjacent_to_the_edge");
			}

			if (!geomObj.exists()) {
				return null;
			}

			// The angle is converted to radians with the sequence's angular unit before being
			// passed on.
			double angle = feature.getSequence().getRadians(feature.getDouble("angle"));

			// The reverse flag is passed unnegated here, unlike the other specifiers.
			return computeAngleMatrix((Geom3)geomObj.getGeom(), entities[0] - 1, angle, adjEntities[0] - 1,
					feature.getBoolean("reverse"), feature.getDoubleArray("displ"),
					feature.getSequence().getRadians(feature.getDouble("rot")));
		}

		static double[][] computeAngleMatrix(Geom3 geom, int edgeIndex, double _angle, int _faceIndex, boolean reverse,
											double[] _displ, double _rot) throws FlException {
			// edgeAngleFrame takes both 0-based indices and the angle; this path has no offset
			// step.
			CoordTransform trans = CoordTransform.create(geom.edgeAngleFrame(edgeIndex, _faceIndex, _angle, reverse));

			if (_displ != null) {
				trans.translate(_displ);
			}
			trans.rotate(_rot);

			// The plane is sized by the largest vertex coordinate of the object
			double maxCoord = 0.0D;
			// An object without vertices leaves maxCoord at 0, and that 0 is what toMatrix
			// receives.
			for (int i = 0; i < geom.getNumVertices(); i++) {
				double[] coord = geom.vertexCoord(i);
				for (int j = 0; j < 3; j++) {
					double coordAbs = Math.abs(coord[j]);
					maxCoord = Math.max(maxCoord, coordAbs);
				}
			}
			return trans.toMatrix(maxCoord);
		}
		
		@Override
		public Property[] createPlaneProps(WorkPlane.PlaneProperties props, IGeomOperation.SequenceInfo sequenceInfo, GeomFeature feature) {
			GeomSequence geomSeq = feature == null ? null : feature.getSequence();

			LinearEntitySelectionFilter filter =
					new LinearEntitySelectionFilter(geomSeq, feature, new int[]{1});

			filter.setSingleSelection(true);
			SelectionProperty selection = new SelectionProperty("edge", "Straight_edge", filter);
			selection.annotate().setFocus();
			// The face filter depends on the "edge" property name, so it must match the edge
			// selection created above.
			AdjacentSelectionFilter filter2 = new AdjacentSelectionFilter(geomSeq, feature, 2, "edge");
			filter2.setSingleSelection(true);
			SelectionProperty selection2 = new SelectionProperty("adjface", "Face_adjacent_to_edge", filter2);

			UnitCheck angleCheck = createAngleCheck(sequenceInfo, geomSeq);
			// The angle shares the NonNegativeCheck-plus-unit chain used by the other angle
			// fields.
			DoubleProp angle =
					new DoubleProp("angle", "Angle_between_face_and_work_plane", "0",
									new CheckChain(new PropCheck[] { new NonNegativeCheck(), angleCheck }));

			return new Property[] { selection, selection2, angle, props.reverse };
		}

		@Override
		public Property[] createPropSetProps(WorkPlane.PlaneProperties props, IGeomOperation.SequenceInfo sequenceInfo) {
			return new Property[]{props.displ, props.rot};
		}
	}

	/**
	 * Plane through three picked vertices, with optional offset, reverse, displacement and
	 * rotation.
	 */
	static class VerticesSpecifier implements WorkPlane.PlaneSpecifier {
		@Override
		public Property[] createPlaneProps(WorkPlane.PlaneProperties props, IGeomOperation.SequenceInfo sequenceInfo, GeomFeature feature) {
			GeomSequence geomSeq = feature == null ? null : feature.getSequence();

			// new int[1] is the array {0}, written in the same form the face and edge filters use
			// with {2} and {1}. One filter instance is shared by all three vertex selections.
			GeomObjectSelectionFilter filter = new GeomObjectSelectionFilter(geomSeq, feature, new int[1]);

			filter.setSingleSelection(true);
			SelectionProperty selection1 = new SelectionProperty("vertex1", "First_vertex", filter);
			selection1.annotate().setFocus();
			SelectionProperty selection2 = new SelectionProperty("vertex2", "Second_vertex", filter);
			SelectionProperty selection3 = new SelectionProperty("vertex3", "Third_vertex", filter);

			return new Property[]{selection1, selection2, selection3, props.offset, props.reverse};
		}

		@Override
		public Property[] createPropSetProps(WorkPlane.PlaneProperties props, IGeomOperation.SequenceInfo sequenceInfo) {
			return new Property[]{props.displ, props.rot};
		}

		@Override
		public double[][] computeMatrix(GeomFeature feature) {
			double[] v1Pos = WorkPlane.getVertexCoords(feature.selection("vertex1"), "You_must_specify_the_first_vertex");
			double[] v2Pos = WorkPlane.getVertexCoords(feature.selection("vertex2"), "You_must_specify_the_second_vertex");
			double[] v3Pos = WorkPlane.getVertexCoords(feature.selection("vertex3"), "You_must_specify_the_third_vertex");

			if ((v1Pos == null) || (v2Pos == null) || (v3Pos == null)) {
				return null;
			}

			// Points are stored as columns: vertex[i][k] is coordinate i of point k. For example,
			// points (0,0,0), (1,0,0) and (0,1,0) give the rows x = [0,1,0], y = [0,0,1] and z =
			// [0,0,0].
			double[][] vertex = new double[3][3];
			for (int i = 0; i < 3; i++) {
				vertex[i][0] = v1Pos[i];
			}
			for (int i = 0; i < 3; i++) {
				vertex[i][1] = v2Pos[i];
			}
			for (int i = 0; i < 3; i++) {
				vertex[i][2] = v3Pos[i];
			}

			return computeVerticesMatrix(vertex, !feature.getBoolean("reverse"), feature.getDouble("offset"), feature.getDoubleArray("displ"), feature.getSequence().getRadians(feature.getDouble("rot")));
		}

		/**
		 * Order is create from the points, optionally reverse, offset, displace, then rotate; the
		 * offset here is always numeric.
		 */
		double[][] computeVerticesMatrix(double[][] vertex, boolean positive, double _offset, double[] _displ, double _rot) throws WorkPlaneException {
			CoordTransform trans = CoordTransform.create(vertex);
			if (!positive) {
				trans.reverse();
			}
			trans.offset(_offset);
			if (_displ != null) {
				trans.translate(_displ);
			}
			trans.rotate(_rot);
			return trans.toMatrix(ArrayUtil.maxAbs(vertex));
		}
	}

	/**
	 * Plane perpendicular to a circular edge, placed at its start, end or another vertex, tilted
	 * by an angle offset.
	 */
	static class CirclePerpendicularSpecifier implements WorkPlane.PlaneSpecifier {
		private static final String CIRC_VERTEX_KEY = "circvertex";

		private static final String CIRC_POINT_KEY = "circpoint";

		private static final String POINT_ON_PLANE_LABEL = "Point_on_plane";

		private static final String START_VERTEX_VALUE = WorkPlane.START_VERTEX_KEY;

		private static final String END_VERTEX_VALUE = WorkPlane.END_VERTEX_KEY;

		private static final String OTHER_VERTEX_VALUE = "othervertex";

		private static final String START_VERTEX_LABEL = WorkPlane.START_VERTEX_LABEL;

		private static final String END_VERTEX_LABEL = WorkPlane.END_VERTEX_LABEL;

		private static final String OTHER_VERTEX_LABEL = "Other_vertex";

		private static final String VERTEX_LABEL = "Vertex";

		private static final String CIRC_OFFSET_KEY = "circoffset";

		private static final String ANGLE_OFFSET_LABEL = "Angle_offset";

		@Override
		public Property[] createPlaneProps(WorkPlane.PlaneProperties props, IGeomOperation.SequenceInfo sequenceInfo, GeomFeature feature) {
			GeomSequence geomSeq = feature == null ? null : feature.getSequence();

			CircularCurveSelectionFilter filter = new CircularCurveSelectionFilter(geomSeq, feature);

			filter.setSingleSelection(true);
			SelectionProperty selectionprop = new SelectionProperty("circedge", "Circular_edge", filter);
			selectionprop.annotate().setFocus();
			// "othervertex" reveals a vertex selection; start and end need no extra input.
			ChoiceProp pointChoice =
					new ChoiceProp("circpoint", "Point_on_plane", START_VERTEX_VALUE,
									new String[]{START_VERTEX_VALUE, END_VERTEX_VALUE, OTHER_VERTEX_VALUE},
									new String[]{START_VERTEX_LABEL, END_VERTEX_LABEL, OTHER_VERTEX_LABEL});

			GeomObjectSelectionFilter vertexFilter = new GeomObjectSelectionFilter(geomSeq, feature, new int[1]);

			vertexFilter.setSingleSelection(true);
			SelectionProperty vertexProp = new SelectionProperty("circvertex", "Vertex", vertexFilter);
			pointChoice.registerProp(OTHER_VERTEX_VALUE, vertexProp);

			DoubleProp angleOffset =
					new DoubleProp("circoffset", "Angle_offset", 0.0D,
									new CheckChain(new PropCheck[] { new NonNegativeCheck(),
									createAngleCheck(sequenceInfo, geomSeq) }));

			return new Property[] { selectionprop, pointChoice, angleOffset, props.reverse };
		}

		@Override
		public Property[] createPropSetProps(WorkPlane.PlaneProperties props, IGeomOperation.SequenceInfo sequenceInfo) {
			return new Property[]{props.displ, props.rot};
		}

		@Override
		public double[][] computeMatrix(GeomFeature feature) {
			GeomObjectSelection selection = feature.selection("circedge");
			List geomObjList = selection.getGeomObjects();
			if (geomObjList.size() != 1) {
				throw new WorkPlaneException("You_must_specify_the_edge");
			}

			GeomObject geomObj = (GeomObject)geomObjList.get(0);
			int[] entities = selection.getEntities(geomObj);

			if (entities.length != 1) {
				throw new WorkPlaneException("You_must_specify_a_circular_edge");
			}

			if (!geomObj.exists()) {
				return null;
			}

			String point = feature.getString("circpoint");
			double[] pointCoords = null;
			// When circpoint is null or not "othervertex", pointCoords stays null and no alignment
			// happens.
			if ((point != null) && (point.equals(OTHER_VERTEX_VALUE))) {
				pointCoords = WorkPlane.getVertexCoords(feature.selection("circvertex"), "You_must_specify_the_point_on_plane");
			}

			return computeCircleMatrix((Geom3)geomObj.getGeom(), entities[0] - 1, point, pointCoords,
					feature.getSequence().getRadians(feature.getDouble("circoffset")),
					!feature.getBoolean("reverse"), feature.getDoubleArray("displ"),
					feature.getSequence().getRadians(feature.getDouble("rot")));
		}

		double[][] computeCircleMatrix(Geom3 geom, int _edgeIndex, String point, double[] _pointCoords, double _offset, boolean _positive, double[] _displ, double _rot) throws FlException {
			// The frame is anchored at the start unless the point is "endvertex"; null counts as
			// the start.
			CoordTransform trans = CoordTransform.create(geom.circleFrame(_edgeIndex, point == null || !point.equals(END_VERTEX_VALUE)));

			if (!_positive) {
				trans.reverse();
			}
			// The projected point sets the in-plane direction. Its threshold is an absolute 1e-12,
			// not scaled by a box size as in the axis-vertex checks.
			if ((point != null) && (point.equals(OTHER_VERTEX_VALUE)) && (_pointCoords != null)) {
				double[] pointCoords = trans.projectToPlane(_pointCoords);
				double len = ArrayUtil.norm(pointCoords);
				if (len <= 1.0E-12D) {
					throw new WorkPlaneException("Axis_vertex_too_close_to_origin");
				}
				trans.alignTo(ArrayUtil.scale(pointCoords, 1.0D / len));
			}

			// The angle offset tilts the plane before displacement and rotation are applied.
			trans.tilt(_offset);
			if (_displ != null) {
				trans.translate(_displ);
			}
			trans.rotate(_rot);

			return trans.toMatrix(1.0D);
		}
	}

	/**
	 * Plane through three typed-in points, with no offset, reverse, displacement or rotation
	 * properties.
	 */
	static class CoordinatesSpecifier implements WorkPlane.PlaneSpecifier {
		@Override
		public Property[] createPlaneProps(WorkPlane.PlaneProperties props, IGeomOperation.SequenceInfo sequenceInfo, GeomFeature feature) {
			GeomSequence geomSeq = feature == null ? null : feature.getSequence();

			// Validates a 3x3 matrix of coordinates, then NonNegativeCheck and the length-unit
			// check.
			PropCheck[] checks =
					{ new MatrixCoordCheck(3, 3, new String[] { "x", "y", "z", "Point_X#1", "Point_X#2", "Point_X#3" },
									getDynamicCoordNames(feature), 
									new int[] { 0, 1, 2 }), new NonNegativeCheck(), createLengthCheck(sequenceInfo, geomSeq) };
			CheckChain chain = new CheckChain(checks);

			// Defaults are one point per row: the origin, a point on x and a point on y.
			DoubleMatrixProp matPoints =
					new DoubleMatrixProp("genpoints", "Points", new String[][] { { "0", "0", "0" },
									{ "1", "0", "0" }, { "0", "1", "0" } }, chain);

			return new Property[] { matPoints };
		}

		@Override
		public Property[] createPropSetProps(WorkPlane.PlaneProperties props, IGeomOperation.SequenceInfo sequenceInfo) {
			return new Property[0];
		}

		@Override
		public double[][] computeMatrix(GeomFeature feature) {
			// Transposes the row-per-point input into the column-per-point layout used by the
			// vertices case. For example, genpoints row 1 (1,0,0) becomes column 1 of pointMatrix.
			double[][] geomPoints = feature.getDoubleMatrix("genpoints");

			double[][] pointMatrix = new double[3][3];
			for (int r = 0; r < 3; r++) {
				for (int c = 0; c < 3; c++) {
					pointMatrix[r][c] = geomPoints[c][r];
				}
			}
			return CoordTransform.create(pointMatrix).toMatrix(1.0D);
		}
	}

	/**
	 * Plane taken from another work plane, from this sequence or from a subsequence call, then
	 * moved by a displacement and the "trans"-prefixed transform properties.
	 */
	static class TransformedSpecifier implements WorkPlane.PlaneSpecifier {
		private static final String TRANS_ROT_KEY = "transrot";

		private static final String THIS_VALUE = "this";

		private static final String WORKPLANE_SRC_KEY = "workplanesrc";

		private static final String XY_PLANE_VALUE = "xyplane";

		private static final String WORKPLANE_KEY = "workplane";

		private static final String TRANS_DISPL_KEY = "transdispl";

		private static final String TRANS_PREFIX = "trans";

		/**
		 * Side effect that resets the chosen work plane to "xyplane" whenever the source property
		 * changes, so a stale reference into the old source is dropped. It does nothing while the
		 * feature is initializing, so loaded values are kept.
		 */
		static class WorkPlaneSourceUpdater implements SideEffect {
			private final GeomFeature feature;

			WorkPlaneSourceUpdater(GeomFeature _feature) {
				feature = _feature;
			}

			@Override
			public void activate(Property _prop) {
				if (feature.isInitializing()) {
					return;
				}
				if (_prop.getName().equals("workplanesrc")) {
					feature.set("workplane", "xyplane");
				}
			}
		}

		@Override
		public Property[] createPlaneProps(WorkPlane.PlaneProperties props, IGeomOperation.SequenceInfo sequenceInfo, GeomFeature owner) {
			Property workPlaneSrcProp;
			PropChoices choices = new PropChoices(new String[] { THIS_VALUE }, new String[] { "This_sequence" });

			Property wpSrcProp = new StringProp(WORKPLANE_SRC_KEY, "Take_work_plane_from", THIS_VALUE, choices);

			if (owner != null) {
				ReferenceProperty wpSrcRefProp =
						new ReferenceProperty(WORKPLANE_SRC_KEY, "Take_work_plane_from",
										new SubsequenceReferenceCheck(owner,
														owner.getSequence(),
														THIS_VALUE));

				workPlaneSrcProp = new ReferencePropWrapper(wpSrcRefProp);
				((ReferencePropWrapper)workPlaneSrcProp).setFallback(wpSrcProp);
				workPlaneSrcProp.addSideEffect(new WorkPlaneSourceUpdater(owner));
			} else {
				workPlaneSrcProp = wpSrcProp;
			}

			PropChoices pc = new PropChoices(new String[] { XY_PLANE_VALUE }, new String[] { "xy-plane" });

			Property workPlaneStringProp =
					new StringProp(WORKPLANE_KEY, "Work_plane_to_transform", XY_PLANE_VALUE, pc);
			Property workPlaneProp;
			if (owner != null) {
				ReferencePropCheck workPlaneCheck =
						new WorkPlaneSubsequenceCheck(owner, owner.getSequence(), WORKPLANE_SRC_KEY, XY_PLANE_VALUE);
				workPlaneCheck.setAllowedValuesDependProps(new String[] { WORKPLANE_SRC_KEY });
				ReferenceProperty workPlaneRefProp =
						new ReferenceProperty(WORKPLANE_KEY, "Work_plane_to_transform", workPlaneCheck);

				workPlaneProp = new ReferencePropWrapper(workPlaneRefProp);

				workPlaneProp.annotate().setReferenceProvider(new PropAnnotationInfo.ReferenceProvider() {
					@Override
					public Object getReference() {
						// If the source refers to a subsequence call, the provider returns null
						// when that call's subsequence is null or loaded() is true. In every other
						// case, including no source reference, it returns the work plane
						// reference.
						GeomSubsequenceCallFeature preFeature =
								(GeomSubsequenceCallFeature)owner.getPropertyReference(TransformedSpecifier.WORKPLANE_SRC_KEY);
						if (preFeature != null) {
							SubsequenceCall call =
									(SubsequenceCall)preFeature.getOperation();
							GeomSubsequence preSeq = call.getSubsequence();
							// The referenced work plane is only available from a loaded subsequence
							if (preSeq == null || preSeq.loaded()) {
								return null;
							}
						}
						return owner.getPropertyReference(TransformedSpecifier.WORKPLANE_KEY);
					}
				});
				((ReferencePropWrapper)workPlaneProp).setFallback(workPlaneStringProp);
			} else {
				workPlaneProp = workPlaneStringProp;
			}

			GeomSequence geomSeq = owner == null ? null : owner.getSequence();
			// Displacement is three-dimensional here, unlike the two-component displ shared by the
			// other plane types.
			String[] displCoordNames = { "#xw", "#yw", "#zw" };
			CheckList displChecks = new CheckList();
			displChecks.add(new RangeCheck(3, displCoordNames, new NonNegativeCheck()));
			displChecks.add(createLengthCheck(sequenceInfo, geomSeq));

			VectorProp displProp =
					new VectorProp("transdispl", "Displacement", new String[] { "0", "0", "0" }, displChecks);

			displProp.annotate().setTitle("Displacement");

			DoubleProp rotProp =
					new DoubleProp("transrot", "Rotation_angle", 0.0D,
									new CheckChain(new PropCheck[] { new NonNegativeCheck(),
									createAngleCheck(sequenceInfo, geomSeq) }));

			// The factory builds the "trans"-prefixed transform properties around rotProp, and the
			// last element it returns is given the "Rotation" title.
			Property[] props2 =
					TransformPropFactory.create(sequenceInfo.uAngleConv, null, displCoordNames, null, TRANS_PREFIX, owner, rotProp);

			props2[(props2.length - 1)].annotate().setTitle("Rotation");

			// Three slots for source, work plane and displacement precede the factory properties.
			// For example, 4 factory properties give an array of 7.
			Property[] propList = new Property[props2.length + 3];
			
			int jj = 0;
			propList[(jj++)] = workPlaneSrcProp;
			propList[(jj++)] = workPlaneProp;

			propList[(jj++)] = displProp;
			for (Property transProp : props2) {
				propList[(jj++)] = transProp;
			}

			return propList;
		}
		
		@Override
		public Property[] createPropSetProps(WorkPlane.PlaneProperties props, IGeomOperation.SequenceInfo sequenceInfo) {
			return new Property[0];
		}

		@Override
		public double[][] computeMatrix(GeomFeature feature) {
			double[][] tempMat = getCombinedTransform(feature, "workplanesrc", "workplane", TRANS_PREFIX);
			if (tempMat == null) {
				return null;
			}

			return CoordTransform.fromTransform(tempMat);
		}
	}

	/**
	 * Plane through a point, given by coordinates or a vertex, with a typed normal vector.
	 */
	static class NormalVectorSpecifier implements WorkPlane.PlaneSpecifier {
		private static final String NORMAL_VECTOR_KEY = "normalvector";

		private static final String NORMAL_POINT_KEY = "normalpoint";

		private static final String NORMAL_COORD_KEY = "normalcoord";

		private static final String NORMAL_VERTEX_KEY = "normalvertex";
		
		@Override
		public Property[] createPlaneProps(WorkPlane.PlaneProperties props, IGeomOperation.SequenceInfo sequenceInfo, GeomFeature feature) {
			GeomSequence geomSeq = feature == null ? null : feature.getSequence();

			CheckChain vectorChecks = new CheckChain();
			// Both the vector and the point use a dynamic three-component check followed by unit
			// checks; the normal additionally gets a VectorCheck.
			vectorChecks.add(new DynamicCoordProp(3, getDynamicCoordNames(feature),
							  new NonNegativeCheck()));
			vectorChecks.add(new UnitCheck(sequenceInfo.uConv, feature));
			vectorChecks.add(new VectorCheck());

			VectorProp vector =
					new VectorProp("normalvector", "Normal_vector", new String[] { "0", "0", "1" }, vectorChecks);

			vector.annotate().setTitle("Normal_vector");

			// "coord" reveals typed coordinates and "vertex" reveals a single vertex selection.
			ChoiceProp normalPoint =
					new ChoiceProp(NORMAL_POINT_KEY, "Specify", "coord",
									new String[]{"coord", "vertex"},
									new String[]{"Coordinates", "Vertex"});

			normalPoint.annotate().setTitle("Point_on_plane");

			CheckChain coordChecks = new CheckChain();
			coordChecks.add(new DynamicCoordProp(3, getDynamicCoordNames(feature),
							 new NonNegativeCheck()));
			coordChecks.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), sequenceInfo.uConv, feature));

			VectorProp coord =
					new VectorProp(NORMAL_COORD_KEY, "Coordinates", new String[] { "0", "0", "0" }, coordChecks);

			normalPoint.registerProp("coord", coord);

			GeomObjectSelectionFilter vertexFilter = new GeomObjectSelectionFilter(geomSeq, feature, new int[1]);

			vertexFilter.setSingleSelection(true);
			SelectionProperty vertexProp = new SelectionProperty(NORMAL_VERTEX_KEY, "Vertex", vertexFilter);
			normalPoint.registerProp("vertex", vertexProp);

			return new Property[] { vector, normalPoint };
		}

		@Override
		public Property[] createPropSetProps(WorkPlane.PlaneProperties props, IGeomOperation.SequenceInfo sequenceInfo) {
			return new Property[]{props.displ, props.rot};
		}

		@Override
		public double[][] computeMatrix(GeomFeature feature) {
			double[] c = new double[3];

			if (feature.getString("normalpoint").equals("coord")) {
				c = feature.getDoubleArray("normalcoord");
			} else
				if (feature.getString("normalpoint").equals("vertex")) {
					String[] names = feature.selection("normalvertex").objects();

					if (names.length != 1) {
						throw new FlException("You_must_specify_the_origin_vertex");
					}
					int[] result = feature.selection("normalvertex").entities(names[0], 0);

					double[][] coord = feature.getSequence().obj(names[0]).getVertexCoord();

					for (int i = 0; i < 3; i++) {
						c[i] = coord[i][(result[0] - 1)];
					}
				} else {
				throw new RuntimeException("Internal geometry error");
			}

			double[] normal = feature.getDoubleArray("normalvector");
			// The normal array is normalized in place before its components are used below.
			ArrayUtil.normalize(normal);

			double[] zDirection = new double[3];
			// rnorm is the length of the normal's xy part. When it is zero the normal is along z
			// and the fixed vector (0,1,0) is used; otherwise (-ny, nx, 0)/rnorm is horizontal and
			// perpendicular to the normal. For example, normal (0,1,0) gives (-1,0,0).
			double rnorm = Math.sqrt(normal[0] * normal[0] + normal[1] * normal[1]);

			if (rnorm == 0.0D) {
				zDirection[1] = 1.0D;
			} else {
				zDirection[0] = (-normal[1] / rnorm);
				zDirection[1] = (normal[0] / rnorm);
			}

			// Cross product of the horizontal vector and the normal. Trace for normal (0,0,1):
			// cross((0,1,0),(0,0,1)) = (1,0,0).
			double[] yDirection = ArrayUtil.cross(zDirection, normal);

			CoordTransform trans = new CoordTransform(c, yDirection, zDirection);

			// Unlike the other specifiers, displacement is applied here without a null check.
			trans.translate(feature.getDoubleArray("displ"));
			trans.rotate(feature.getSequence().getRadians(feature.getDouble("rot")));
			return trans.toMatrix(1.0D);
		}
	}

	/**
	 * Linear search over the nine entries by choice value; an unmatched value throws a
	 * RuntimeException naming it.
	 */
	PlaneType findPlaneType(String type) {
		for (PlaneType t : PlaneType.values()) {
			if (t.getProperty().equals(type)) {
				return t;
			}
		}
		throw new RuntimeException("Unknown workplane type " + type);
	}

	/**
	 * Last computed plane matrix, valid only while cachedKey equals computeCacheKey(false).
	 */
	private double[][] cachedMatrix = null;

	private Long cachedKey = null;

	/**
	 * United 2D geometry from the last doExecute; null when objects were embedded separately.
	 */
	private Geom2 cachedGeom = null;

	private static UnitCheck createAngleCheck(IGeomOperation.SequenceInfo sequenceInfo, GeomSequence geomSeq) {
		return new UnitCheck(PhysicalQuantityID.PLANEANGLE.dimension(), PhysicalQuantityID.PLANEANGLE.fieldName(), sequenceInfo.uAngleConv, geomSeq);
	}

	public WorkPlane(String _name) {
		super(_name);
	}

	@Override
	public PropSet createPropSet(IGeomOperation.SequenceInfo sequenceInfo) {
		PropSet preList = super.createPropSet(sequenceInfo);

		preList.setCurrentGroupDescription("Plane_definition");

		ChoiceProp choiceProp =
				new ChoiceProp("planetype", "Plane_type", PlaneType.QUICK.property,
								new String[]{PlaneType.QUICK.property, PlaneType.FACE_PARALLEL.property, PlaneType.EDGE_PARALLEL.property, PlaneType.EDGE_ANGLE.property, PlaneType.CIRCLE_PERPENDICULAR.property, PlaneType.NORMAL_VECTOR.property, PlaneType.VERTICES.property, PlaneType.COORDINATES.property, PlaneType.TRANSFORMED.property},
								new String[]{"Quick", "Face_parallel", "Edge_parallel", "Edge_angle", "Circle_perpendicular", "Normal_vector", "Vertices", "Coordinates", "Transformed"});

		// Keeps the hidden coordinate-system choice in step, so the placement properties shown
		// always belong to the selected plane type.
		choiceProp.addSideEffect(new SideEffect() {
			@Override
            public void activate(Property _prop) {
                String planeType = feature.getString("planetype");
                feature.set("csplanetype", planeType);
            }
		});

		ChoiceProp coordinateSystemChoiceProp =
				new ChoiceProp("csplanetype", "Plane_type", PlaneType.QUICK.property,
								new String[]{PlaneType.QUICK.property, PlaneType.FACE_PARALLEL.property, PlaneType.EDGE_PARALLEL.property, PlaneType.EDGE_ANGLE.property, PlaneType.CIRCLE_PERPENDICULAR.property, PlaneType.NORMAL_VECTOR.property, PlaneType.VERTICES.property, PlaneType.COORDINATES.property, PlaneType.TRANSFORMED.property},
								new String[]{"Quick", "Face_parallel", "Edge_parallel", "Edge_angle", "Circle_perpendicular",
												"Normal_vector", "Vertices", "Coordinates", "Transformed"});

		coordinateSystemChoiceProp.annotate().setWidgetType(IAnnotation.WidgetType.HIDDEN);

		preList.registerProp(choiceProp);
		preList.registerProp(coordinateSystemChoiceProp);

		// One PlaneProperties per property set; every specifier below receives the same instances.
		PlaneProperties props = createPlaneProperties(sequenceInfo);

		for (PlaneType type : PlaneType.values())
		{
			PlaneSpecifier specifier = type.getSpecifier();

			// feature may be null here; each specifier then builds its properties without a
			// sequence.
			Property[] specifierProps = specifier.createPlaneProps(props, sequenceInfo, feature);
			for (Property specifierProp : specifierProps) {
				choiceProp.registerProp(type.getProperty(), specifierProp);
			}
			Property[] propSetProps = specifier.createPropSetProps(props, sequenceInfo);
			for (Property propSetProp : propSetProps) {
				coordinateSystemChoiceProp.registerProp(type.getProperty(), propSetProp);
			}
		}

		preList.setCurrentGroupDescription("Unite_objects");

		ChoiceProp unite = new OnOffProp("unite", "Unite_objects", "off");

		unite.registerProp("on", createRepairTolProp(  sequenceInfo));

		// Toggling unite calls propagateSelections on the operation of every feature in the 2D
		// sequence.
		unite.addSideEffect(new SideEffect() {
			@Override
            public void activate(Property _prop) {
                PropFeature feature2D;

				for (Iterator fIt = ((WorkPlaneFeature)feature).getSequence2D().feature().iterator(); fIt.hasNext();) {
					feature2D = (PropFeature)fIt.next();
					GeometryOperation op = (GeometryOperation)feature2D.getOperation();
					op.propagateSelections();
				}
			}
		});
		preList.registerProp(unite);

		preList.setCurrentGroupDescription("Visualization");

		// The default for 3D viewing comes from a user preference, not a constant.
		boolean workPlane3dBehaviour =
				Preferences.getInstance().getBooleanPreference("geometry.visualization.workplane3dbehaviour");

		Property wPlane3d = new BooleanProp("workplane3d", "View_work_plane_geometry_in_3D ", workPlane3dBehaviour);

		wPlane3d.annotate().setUpdateView(true);
		preList.registerProp(wPlane3d);
		// Visualization flags are marked no-rebuild, so changing them updates the view without
		// rebuilding geometry.
		wPlane3d.annotate().setNoRebuild();

		BooleanProp coincidentProp = new BooleanProp("showcoincident", "Coincident_entities_blue", true);

		coincidentProp.annotate().setNoRebuild();
		preList.registerProp(coincidentProp);

		BooleanProp intersectionProp = new BooleanProp("showintersection", "Intersection_cyan", true);

		intersectionProp.annotate().setNoRebuild();
		preList.registerProp(intersectionProp);

		BooleanProp projectionProp = new BooleanProp("showprojection", "Projection_light_blue", true);

		projectionProp.annotate().setNoRebuild();
		preList.registerProp(projectionProp);

		// The instance visibility flag exists only in subsequences, or when the set is built
		// without a feature.
		if ((sequenceInfo.sequenceType == GEOMSEQUENCE_TYPES.SUBSEQUENCE) || (feature == null)) {
			preList.setCurrentGroupDescription("Part_instances");
			BooleanProp showWrkPlaneProp = new BooleanProp("showworkplane", "Show_work_plane_in_instances", true);

			showWrkPlaneProp.annotate().setViewOnly();
			preList.registerProp(showWrkPlaneProp);
		}

		// Stored as a decimal string defaulting to "0"; extraInputHasChanged parses it with
		// Long.parseLong.
		Property extraInputKey = new StringProp("extrainputkey", "Extra input key", "0");

		extraInputKey.annotate().setInternal().setNoRebuild();
		preList.registerProp(extraInputKey);

		// Empty by default. createOutputAssoc and executeDisabled fill it, and getWorkPlaneMatrix
		// falls back to it when no fresh matrix can be computed.
		Property buildWpMatrix =
				new DoubleMatrixProp("buildwpmatrix", "Work plane matrix at last build", new double[0][]);

		buildWpMatrix.annotate().setInternal().setNoRebuild();
		preList.registerProp(buildWpMatrix);

		return preList;
	}
	/**
	 * Builds the shared properties once: the offset type chooses between a numeric offset and an
	 * offset vertex, the displacement has two in-plane components, and the rotation uses the angle
	 * check.
	 */
	private PlaneProperties createPlaneProperties(IGeomOperation.SequenceInfo sequenceInfo) {
		BooleanProp reverse = new BooleanProp("reverse", "Reverse_normal_direction", false);

		ChoiceProp offsetType =
				new ChoiceProp(OFFSET_TYPE_KEY, OFFSET_TYPE_LABEL, DISTANCE_KEY,
								new String[]{DISTANCE_KEY, WorkPlane.VERTEX_KEY},
								new String[]{DISTANCE_LABEL, THROUGH_VERTEX_LABEL});

		// Each vertex selection gets its own single-selection filter instance rather than sharing
		// one.
		GeomObjectSelectionFilter filter = new GeomObjectSelectionFilter(geomSequence, feature, new int[1]);

		filter.setSingleSelection(true);
		SelectionProperty offsetVertexSel = new SelectionProperty(OFFSET_VERTEX_KEY, OFFSET_VERTEX_LABEL, filter);
		DoubleProp offset =
				new DoubleProp(OFFSET_KEY, OFFSET_NORMAL_LABEL, 0.0D,
								new CheckChain(new PropCheck[] { new NonNegativeCheck(), createLengthCheck(sequenceInfo, geomSequence) }));

		offsetType.registerProp(DISTANCE_KEY, offset);
		offsetType.registerProp(WorkPlane.VERTEX_KEY, offsetVertexSel);

		// In-plane displacement names are the X-displacement label followed by the work plane's
		// coordinate names 0 and 1.
		String[] displCoordNames = { DISPLACEMENT_X_LABEL + getWpCoordName(0), DISPLACEMENT_X_LABEL + getWpCoordName(1) };

		CheckList displChecks = new CheckList();
		displChecks.add(new RangeCheck(2, displCoordNames, new NonNegativeCheck()));
		displChecks.add(createLengthCheck(sequenceInfo, geomSequence));

		filter = new GeomObjectSelectionFilter(geomSequence, feature, new int[1]);

		filter.setSingleSelection(true);
		SelectionProperty originVertexProp = new SelectionProperty(ORIGIN_VERTEX_KEY, VERTEX_FOR_ORIGIN_LABEL, filter);

		filter = new GeomObjectSelectionFilter(geomSequence, feature, new int[1]);

		filter.setSingleSelection(true);
		SelectionProperty axisVertexProp = new SelectionProperty(AXIS_VERTEX_KEY, VERTEX_FOR_AXIS_LABEL, filter);

		return new PlaneProperties(offset, offsetVertexSel, reverse, offsetType, originVertexProp, axisVertexProp,

		new VectorProp(DISPL_KEY, DISPLACEMENT_X_LABEL, new double[] { 0.0D, 0.0D }, displChecks),

		new DoubleProp(ROT_KEY, ROTATION_LABEL, 0.0D,
						new CheckChain(new PropCheck[] { new NonNegativeCheck(), createAngleCheck(sequenceInfo, geomSequence) })));
	}

	@Override
	protected void addOperationProps(PropSet preList, IGeomOperation.SequenceInfo sequenceInfo) {
		String saveSelProperty = GeomSequenceUtil.getShowSelectionDescription(sequenceInfo.sequenceType);

		BooleanProp saveSel = new BooleanProp(SELPLANESHOW, saveSelProperty, false);
		saveSel.annotate().setTitle("Selections_from_plane_geometry").setViewOnly();
		saveSel.addSideEffect(new SideEffect() {
			@Override
            public void activate(Property _prop) {
                if (!feature.isInitializing()) {
					propagateSelections();
                }
			}
		});
		preList.registerProp(saveSel);
	}

	@Override
	protected void addSelectionsOfResultProps(ArrayList<String> propNames) {
		propNames.add(SELPLANESHOW);
	}

	private static UnitCheck createLengthCheck(IGeomOperation.SequenceInfo sequenceInfo, GeomSequence geomSeq) {
		return new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), sequenceInfo.uConv, geomSeq);
	}

	@Override
	public void setGuiDefaults() {
		feature.set("unite", true);
	}

	@Override
	public String getGeomViewTag() {
		if (geomSequence.isSubsequence()) {
			return super.getGeomViewTag() + "_part";
		}
		return super.getGeomViewTag();
	}

	@Override
	public boolean hasInputSelections() {
		return true;
	}

	/**
	 * Folds the cache tag of every input geometry feature into one key. With includeStatus, the
	 * tag becomes tag * 997 + status ordinal; for example, tag 5 with ordinal 2 gives 4987. The
	 * only operation tag is the transform hash from calcExtraInputKey, the other tag groups are
	 * empty, and the feature's own generateKey() is included.
	 */
	long computeCacheKey(boolean includeStatus) {
		LinkedHashSet geomDepend = new LinkedHashSet();

		LinkedHashSet matDepend = new LinkedHashSet();
		LinkedHashSet imageDepend = new LinkedHashSet();
		LinkedHashSet goDepend = new LinkedHashSet();
		LinkedHashSet physRegDepend = new LinkedHashSet();
		LinkedHashSet physPointDepend = new LinkedHashSet();

		collectInputFeatureSets(geomDepend, matDepend, imageDepend, goDepend, physRegDepend, physPointDepend);

		long[] geomTags = new long[geomDepend.size()];

		Iterator gIt = geomDepend.iterator();
		for (int k = 0; gIt.hasNext(); k++) {
			// Dependencies are looked up by name in this sequence, in insertion order, so the tag
			// order is stable.
			GeomFeature otherFeature = geomSequence.feature((String)gIt.next());

			// Optionally fold the build status of each dependency into its tag
			if (includeStatus) {
				geomTags[k] = (otherFeature.getCacheTag() * 997L + otherFeature.getStatus().ordinal());
			}
			else
				geomTags[k] = otherFeature.getCacheTag();
		}
		long[] opTags = { calcExtraInputKey() };
		long[] matTags = new long[0];
		long[] imageTags = new long[0];
		long[] goTags = new long[0];
		long[] regTags = new long[0];

		return CacheManager.getKey(geomTags, opTags, matTags, imageTags, goTags, regTags, "", feature.generateKey());
	}

	@Override
	public double[][] getWorkPlaneMatrix() {
		long keyVal = computeCacheKey(false);
		if ((cachedMatrix == null) || (cachedKey == null) || (keyVal != cachedKey.longValue())) {
			cachedMatrix = findPlaneType(feature.getString("planetype")).getSpecifier().computeMatrix(feature);

			cachedKey = Long.valueOf(keyVal);
		}

		if (cachedMatrix != null) {
			return cachedMatrix;
		}
		double[][] wpMatrix = feature.getDoubleMatrix("buildwpmatrix");
		if (wpMatrix.length > 0) {
			return wpMatrix;
		}

		return null;
	}

	@Override
	public void executeWorkPlaneSequence(List<GeomFeatureList> refFeatures) {
		List targetFeatures = new ArrayList<>(refFeatures.size());

		for (GeomFeatureList refFeature : refFeatures) {
			GeomFeature targetFeature = refFeature.getCorrespondingFeature(feature);
			if (targetFeature != null) {
				targetFeatures.add(targetFeature.geom().feature());
			}
		}
		((WorkPlaneFeature)feature).getSequence2D().runInternal(targetFeatures);
	}

	@Override
	protected void afterExecute(Geom[] inputGeom, Geom[] outputGeom, ArrayList<String> geomLabels) {
		super.afterExecute(inputGeom, outputGeom, geomLabels);

		for (Iterator sIt = ((WorkPlaneFeature)feature).getSequence2D().selection().iterator(); sIt.hasNext();) {
			GeomObjectSelectionFeature sel2D = (GeomObjectSelectionFeature)sIt.next();
			update3DSelection(sel2D);
		}
	}

	@Override
	protected Geom[] collectInputGeoms(ArrayList<String> inputLabels, ArrayList<Integer> inputIndices, ArrayList<int[]> origAssociativeIds) throws FlException {
		GeomSequence geomSeq2D = ((WorkPlaneFeature)feature).getSequence2D();
		String[] inputStr = geomSeq2D.objectNames();

		Geom[] inputGeom = new Geom[inputStr.length];
		for (int i = 0; i < inputStr.length; i++) {
			inputLabels.add(inputStr[i]);
			GeomObject geomObj = geomSeq2D.obj(inputStr[i]);
			inputGeom[i] = geomObj.getGeom();
			origAssociativeIds.add(geomObj.getAssocID());
		}
		return inputGeom;
	}

	@Override
	public GeometryOperation.KeepType getKeepInputObjectsType() {
		return GeometryOperation.KeepType.YES;
	}

	@Override
	protected Geom[] doExecute(Geom[] inputGeom, ArrayList<String> labels, ArrayList<Integer> labelExtraInfos, ArrayList<String> geomLabels) {
		GeomBuildOptions options = new GeomBuildOptions();
		options.setMatrix("wrkpln", getWorkPlaneMatrix());

		if ((feature.getBoolean("unite")) && (inputGeom.length > 1))
		{
			GeometryOperation.GeomTask task;
			GeomBuildOptions options2 = new GeomBuildOptions();
			// The union task carries the repair tolerance in its own options object, separate from
			// the embedding options.
			writeRepairTolerance(options2);

			task = new GeometryOperation.GeomTask(inputGeom, 2, options2) {
				@Override
                protected void doRun() throws FlException {
                    geom = Geom.union(inputGeoms, 2, options, results, this);
                }
			};
			task.run();
			cachedGeom = (Geom2)task.getGeomResult();
			task.addWarnings(feature);
			buildOutputAssocIds(task.getResults());

			geomLabels.add(feature.tag() + ".uni");
			return new Geom3[] { Geom3.embed(cachedGeom, options) };
		}
		// Clearing cachedGeom tells createOutputAssoc and getCacheInfo that this build was not
		// united.
		cachedGeom = null;

		int numObj = labels.size();
		Geom3[] geomArr = new Geom3[numObj];
		for (int i = 0; i < numObj; i++) {
			// Inputs come from the 2D sequence, so each is cast to Geom2 before embedding.
			geomArr[i] = Geom3.embed((Geom2)inputGeom[i], options);

			geomLabels.add(feature.tag() + "." + labels.get(i));
		}
		return geomArr;
	}

	@Override
	protected void restoreCacheInfo(Object cacheInfo) {
		cachedGeom = ((Geom2)cacheInfo);
		if (cachedGeom != null) {
			cachedGeom = ((Geom2)cachedGeom.copy());
		}
	}

	@Override
	protected Object getCacheInfo() {
		return cachedGeom;
	}

	@Override
	public void executeDisabled() {
		super.executeDisabled();
		double[][] buildWpMatrix = feature.getDoubleMatrix("buildwpmatrix");
		if (buildWpMatrix.length == 0) {
			try {
				buildWpMatrix = getWorkPlaneMatrix();
				if (buildWpMatrix != null)
					feature.set("buildwpmatrix", buildWpMatrix);
			}
			catch (FlException e) {
			}
		}
	}

	@Override
	public int[][] createOutputAssoc(Geom[] outputGeom, Geom[] inputGeom, int[][] origAssociativeIds, List<GeomFeatureList> refFeatures, boolean annihAssociativeIds) {
		double[][] wpMatrix = getWorkPlaneMatrix();
		feature.set("buildwpmatrix", wpMatrix != null ? wpMatrix : new double[0][]);

		int tag = feature.getId();
		long cacheTag = feature.getCacheTag();
		// The casts keep the low and high 32 bits; adding the checksum can wrap around in int
		// arithmetic.
		int cacheTagL = (int)cacheTag;
		int cacheTagH = (int)(cacheTag >> 32);

		int[][] associativeIds = new int[outputGeom.length][];

		for (int i = 0; i < outputGeom.length; i++) {
			associativeIds[i] = new int[] { tag, i, cacheTagH, cacheTagL + outputGeom[i].checksum() };
		}

		int[] unitedAssociativeId = null;
		if (cachedGeom != null) {
			unitedAssociativeId = new int[] { tag, -1, cacheTagH, cacheTagL + cachedGeom.checksum() };
		}

		GeomManager geomManager = geomSequence.geomManagerNative().getGeomManagerNewVersion();

		// Assocs are registered in this sequence's manager and then in each reference list's
		// manager, with that list's corresponding feature.
		registerOutputAssocs(outputGeom, inputGeom, associativeIds, origAssociativeIds, unitedAssociativeId, geomManager, feature);

		for (GeomFeatureList refFeature : refFeatures) {
			registerOutputAssocs(outputGeom, inputGeom, associativeIds, origAssociativeIds, unitedAssociativeId, refFeature.getGeomManager(), refFeature.getCorrespondingFeature(feature));
		}

		// This must run after registerOutputAssocs, which reads the extra associative ids left by
		// the previous build. The extra ids become the original input ids, or only the united id.
		if (cachedGeom == null) {
			geomManager.keepAssocIds(origAssociativeIds);
			feature.setExtraAssocIDs(origAssociativeIds);
		} else {
			feature.setExtraAssocIDs(new int[][] { unitedAssociativeId });
		}

		// The imported geometry is replaced under a hash of the new extra ids: the 2D inputs, or
		// only the united geometry.
		feature.clearImportedGeom();
		feature.storeImportedGeom(computeOutputHash(), cachedGeom == null ? inputGeom : new Geom[] { cachedGeom }, "obj");

		return associativeIds;
	}
	/**
	 * With a united build, the united id is first derived from the original ids, and the united
	 * geometry then stands in as the only input. When the target feature has extra ids from an
	 * earlier build, mapAssoc relates old and new ids through the feature's 2D objects; otherwise
	 * the outputs are added with no source ids.
	 */
	private void registerOutputAssocs(Geom[] outputGeom, Geom[] inputGeom, int[][] associativeIds, int[][] origAssociativeIds, int[] unitedAssociativeId, GeomManager geomManager, GeomFeature feature) {
		// With united output, the single united geometry replaces the original objects
		if (cachedGeom != null) {
			geomManager.addAssoc(new Geom[] { cachedGeom }, new int[][] { unitedAssociativeId }, origAssociativeIds, 0);

			inputGeom = new Geom[] { cachedGeom };
			origAssociativeIds = new int[][] { unitedAssociativeId };
		}

		int[][] otherAssociativeIds = feature != null ? feature.getExtraAssocIDs() : null;
		if (otherAssociativeIds != null) {
			List importedGeom2D = feature.getImportedGeom();
			GeomObjectList geomObjectList2D = feature.getGeom();

			int[][] assocWorkPlaneAssociativeIds = new int[otherAssociativeIds.length][];

			Geom[] otherGeom2D = new Geom[otherAssociativeIds.length];

			int k;
			// One entry per earlier extra id. An imported geometry that is 3D, or a missing entry
			// beyond the imported list, stays null in otherGeom2D.
			for (k = 0; k < assocWorkPlaneAssociativeIds.length; k++) {
				assocWorkPlaneAssociativeIds[k] = geomObjectList2D.get(k).getAssocID();

				if (k < importedGeom2D.size()) {
					otherGeom2D[k] = ((GeomObject)importedGeom2D.get(k)).getGeom();
					if (otherGeom2D[k].dimension() == 3) {
						otherGeom2D[k] = null;
					}
				}
			}
			geomManager.mapAssoc(associativeIds, origAssociativeIds, assocWorkPlaneAssociativeIds, otherAssociativeIds, inputGeom, otherGeom2D);
		} else {
			geomManager.addAssoc(outputGeom, associativeIds, new int[0][], 0);
		}
	}
	/**
	 * Starts from the space dimension and folds in every extra id with multiplier 1429. For
	 * example, dimension 3 and ids {{7,8}} give 3*1429+7 = 4294, then 4294*1429+8 = 6136134; long
	 * overflow wraps.
	 */
	private long computeOutputHash() {
		long hashVal = geomSequence.getSDim();
		int[][] extraAssociativeIds = feature.getExtraAssocIDs();
		if (extraAssociativeIds != null) {
			for (int[] ids : extraAssociativeIds) {
				for (int id : ids) {
					hashVal = hashVal * 1429L + id;
				}
			}
		}
		return hashVal;
	}

	@Override
	public int[][] createOutputAssoc(Geom[] geom, int[][] origAssociativeIds, List<GeomFeatureList> refFeatures) {
		throw new RuntimeException("Internal error");
	}

	@Override
	protected void finalizeGeoms(Geom[] outGeom) {
	}

	@Override
	protected long getExtraCacheKey() {
		long ck = 0L;
		for (Iterator fIt = ((WorkPlaneFeature)feature).getSequence2D().feature().iterator(); fIt.hasNext(); ) {
			GeomFeature sub = (GeomFeature)fIt.next();
			if (sub.isActiveFlag()) {
				IOperation op = sub.getOperation();
				if (op.isUsedInBuild()) {
					ck = ck * 997L + sub.getCacheTag();
				}
			}
		}
		return ck;
	}

	@Override
	public boolean hasExtraInput() {
		return true;
	}

	@Override
	public boolean extraInputHasChanged() {
		if (Long.parseLong(feature.getString("extrainputkey")) != calcExtraInputKey()) {
			return true;
		}
		return false;
	}

	@Override
	public void saveExtraInputKey() {
		feature.set("extrainputkey", String.valueOf(calcExtraInputKey()));
	}


	@Override
	public long calcExtraInputKey() {
		return getTransformHash(feature, "workplanesrc", "workplane");
	}

	@Override
	protected long getImportedCacheTag() {
		return ((WorkPlaneFeature)feature).getSequence2D().getHashKey();
	}

	@Override
	public Property[] getUnitProps() {
		((WorkPlaneFeature)feature).getSequence2D().scaleUnitValue(geomSequence.scaleUnitValue());
		((WorkPlaneFeature)feature).getSequence2D().setUnits(geomSequence.getLengthUnit(),
				geomSequence.getAngularUnit());
		return super.getUnitProps();
	}

	@Override
	public String[] getInputPropNames() {
		return feature.getActiveSelPropNames();
	}

	@Override
	public void addEventHandlers(EventManagerWrapper eventManager) {
		super.addEventHandlers(eventManager);
		if (feature.hasProperty("workplane")) {
			WorkPlaneSubsequenceCheck
					.updateEventHandlers(null, (WorkPlaneFeature)feature.getPropertyReference("workplane"), eventManager, feature, "showworkplaneChanged");
		}
	}
	@Override
	public void postCreateInit() {
		feature.geom();
		if (!geomSequence.isLocalSubsequence()) {
			ViewList viewList = feature.getModel().view();
			View posView = viewList.create(viewList.uniquetag("view"), geomSequence.tag(), feature.tag());
			posView.setCurrent(true);
			try {
				posView.setIsNew(true);
			}
			catch (UnknownEntityException ex) {
				if (feature.getNode() == null)
				{
					throw ex;
				}
			}
		}
		super.postCreateInit();
	}

	/**
	 * Names of every plane-defining selection, across all plane types.
	 */
	protected String[] getSelectionPropNames() {
		return new String[] { "face", "edge", "circedge", "adjface", "vertex1", "vertex2", "vertex3" };
	}

	@Override
	public int maxEDimFeatureSelections(IGeomOperation.SequenceInfo sequenceInfo) {
		return 2;
	}

	@Override
	public FlException postUpdateInputSelection() {
		GeomFeatureList workPlaneFeatures = ((WorkPlaneFeature)feature).getSequence2D().getFeature();
		FlException ret = null;

		for (Iterator fIt = workPlaneFeatures.iterator(); fIt.hasNext(); ) {
			PropFeature sub = (PropFeature)fIt.next();
			IOperation op = sub.getOperation();
			if ((op instanceof OpCrossSection)) {
				GeomObjectSelection gos = ((OpCrossSection)op).getSelection();
				if (gos != null) {
					FlException tmps = gos.updateToCurrentState();
					if (ret == null) {
						ret = tmps;
					}
				}
			}
		}
		GeomSequence mainGeomSeq;
		for (Iterator gIt = feature.getModel().geom().iterator(); gIt.hasNext(); ) {
			mainGeomSeq = (GeomSequence)gIt.next();
			// Only primary 2D geometries outside derived extra dimensions are searched.
			if ((mainGeomSeq.getSDim() == 2) && (mainGeomSeq.isMainGeometry(false)) && (!mainGeomSeq.isInDerivedExtraDim()))
			{
				for (Iterator fIt = mainGeomSeq.feature().iterator(); fIt.hasNext(); ) {
					PropFeature sub = (PropFeature)fIt.next();
					IOperation op = sub.getOperation();
					if ((op instanceof OpCrossSection)) {
						GeomObjectSelection gos = ((OpCrossSection)op).getSelectionFor((WorkPlaneFeature)feature);
						if (gos != null) {
							FlException tmps = gos.updateToCurrentState();
							if (ret == null) {
								ret = tmps;
							}
						}
					}
				}
			}
		}
		return ret;
	}

	@Override
	public void update3DSelection(GeomObjectSelectionFeature selection2D) {
		GeomObjectSelectionFeature selection3D = null;
		int selDim2D = selection2D.getDim();
		if ((selDim2D == -1) && (feature.getBoolean("unite"))) {
			return;
		}
		selection3D = GeomSequenceUtil.get3DSelection((WorkPlaneFeature)feature, selection2D, false);
		if (selection3D == null) {
			return;
		}
		if (selDim2D == -1) {
			selection3D.init();
		}
		else {
			selection3D.init(selDim2D);
		}
		int[][] boundAssoc = feature.getExtraAssocIDs();
		if (boundAssoc == null) {
			return;
		}
		if (selDim2D == -1) {
			int[] assoc2D = selection2D.getMappedObjects2(null, boundAssoc);
			selection3D.set(ArrayUtil.select(feature.objectNames(), assoc2D));
		} else {
			int[][] assoc2D = selection2D.getMappedSelection2(null, boundAssoc);
			selection3D.set(feature.objectNames(), assoc2D);
		}
	}

	@Override
	public AbstractSelection getSelectionToApplyPreSelectionTo(GeomFeature tmpFeature, int startDim) {
		AbstractSelection ret;
		switch (startDim) {
		case 0:
			ret = tmpFeature.selection("vertex1");
			break;
		case 1:
			ret = super.getSelectionToApplyPreSelectionTo(tmpFeature, startDim);
			break;
		case 2:
			ret = tmpFeature.selection("face");
			break;
		case 3:
			ret = super.getSelectionToApplyPreSelectionTo(tmpFeature, startDim);
			break;
		default:
			ret = super.getSelectionToApplyPreSelectionTo(tmpFeature, startDim);
		}

		return ret;
	}

	@Override
	public boolean doApplyPreSelection(ISelectionFilter filter, GeomObjectSelection selection, int dim, String[] objNames, int[][] entities) {
		switch (dim) {
		case 0:
			String[] newObjNames = new String[3];
			int[] newEntities = new int[3];
			int counter = 0;
			for (int i = 0; i < objNames.length; i++) {
				for (int j = 0; j < entities[i].length; j++) {
					if (counter > 2) {
						return false;
					}
					newObjNames[counter] = objNames[i];
					newEntities[counter] = entities[i][j];
					counter++;
				}
			}
			if (counter != 3) {
				return false;
			}
			feature.set("planetype", "vertices");
			for (int i = 0; i < 3; i++) {
				GeomObjectSelection tmpSel = feature.selection("vertex" + (i + 1));
				tmpSel.set(newObjNames[i], newEntities[i]);
			}
			return true;
		case 2:
			if ((objNames.length == 1) && (entities[0].length == 1)) {
				feature.set("planetype", "faceparallel");
				GeomObjectSelection tmpSel = feature.selection("face");
				tmpSel.set(objNames[0], entities[0][0]);
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public void handleMove() {
		ChoiceProp choiceProp = (ChoiceProp)propSet.getProperty("planetype");

		PropSet transformedWorkplanePropSet = choiceProp.getPropSet(PlaneType.TRANSFORMED.property);

		if (!ArrayUtil.contains(transformedWorkplanePropSet.getCheck("workplanesrc").getAllowedValues(), feature.getString("workplanesrc"))) {
			feature.set("workplanesrc", "this");
		}
		if (!ArrayUtil.contains(transformedWorkplanePropSet.getCheck("workplane").getAllowedValues(), feature.getString("workplane"))) {
			feature.set("workplane", "xyplane");
		}
	}

	/**
	 * Requires exactly one object with exactly one entity. It returns column entity-1 of the
	 * object's 3-row coordinate array, or null when getVertexCoord throws a NullPointerException.
	 */
	static double[] getVertexCoords(GeomObjectSelection selection, String message) {
		List geomObjList = selection.getGeomObjects();
		if (geomObjList.size() != 1) {
			throw new WorkPlaneException(message);
		}

		GeomObject geomObj = (GeomObject)geomObjList.get(0);
		int[] entities = selection.getEntities(geomObj);

		if (entities.length != 1) {
			throw new WorkPlaneException(message);
		}

		double[][] coord;
		try {
			coord = geomObj.getVertexCoord();
		} catch (NullPointerException npe) {
			return null;
		}

		double[] vertexCoords = new double[3];
		for (int i = 0; i < 3; i++) {
			vertexCoords[i] = coord[i][(entities[0] - 1)];
		}

		return vertexCoords;
	}

	/**
	 * Bounds are read as min/max pairs per axis, and the largest span is returned. For example,
	 * {0,4,-1,2,0,0} gives 4. Only the object count is checked, not the entity count.
	 */
	static double getBoxSize(GeomObjectSelection selection, String message) {
		List geomObjList = selection.getGeomObjects();
		if (geomObjList.size() != 1) {
			throw new WorkPlaneException(message);
		}

		GeomObject geomObj = (GeomObject)geomObjList.get(0);

		double[] bounds = geomObj.getGeom().boundingBox(true);
		double boxSize = 0.0D;
		for (int i = 0; i < bounds.length; i += 2) {
			boxSize = Math.max(boxSize, Math.abs(bounds[i] - bounds[(i + 1)]));
		}

		return boxSize;
	}
	
	/**
	 * False only for the coordinates and transformed plane types; an unknown type throws through
	 * findPlaneType.
	 */
	public boolean hasLocalCoordSystem() {
		return findPlaneType(feature.getString("planetype")).hasLocalCoordSystem();
	}

	@Override
	public String getFocusSelection(String selProp) {
		String[] selPropNames = feature.getActiveSelPropNames();
		for (String checkProp : selPropNames) {
			Property p = getPropSet().getFromAllProperty(checkProp);
			if (p.getAnnotations().hasFocus()) {
				return checkProp;
			}
		}
		if (selPropNames.length > 0) {
			return selPropNames[0];
		}
		return null;
	}

	@Override
	public void updateRefsToWorkPlanes(GeomFeature f) {
		if (feature.getPropertyReference("workplanesrc") == f) {
			WorkPlaneSubsequenceCheck check = WorkPlaneSubsequenceCheck.getCheck(propSet.getFromAllProperty("workplane"));

			check.updateReference();
		}
	}

	@Override
	public void collectWorkPlaneRefs(Map<PropValue, NamedPrimitive<String, String>> refs) {
		ModelEntity ref = feature.getPropertyReference("workplane");
		if (ref != null) {
			refs.put(feature.getPropValueInternal("workplane"), new NamedPrimitive(ref.getEntityName(), ref.tag()));
		}
	}

	@Override
	public double getWorkEstimate() {
		double ret = 0.0D;
		GeomSequence sub2D = ((WorkPlaneFeature)feature).getSequence2D();
		if (sub2D != null) {
			for (Iterator fIt = sub2D.feature().iterator(); fIt.hasNext();) {
				PropFeature sub2DFeature = (PropFeature)fIt.next();
				ret += ((GeomFeature)sub2DFeature).getOperation().getWorkEstimate();
			}
		}
		return Math.max(1.0D, 0.2D * ret);
	}

	@Override
	public void handlePropertyEvent(EventWrapper event, Object oldValue, Object newValue) {
		super.handlePropertyEvent(event, oldValue, newValue);
		if (event.getPropName().equals("workplane")) {
			WorkPlaneSubsequenceCheck
					.updateEventHandlers((WorkPlaneFeature)oldValue, (WorkPlaneFeature)newValue, new EventManagerWrapper(feature), feature, "showworkplaneChanged");
		} else if (event.getTag().equals("showworkplaneChanged")) {
			WorkPlaneSubsequenceCheck
							.getCheck(propSet.getFromAllProperty("workplane")).updateReference();
		}
	}

	@Override
	public void createResetPost(GeomFeature copyFeature) {
		feature.geom().createReset(copyFeature.geom());

		History hist = copyFeature.getModel().hist();
		hist.disable();
		try {
			List newSels = new ArrayList();

			for (GeomObjectSelectionFeature sel : (List<GeomObjectSelectionFeature>)(List)feature.getOutputSelection()) {
				GeomObjectSelectionFeature tmpSel = null;
				String[] tmpSplit = sel.tag().split("\\.");

				if (tmpSplit.length == 1) {
					tmpSel = copyFeature.getCreateObjectSelection(tmpSplit[0]);
				} else
					if (tmpSplit.length == 2) {
						tmpSel =
								copyFeature.getCreateObjectSelection(tmpSplit[0], tmpSplit[1]);
					}
				if (tmpSel == null) {
					throw new RuntimeException("Internal_geometry_error");
				}
				newSels.add(tmpSel);

				int dim = sel.getDim();
				if (dim == -1) {
					tmpSel.init();
				} else {
					tmpSel.init(dim);
				}
				tmpSel.setCategory(sel.getCategory());
			}
			copyFeature.updateOutputSelections(newSels);
		} finally {
			hist.enable();
		}
	}

	@Override
	public void copyFeatureReferences(GeomFeature _copyFeature, Map<String,String> renameMap)
	{
		String srcPropName = _copyFeature.getString("workplanesrc");
		if (srcPropName.equals("this")) {
			super.copyFeatureReferences(_copyFeature, renameMap);
		} else {
			String newSrcPropName = renameMap.get(srcPropName);

			if (newSrcPropName != null) {
				feature.set("workplanesrc", newSrcPropName);
				feature.set("workplane", _copyFeature.getString("workplane"));
			}
		}
	}

	@Override
	public void updateVisibleFlag(GeomObjectSelectionFeature sel) {
		// Category 6 selections are always made visible; every other category follows the base
		// rule.
		if (sel.getCategory() == 6)
		{
			sel.setVisible(true);
		}
		else
			super.updateVisibleFlag(sel);
	}

	@Override
	public String getSelShowProperty(GeomObjectSelectionFeature sel) {
		// Category 6 selections are shown or hidden by the plane-geometry flag.
		if (sel.getCategory() == 6) {
			return SELPLANESHOW;
		}
		return super.getSelShowProperty(sel);
	}

	@Override
	public boolean comesFromFullSelection(GeomObjectSelectionFeature sel) {
		// A category 6 selection is full only if its 2D source selection has an owner whose
		// operation reports it as full; all other categories count as full.
		if (sel.getCategory() == 6) {
			GeomObjectSelectionFeature sourceSel = GeomSequenceUtil.get2DSelection((WorkPlaneFeature)feature, sel);
			GeomFeature sourceFeat = sourceSel.getOwner();
			if((sourceFeat != null) &&
				sourceFeat.getOperation().comesFromFullSelection(sourceSel))
				return true;
			return false;
		}
		return true;
	}

	@Override
	public String[] getPropsAffectingRenderWorkPlane() {
		return new String[0];
	}

	@Override
	public RenderWorkPlane getRenderWorkPlane() {
		if (!feature.isInModel()) {
			return null;
		}
		double[][] matrix = null;
		try {
			matrix = getWorkPlaneMatrix();
		}
		catch (FlException e) {
		}
		if (matrix == null) {
			return null;
		}
		float[] renderBounds = computeRenderBounds();
		if (renderBounds == null) {
			return null;
		}
		return new RenderWorkPlane(matrix, renderBounds);
	}
	// Extent of the rendered geometry within the work plane: min/max of the two plane coordinates
	private float[] computeRenderBounds() {
		// Returns null if any draw info lacks a renderer. With no draw info at all, the infinity
		// sentinels are returned unchanged.
		double[][] matrix = null;
		try {
			matrix = getWorkPlaneMatrix();
		}
		catch (FlException e) {
		}
		if (matrix == null) {
			return null;
		}
		float[] ret = { Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY,
				Float.NEGATIVE_INFINITY };

		RenderData.DrawInfo[] tmpRenderDrawInfo = geomSequence.getRenderDrawInfo(geomSequence.current(),
				Preferences.getRenderLevel());
		for (RenderData.DrawInfo rdi: tmpRenderDrawInfo) {
			if (rdi.renderer == null) {
				return null;
			}

			float[] tmp = rdi.renderer.planeBounds(matrix, false, null, null);
			if (tmp[0] < ret[0]) {
				ret[0] = tmp[0];
			}
			if (tmp[1] > ret[1]) {
				ret[1] = tmp[1];
			}
			if (tmp[2] < ret[2]) {
				ret[2] = tmp[2];
			}
			if (tmp[3] > ret[3]) {
				ret[3] = tmp[3];
			}
		}
		return ret;
	}

	@Override
	public String getSingleObjectName() {
		return null;
	}

	@Override
	public String getColor(GeomObjectSelectionFeature sel) {
		// Category 6 selections take their color from the operation that owns the 2D source
		// selection, or null without an owner.
		if (sel.getCategory() == 6)
		{
			WorkPlaneFeature wf = (WorkPlaneFeature)feature;
			GeomObjectSelectionFeature sourceSel = GeomSequenceUtil.get2DSelection(wf, sel);
			GeomFeature sourceFeat = sourceSel.getOwner();
			if (sourceFeat != null) {
				return sourceFeat.getOperation().getColor(sourceSel);
			}
			return null;
		}
		return super.getColor(sel);
	}

	@Override
	public boolean isColorAllSelections() {
		return true;
	}

}
