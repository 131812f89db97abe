package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.AbstractSelection;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.dbimodel.GeomObject;
import com.zentaria.model.dbimodel.GeomObjectSelection;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.dbimodel.WorkPlaneFeature;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.ReferenceProperty;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.model.properties.WorkPlaneReferenceCheck;
import com.zentaria.model.selections.ISelectionFilter;
import com.zentaria.model.selections.LinearEntitySelectionFilter;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.data.RenderData;
import com.zentaria.nativeutil.data.RenderWorkPlane;
import com.zentaria.nativeutil.preferences.Preferences;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.ReferencePropWrapper;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.ArrayUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base for operations whose input comes either from a work plane's objects or from planar faces;
 * subclasses supply the choice property names and how render bounds are applied.
 */
public abstract class WorkPlaneOperation extends GeomOpFeature {

  public WorkPlaneOperation(String tag) {
    super(tag);
  }
  
  @Override
  public PropSet createPropSet(IGeomOperation.SequenceInfo info) {
    PropSet ps = buildPropSet(info);

    // The chosen value decides which nested properties are active: "workplane" shows the work
    // plane reference and input objects, "faces" shows the input faces.
    ChoiceProp p0 = new ChoiceProp(getWorkPlanePropName(), getDisplayPropName(), "workplane", 
        new String[] {"workplane", "faces"}, new String[] {"Work_plane","Faces"});
    ps.registerProp(p0);
    
    // list of work planes
    // default values in case there are no work planes
    PropChoices pchoices = new PropChoices(new String[] {"none"}, new String[] {"None"}); 
    // Used as fallback when the reference cannot be shown, with "none" as the only choice.
    StringProp p1 = new StringProp("workplane", "Work_plane", "none", pchoices);

    // reference to work plane
    WorkPlaneReferenceCheck check = new WorkPlaneReferenceCheck(feature, "none");
    ReferenceProperty refProp = new ReferenceProperty("workplane", "Work_plane", check);
    ReferencePropWrapper p1props = new ReferencePropWrapper(refProp);
    p1props.setFallbackProp(p1);
    p0.registerProp("workplane", p1props);

    // select input objects
    GeomSelectionFilter f = new GeomSelectionFilter(geomSequence, feature);
    Property p = new SelectionProperty("input", "Input_objects", f);  
    p.annotate().markAsInput();
    p0.registerProp("workplane", p);
    
    // select input faces on workplane
    LinearEntitySelectionFilter f1 = 
        new LinearEntitySelectionFilter(geomSequence, feature, new int[]{2});
    p = new SelectionProperty("inputface", "Input_faces", f1);
    p.annotate().markAsInput();
    p0.registerProp("faces", p);
    
    // action on input
    ps.registerProp(new StringProp("inputhandling","Input_object_handling","unite",
        new PropChoices(new String[] {"keep", "remove", "unite"}, new String[] {"Keep", "Remove", "Unite_with"})));
    return ps;
  }

  @Override
  public void postCreateInit() {
    PropSet pset = propSet.getProperty(getWorkPlanePropName()).getPropSet();
    CheckList check = (CheckList)pset.getCheck("workplane");
    String[] items = check.getAllowedValues();
    int n = items.length;
    
    if (n > 1) {
      // Needs at least two allowed values and picks the second last; for example, with {a, b, c}
      // it picks b. With fewer, the operation switches to face input.
      String tag = items[n - 2];

      feature.set("workplane", tag);

      // If every active object of the work plane exists, select the work plane itself;
      // otherwise select the existing objects.
      ArrayList<String> labels = new ArrayList<String>();

      boolean hasAll = true;
      for (Iterator<?> iter = geomSequence.feature(tag).getGeom().iterator(); iter.hasNext();) {
        GeomObject go = (GeomObject)iter.next();
        if (go.isActiveFlag()) {
          if (go.getGeomnative().exists()) {
            labels.add(go.getLabel());          
          } else {
            hasAll = false;
          }
        }
      }
      // The work plane tag itself is selected only if it has at least one active object and every
      // active object exists; otherwise the existing labels are selected, possibly none.
      if (hasAll && !labels.isEmpty()) {
        feature.selection("input").set(new String[]{tag});
      } else {
        feature.selection("input").set(labels.toArray(new String[labels.size()]));
      }
    } else {
      feature.set(getWorkPlanePropName(), "faces");
    }
    super.postCreateInit();
  }

