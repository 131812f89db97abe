/*
 * Maps geometry operation ids to callbacks that push a sketch snapshot's data into a CGHandler,
 * push its symbol data, and serialize its draw-edit data. The single instance fills a HashMap in
 * its constructor with one HandlerEntry per operation, covering drawing primitives, edit
 * operations and constraints. The apply and serialize methods look up the entry by the snapshot's
 * operation id string. A lookup that finds no entry, or finds an entry without the needed
 * callback, does nothing or returns null. The remaining methods forward to static
 * GeometryOperation helpers, or run a build on the handler to seed the snapshot's after-build data
 * and constraint status.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.model.util.ISketchSnapshotUtil;
import com.zentaria.nativejni.geom.Geom;
import com.zentaria.nativemph.geom.CGHandler;
import com.zentaria.nativeutil.GeomBuildOptions;

import java.util.HashMap;

/**
 * The only state is the handler map, filled once in the private constructor and only read
 * afterwards.
 */
public class SketchSnapshotRegistry implements ISketchSnapshotUtil {
   
   /**
    * Null until getInstance is first called.
    */
   private static SketchSnapshotRegistry instance = null;
   /**
    * Keyed by the string form of GeomOperationID.ID, so a lookup succeeds only when
    * SketchSnapshotData.getOperationID() returns that same string.
    */
   private HashMap<String, HandlerEntry> handlers = new HashMap<String, HandlerEntry>();
   
   /**
    * Bundles the callbacks of one operation. updater is non-null for every registration in the
    * constructor, while symbolUpdater and serializer may be null.
    */
   private static class HandlerEntry {
       SketchSnapshotRegistry.Updater updater;
       SketchSnapshotRegistry.SymbolUpdater symbolUpdater;
       SketchSnapshotRegistry.Serializer serializer;
       
       HandlerEntry(SketchSnapshotRegistry.Updater u, SketchSnapshotRegistry.SymbolUpdater s,
               SketchSnapshotRegistry.Serializer ser) {
           this.updater = u;
           this.symbolUpdater = s;
           this.serializer = ser;
       }
   }
   
   // Define function interfaces
   @FunctionalInterface
   private interface Updater {
       /**
        * Writes the snapshot's data into the handler; the boolean is the update flag passed
        * through from applyUpdater.
        */
       void accept(CGHandler handler, SketchSnapshotData data, boolean flag);
   }
   
   @FunctionalInterface
   private interface SymbolUpdater {
       /**
        * Same signature as Updater but a distinct type, so a value typed as Updater cannot be
        * passed where a SymbolUpdater is expected.
        */
       void accept(CGHandler handler, SketchSnapshotData data, boolean flag);
   }
   
   @FunctionalInterface
   private interface Serializer {
       /**
        * Produces the encoded draw-edit data that serializeDrawEditData returns unchanged.
        */
       byte[] apply(SketchSnapshotData data);
   }

   /**
    * Creates the instance on the first call and returns that same object on every later call.
    */
   public static SketchSnapshotRegistry getInstance() {
      if (instance == null) {
         instance = new SketchSnapshotRegistry();
      }
      return instance;
   }
   
