/*
 * Maps each geometry operation's string id, and any aliases, to its implementing class, tag
 * prefix, label key, allowed space-dimension range and insertion rule. Every public lookup does a
 * linear scan over the constants in declaration order, and an unknown id throws FlException.
 * getAllowedOperations filters the table by a sequence's space dimension. createOperation
 * instantiates the mapped class through reflection. Several ids share one class; for example
 * UNION, INTERSECTION, DIFFERENCE and COMPOSE all map to OpCompose, so the class alone does not
 * identify the operation, and createOperation passes the requested id to the constructor.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.geommesh.geomimport.GeomFromMesh;
import com.zentaria.geommesh.geomimport.GeomImport;
import com.zentaria.geommesh.geomvirtual.VirtualOpCollapseEdg;
import com.zentaria.geommesh.geomvirtual.VirtualOpCollapseFac;
import com.zentaria.geommesh.geomvirtual.VirtualOpCollapseFacRegions;
import com.zentaria.geommesh.geomvirtual.VirtualOpCompositeDom;
import com.zentaria.geommesh.geomvirtual.VirtualOpCompositeEdg;
import com.zentaria.geommesh.geomvirtual.VirtualOpCompositeFac;
import com.zentaria.geommesh.geomvirtual.VirtualOpIgnoreEdg;
import com.zentaria.geommesh.geomvirtual.VirtualOpIgnoreFac;
import com.zentaria.geommesh.geomvirtual.VirtualOpIgnoreVtx;
import com.zentaria.geommesh.geomvirtual.VirtualOpMergeEdg;
import com.zentaria.geommesh.geomvirtual.VirtualOpMergeVtx;
import com.zentaria.geommesh.geomvirtual.VirtualOpMeshingDom;
import com.zentaria.geommesh.geomvirtual.VirtualOpMeshingEdg;
import com.zentaria.geommesh.geomvirtual.VirtualOpMeshingFac;
import com.zentaria.geommesh.geomvirtual.VirtualOpMeshingVtx;
import com.zentaria.geommesh.geomvirtual.VirtualOperation;
import com.zentaria.geommesh.geomvirtual.VirtualRemoveDetails;
import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.operations.IOperation;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.FlLocale;

import java.util.ArrayList;

public class GeomOperationID {

    /**
     * The only group is VIRTUAL_OPERATION, which the ID constructor assigns by class; every other
     * operation gets a null group.
     */
    public static enum GUI_GROUP {
        VIRTUAL_OPERATION
    }

    // Where a feature of an operation may be inserted or pasted.
    public static enum InsertionRule {
        ANYWHERE,   // anywhere in a feature list
        AFTER_INPUT, // operates on earlier objects, so not as the first feature of a sequence
        NEVER;      // created by the operations themselves (problem features)

        /**
         * The result depends only on the rule and on atStart. For example, an AFTER_INPUT
         * operation such as EXTRUDE is refused at the start of a list and accepted anywhere later.
         */
        public boolean canInsert(GeomFeatureList list, boolean atStart, boolean paste) {
            switch (this) {
            case ANYWHERE:
                return true;
            case AFTER_INPUT:
                return !atStart;
            default:
                return false;
            }
        }
    }

    /**
     * Constructor arguments per constant, in order: implementing class, tag prefix, label key,
     * lowest and highest space dimension (inclusive), insertion rule, canonical id, then optional
     * aliases. Lookups compare against the canonical id and aliases, never against the enum
     * constant name.
     */
    public enum ID {
        /**
         * The error and warning entries use NEVER, so getAllowedOperations never offers them.
         */
        GEOMERROR(GeomError.class, "err", "Error", 1, 3, InsertionRule.NEVER, "GeomError"),
        GEOMERRORSEL(GeomError.class, "err", "Error", 1, 3, InsertionRule.NEVER, "GeomErrorSel"),
        GEOMERRORSEL2(GeomError.class, "err", "Error", 1, 3, InsertionRule.NEVER, "GeomErrorSel2"),
        GEOMWARNING(GeomWarning.class, "warn", "Warning", 1, 3, InsertionRule.NEVER, "GeomWarning"),
        GEOMWARNINGSEL(GeomWarning.class, "warn", "Warning", 1, 3, InsertionRule.NEVER, "GeomWarningSel"),
        GEOMWARNINGSEL2(GeomWarning.class, "warn", "Warning", 1, 3, InsertionRule.NEVER, "GeomWarningSel2"),
        GEOMWARNINGCRD(GeomWarning.class, "warn", "Warning", 1, 3, InsertionRule.NEVER, "GeomWarningCrd"),
        GEOMWARNINGOBJSEL(GeomWarning.class, "warn", "Warning", 1, 3, InsertionRule.NEVER, "GeomWarningObjSel"),
        POINT(PrimPoint.class, "pt", "Point", 1, 3, InsertionRule.ANYWHERE, "Point"),
        INTERVAL(PrimInterval.class, "i", "Interval", 1, 1, InsertionRule.ANYWHERE, "Interval"),
        LINESEGMENT(PrimLineSegment.class, "ls", "Line_segment", 2, 3, InsertionRule.ANYWHERE, "LineSegment"),
        CIRCULARARC(PrimCircularArc.class, "ca", "Circular_arc", 2, 2, InsertionRule.ANYWHERE, "CircularArc"),
        QUADRATICBEZIER(PrimBezierCurve.class, "qb", "Quadratic_Bezier_curve", 2, 3, InsertionRule.ANYWHERE, "QuadraticBezier"),
        CUBICBEZIER(PrimBezierCurve.class, "cb", "Cubic_Bezier_curve", 2, 3, InsertionRule.ANYWHERE, "CubicBezier"),
        INTERPOLATIONCURVE(PrimInterpolationCurve.class, "ic", "Interpolation_curve", 2, 3, InsertionRule.ANYWHERE, "InterpolationCurve"),
        SPLINE(PrimSpline.class, "spl", "Spline", 2, 2, InsertionRule.ANYWHERE, "Spline"),
        PARAMETRICCURVE(PrimParametricCurve.class, "pc", "Parametric_curve", 2, 3, InsertionRule.ANYWHERE, "ParametricCurve"),
        POLYGON(PrimPolygon.class, "pol", "Polygon", 2, 3, InsertionRule.ANYWHERE, "Polygon"),
        BEZIERPOLYGON(PrimBezierPolygon.class, "b", "Bezier_polygon", 2, 3, InsertionRule.ANYWHERE, "BezierPolygon"),
        COMPOSITECURVE(PrimCompositeCurve.class, "cc", "Composite_curve", 2, 2, InsertionRule.ANYWHERE, "CompositeCurve"),
        CIRCLE(PrimCircle.class, "c", "Circle", 2, 2, InsertionRule.ANYWHERE, "Circle"),
        ELLIPSE(PrimEllipse.class, "e", "Ellipse", 2, 2, InsertionRule.ANYWHERE, "Ellipse"),
        SQUARE(PrimSquare.class, "sq", "Square", 2, 2, InsertionRule.ANYWHERE, "Square"),
        RECTANGLE(PrimRectangle.class, "r", "Rectangle", 2, 2, InsertionRule.ANYWHERE, "Rectangle"),
        TORUS(PrimTorus.class, "tor", "Torus", 3, 3, InsertionRule.ANYWHERE, "Torus"),
        CONE(PrimCone.class, "cone", "Cone", 3, 3, InsertionRule.ANYWHERE, "Cone"),
        CYLINDER(PrimCylinder.class, "cyl", "Cylinder", 3, 3, InsertionRule.ANYWHERE, "Cylinder"),
        ECONE(PrimECone.class, "econ", "Eccentric_cone", 3, 3, InsertionRule.ANYWHERE, "ECone"),
        PYRAMID(PrimPyramid.class, "pyr", "Pyramid", 3, 3, InsertionRule.ANYWHERE, "Pyramid"),
        /**
         * Only TETRAHEDRON and HEXAHEDRON carry an alias. Looking up "tetrahedron2" finds this
         * constant, and trueOperationId turns it into "Tetrahedron".
         */
        TETRAHEDRON(PrimTetrahedron.class, "tet", "Tetrahedron", 3, 3, InsertionRule.ANYWHERE, "Tetrahedron", "tetrahedron2"),
        HEXAHEDRON(PrimHexahedron.class, "hex", "Hexahedron", 3, 3, InsertionRule.ANYWHERE, "Hexahedron", "hexahedron2"),
        PARAMETRICSURFACE(PrimParametricSurface.class, "ps", "Parametric_surface", 3, 3, InsertionRule.ANYWHERE, "ParametricSurface"),
        WORKPLANE(WorkPlane.class, "wp", "Work_plane", 3, 3, InsertionRule.ANYWHERE, "WorkPlane"),
        CROSSSECTION(OpCrossSection.class, "cro", "Cross_section", 2, 2, InsertionRule.ANYWHERE, "CrossSection"),
        SUBSEQUENCECALL(SubsequenceCall.class, "pi", "Subsequence_call", 1, 3, InsertionRule.ANYWHERE, "SubsequenceCall"),
        EXTRUDE(Extrude.class, "ext", "Extrude", 3, 3, InsertionRule.AFTER_INPUT, "Extrude"),
        REVOLVE(Revolve.class, "rev", "Revolve", 3, 3, InsertionRule.AFTER_INPUT, "Revolve"),
        SWEEP(OpSweep.class, "swe", "Sweep", 3, 3, InsertionRule.AFTER_INPUT, "Sweep"),
        THICKEN(Thicken.class, "thi", "Thicken", 3, 3, InsertionRule.AFTER_INPUT, "Thicken"),
        LOFT(Loft.class, "loft", "Loft", 3, 3, InsertionRule.AFTER_INPUT, "Loft"),
        MIDSURFACE(Midsurface.class, "mid", "Midsurface", 3, 3, InsertionRule.AFTER_INPUT, "Midsurface"),
        /**
         * FILLET3D and FILLET share the tag prefix "fil", and CHAMFER3D and CHAMFER share "cha".
         * Their disjoint dimension ranges (3..3 and 2..2) mean getAllowedOperations offers only
         * one of each pair for a given sequence.
         */
        FILLET3D(FilletChamfer3D.class, "fil", "Fillet", 3, 3, InsertionRule.AFTER_INPUT, "Fillet3D"),
        CHAMFER3D(FilletChamfer3D.class, "cha", "Chamfer", 3, 3, InsertionRule.AFTER_INPUT, "Chamfer3D"),
        FILLET(Fillet.class, "fil", "Fillet", 2, 2, InsertionRule.AFTER_INPUT, "Fillet"),
        CHAMFER(Chamfer.class, "cha", "Chamfer", 2, 2, InsertionRule.AFTER_INPUT, "Chamfer"),
        ARRAY(OpArrayR.class, "arr", "Array", 1, 3, InsertionRule.AFTER_INPUT, "Array"),
        COPY(OpMove.class, "copy", "Copy", 1, 3, InsertionRule.AFTER_INPUT, "Copy"),
        MOVE(OpMove.class, "mov", "Move", 1, 3, InsertionRule.AFTER_INPUT, "Move"),
        MIRROR(OpMirror.class, "mir", "Mirror", 1, 3, InsertionRule.AFTER_INPUT, "Mirror"),
        ROTATE(OpRotate.class, "rot", "Rotate", 2, 3, InsertionRule.AFTER_INPUT, "Rotate"),
        SCALE(OpScale.class, "sca", "Scale", 1, 3, InsertionRule.AFTER_INPUT, "Scale"),
        EDITOBJECT(GeomEditObject.class, "edit", "Edit_object", 2, 2, InsertionRule.AFTER_INPUT, "EditObject"),
        UNION(OpCompose.class, "uni", "Union", 1, 3, InsertionRule.AFTER_INPUT, "Union"),
        INTERSECTION(OpCompose.class, "int", "Intersection", 1, 3, InsertionRule.AFTER_INPUT, "Intersection"),
        DIFFERENCE(OpCompose.class, "dif", "Difference", 1, 3, InsertionRule.AFTER_INPUT, "Difference"),
        COMPOSE(OpCompose.class, "co", "Compose", 1, 3, InsertionRule.AFTER_INPUT, "Compose"),
        CONVERT_TO_SOLID(OpConvert.class, "csol", "Convert_to_solid", 1, 3, InsertionRule.AFTER_INPUT, "ConvertToSolid"),
        CONVERT_TO_SURFACE(OpConvert.class, "csur", "Convert_to_surface", 3, 3, InsertionRule.AFTER_INPUT, "ConvertToSurface"),
        CONVERT_TO_CURVE(OpConvert.class, "ccur", "Convert_to_curve", 2, 3, InsertionRule.AFTER_INPUT, "ConvertToCurve"),
        CONVERT_TO_POINT(OpConvert.class, "cpt", "Convert_to_point", 1, 3, InsertionRule.AFTER_INPUT, "ConvertToPoint"),
        DELETE(OpDelete.class, "del", "Delete_entities", 1, 3, InsertionRule.AFTER_INPUT, "Delete"),
        SPLIT(OpSplit.class, "split", "Split", 1, 3, InsertionRule.AFTER_INPUT, "Split"),
        TANGENT(OpTangent.class, "tg", "Tangent", 2, 2, InsertionRule.AFTER_INPUT, "Tangent"),
        PARTITIONDOMAINS(OpPartitionDomains.class, "pard", "Partition_domains", 2, 3, InsertionRule.AFTER_INPUT, "PartitionDomains"),
        PARTITIONFACES(OpPartitionFaces.class, "parf", "Partition_faces", 3, 3, InsertionRule.AFTER_INPUT, "PartitionFaces"),
        PARTITIONEDGES(OpPartitionEdges.class, "pare", "Partition_edges", 2, 3, InsertionRule.AFTER_INPUT, "PartitionEdges"),
        FINALIZE(OpGeomFinalize.class, "fin", "Form_union", 1, 3, InsertionRule.AFTER_INPUT, "Finalize"),
        IGNOREVERTICES(VirtualOpIgnoreVtx.class, "igv", "Ignore_vertices", 2, 3, InsertionRule.AFTER_INPUT, "IgnoreVertices"),
        IGNOREEDGES(VirtualOpIgnoreEdg.class, "ige", "Ignore_edges", 2, 3, InsertionRule.AFTER_INPUT, "IgnoreEdges"),
        IGNOREFACES(VirtualOpIgnoreFac.class, "igf", "Ignore_faces", 3, 3, InsertionRule.AFTER_INPUT, "IgnoreFaces"),
        COLLAPSEEDGES(VirtualOpCollapseEdg.class, "cle", "Collapse_edges", 2, 3, InsertionRule.AFTER_INPUT, "CollapseEdges"),
        COLLAPSEFACES(VirtualOpCollapseFac.class, "clf", "Collapse_faces", 3, 3, InsertionRule.AFTER_INPUT, "CollapseFaces"),
        COLLAPSEFACEREGIONS(VirtualOpCollapseFacRegions.class, "clfr", "Collapse_face_regions", 3, 3, InsertionRule.AFTER_INPUT, "CollapseFaceRegions"),
        COMPOSITEEDGES(VirtualOpCompositeEdg.class, "cme", "Form_composite_edges", 2, 3, InsertionRule.AFTER_INPUT, "CompositeEdges"),
        COMPOSITEFACES(VirtualOpCompositeFac.class, "cmf", "Form_composite_faces", 3, 3, InsertionRule.AFTER_INPUT, "CompositeFaces"),
        COMPOSITEDOMAINS(VirtualOpCompositeDom.class, "cmd", "Form_composite_domains", 2, 3, InsertionRule.AFTER_INPUT, "CompositeDomains"),
        MERGEVERTICES(VirtualOpMergeVtx.class, "mv", "Merge_vertices", 2, 3, InsertionRule.AFTER_INPUT, "MergeVertices"),
        MERGEEDGES(VirtualOpMergeEdg.class, "me", "Merge_edges", 3, 3, InsertionRule.AFTER_INPUT, "MergeEdges"),
        MESHCONTROLVERTICES(VirtualOpMeshingVtx.class, "mcv", "Mesh_control_vertices", 2, 3, InsertionRule.AFTER_INPUT, "MeshControlVertices"),
        MESHCONTROLEDGES(VirtualOpMeshingEdg.class, "mce", "Mesh_control_edges", 2, 3, InsertionRule.AFTER_INPUT, "MeshControlEdges"),
        MESHCONTROLFACES(VirtualOpMeshingFac.class, "mcf", "Mesh_control_faces", 3, 3, InsertionRule.AFTER_INPUT, "MeshControlFaces"),
        MESHCONTROLDOMAINS(VirtualOpMeshingDom.class, "mcd", "Mesh_control_domains", 2, 3, InsertionRule.AFTER_INPUT, "MeshControlDomains"),
        REMOVEDETAILS(VirtualRemoveDetails.class, "rmd", "Remove_details", 2, 3, InsertionRule.AFTER_INPUT, "RemoveDetails"),
        /**
         * IF may start a sequence, but ELSEIF, ELSE and ENDIF are AFTER_INPUT, so none of them can
         * be the first feature.
         */
        IF(GeomIf.class, "if", "If", 1, 3, InsertionRule.ANYWHERE, "If"),
        ELSEIF(GeomIf.class, "elseif", "Else_If", 1, 3, InsertionRule.AFTER_INPUT, "ElseIf"),
        ELSE(GeomIf.class, "else", "Else", 1, 3, InsertionRule.AFTER_INPUT, "Else"),
        ENDIF(GeomIf.class, "endif", "End_If", 1, 3, InsertionRule.AFTER_INPUT, "EndIf"),
        PARAMETERCHECK(GeomParameterCheck.class, "pchk", "Parameter_check", 1, 3, InsertionRule.ANYWHERE, "ParameterCheck"),
        COMPOSITE(GeomComposite.class, "comp", "Composite", 1, 3, InsertionRule.ANYWHERE, "Composite"),
        IMPORT(GeomImport.class, "imp", "Import", 1, 3, InsertionRule.ANYWHERE, "Import"),
        FROMMESH(GeomFromMesh.class, "fm", "From_mesh", 1, 3, InsertionRule.ANYWHERE, "FromMesh"),
        CONVERTTOZENTARIA(CadOpConvertToZENTARIA.class, "conv", "Convert_to_ZENTARIA", 3, 3, InsertionRule.AFTER_INPUT, "ConvertToZENTARIA"),
        CONVERTTOCAD(CadOpConvertToCAD.class, "ccad", "Convert_to_CAD", 3, 3, InsertionRule.AFTER_INPUT, "ConvertToCAD"),
        CAPFACES(CadOpCapFaces.class, "cap", "Cap_faces", 3, 3, InsertionRule.AFTER_INPUT, "CapFaces"),
        KNIT(CadOpKnitFaces.class, "knit", "Knit_to_solid", 3, 3, InsertionRule.AFTER_INPUT, "Knit"),
        REPAIR(CadOpRepair.class, "rep", "Repair", 3, 3, InsertionRule.AFTER_INPUT, "Repair"),
        DELETEFACES(DeleteFaces.class, "dfa", "Delete_faces", 3, 3, InsertionRule.AFTER_INPUT, "DeleteFaces"),
        DELETEFILLETS(DeleteFillets.class, "dfil", "Delete_fillets", 3, 3, InsertionRule.AFTER_INPUT, "DeleteFillets"),
        DELETEHOLES(DeleteHoles.class, "dho", "Delete_holes", 3, 3, InsertionRule.AFTER_INPUT, "DeleteHoles"),
        DELETESHORTEDGES(DeleteShortEdges.class, "dse", "Delete_short_edges", 3, 3, InsertionRule.AFTER_INPUT, "DeleteShortEdges"),
        DELETESLIVERFACES(DeleteSliverFaces.class, "dsf", "Delete_sliver_faces", 3, 3, InsertionRule.AFTER_INPUT, "DeleteSliverFaces"),
        DELETESMALLFACES(DeleteSmallFaces.class, "dsmf", "Delete_small_faces", 3, 3, InsertionRule.AFTER_INPUT, "DeleteSmallFaces"),
        DELETESPIKES(DeleteSpikes.class, "dsp", "Delete_spikes", 3, 3, InsertionRule.AFTER_INPUT, "DeleteSpikes"),
        DETACHFACES(DetachFaces.class, "detf", "Detach_faces", 3, 3, InsertionRule.AFTER_INPUT, "DetachFaces"),
        ADJACENTSELECTION(GeomSequenceAdjacentSelection.class, "adjsel", "Adjacent_selection", 1, 3, InsertionRule.AFTER_INPUT, "AdjacentSelection"),
        EXPLICITSELECTION(GeomSequenceExplicitSelection.class, "sel", "Explicit_selection", 1, 3, InsertionRule.AFTER_INPUT, "ExplicitSelection"),
        BALLSELECTION(GeomSequenceBallSelection.class, "ballsel", "Ball_selection", 1, 3, InsertionRule.AFTER_INPUT, "BallSelection"),
        BOXSELECTION(GeomSequenceBoxSelection.class, "boxsel", "Box_selection", 1, 3, InsertionRule.AFTER_INPUT, "BoxSelection"),
        CYLINDERSELECTION(GeomSequenceCylinderSelection.class, "cylsel", "Cylinder_selection", 3, 3, InsertionRule.AFTER_INPUT, "CylinderSelection"),
        DISKSELECTION(GeomSequenceDiskSelection.class, "disksel", "Disk_selection", 2, 2, InsertionRule.AFTER_INPUT, "DiskSelection"),
        UNIONSELECTION(GeomSequenceSetOperationSelection.class, "unisel", "Union_selection", 1, 3, InsertionRule.AFTER_INPUT, "UnionSelection"),
        INTERSECTIONSELECTION(GeomSequenceSetOperationSelection.class, "intsel", "Intersection_selection", 1, 3, InsertionRule.AFTER_INPUT, "IntersectionSelection"),
        DIFFERENCESELECTION(GeomSequenceSetOperationSelection.class, "difsel", "Difference_selection", 1, 3, InsertionRule.AFTER_INPUT, "DifferenceSelection"),
        COMPLEMENTSELECTION(GeomSequenceSetOperationSelection.class, "comsel", "Complement_selection", 1, 3, InsertionRule.AFTER_INPUT, "ComplementSelection"),
        ANGLE(CGAngle.class, "ang", "Angle", 2, 2, InsertionRule.AFTER_INPUT, "Angle"),
        COINCIDENT(CGCoincident.class, "coi", "Coincident", 2, 2, InsertionRule.AFTER_INPUT, "Coincident"),
        CONCENTRIC(CGConcentric.class, "con", "Concentric", 2, 2, InsertionRule.AFTER_INPUT, "Concentric"),
        DIRDISTANCE(CGDirDistance.class, "ddst", "Directed_distance", 2, 2, InsertionRule.AFTER_INPUT, "DirDistance"),
        DISTANCE(CGDistance.class, "dst", "Distance", 2, 2, InsertionRule.AFTER_INPUT, "Distance"),
        EQUALDISTANCE(CGEqualDistance.class, "eqd", "Equal_distance", 2, 2, InsertionRule.AFTER_INPUT, "EqualDistance"),
        EQUALRADIUS(CGEqualRadius.class, "eqr", "Equal_radius", 2, 2, InsertionRule.AFTER_INPUT, "EqualRadius"),
        PARALLEL(CGParallel.class, "par", "Parallel", 2, 2, InsertionRule.AFTER_INPUT, "Parallel"),
        PERPENDICULAR(CGPerpendicular.class, "per", "Perpendicular", 2, 2, InsertionRule.AFTER_INPUT, "Perpendicular"),
        POSITION(CGPosition.class, "pos", "Position", 2, 2, InsertionRule.AFTER_INPUT, "Position"),
        RADIUS(CGRadius.class, "rad", "Radius", 2, 2, InsertionRule.AFTER_INPUT, "Radius"),
        TANGENTCONSTRAINT(CGTangent.class, "tan", "Tangent", 2, 2, InsertionRule.AFTER_INPUT, "TangentConstraint"),
        TOTALEDGELENGTH(CGTotalEdgeLength.class, "tel", "Total_edge_length", 2, 2, InsertionRule.AFTER_INPUT, "TotalEdgeLength"),
        XDISTANCE(CGXYDistance.class, "xdst", "Distance_along_x-direction", 2, 2, InsertionRule.AFTER_INPUT, "XDistance"),
        YDISTANCE(CGXYDistance.class, "ydst", "Distance_along_y-direction", 2, 2, InsertionRule.AFTER_INPUT, "YDistance");

        private final Class<? extends GeometryOperation> opClass;
        private final String tagPrefix;
        private final String labelKey;
        /**
         * Two-element array holding {min, max}, with both bounds inclusive. It is never handed out
         * directly; sdimRange(String) returns a copy.
         */
        private final int[] sdimRange;
        private final InsertionRule insertionRule;
        /**
         * Set in the constructor, not passed as an argument. It is VIRTUAL_OPERATION when opClass
         * is VirtualOperation or a subtype of it, and null otherwise.
         */
        private final GUI_GROUP guiGroup;
        private final String id;
        /**
         * This is an empty array, not null, for constants declared without aliases, so matches can
         * loop over it unguarded.
         */
        private final String[] aliases;

        ID(Class<? extends GeometryOperation> opClass, String tagPrefix, String labelKey, int minSdim, int maxSdim,
                InsertionRule insertionRule, String id, String... aliases) {
            this.opClass = opClass;
            this.tagPrefix = tagPrefix;
            this.labelKey = labelKey;
            // Packs the two bounds into one array so callers get them as a pair, for example {2,
            // 3} for LINESEGMENT.
            this.sdimRange = new int[]{minSdim, maxSdim};
            this.insertionRule = insertionRule;
            this.guiGroup = VirtualOperation.class.isAssignableFrom(opClass) ? GUI_GROUP.VIRTUAL_OPERATION : null;
            this.id = id;
            this.aliases = aliases;
        }

        /**
         * The comparison is exact and case-sensitive: "linesegment" or "LINESEGMENT" does not
         * match the id "LineSegment". A null operationId matches nothing, because
         * String.equals(null) is false.
         */
        private boolean matches(String operationId) {
            if (id.equals(operationId)) {
                return true;
            }
            for (String alias : aliases) {
                if (alias.equals(operationId)) {
                    return true;
                }
            }
            return false;
        }

        // All lookups take an operation id or one of its aliases.
        private static ID get(String operationId) {
            // The first constant whose id or alias matches wins. An id or alias that repeated an
            // earlier constant's would make the later constant unreachable by lookup.
            for (ID value : values()) {
                if (value.matches(operationId)) {
                    return value;
                }
            }
            // The unknown id, possibly null, is attached under "Operation" so the error message
            // can show it.
            FlException e = new FlException("Unknown_operation_ID");
            e.addParameterPair("Operation", operationId);
            throw e;
        }

        /**
         * fromId, fromString, fromName and forId are identical wrappers around get, and all of
         * them throw FlException for an unknown id.
         */
        public static ID fromId(String operationId) {
            return get(operationId);
        }

        public static ID fromString(String operationId) {
            return get(operationId);
        }

        public static ID fromName(String operationId) {
            return get(operationId);
        }

        public static ID forId(String operationId) {
            return get(operationId);
        }

        /**
         * Normalises an alias to its canonical id: "hexahedron2" gives "Hexahedron", and a
         * canonical id comes back unchanged.
         */
        public static String trueOperationId(String operationId) {
            return get(operationId).id;
        }

        /**
         * Returns the tag prefix, which is not unique across operations ("fil", "cha").
         */
        public static String shortName(String operationId) {
            return get(operationId).tagPrefix;
        }

        public static String description(String operationId) {
            return get(operationId).labelKey;
        }

        public static int[] sdimRange(String operationId) {
            // Cloned so a caller that edits the returned array cannot change the range shared by
            // every later lookup.
            return get(operationId).sdimRange.clone();
        }

        public static InsertionRule insertionRule(String operationId) {
            return get(operationId).insertionRule;
        }

        public static String[] getAllowedOperations(GeomSequence sequence) {
            // The space dimension is read once and compared against every constant's range.
            int sdim = sequence.getSDim();
            ArrayList<String> names = new ArrayList<String>();
            for (ID value : values()) {
                // NEVER entries are skipped, then the range test is inclusive at both ends. With
                // sdim 2, POINT (1..3), CIRCLE (2..2) and ROTATE (2..3) pass, while INTERVAL
                // (1..1) and TORUS (3..3) fail.
                if (value.insertionRule != InsertionRule.NEVER && value.sdimRange[0] <= sdim && sdim <= value.sdimRange[1]) {
                    names.add(value.id);
                }
            }
            // Holds canonical ids only, never aliases, in enum declaration order.
            return names.toArray(new String[names.size()]);
        }

        // The operation is made with the id asked for, alias included; initialize() sets the true id.
        public static IOperation createOperation(String operationId) {
            ID value = get(operationId);
            try {
                // Needs a public constructor taking a single String on the mapped class.
                return (IOperation) value.opClass.getConstructor(String.class).newInstance(operationId);
            } catch (Exception e) {
                // Any reflection failure is rethrown as an FlException carrying the cause. That
                // covers a missing constructor, an exception inside the constructor, or an
                // instance that is not an IOperation, since the cast also happens inside the try.
                throw new FlException("Internal_geometry_error", e);
            }
        }

        public String getLabelKey() {
            return labelKey;
        }

        public String getLabel() {
            // Returns the localized text for the label key, whereas getLabelKey returns the raw
            // key.
            return FlLocale.getString(labelKey);
        }

        public GUI_GROUP guiGroup() {
            return guiGroup;
        }

        public String tagPrefix() {
            return tagPrefix;
        }

        @Override
        public String toString() {
            return id;
        }
    }
}