  @Override
  public void handleMove()  {
    ChoiceProp p = (ChoiceProp)propSet.getProperty(getWorkPlanePropName());
    PropSet pset = p.getPropSet("workplane");
    CheckList check = (CheckList)pset.getCheck("workplane");
    String[] items = check.getAllowedValues();
    // After a move, a reference that is no longer allowed at the new position is reset to "none".
    if (!ArrayUtil.contains(items, feature.getString("workplane"))) {
      feature.set("workplane", "none");
    }
  }

  @Override
  public String[] getInputPropNamesUsedInExecute() {
    // check if input is face or object
    if ("faces".equals(feature.getString(getWorkPlanePropName()))) {
      return new String[] {"inputface"};
    } 
    return new String[] {"input"};
  }
  
  /**
   * Cache of the last face work plane; returned unchanged while a selected object has no geometry.
   */
  private double[][] workPlaneMatrix = null;

  private void setWorkPlaneMatrix(double[][] m) {
    workPlaneMatrix = m;
  }

  /**
   * Return the work plane of a planar face
   * @return the work plane matrix of the first selected face, or null if there is none
   */
  public double[][] getFaceWorkPlane() {
    GeomObjectSelection sel = feature.selection("inputface");

    // need to look only in following objects
    Geom geom = null;
    String tag = null;

    // use the first object in the list        
    int first = Integer.MAX_VALUE;
    int count = 0;
    // Creation index of every object in the sequence, so the earliest-created selected object
    // defines the plane, whatever the order of selection.
    Map<String, Integer> order = new HashMap<String, Integer>();
    for (Iterator<?> iter = geomSequence.feature().iterator(); iter.hasNext();) {
      PropFeature pf = (PropFeature)iter.next();
      for (Iterator<?> iterObj = ((GeomFeature)pf).getGeom().iterator(); iterObj.hasNext();) {
        GeomObject go = (GeomObject)iterObj.next();
        order.put(go.tag(), count++);
      }
    }

    // now find first one in order
    for (GeomObject go : sel.getGeomObjects()) {
      // Any selected object without geometry aborts the search and returns the cached matrix
      // instead of recomputing.
      if (go.getGeom() == null) {
        return workPlaneMatrix;
      }
      Integer index = order.get(go.tag());
      // Objects missing from the order map are ignored.
      if (index != null && index < first) {
        first = index;
        geom = go.getGeom();
        tag = go.tag();
      }
    }
    if (geom == null) {
      setWorkPlaneMatrix(null);
      return null;
    }

    // get wp correct for first face
    int[] faceEntities = sel.entities(tag, 2);
    if (faceEntities.length == 0) {
      setWorkPlaneMatrix(null);
      return null;
    }
    // Uses the lowest selected face number, shifted to zero-based; for example, faces {3, 5} give
    // faceId 2.
    int faceId = ArrayUtil.min(faceEntities) - 1;

    setWorkPlaneMatrix(WorkPlane.FaceParallelSpecifier.computeFaceMatrix((Geom3)geom, faceId, true, 0.0, "facecenter", null, null, null, null, 0.0, new double[] {0, 0}, 0.0));
    return workPlaneMatrix;
  }

  // returns the selected work plane matrix, or null if there is none
  protected double[][] getSelectedWorkPlaneMatrix() {
    double[][] wp = null;
    if ("faces".equals(feature.getString(getWorkPlanePropName()))) {
      // check if faces
      wp = getFaceWorkPlane();
      if (wp == null) {
        return null; 
      }
    } else {
      // get workplane if sequence
      String wpTag = feature.getString("workplane");      
      if (wpTag.equals("none")) {
        return null;
      }
      // return null if work plane support doesn't exist in this sequence
      if (!geomSequence.feature().hasTag(wpTag)) {
        return null;
      }
      final WorkPlaneFeature f = (WorkPlaneFeature)geomSequence.feature(wpTag);
      // the feature might not be in the model
      if (f == null || !f.isInModel()) {
        return null;
      }
      wp = f.getOperation().getWorkPlaneMatrix();
    }
    return wp;
  }