   /**
    * Each operation id is registered once, so no entry overwrites another. Several operations
    * share callbacks. COPY and MOVE both use OpMove. CUBICBEZIER and QUADRATICBEZIER both use
    * PrimBezierCurve. DIRDISTANCE, DISTANCE, XDISTANCE and YDISTANCE all use CGDistanceBase for
    * symbols.
    */
   private SketchSnapshotRegistry() {
       // Draw Handling
       
       // "Bezier polygon"
       registerHandler(GeomOperationID.ID.BEZIERPOLYGON, PrimBezierPolygon::setCGHandlerProperties);
       
       // "Circle"
       registerHandlerFull(GeomOperationID.ID.CIRCLE, PrimCircle::setCGHandlerProperties, 
                           PrimCircle::setCGHandlerSymbolProperties, PrimCircle::serializeDrawEditData);
       
       // "Circular arc"
       registerHandlerFull(GeomOperationID.ID.CIRCULARARC, PrimCircularArc::setCGHandlerProperties, 
                           null, PrimCircularArc::serializeDrawEditData);
       
       // "Cubic Bezier curve"
       registerHandlerFull(GeomOperationID.ID.CUBICBEZIER, PrimBezierCurve::setCGHandlerProperties, 
                           null, PrimBezierCurve::serializeDrawEditData);
       
       // "Composite curve"
       registerHandlerFull(GeomOperationID.ID.COMPOSITECURVE, PrimCompositeCurve::setCGHandlerProperties, 
                           null, PrimCompositeCurve::serializeDrawEditData);
       
       // "Ellipse"
       registerHandlerFull(GeomOperationID.ID.ELLIPSE, PrimEllipse::setCGHandlerProperties, 
                           PrimEllipse::setCGHandlerSymbolProperties, PrimEllipse::serializeDrawEditData);
       
       // "Interpolation curve"
       registerHandlerFull(GeomOperationID.ID.INTERPOLATIONCURVE, PrimInterpolationCurve::setCGHandlerProperties, 
                           null, PrimInterpolationCurve::serializeDrawEditData);
       
       // "Line segment"
       registerHandlerFull(GeomOperationID.ID.LINESEGMENT, PrimLineSegment::setCGHandlerProperties, 
                           null, PrimLineSegment::serializeDrawEditData);
       
       // "Point"
       registerHandlerFull(GeomOperationID.ID.POINT, PrimPoint::setCGHandlerProperties, 
                           null, PrimPoint::serializeDrawEditData);
       
       // "Polygon"
       registerHandlerFull(GeomOperationID.ID.POLYGON, PrimPolygon::setCGHandlerProperties, 
                           null, PrimPolygon::serializeDrawEditData);
       
       // "Quadratic Bezier curve"
       registerHandlerFull(GeomOperationID.ID.QUADRATICBEZIER, PrimBezierCurve::setCGHandlerProperties, 
                           null, PrimBezierCurve::serializeDrawEditData);
       
       // "Rectangle"
       registerHandlerFull(GeomOperationID.ID.RECTANGLE, PrimRectangle::setCGHandlerProperties, 
                           PrimRectangle::setCGHandlerSymbolProperties, PrimRectangle::serializeDrawEditData);
       
       // "Square"
       registerHandlerFull(GeomOperationID.ID.SQUARE, PrimSquare::setCGHandlerProperties, 
                           PrimSquare::setCGHandlerSymbolProperties, PrimSquare::serializeDrawEditData);

       // Edit Handling
                           
       // "Array"
       registerHandler(GeomOperationID.ID.ARRAY, OpArrayR::setCGHandlerProperties);
       
       // "Chamfer"
       registerHandler(GeomOperationID.ID.CHAMFER, Chamfer::setCGHandlerProperties);
       
       // "Copy"
       registerHandler(GeomOperationID.ID.COPY, OpMove::setCGHandlerProperties);
       
       // "Fillet"
       registerHandlerWithSymbol(GeomOperationID.ID.FILLET, (Updater)Fillet::setCGHandlerProperties, 
                                 Fillet::setCGHandlerSymbolProperties);
       
       // "Mirror"
       registerHandler(GeomOperationID.ID.MIRROR, OpMirror::setCGHandlerProperties);
       
       // "Move"
       registerHandler(GeomOperationID.ID.MOVE, OpMove::setCGHandlerProperties);
       
       // "Rotate"
       registerHandler(GeomOperationID.ID.ROTATE, OpRotate::setCGHandlerProperties);
       
       // "Scale"
       registerHandler(GeomOperationID.ID.SCALE, OpScale::setCGHandlerProperties);

       // Constraint Handling
                           
       // "Angle"
       registerHandlerWithSymbol(GeomOperationID.ID.ANGLE, (Updater)CGAngle::setCGHandlerProperties, 
                                 CGAngle::setCGHandlerSymbolProperties);
       
       // "Coincident"
       registerHandlerWithSymbol(GeomOperationID.ID.COINCIDENT, (Updater)CGCoincident::setCGHandlerProperties, 
                                 CGCoincident::setCGHandlerSymbolProperties);
       
       // "Concentric"
       registerHandlerWithSymbol(GeomOperationID.ID.CONCENTRIC, (Updater)CGConcentric::setCGHandlerProperties, 
                                 CGConcentric::setCGHandlerSymbolProperties);
       
       // "Directed distance"
       registerHandlerWithSymbol(GeomOperationID.ID.DIRDISTANCE, (Updater)CGDirDistance::setCGHandlerProperties, 
                                 CGDistanceBase::setCGHandlerSymbolProperties);
       
       // "Distance"
       registerHandlerWithSymbol(GeomOperationID.ID.DISTANCE, (Updater)CGDistance::setCGHandlerProperties, 
                                 CGDistanceBase::setCGHandlerSymbolProperties);
       
       // "Equal distance"
       registerHandlerWithSymbol(GeomOperationID.ID.EQUALDISTANCE, (Updater)CGEqualDistance::setCGHandlerProperties, 
                                 CGEqualDistance::setCGHandlerSymbolProperties);
       
       // "Equal radius"
       registerHandlerWithSymbol(GeomOperationID.ID.EQUALRADIUS, (Updater)CGEqualRadius::setCGHandlerProperties, 
                                 CGEqualRadius::setCGHandlerSymbolProperties);
       
       // "Parallel"
       registerHandlerWithSymbol(GeomOperationID.ID.PARALLEL, (Updater)CGParallel::setCGHandlerProperties, 
                                 CGParallel::setCGHandlerSymbolProperties);
       
       // "Perpendicular"
       registerHandlerWithSymbol(GeomOperationID.ID.PERPENDICULAR, (Updater)CGPerpendicular::setCGHandlerProperties, 
                                 CGPerpendicular::setCGHandlerSymbolProperties);
       
       // "Position"
       registerHandlerWithSymbol(GeomOperationID.ID.POSITION, (Updater)CGPosition::setCGHandlerProperties, 
                                 CGPosition::setCGHandlerSymbolProperties);
       
       // "Radius"
       registerHandlerWithSymbol(GeomOperationID.ID.RADIUS, (Updater)CGRadius::setCGHandlerProperties, 
                                 CGRadius::setCGHandlerSymbolProperties);
       
       // "Tangent"
       registerHandlerWithSymbol(GeomOperationID.ID.TANGENTCONSTRAINT, (Updater)CGTangent::setCGHandlerProperties, 
                                 CGTangent::setCGHandlerSymbolProperties);
       
       // "Total edge length"
       registerHandlerWithSymbol(GeomOperationID.ID.TOTALEDGELENGTH, (Updater)CGTotalEdgeLength::setCGHandlerProperties, 
                                 CGTotalEdgeLength::setCGHandlerSymbolProperties);
       
       // "Distance along x-direction"
       registerHandlerWithSymbol(GeomOperationID.ID.XDISTANCE, (Updater)CGXYDistance::setCGHandlerProperties, 
                                 CGDistanceBase::setCGHandlerSymbolProperties);
       
       // "Distance along y-direction"
       registerHandlerWithSymbol(GeomOperationID.ID.YDISTANCE, (Updater)CGXYDistance::setCGHandlerProperties, 
                                 CGDistanceBase::setCGHandlerSymbolProperties);
   }