  /**
   * Get the rendered work plane.
   * @return the render work plane with bounds, or null if there is none
   */
  @Override
  public RenderWorkPlane getRenderWorkPlane() {
    boolean useFaces = "faces".equals(feature.getString(getWorkPlanePropName()));
    double[][] wp = null;    
    RenderWorkPlane wpc = null;
    if (useFaces) {
      // check if faces
      try { wp = getFaceWorkPlane(); } catch (FlException ex) {}
      if (wp == null) {
        return null; 
      }
    } else {
      // get workplane if sequence
      String wpTag = feature.getString("workplane");      
      if (wpTag.equals("none")) {
        return null;
      }
      // return null if work plane support doesn't exist in this sequence
      if (!geomSequence.feature().hasTag(wpTag)) {
        return null;
      }
      final WorkPlaneFeature f = (WorkPlaneFeature)geomSequence.feature(wpTag);
      // the feature might not be in the model
      if (f == null || !f.isInModel()) {
        return null;
      }
      wpc = f.getOperation().getRenderWorkPlane();
      if (wpc == null) {
        return null;
      } else {
        wp = wpc.getWorkPlane();
      }
    }
    
    // get the plane orientation, but the bounds have to be calculated using the reference work plane
    GeomObjectSelection sel = feature.selection((useFaces ? "inputface" : "input"));
    final boolean hasInputSel;
    // If the input selection renders nothing, bounds are taken from all objects in the current
    // state.
    RenderData.DrawInfo[] renderDrawInfos = geomSequence.getRenderDrawInfoForSel(sel, Preferences.getRenderLevel());
    if (renderDrawInfos.length > 0) {
      hasInputSel = true;      
    } else {
      hasInputSel = false;
      renderDrawInfos = geomSequence.getRenderDrawInfo(geomSequence.current(), Preferences.getRenderLevel());
    }

    // Two min/max pairs seeded with infinities, so the first computed bounds always replace them.
    float[] bounds = new float[] { Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, 
                                   Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY };

    // map of objects: tag->obj
    Map<String, GeomObject> objMap = new HashMap<String, GeomObject>();
    // collect object tags before
    if (useFaces && hasInputSel) {
      for (final GeomObject obj : sel.getGeomObjects()) { 
        objMap.put(obj.tag(), obj);
      }
    }
    
    for (RenderData.DrawInfo ri : renderDrawInfos) {
      final float[] tmpbounds;
      if (useFaces && hasInputSel) {
        // from faces - use the faces adjacent to the edges of the selected faces
        int[] faces = sel.entities(ri.tag, 2);
        GeomObject go = objMap.get(ri.tag);
        if (go == null) {
          continue;
        }
        Set<Integer> allfaces = new HashSet<Integer>();
        for (int f : faces) {
          // The set removes adjacency results shared by several selected faces.
          for (int f1 : go.getAdj(2, 1, f)) {
            allfaces.add(f1);
          }
        }
        // Shifted by -1 to the zero-based face numbering used by computeFaceMatrix.
        int[] selfaces = ArrayUtil.add(ArrayUtil.toIntArray(allfaces.toArray(new Integer[allfaces.size()])), -1);        
        tmpbounds = ri.renderer.computeBounds(wp, true, new int[0], selfaces);        
      } else {
        // all objects, without face filtering
        tmpbounds = ri.renderer.computeBounds(wp, false, null, null);
      }
      if (tmpbounds[0] < bounds[0]) {
        bounds[0] = tmpbounds[0];
      }
      if (tmpbounds[1] > bounds[1]) {
        bounds[1] = tmpbounds[1];
      }
      if (tmpbounds[2] < bounds[2]) {
        bounds[2] = tmpbounds[2];
      }
      if (tmpbounds[3] > bounds[3]) {
        bounds[3] = tmpbounds[3];
      }
    }
    
    if (useFaces) {
      // for faces, create the render work plane from the computed bounds
      wpc = new RenderWorkPlane(wp, Arrays.copyOf(bounds, 4));
    } else {
      // nothing rendered: use the bounds of the referenced work plane
      if (bounds[0] == Float.POSITIVE_INFINITY) {
        bounds = wpc.getBounds();
      }
    }
    
    try {
      setRenderBounds(wpc, bounds); 
    } catch (FlException e) {
      return null;
    }
    return wpc;
  }

  protected abstract void setRenderBounds(RenderWorkPlane wpc, float[] bounds);

  // Collects the selected input faces of each object and checks that they lie in the plane
  // of the face work plane, which is then set in the build options.
  protected void checkInputsInWorkPlane(Geom[] objs, ArrayList<String> inputTags, int[][] faces, GeomBuildOptions buildOptions)  {
    GeomObjectSelection sel = feature.selection("inputface");
    for (int i=0; i<objs.length; i++) {
      // faces[i] keeps the caller's value for objects not in the face selection, so the caller
      // must fill it; an empty entry always throws.
      if (ArrayUtil.contains(sel.objects(), inputTags.get(i))) {
        faces[i] = ArrayUtil.add(sel.entities(inputTags.get(i), 2), -1);
      }
      if (faces[i].length <= 0) {
        throw new FlException("You_need_to_provide_input_entities");
      }
    }
    // get workplane selected
    double[][] wp = getFaceWorkPlane();
    for (int i=0; i<objs.length; i++) {
      for (int j=0; j<faces[i].length; ++j) { 
        if (!isSamePlane(wp, WorkPlane.FaceParallelSpecifier.computeFaceMatrix((Geom3)objs[i], faces[i][j], true, 0.0, "facecenter", null, null, null, null, 0.0, new double[] {0, 0}, 0.0))) {
          throw new FlException("Input_faces_must_lie_in_a_plane"); 
        }
      }
    }
    // override local work plane with one selected
    buildOptions.setMatrix("wrkpln", wp);
  }
  