    /**
     * Registers only a property updater, so applySymbolUpdater and serializeDrawEditData do
     * nothing or return null for these operations.
     */
    private void registerHandler(GeomOperationID.ID op, SketchSnapshotRegistry.Updater updater) {
        registerHandlerWithSymbol(op, updater, null);
    }

    /**
     * Registers an updater and a symbol updater but no serializer.
     */
    private void registerHandlerWithSymbol(GeomOperationID.ID op, 
    		SketchSnapshotRegistry.Updater updater, SketchSnapshotRegistry.SymbolUpdater symbolUpdater) {
        registerHandlerFull(op, updater, symbolUpdater, null);
    }

    /**
     * A second registration for the same op would replace the first, because HashMap.put keeps
     * only the latest value per key.
     */
    private void registerHandlerFull(GeomOperationID.ID op, SketchSnapshotRegistry.Updater updater,
            SketchSnapshotRegistry.SymbolUpdater symbolUpdater, SketchSnapshotRegistry.Serializer serializer) {
        HandlerEntry entry = new HandlerEntry(updater, symbolUpdater, serializer);
        this.handlers.put(op.toString(), entry);
    }
	
	/**
	 * Updates the properties of the specified <tt>CGHandler</tt> object using the
	 * information in the specified <tt>SketchSnapshotData</tt> object.
	 * 
	 * @param cgHandler
	 *            a <tt>CGHandler</tt> object
	 * @param data
	 *            a <tt>SketchSnapshotData</tt> object
	 * @param update
	 *            set to <tt>true</tt> if results are updated.
	 */
	public void applyUpdater(CGHandler cgHandler, SketchSnapshotData data, boolean update) {
	    // Unregistered operation ids are skipped without error. The updater itself needs no null
	    // check, because every registration in the constructor supplies one.
	    HandlerEntry entry = this.handlers.get(data.getOperationID());
	    if (entry != null) {
	        entry.updater.accept(cgHandler, data, update);
	    }
	}
	