  // checks if the three points of the second plane lie in the first plane
  private boolean isSamePlane(double[][] wpMain, double[][] wpCheck) {
    double[] p0 = new double[3];
    double[] v1 = new double[3];
    double[] v2 = new double[3];
    
    // Columns of wpMain are three points; the normal is (p1-p0)×(p2-p0), normalized.
    for (int i=0; i<3; ++i) {
      p0[i] = wpMain[i][0];
      v1[i] = wpMain[i][1] - wpMain[i][0];
      v2[i] = wpMain[i][2] - wpMain[i][0];
    }
    double[] v3 = ArrayUtil.cross(v1, v2);
    double nrm = ArrayUtil.norm(v3); 
    for (int i=0; i<3; ++i) {
      v3[i] /= nrm;
    }    
    double d0 = ArrayUtil.dot(v3, p0);
    // Tolerance is relative to the longer edge; edges of length 2 give 2e-5.
    double tol = Math.max(ArrayUtil.norm(v1),ArrayUtil.norm(v2)) * 1E-5;
    
    // Each column of wpCheck is a point, and its offset along the normal must match d0.
    for (int i=0; i<3; ++i) {  // just 3 points
      final double di = ArrayUtil.dot(v3, new double[] { wpCheck[0][i], wpCheck[1][i], wpCheck[2][i] });
      if (Math.abs(di - d0) > tol) {
        return false;
      }      
    }
    return true;
  }

  // checks that all input tags belong to the given work plane.
  // If not, then throws an exception.
  protected void checkObjectsInWorkPlane(ArrayList<String> inputTags, String wpTag)  {
    if (wpTag.equals("none")) {
      throw new FlException("No_work_plane_selected");
    }
    for (String tag : inputTags) {
      // The trailing dot keeps "wp10.r1" from matching work plane "wp1".
      if (!tag.startsWith(wpTag + ".")) {
        final FlException ex = new FlException("Input_object_not_in_work_plane");
        ex.addParameterPair("Object", tag);
        throw ex;
      }
    }    
  }

  @Override
  public int[][] createOutputAssoc(Geom[] outputGeoms, int[][] inputAssoc, List<GeomFeatureList> flist) {
    return createOutputAssocs(outputGeoms, inputAssoc, flist, true);
  }

  @Override
  public GeometryOperation.KeepType getKeepInputObjectsType() {
    return GeometryOperation.KeepType.OTHER;
  }

  @Override
  public boolean keepsInputs() {
    final String inputhandling = propSet.getString("inputhandling");
    if (inputhandling.equals("keep")) {
      return true;
    } else if (inputhandling.equals("remove") || inputhandling.equals("unite")) {
      return false;
    } 
    // Any value other than keep, remove or unite throws.
    throw new RuntimeException("Unknown input handling.");
  }
  
  protected abstract String getWorkPlanePropName();
  
  protected abstract String getDisplayPropName();

  @Override 
  public AbstractSelection getSelectionToApplyPreSelectionTo(GeomFeature geomFeature, int dim) {
    switch (dim) {
      case 2:
        // Dimension-2 pre-selections go to the face input.
        return geomFeature.selection("inputface");
      default:
        return super.getSelectionToApplyPreSelectionTo(geomFeature, dim);
    }
  }

  @Override
  public boolean doApplyPreSelection(ISelectionFilter filter, GeomObjectSelection selection, int dim, String[] geomObjects, int[][] entities) {
    // A non-empty face pre-selection switches input to faces and adds the entities; everything
    // else returns false and is not applied.
    if (dim == 2 && geomObjects.length != 0) {
      feature.set(getWorkPlanePropName(), "faces");
      feature.selection("inputface").addNiceLog(geomObjects, entities);
      return true;
    }
    return false;
  }

  @Override
  public double getWorkEstimate() {
    return 7D;
  }
  
}