	public void applySymbolUpdater(CGHandler cgHandler, SketchSnapshotData data, boolean update) {
		HandlerEntry entry = this.handlers.get(data.getOperationID());
	    // Skipped for operations registered without a symbol callback, such as POINT, POLYGON or
	    // any edit operation other than FILLET.
	    if (entry != null && entry.symbolUpdater != null) {
	        entry.symbolUpdater.accept(cgHandler, data, update);
	    }
	}

	/**
	 * Updates the specified <tt>CGHandler</tt> object using the information in the
	 * specified <tt>SketchSnapshotData</tt> object.
	 * 
	 * @param cgHandler
	 *            a <tt>CGHandler</tt> object
	 * @param data
	 *            a <tt>SketchSnapshotData</tt> object
	 * @param update
	 *            set to <tt>true</tt> if results are updated.
	 * @see com.zentaria.geommesh.geom.GeometryOperation#updateCGHFeature
	 */
	public void updateCGHFeature(CGHandler cgHandler, SketchSnapshotData data, boolean update) {
		// Pure delegation to GeometryOperation; the handler map is not consulted.
		GeometryOperation.updateCGHFeature(cgHandler, data, update);
	}
	

	public void restoreCGHandlerAfterBuild(CGHandler cgHandler, SketchSnapshotData data) {
		// Also delegates directly, independent of the operation id.
		GeometryOperation.restoreCGHandlerAfterBuild(cgHandler, data);
	}
	
	public void restoreCGHandlerGeomConstrStatus(CGHandler cgHandler, SketchSnapshotData data) {
		// Same delegation pattern, for the geometric constraint status.
		GeometryOperation.restoreCGHandlerGeomConstrStatus(cgHandler, data);
	}
	
   /**
    * Prepopulates the <tt>afterBuildData</tt> field of the <tt>SketchSnapshotData</tt> object
    * with build data from the specified <tt>CGHandler</tt> object, marked as valid, and stores
    * the edge and vertex constraint status in the <tt>SketchSnapshotData</tt> object.
    *
    * @param cgHandler A <tt>CGHandler</tt> object.
    * @param data      A <tt>SketchSnapshotData</tt> object.
    *
    */
   public void initSnapshotAfterBuildData(CGHandler cgHandler, SketchSnapshotData data) {
      // The snapshot's id serves as the build tag and its parent id as the frame plane for both
      // handler calls below.
      int tag = data.getId();
      int framePlane = data.getParentId();
      GeomBuildOptions afterBuildData = new GeomBuildOptions();
      Geom[] geoms = new Geom[0];
      int[][] edgeBndPairs = new int[0][];
      int[][] vtxPairs = new int[0][];
      int priority = 0;
      // Called with no geometries, no edge or vertex pairs and priority 0; afterBuildData goes in
      // empty and is read back as the build's output.
      cgHandler.build(tag, edgeBndPairs, vtxPairs, geoms, priority, afterBuildData, framePlane);
      // Mark the restore data as valid.
      afterBuildData.setInt("restoreDataValid", 1);
      // The whole options object becomes the snapshot's after-build data, including the valid flag
      // set just above.
      data.setAfterBuildData(afterBuildData);

      GeomBuildOptions conStatus = new GeomBuildOptions();
      // A separate options object collects the constraint status; only its edgConstrStatus and
      // vtxConstrStatus values are copied into the snapshot.
      cgHandler.getConstraintStatus(tag, framePlane, 0, conStatus);
      data.set("edgConstrStatus", conStatus.getValue("edgConstrStatus"));
      data.set("vtxConstrStatus", conStatus.getValue("vtxConstrStatus"));
   }
   
   /**
    * The method creates a byte array for a DrawEditData object.
    *
    * @param data       the SketchSnapshotData for which the byte array will be created.
    * @return           a byte array for a DrawEditData object.
    *
    */
   public byte[] serializeDrawEditData(SketchSnapshotData data) {
       HandlerEntry entry = this.handlers.get(data.getOperationID());
       // Unknown ids yield null. So do operations without a serializer: BEZIERPOLYGON and every
       // edit and constraint operation. Only the twelve drawing primitives registered with
       // registerHandlerFull have a serializer.
       if (entry != null && entry.serializer != null) {
           return entry.serializer.apply(data);
       }
       return null;
   }
}
