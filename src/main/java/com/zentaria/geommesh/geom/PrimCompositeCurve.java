/*
 * Builds a 2D curve, or a solid bounded by it, from an ordered chain of child curve features, and
 * edits that chain by reversing, merging, restricting, splitting and removing children. The
 * children are the entries of this feature's own feature list whose operation is a
 * CompositeCurveComponent. getComponents collects them in list order, and most methods work from
 * that list. The `updating` flag is held around the edits that change children, and
 * componentChanged returns at once while it is set, so the composite's own edits do not trigger
 * neighbour repair. Child entity histories are numbered into one sequence by initHistory and
 * joined by rebuildHistory, with auxiliary entities after the regular ones. Snapshot,
 * sketch-handler and draw-edit data are passed to the children one by one, in component order.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.FEATURE_STATUS;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.model.operations.CompositeCurveComponent;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativemph.geom.CGHandler;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.util.classes.AuxEntityCount;
import com.zentaria.util.classes.IntList;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.ArrayUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the component interface itself, so a whole composite can sit inside another
 * composite. Its end points are those of its first and last children. Several per-component
 * queries (getVertices, getNumAuxEntities, copyHistoryFrom, doExecutePrimitive) throw
 * Internal_geometry_error instead of answering.
 */
public class PrimCompositeCurve extends AbstractCompositeCurveComponent {
   private static final String typeProp = "type";
   private static final String objectTypeKey = "Object_type";
   private static final String SOLID_TYPE = "solid";
   private static final String CURVE_TYPE = "curve";
   private static final String SOLID_LABEL = "Solid[geometric]";
   private static final String CURVE_LABEL = "Curve";
   /**
    * Coordinate count used for Geom.compose and for the NaN placeholder points built in
    * getEndPoints.
    */
   private static final int DIMENSION = 2;
   // Set while this composite edits its own components, so that their change notifications are ignored.
   private transient volatile boolean updating = false;

   public PrimCompositeCurve(String shortname) {
      super(shortname);
   }

   @Override
   public PropSet createPropSet(IGeomOperation.SequenceInfo sequenceInfo) {
      // The "type" property defaults to "curve". buildOutputs reads it to decide whether to try
      // forming a solid.
      PropSet ps = super.createPropSet(sequenceInfo);
      PropChoices choices = new PropChoices(new String[]{"solid", "curve"}, new String[]{"Solid[geometric]", "Curve"});
      ps.registerProp(new StringProp("type", "Object_type", "curve", choices));
      return ps;
   }

   @Override
   public String[] getAllowedSubOperations() {
      // Child operation types accepted by this composite, added to those the superclass already
      // allows.
      return ArrayUtil.concat(new String[][]{super.getAllowedSubOperations(), {"Polygon", "CircularArc", "Spline", "InterpolationCurve", "QuadraticBezier", "CubicBezier"}});
   }

   @Override
   protected GeometryOperation.CacheType getCacheType() {
      return CacheType.NO;
   }

   @Override
   public Geom doExecutePrimitive() {
      // Output comes from buildOutputs, so a direct call to this primitive path always fails.
      throw new FlException("Internal_geometry_error");
   }

   @Override
   protected Geom[] buildOutputs(Geom[] selectionGeoms, ArrayList<String> selectionNames, ArrayList<Integer> selectionFeatureIndices, ArrayList<String> selectionInternalLabels, List<GeomFeatureList> geomFeatureLists) {
      // For each parent list, keeps the feature that corresponds to this one. Each child executes
      // against these lists.
      List geom_feature_lists = new ArrayList(geomFeatureLists.size());

      for (GeomFeatureList geom_feature_list : geomFeatureLists) {
         GeomFeature gf = geom_feature_list.getCorrespondingFeature(this.feature);
         if(gf != null) {
            geom_feature_lists.add(gf.feature());
         }
      }

      SketchSnapshotData snapshot;
      // The sketch snapshot is used only when the sequence has a CG handler and holds a snapshot
      // for this feature's id under the CGH parent. It is applied before any child runs, so the
      // children build from the updated state.
      if(this.geomSequence.hasCGHandler() && (snapshot = this.geomSequence.getSketchSnapshot().getById(this.feature.getId(), this.getCGHParent())) != null) {
         this.updateSnapshot(snapshot);
      }

      // Problems from an earlier build are cleared before the children execute again.
      this.feature.resetProblems();
      List<CompositeCurveComponent> components = this.getComponents();
      Geom[] comp_geoms = new Geom[components.size()];
      int i = 0;

      for (CompositeCurveComponent gr : components) {
         gr.execute(geom_feature_lists);
         gr.getFeature().setBuildStatus(FEATURE_STATUS.BUILT);
         GeomFeatureList gfl = this.feature.feature();
         // The geometry of the i-th component is read from the i-th entry of this feature's own
         // list, so component order and list order are taken to match.
         comp_geoms[i] = ((GeomFeature)gfl.get(i)).getGeom().get(0).getGeom();
         ++i;
      }

      // A solid is attempted only when the type is "solid" and the chain's first start point meets
      // its last end point. An open chain of type "solid" is still built as a curve.
      boolean closed = this.feature.getString("type").equals("solid") && this.isClosed(this.getEndPoints());
      Geom r = Geom.compose(comp_geoms, DIMENSION, closed?2:1, new GeomBuildOptions(), new GeomBuildOptions());
      // Compose is called with 2 when a solid is wanted and 1 otherwise. If the first result has
      // no domains, compose runs again with 1, so the caller still gets a curve.
      if(r.getNumDomains() == 0) {
         // No solid could be formed; build the curve only.
         Geom rr = Geom.compose(comp_geoms, DIMENSION, 1, new GeomBuildOptions(), new GeomBuildOptions());
         return new Geom[]{rr};
      } else {
         return new Geom[]{r};
      }
   }

   @Override
   public int[][] createOutputAssoc(Geom[] geoms, int[][] selAssocIds, List<GeomFeatureList> parentFeatureLists) {
      // Exactly one output geometry is expected. Its entity key forms the only row of the returned
      // association.
      assert geoms.length == 1;

      int[][] ia = new int[][]{this.getEntityKey(geoms[0])};
      // One row for each component. The rows are filled in feature-list order from the association
      // ID of each entry's first geometry.
      int[][] selIds = new int[this.getComponents().size()][];
      int i = 0;

      GeomFeature gf;
      // The loop's update step runs after the body has set gf, so selIds[i] receives the ID of the
      // entry just read.
      for(Iterator it = this.feature.feature().iterator(); it.hasNext(); selIds[i++] = gf.getGeom().get(0).getAssocID()) {
         gf = (GeomFeature)it.next();
      }

      this.addOutputAssocs(geoms, ia, selIds, 0, parentFeatureLists);
      return ia;
   }

   @Override
   public boolean shouldHaveSketchObject() {
      return true;
   }

   @Override
   protected int[][] createSketchAssoc(int[][] outputSelAssocId) {
      // For each component, gathers its segment count, its auxiliary vertex and edge counts and
      // its sketch association IDs. These arrays go to the native geometry manager together with
      // the closed flag, and the unit association is returned unchanged.
      int[][] unitAssoc = this.makeUnitAssoc(outputSelAssocId);
      List<CompositeCurveComponent> components = this.getComponents();
      int[] nNumLines = new int[components.size()];
      int[] nNumAuxV = new int[components.size()];
      int[] nNumAuxL = new int[components.size()];
      int[][] lineIds = new int[components.size()][];
      int i = 0;

      for(Iterator it = components.iterator(); it.hasNext(); ++i) {
         CompositeCurveComponent component = (CompositeCurveComponent)it.next();
         AuxEntityCount aec = component.getNumAuxEntities();
         nNumLines[i] = component.getNumberOfSegments();
         nNumAuxV[i] = aec.numVertices;
         nNumAuxL[i] = aec.numEdges;
         lineIds[i] = component.getSketchAssocID();
      }

      boolean closed = this.isClosed(this.getEndPoints());
      this.geomSequence.geomManagerNative().getGeomManagerNewVersion().setCompositeCurveSketchAssoc(unitAssoc[0], lineIds, nNumLines, nNumAuxV, nNumAuxL, closed);
      return unitAssoc;
   }

   // Start point of every component followed by the end point of the last one; NaN where a point is unavailable.
   private double[][] getEndPoints() {
      List<CompositeCurveComponent> components = this.getComponents();
      if(components.size() == 0) {
         return new double[0][];
      } else {
         // Holds one more entry than there are components. With three components, entries 0–2 are
         // their start points and entry 3 is the end of the last one.
         double[][] points = new double[components.size() + 1][];
         int i = 0;

         CompositeCurveComponent c;
         for(Iterator it = components.iterator(); it.hasNext(); ++i) {
            c = (CompositeCurveComponent)it.next();

            try {
               points[i] = c.getPoint(false);
            } catch (FlException e) {
               // A component whose point cannot be read gets a NaN pair, so a single failure does
               // not stop the other points from being collected.
               points[i] = ArrayUtil.filled(DIMENSION, Double.NaN);
            }
         }

         try {
            // After the loop, i equals the component count, so i - 1 is the last component.
            c = components.get(i - 1);
            points[i] = c.getPoint(true);
         } catch (FlException e) {
            points[i] = ArrayUtil.filled(DIMENSION, Double.NaN);
         }

         return points;
      }
   }

   @Override
   public double[][] getVertices() {
      throw new FlException("Internal_geometry_error");
   }

   /**
    * Returns null for an empty list. Otherwise returns the chain's vertices with each shared joint
    * stored once, plus the index of each component's first vertex. That index also numbers the
    * component's first segment in the whole chain.
    */
   private PrimCompositeCurve.VertexData buildVertexData(List<CompositeCurveComponent> prims) {
      if(prims.size() == 0) {
         return null;
      } else {
         int[] indices = new int[prims.size()];
         List verticeslist = new ArrayList();
         int n = 1;
         int i = 0;

         double[][] vertices;
         // The update step runs after the body, so n grows by the segment count of the component
         // just read. With components of 3 and 4 vertices, n goes 1 → 3 → 6 and indices become {0,
         // 2}.
         for(Iterator it = prims.iterator(); it.hasNext(); n += vertices.length - 1) {
            CompositeCurveComponent comp = (CompositeCurveComponent)it.next();
            indices[i] = n - 1;
            ++i;
            vertices = comp.getVertices();
            verticeslist.add(vertices);
         }

         // Shared vertices between consecutive components are stored once.
         double[][] points = new double[n][];
         i = 0;
         // Vertex 0 of the first component is copied once. Every component then adds only its
         // vertices from 1 on, because its vertex 0 is taken to equal the previous component's
         // last vertex.
         points[i] = ((double[][])verticeslist.get(0))[0];
         ++i;

         for(Iterator it = verticeslist.iterator(); it.hasNext();) {
            double[][] verts = (double[][])it.next();

            for(int j = 1; j < verts.length; ++j) {
               points[i] = verts[j];
               ++i;
            }
         }

         return new PrimCompositeCurve.VertexData(points, indices);
      }
   }

   public boolean canBeAComponent() {
      return true;
   }

   @Override
   public void initializeCompositeCurveComponent() {
   }

   /**
    * Skips feature entries that are not components. Throws Empty_composite when there is none.
    */
   private CompositeCurveComponent firstComponent() {
      Iterator it = this.feature.feature().iterator();

      PropFeature f;
      do {
         if(!it.hasNext()) {
            throw new FlException("Empty_composite");
         }

         f = (PropFeature)it.next();
      } while(!(f.getOperation() instanceof CompositeCurveComponent));

      return (CompositeCurveComponent)f.getOperation();
   }

   /**
    * Same search as firstComponent, but from the back of the feature list.
    */
   private CompositeCurveComponent lastComponent() {
      GeomFeatureList gfl = this.feature.feature();

      for(int i = gfl.size() - 1; i >= 0; --i) {
         if(((GeomFeature)gfl.get(i)).getOperation() instanceof CompositeCurveComponent) {
            return (CompositeCurveComponent)((GeomFeature)gfl.get(i)).getOperation();
         }
      }

      throw new FlException("Empty_composite");
   }

   @Override
   public double[] getPoint(boolean atEnd) {
      // The start point is delegated to the first component and the end point to the last, so a
      // nested composite reports the outer ends of its chain.
      return atEnd?this.lastComponent().getPoint(atEnd):this.firstComponent().getPoint(atEnd);
   }

   @Override
   public double[] getPointIgnoreCheck(boolean atEnd) {
      return atEnd?this.lastComponent().getPointIgnoreCheck(atEnd):this.firstComponent().getPointIgnoreCheck(atEnd);
   }

   @Override
   public boolean movePoint(double[] p, boolean atEnd) {
      // Only the component at the requested end is moved. Inner joints are left as they are.
      return atEnd?this.lastComponent().movePoint(p, atEnd):this.firstComponent().movePoint(p, atEnd);
   }

   @Override
   public void reverse() {
      GeomFeatureList feats = this.feature.feature();
      // Records which entries are components, so the swap below can skip other features and leave
      // them in place.
      boolean[] isComp = new boolean[feats.size()];
      int numComps = 0;
      int i = 0;

      for(Iterator it = feats.iterator(); it.hasNext(); ++i) {
         isComp[i] = ((PropFeature)it.next()).getOperation() instanceof CompositeCurveComponent;
         if(isComp[i]) {
            ++numComps;
         }
      }

      // Swap the components pairwise from both ends, skipping other features.
      int front = -1;
      int back = feats.size();
      // With an odd count the middle component stays in place. For example, with components at
      // entries 0, 1, 3 and 4, the swaps are 0↔4 and then 1↔3, and entry 2 is untouched.
      int numSwaps = numComps / 2;

      for(int k = 0; k < numSwaps; ++k) {
         do {
            ++front;
         } while(front < feats.size() && !isComp[front]);

         while(--back >= 0 && !isComp[back]) {
         }

         // The front tag is saved before the back entry is moved into the front slot. The saved
         // entry is then moved to the back index.
         String tag = ((PropFeature)feats.get(front)).getTag();
         feats.move(((PropFeature)feats.get(back)).getTag(), front);
         feats.move(tag, back);
      }

      // Each child reverses its own direction after the order swap. The flag keeps the
      // notifications these reversals cause from starting neighbour repair in componentChanged.
      this.updating = true;

      try {
         for(Iterator it = feats.iterator(); it.hasNext();) {
            PropFeature f = (PropFeature)it.next();
            if(f.getOperation() instanceof CompositeCurveComponent) {
               ((CompositeCurveComponent)f.getOperation()).reverse();
            }
         }
      } finally {
         this.updating = false;
      }

   }

   @Override
   public boolean canMergeWithSame() {
      return true;
   }

   public boolean canMergeWithAny() {
      return true;
   }

   @Override
   public List<CompositeCurveComponent> getComponents() {
      // Builds a new list on each call, so changing the returned list does not change the
      // features. Only entries whose operation is a component are included.
      GeomFeatureList feats = this.feature.feature();
      List comps = new ArrayList();

      for(Iterator it = feats.iterator(); it.hasNext();) {
         PropFeature f = (PropFeature)it.next();
         if(f.getOperation() instanceof CompositeCurveComponent) {
            comps.add((CompositeCurveComponent)f.getOperation());
         }
      }

      return comps;
   }

   // Flattens nested composites and merges runs of mergeable components of the same kind.
   private List<CompositeCurveComponent> mergeComponents(List<CompositeCurveComponent> merges) {
      List newMerges = new ArrayList();

      // Nesting is flattened by one level: an element whose getComponents is non-null contributes
      // its children instead of itself.
      for (CompositeCurveComponent component : merges) {
         List comps = component.getComponents();
         if(comps != null) {
            newMerges.addAll(comps);
         } else {
            newMerges.add(component);
         }
      }

      List merged = new ArrayList();
      String shortName = null;
      List<CompositeCurveComponent> group = new ArrayList();
      Iterator compIt = newMerges.iterator();

      while(compIt.hasNext()) {
         CompositeCurveComponent comp = (CompositeCurveComponent)compIt.next();
         // A group is closed when the short name changes, or when the incoming component cannot
         // merge with its own kind. For example, Polygon, Polygon, CircularArc gives the groups
         // [Polygon, Polygon] and [CircularArc].
         if(shortName != null && (!shortName.equals(comp.getShortName()) || !comp.canMergeWithSame())) {
            merged.add(this.mergeComponentGroup(group));
            group.clear();
         }

         shortName = comp.getShortName();
         group.add(comp);
      }

      if(group.size() > 0) {
         merged.add(this.mergeComponentGroup(group));
      }

      // Merging the result with itself joins the last piece onto the start of the first one, when
      // the two are mergeable and their ends meet.
      this.mergeAtJoin(merged, merged, true, true);
      return merged;
   }

   // Merges the group into the component whose feature comes first in the sequence.
   private CompositeCurveComponent mergeComponentGroup(List<CompositeCurveComponent> group) {
      int size = group.size();
      CompositeCurveComponent first = null;
      // Position in the sequence's feature list decides which group member survives. Members
      // listed before it in the group are prepended to it, and members after it are appended.
      GeomFeatureList feats = this.geomSequence.feature();
      if(size > 1) {
         // The search starts at the list size, so any member with a smaller index replaces the
         // current choice.
         int minIndex = feats.size();

         for(Iterator it = group.iterator(); it.hasNext();) {
            CompositeCurveComponent comp = (CompositeCurveComponent)it.next();
            int index = feats.index(comp.getFeature().getTag());
            if(index < minIndex) {
               minIndex = index;
               first = comp;
            }
         }

         ArrayList before = new ArrayList();
         ArrayList after = new ArrayList();
         boolean found = false;

         for (CompositeCurveComponent comp : group) {
            if(found) {
               after.add(comp);
            } else {
               found = comp.equals(first);
               if(!found) {
                  before.add(comp);
               }
            }
         }

         first.compositeCurves(before, after);
      } else {
         // A one-element group is returned as it is, without merging.
         first = group.get(0);
      }

      return first;
   }

   @Override
   public int getNumberOfSegments() {
      List<CompositeCurveComponent> components = this.getComponents();
      int ns = 0;

      CompositeCurveComponent cc;
      // The update step runs after the body, so each component's segment count is added once.
      for(Iterator it = components.iterator(); it.hasNext(); ns += cc.getNumberOfSegments()) {
         cc = (CompositeCurveComponent)it.next();
      }

      return ns;
   }

   @Override
   public AuxEntityCount getNumAuxEntities() {
      throw new FlException("Internal_geometry_error");
   }

   @Override
   public void initHistory() {
      // Every history entry points at this feature's tag. ic numbers vertices and id numbers
      // edges, both running across the whole chain.
      String[] fts = new String[]{this.feature.tag()};
      int nc = this.feature.feature().size();
      int ic = 0;
      int id = 0;

      int i;
      for(i = 0; i < nc; ++i) {
         // Casts every entry of this feature's list to AbstractCompositeCurveComponent, so each
         // entry must be one.
         AbstractCompositeCurveComponent aac = (AbstractCompositeCurveComponent)((GeomFeature)this.feature.feature().get(i)).getOperation();
         AuxEntityCount aec = aac.getNumAuxEntities();
         int nv = aac.getVertices().length;
         int nvAndAux = nv + aec.numVertices;
         int ns = aac.getNumberOfSegments();
         int nsAndAux = ns + aec.numEdges;
         aac.vertexHistory = new History2[nvAndAux];
         if(i > 0) {
            // Vertex 0 of every component after the first reuses the number ic - 1, the last
            // vertex of the previous component, so a joint gets one number. Example: 3 and 2
            // vertices give {0,1,2} and {2,3}.
            aac.vertexHistory[0] = new History2(fts, new int[]{ic - 1});
         }

         int j;
         // Regular vertices start at slot 1 for later components, because slot 0 was filled as the
         // shared joint.
         for(j = i == 0?0:1; j < nv; ++ic) {
            aac.vertexHistory[j] = new History2(fts, new int[]{ic});
            ++j;
         }

         aac.edgeHistory = new History2[nsAndAux];

         for(j = 0; j < ns; ++id) {
            aac.edgeHistory[j] = new History2(fts, new int[]{id});
            ++j;
         }
      }

      // Auxiliary entities are numbered after all regular ones.
      for(i = 0; i < nc; ++i) {
         AbstractCompositeCurveComponent aac = (AbstractCompositeCurveComponent)((GeomFeature)this.feature.feature().get(i)).getOperation();
         AuxEntityCount aec = aac.getNumAuxEntities();
         int nv = aac.getVertices().length;
         int nvAndAux = nv + aec.numVertices;
         int ns = aac.getNumberOfSegments();
         int nsAndAux = ns + aec.numEdges;

         int j;
         // Auxiliary vertices and edges continue from the counters left by the first pass, so they
         // come after every regular entity of every component.
         for(j = nv; j < nvAndAux; ++ic) {
            aac.vertexHistory[j] = new History2(fts, new int[]{ic});
            ++j;
         }

         for(j = ns; j < nsAndAux; ++id) {
            aac.edgeHistory[j] = new History2(fts, new int[]{id});
            ++j;
         }
      }

   }

   @Override
   public void reverseHistory() {
      int nc = this.feature.feature().size();

      for(int i = 0; i < nc; ++i) {
         AbstractCompositeCurveComponent aac = (AbstractCompositeCurveComponent)((GeomFeature)this.feature.feature().get(i)).getOperation();
         // Each child reverses its own history arrays. The order of the children is not touched
         // here.
         aac.reverseHistory();
      }

   }

   @Override
   public int[][] getZeroEntityMappings() {
      int nc = this.feature.feature().size();
      int nVertices = 0;
      int nEdges = 0;

      int i;
      for(i = 0; i < nc; ++i) {
         AbstractCompositeCurveComponent aac = (AbstractCompositeCurveComponent)((GeomFeature)this.feature.feature().get(i)).getOperation();
         // Every component after the first counts one vertex fewer, because its first vertex is
         // the previous component's last. Histories of length 3 and 2 give 4 vertices.
         nVertices += i == 0?aac.vertexHistory.length:aac.vertexHistory.length - 1;
         nEdges += aac.edgeHistory.length;
      }

      i = 2;
      // Two zero-filled arrays, one for vertices and one for edges, sized by those counts.
      int[][] mappings = new int[i][];
      mappings[0] = new int[nVertices];
      mappings[1] = new int[nEdges];
      return mappings;
   }

   @Override
   public void copyHistoryFrom(CompositeCurveComponent old) {
      throw new FlException("Internal_geometry_error");
   }

   @Override
   public void clearHistory() {
      // The composite's own history is cleared, then each child's.
      super.clearHistory();
      int nc = this.feature.feature().size();

      for(int i = 0; i < nc; ++i) {
         ((CompositeCurveComponent)((GeomFeature)this.feature.feature().get(i)).getOperation()).clearHistory();
      }

   }

   /**
    * Builds this composite's vertex and edge history from its children, in the same order that
    * initHistory uses. Regular entities come first in chain order, then all auxiliary ones.
    */
   private void rebuildHistory() {
      ArrayList newVertexHistory = new ArrayList();
      ArrayList newEdgeHistory = new ArrayList();
      boolean closed = this.isClosed(this.getEndPoints());
      int nc = this.feature.feature().size();

      int i;
      int j;
      for(i = 0; i < nc; ++i) {
         AbstractCompositeCurveComponent aac = (AbstractCompositeCurveComponent)((GeomFeature)this.feature.feature().get(i)).getOperation();
         if(i > 0) {
            ((History2)newVertexHistory.get(newVertexHistory.size() - 1)).append2(aac.vertexHistory[0]);
         }

         AuxEntityCount end = aac.getNumAuxEntities();
         // j counts the child's regular vertices, which are all of its history except the
         // auxiliary tail.
         j = aac.vertexHistory.length - end.numVertices;
         boolean closeLast = i == nc - 1 && closed;
         // For a closed chain, the last regular vertex of the final child is not added as its own
         // entry. It is merged into entry 0 instead, since it meets the first vertex. Example:
         // children [a,b,c] and [d,e], closed, give a+e, b, c+d.
         int last = closeLast?j - 1:j;

         int k;
         for(k = i == 0?0:1; k < last; ++k) {
            newVertexHistory.add(aac.vertexHistory[k]);
         }

         if(closeLast) {
            ((History2)newVertexHistory.get(0)).append2(aac.vertexHistory[j - 1]);
         }

         j = aac.edgeHistory.length - end.numEdges;

         for(k = 0; k < j; ++k) {
            newEdgeHistory.add(aac.edgeHistory[k]);
         }
      }

      for(i = 0; i < nc; ++i) {
         AbstractCompositeCurveComponent aac = (AbstractCompositeCurveComponent)((GeomFeature)this.feature.feature().get(i)).getOperation();
         AuxEntityCount aec = aac.getNumAuxEntities();
         j = aac.vertexHistory.length;

         int k;
         // The auxiliary tails of all children are appended only after every regular entity,
         // matching the numbering of initHistory.
         for(k = j - aec.numVertices; k < j; ++k) {
            newVertexHistory.add(aac.vertexHistory[k]);
         }

         j = aac.edgeHistory.length;

         for(k = j - aec.numEdges; k < j; ++k) {
            newEdgeHistory.add(aac.edgeHistory[k]);
         }
      }

      this.vertexHistory = (History2[])newVertexHistory.toArray(new History2[newVertexHistory.size()]);
      this.edgeHistory = (History2[])newEdgeHistory.toArray(new History2[newEdgeHistory.size()]);
   }

   @Override
   public void compositeCurves(List<CompositeCurveComponent> before, List<CompositeCurveComponent> after) {
      GeomFeatureList feats = this.feature.feature();
      // The component list is captured before any change. The joins and moves below refer to the
      // original components, not to the copies added later.
      List<CompositeCurveComponent> components = this.getComponents();
      this.updating = true;

      try {
         // The incoming "before" pieces are flattened and grouped first. Their last piece is
         // merged into the first existing component without a connection check. Their first piece
         // is merged into the last existing component only if the ends meet, which wraps a closed
         // chain.
         List<CompositeCurveComponent> newMerges = this.mergeComponents(before);
         this.mergeAtJoin(newMerges, components, true, false);
         this.mergeAtJoin(newMerges, components, false, true);

         for (CompositeCurveComponent comp : newMerges) {
            // Each remaining piece is added as a copy of its feature under a unique tag, flagged
            // NODEACTIVATE, and given the source component's history.
            String newTag = feats.uniquetag(comp.getShortName());
            PropFeature f = (PropFeature)feats.copy(newTag, comp.getFullFeatureTag());
            f.addFlag(ModelEntity.Flags.NODEACTIVATE);
            CompositeCurveComponent newComp = (CompositeCurveComponent)((GeomFeature)feats.get(newTag)).getOperation();
            newComp.copyHistoryFrom(comp);
         }

         // Move the existing components after the ones inserted before them.
         int lastIndex = this.feature.feature().size() - 1;

         CompositeCurveComponent existing;
         // lastIndex is fixed before the loop. Moving each original component to it in turn keeps
         // their relative order.
         for(Iterator compIt = components.iterator(); compIt.hasNext(); this.feature.feature().move(existing.getFeature().getTag(), lastIndex)) {
            existing = (CompositeCurveComponent)compIt.next();
         }

         // The "after" pieces are joined the other way round. Their first piece goes to the end of
         // the last existing component, and their last piece goes to the start of the first
         // existing component if connected.
         newMerges = this.mergeComponents(after);
         this.mergeAtJoin(newMerges, components, false, false);
         this.mergeAtJoin(newMerges, components, true, true);

         for (CompositeCurveComponent comp : newMerges) {
            String newTag = feats.uniquetag(comp.getShortName());
            PropFeature f = (PropFeature)feats.copy(newTag, comp.getFullFeatureTag());
            f.addFlag(ModelEntity.Flags.NODEACTIVATE);
            CompositeCurveComponent newComp = (CompositeCurveComponent)((GeomFeature)feats.get(newTag)).getOperation();
            newComp.copyHistoryFrom(comp);
         }

         // The composite's history is rebuilt from the final child order.
         this.rebuildHistory();
      } finally {
         this.updating = false;
      }

   }

   /**
    * With mergeToStart, the last piece of merges is joined before the first component. Otherwise
    * the first piece is joined after the last component. The join needs a mergeable kept component
    * and equal IDs. When checkConnected is set, the two touching ends must also coincide within a
    * tolerance taken from the chain's bounding size. A joined piece is removed from merges.
    */
   private void mergeAtJoin(List<CompositeCurveComponent> merges, List<CompositeCurveComponent> components, boolean mergeToStart, boolean checkConnected) {
      int nc = components.size();
      if(nc > 0 && merges.size() > 0) {
         CompositeCurveComponent compKeep = components.get(mergeToStart?0:nc - 1);
         CompositeCurveComponent compJoin = merges.get(mergeToStart?merges.size() - 1:0);
         if(compKeep.canMergeWithSame() && compKeep.getID().equals(compJoin.getID())) {
            if(checkConnected && !this.pointsCoincide(compKeep.getPoint(!mergeToStart), compJoin.getPoint(mergeToStart), this.boundingSize(this.getEndPoints()))) {
               return;
            }

            List mergeList = Arrays.asList(new CompositeCurveComponent[]{compJoin});
            ArrayList before = new ArrayList();
            compKeep.compositeCurves(mergeToStart?mergeList:before, mergeToStart?before:mergeList);
            merges.remove(mergeToStart?merges.size() - 1:0);
         }
      }

   }

   // Moves the end points of the neighbouring components so that they stay connected to the changed one.
   public void componentChanged(String compTag, boolean atEnd) {
      // Returns at once while the composite is editing itself. Setting the flag here also blocks
      // the notifications raised by the movePoint calls below.
      if(!this.updating) {
         this.updating = true;

         try {
            List<CompositeCurveComponent> components = this.getComponents();
            int ic = -1;
            boolean found = false;

            // Finds the index of the changed component by tag. If no component has that tag,
            // nothing is moved.
            while(!found) {
               ++ic;
               if(ic >= components.size()) {
                  break;
               }

               found = components.get(ic).getFeature().getTag().equals(compTag);
            }

            if(found) {
               CompositeCurveComponent comp = components.get(ic);
               // Walks forward from the changed end or backward from the changed start. At each
               // step the neighbour's facing end is compared with the point just placed.
               int inc = atEnd?1:-1;
               double bs = this.boundingSize(this.getEndPoints());

               for(ic += inc; ic >= 0 && ic < components.size(); ic += inc) {
                  boolean coincide;
                  try {
                     coincide = this.pointsCoincide(components.get(ic).getPoint(!atEnd), comp.getPoint(atEnd), bs);
                  } catch (FlException e) {
                     // A neighbour whose point cannot be read counts as not touching, so the walk
                     // tries to move it anyway.
                     coincide = false;
                  }

                  // The walk stops at the first neighbour that already touches. Further neighbours
                  // are then left as they are.
                  if(coincide) {
                     break;
                  }

                  double[] p = comp.getPointIgnoreCheck(atEnd);
                  // A NaN point is not applied to the neighbour, but the walk still goes on from
                  // it.
                  if(!Double.isNaN(p[0]) && !Double.isNaN(p[1])) {
                     components.get(ic).movePoint(p, !atEnd);
                  }

                  comp = components.get(ic);
               }
            }
         } finally {
            this.updating = false;
         }
      }

   }

   /**
    * indices holds each component's first segment number in ascending order. The result is the
    * last component starting at or before the segment, with the offset inside it. With indices
    * {0,2,5}, segment 3 gives component 1, offset 1.
    */
   private static PrimCompositeCurve.ComponentOffset locateSegment(int segment, int[] indices) {
      int oic = 0;

      while(oic + 1 < indices.length && indices[oic + 1] <= segment) {
         ++oic;
      }

      return new PrimCompositeCurve.ComponentOffset(oic, segment - indices[oic]);
   }

   /**
    * Keeps the segments from start to end, inclusive, among this composite's children. Both
    * component indices must be in range, or the call fails.
    */
   private void applySplit(PrimCompositeCurve.ComponentOffset start, PrimCompositeCurve.ComponentOffset end, List<CompositeCurveComponent> origComps) {
      if(start.component >= 0 && start.component < origComps.size() && end.component >= 0 && end.component < origComps.size()) {
         this.updating = true;

         try {
            int nc;
            // Handles the range that does not wrap. Components outside the range are removed. The
            // boundary components are cut with restrict, whose end argument is exclusive, hence
            // end.offset + 1.
            if(start.component < end.component || start.component == end.component && start.offset <= end.offset) {
               for(nc = 0; nc < start.component; ++nc) {
                  this.feature.feature().internalRemove(origComps.get(nc).getFeature().getTag());
               }

               CompositeCurveComponent first = origComps.get(start.component);
               if(end.component == start.component) {
                  first.restrict(start.offset, end.offset + 1);
               } else {
                  first.restrict(start.offset, first.getNumberOfSegments());
                  origComps.get(end.component).restrict(0, end.offset + 1);
               }

               for(nc = end.component + 1; nc < origComps.size(); ++nc) {
                  this.feature.feature().internalRemove(origComps.get(nc).getFeature().getTag());
               }
            } else {
               // The kept range wraps around the end of a closed curve.
               CompositeCurveComponent tgt = origComps.get(end.component);
               if(end.component == start.component) {
                  // When start and end fall in one component but wrap the seam, that component is
                  // copied. The original keeps the head up to end.offset, and the copy keeps the
                  // tail from start.offset.
                  GeomFeature tgtCopy = (GeomFeature)this.feature.feature().copy(this.feature.feature().uniquetag(tgt.getShortName()), tgt.getFullFeatureTag());
                  this.feature.feature().move(tgtCopy.getTag(), end.component + 1);
                  // The segment count is read before the original is restricted, so the copy still
                  // gets the original tail length.
                  int oe = tgt.getNumberOfSegments();
                  tgt.restrict(0, end.offset + 1);
                  ((CompositeCurveComponent)tgtCopy.getOperation()).restrict(start.offset, oe);

                  // Components after the split one are moved to the front from the back, which
                  // keeps their order. The copy is then placed first, so the chain runs from
                  // start.offset across the seam to end.offset.
                  for(nc = origComps.size() - 1; nc > start.component; --nc) {
                     this.feature.feature().move(origComps.get(nc).getFeature().getTag(), 0);
                  }

                  this.feature.feature().move(tgtCopy.getTag(), 0);
               } else {
                  // For a wrap across different components, the end component keeps its head and
                  // the components strictly between end and start are removed. The start component
                  // keeps its tail. Moving start through the last component to the front gives
                  // start..last, then 0..end.
                  tgt.restrict(0, end.offset + 1);

                  for(nc = end.component + 1; nc < start.component; ++nc) {
                     this.feature.feature().internalRemove(origComps.get(nc).getFeature().getTag());
                  }

                  tgt = origComps.get(start.component);
                  tgt.restrict(start.offset, tgt.getNumberOfSegments());

                  for(nc = origComps.size() - 1; nc >= start.component; --nc) {
                     this.feature.feature().move(origComps.get(nc).getFeature().getTag(), 0);
                  }
               }
            }

            // A built feature is only marked for rebuild, so the new geometry appears on the next
            // build.
            if(this.feature.isBuilt()) {
               this.feature.setBuildStatus(FEATURE_STATUS.NEEDS_REBUILD);
            }
         } finally {
            this.updating = false;
         }

      } else {
         throw new FlException("Internal_geometry_error");
      }
   }

   @Override
   public void restrict(int start, int end) {
      // Indices refer to the order before any removal, because the list is captured first.
      // Components in [start, end) are kept.
      List<CompositeCurveComponent> origComps = this.getComponents();
      this.updating = true;

      try {
         int nc;
         int k;
         // With start > end, the kept range wraps. For 5 components, restrict(3,1) removes
         // components 1 and 2 and moves 4 and then 3 to the front, giving 3, 4, 0.
         if(start > end) {
            k = origComps.size();

            for(nc = end; nc < start; ++nc) {
               this.feature.feature().internalRemove(origComps.get(nc).getFeature().getTag());
            }

            for(nc = k - 1; nc >= start; --nc) {
               this.feature.feature().move(origComps.get(nc).getFeature().getTag(), 0);
            }
         } else {
            // Without wrapping, everything from end upward and everything below start is removed.
            // For 5 components, restrict(1,3) keeps 1 and 2. If start equals end, every component
            // is removed.
            for(k = origComps.size() - 1; k >= end; --k) {
               this.feature.feature().internalRemove(origComps.get(k).getFeature().getTag());
            }

            for(k = start - 1; k >= 0; --k) {
               this.feature.feature().internalRemove(origComps.get(k).getFeature().getTag());
            }
         }

         if(this.feature.isBuilt()) {
            this.feature.setBuildStatus(FEATURE_STATUS.NEEDS_REBUILD);
         }
      } finally {
         this.updating = false;
      }

   }

   @Override
   public String[] deleteEdges(int[] edges) {
      List<CompositeCurveComponent> origComps = this.getComponents();
      // The merged vertex list gives the chain's segment numbering. nm, its vertex count minus
      // one, is the total number of segments.
      PrimCompositeCurve.VertexData vd = this.buildVertexData(origComps);
      if(vd == null) {
         return null;
      } else {
         int nm = vd.vertices.length - 1;
         int[] editedgesMapped = new int[edges.length];
         int[] mapping = this.computeVertexMap(vd.vertices);
         if(mapping.length == 0) {
            return null;
         } else {
            for (int edge : edges) {
               // Each edge must satisfy 0 < edge < mapping.length. Otherwise nothing is changed
               // and Invalid_edge is thrown.
               if(edge <= 0 || edge >= mapping.length) {
                  throw new FlException("Invalid_edge");
               }
            }

            for(int k = 0; k < edges.length; ++k) {
               int edge = edges[k];
               editedgesMapped[k] = mapping[edge];
            }

            boolean closed = this.isClosed(vd.vertices);
            // The deleted edges split the segment range [0, nm) into the runs that remain. For a
            // closed chain a run may wrap past the end.
            IndexRange range = new IndexRange(0, nm, closed);
            List edits = range.splitRanges(editedgesMapped);
            String[] tags = new String[edits.size()];
            if(edits.size() > 0) {
               boolean ownUsed = false;
               PrimCompositeCurve.ComponentSplit[] splits = new PrimCompositeCurve.ComponentSplit[edits.size()];
               int i = 0;
               Iterator it = edits.iterator();

               while(it.hasNext()) {
                  IndexRange win = (IndexRange)it.next();
                  // The run's first segment and its last segment (getEnd() - 1, as the end is
                  // exclusive) are turned into component and offset pairs.
                  PrimCompositeCurve.ComponentOffset start = locateSegment(win.getStart(), vd.indices);
                  PrimCompositeCurve.ComponentOffset end = locateSegment(win.getEnd() - 1, vd.indices);
                  GeomFeature f;
                  boolean copied;
                  // A run that spans components, or wraps inside one, stays a composite. The first
                  // such run reuses this feature and later ones get copies of it. A run inside one
                  // component becomes a copy of that component alone.
                  if(start.component != end.component || start.offset > end.offset) {
                     // The first range spanning several components reuses this feature.
                     if(!ownUsed) {
                        f = this.feature;
                     } else {
                        f = (GeomFeature)this.geomSequence.feature().copy(this.geomSequence.feature().uniquetag(this.getShortName()), this.getFullFeatureTag());
                     }

                     copied = true;
                     ownUsed = true;
                  } else {
                     CompositeCurveComponent target = origComps.get(start.component);
                     f = (GeomFeature)this.geomSequence.feature().copy(this.geomSequence.feature().uniquetag(target.getShortName()), target.getFullFeatureTag());
                     copied = false;
                  }

                  splits[i] = new PrimCompositeCurve.ComponentSplit(start, end, (CompositeCurveComponent)f.getOperation(), copied);
                  tags[i] = f.getTag();
                  ++i;
               }


               // All features are created before any split is applied, so every copy still holds
               // the full original chain when its own split runs.
               for (PrimCompositeCurve.ComponentSplit split : splits) {
                  split.apply();
               }
            }

            // If no run reused this feature, it is removed from the sequence. The returned tags
            // name the features that now hold what remains.
            if(!Arrays.asList(tags).contains(this.feature.tag())) {
               this.geomSequence.feature().remove(this.feature.tag());
            }

            return tags;
         }
      }
   }

   @Override
   public String[] removeCurveComponents(int[] comps) {
      List<CompositeCurveComponent> origComps = this.getComponents();
      boolean closedBefore = false;

      try {
         // The chain counts as closed only if both end points can be read and they meet. A read
         // failure leaves it open.
         double[] startPoint = origComps.get(0).getPoint(false);
         double[] endPoint = origComps.get(origComps.size() - 1).getPoint(true);
         closedBefore = AbstractCompositeCurveComponent.isClosed(new double[][]{startPoint, endPoint});
      } catch (FlException e) {
      }

      IndexRange range = new IndexRange(0, origComps.size(), closedBefore);
      // Removed component indices are shifted by one before they split the range [0, component
      // count).
      List edits = range.splitRanges(Arrays.stream(comps).boxed().mapToInt(index -> index.intValue() + 1).toArray());
      String[] tags = new String[edits.size()];
      boolean ownUsed = false;
      int i = 0;
      IndexRange win1 = null;
      Iterator it = edits.iterator();

      while(it.hasNext()) {
         IndexRange win = (IndexRange)it.next();
         GeomFeature f;
         // A run of one component becomes a copy of that component's feature alone.
         if(win.getStart() == win.getEnd() - 1) {
            CompositeCurveComponent target = origComps.get(win.getStart());
            f = (GeomFeature)this.geomSequence.feature().copy(this.geomSequence.feature().uniquetag(target.getShortName()), target.getFullFeatureTag());
         } else {
            if(!ownUsed) {
               f = this.feature;
               win1 = win;
            } else {
               // Later multi-component runs copy this composite and restrict the copy right away.
               // This feature is restricted only after the loop, so each copy is taken from the
               // full original chain.
               f = (GeomFeature)this.geomSequence.feature().copy(this.geomSequence.feature().uniquetag(this.getShortName()), this.getFullFeatureTag());
               ((PrimCompositeCurve)f.getOperation()).restrict(win.getStart(), win.getEnd());
            }

            ownUsed = true;
         }

         tags[i] = f.getTag();
         ++i;
      }

      // This feature keeps the first multi-component run. If there was none, its children are
      // cleared and the feature is removed from the sequence.
      if(win1 != null) {
         this.restrict(win1.getStart(), win1.getEnd());
      } else {
         this.feature.feature().clear();
         this.geomSequence.feature().remove(this.feature.tag());
      }

      return tags;
   }

   @Override
   public List<FeatureGroupInfo> getGUIGroupInfoList() {
      List fginfoList = new ArrayList(1);
      // One GUI group, holding the "type" property.
      fginfoList.add(new FeatureGroupInfo("Object_type", true, true, new String[]{"type"}));
      return fginfoList;
   }

   @Override
   public boolean moveObjectsByTransformingProps(double[] vec, boolean useTransactions) {
      // Children are moved in order. The loop stops at the first child that returns false, and
      // later children are left unmoved.
      boolean retVal = true;
      Iterator it = this.getComponents().iterator();
      // The guard flag is set only outside transactions. With transactions, changes from children
      // still reach componentChanged.
      if(!useTransactions) {
         this.updating = true;
      }

      try {
         while(retVal && it.hasNext()) {
            CompositeCurveComponent comp = (CompositeCurveComponent)it.next();
            retVal = comp.moveObjectsByTransformingProps(vec, useTransactions);
         }
      } finally {
         if(!useTransactions) {
            this.updating = false;
         }

      }

      return retVal;
   }

   @Override
   public boolean scaleObjectsByTransformingProps(double[] p, boolean isotropic, double[] scaleFactors, boolean useTransactions) {
      // Same stop-on-false loop and transaction rule as moveObjectsByTransformingProps, applied to
      // scaling.
      boolean retVal = true;
      Iterator it = this.getComponents().iterator();
      if(!useTransactions) {
         this.updating = true;
      }

      try {
         while(retVal && it.hasNext()) {
            CompositeCurveComponent comp = (CompositeCurveComponent)it.next();
            retVal = comp.scaleObjectsByTransformingProps(p, isotropic, scaleFactors, useTransactions);
         }
      } finally {
         if(!useTransactions) {
            this.updating = false;
         }

      }

      return retVal;
   }

   @Override
   public VERTEXMOVED determineIfStartOrEndVertexIsMoved(String selectionTag) {
      // Always reports that neither end vertex moved, whatever the selection tag.
      return VERTEXMOVED.NONE;
   }

   @Override
   public void prepareForEditingInPlace() {
   }

   @Override
   public void prepareSetCGHandlerProperties(CGHandler cgHandler) {

      for (CompositeCurveComponent comp : this.getComponents()) {
         comp.prepareSetCGHandlerProperties(cgHandler);
      }

   }

   @Override
   public void collectSnapshotData(SketchSnapshotData snapshot) {
      // Child IDs are registered with the snapshot first. The child at index i is then filled from
      // the i-th component, so both must follow the same order.
      IntList children = new IntList();
      Iterator it = this.getComponents().iterator();

      while(it.hasNext()) {
         CompositeCurveComponent comp = (CompositeCurveComponent)it.next();
         // Every component must also be a GeometryOperation, because its feature and its snapshot
         // method are reached through that type.
         GeometryOperation go = (GeometryOperation)comp;
         children.add(go.feature.getId());
      }

      snapshot.addRemoveChildren(children);
      int childIndex = 0;

      GeometryOperation go;
      for(it = this.getComponents().iterator(); it.hasNext(); go.collectSnapshotData(snapshot.getChild(childIndex++), snapshot.isFeatureActive(), snapshot.inBuildState())) {
         CompositeCurveComponent comp = (CompositeCurveComponent)it.next();
         go = (GeometryOperation)comp;
      }

      snapshot.set("type", this.feature.getString("type"));
   }

   /**
    * Sets the handler's child list under this snapshot's id, then updates each child feature.
    * Constraint and status restoring per child happens only when keepConstraints is set.
    */
   public static void setCGHandlerProperties(CGHandler cgHandler, SketchSnapshotData snapshot, boolean keepConstraints) {
      IntList children = new IntList();
      int nc = snapshot.getNumChildren();

      for(int i = 0; i < nc; ++i) {
         children.add(snapshot.getChild(i).getId());
      }

      cgHandler.setChildren(children.toArray(), snapshot.getId());

      for(int i = 0; i < nc; ++i) {
         SketchSnapshotData child = snapshot.getChild(i);
         updateCGHFeature(cgHandler, child, keepConstraints);
         if(keepConstraints) {
            restoreCGHandlerAfterBuild(cgHandler, child);
            restoreCGHandlerGeomConstrStatus(cgHandler, child);
         }
      }

   }

   @Override
   public void updateFromCGHandler(CGHandler cgHandler, boolean editMode, boolean updateConstraints, SketchSnapshotData snapshot) {
      int childIndex = 0;

      GeometryOperation go;
      // The update step runs after the body has set go, so component i reads snapshot child i.
      for(Iterator it = this.getComponents().iterator(); it.hasNext(); go.updateFromCGHandler(cgHandler, editMode, updateConstraints, snapshot.getChild(childIndex++))) {
         CompositeCurveComponent comp = (CompositeCurveComponent)it.next();
         go = (GeometryOperation)comp;
      }

   }

   // Layout: type id, version, number of children, then the serialized children.
   public static byte[] serializeDrawEditData(SketchSnapshotData snapshot) {
      int nc = snapshot.getNumChildren();
      byte[][] data = new byte[nc][];
      int length = 0;

      // If any child cannot be serialized, the whole call returns null.
      for(int i = 0; i < nc; ++i) {
         data[i] = SketchSnapshotRegistry.getInstance().serializeDrawEditData(snapshot.getChild(i));
         if(data[i] == null) {
            return null;
         }
         length += data[i].length;
      }

      // Twelve bytes of header (three ints) plus the children's bytes, in little-endian order. Two
      // children of 20 and 30 bytes give 62 bytes.
      ByteBuffer buffer = ByteBuffer.allocate(4 * 3 + length);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.putInt(FreeDrawEditEnums.COMPOSITECURVE.getTypeId());
      buffer.putInt(1);
      buffer.putInt(nc);

      for (byte[] chunk : data) {
         buffer.put(chunk);
      }

      return buffer.array();
   }

   @Override
   public void deserializeDrawEditData(ByteBuffer buffer) {
      // One leading int is skipped before the component count is read.
      buffer.getInt();
      int nComp = buffer.getInt();
      List<CompositeCurveComponent> comps = this.getComponents();
      // The stored count must equal the current number of components. Each component then reads
      // its own part of the buffer in order.
      if(nComp != comps.size()) {
         throw new FlException("Wrong number of components");
      } else {

         for (CompositeCurveComponent comp : comps) {
            comp.deserializeDrawEditData(buffer);
         }

      }
   }

   /**
    * Index into a component list, and a segment offset inside that component, as produced by
    * locateSegment.
    */
   private static class ComponentOffset {
      private final int component;
      private final int offset;

      ComponentOffset(int c, int o) {
         this.component = c;
         this.offset = o;
      }
   }

   /**
    * A pending split created by deleteEdges and applied only after all target features exist.
    */
   private static class ComponentSplit {
      private final PrimCompositeCurve.ComponentOffset start;
      private final PrimCompositeCurve.ComponentOffset end;
      private final CompositeCurveComponent component;
      private final boolean copied;

      ComponentSplit(PrimCompositeCurve.ComponentOffset start, PrimCompositeCurve.ComponentOffset end, CompositeCurveComponent component, boolean copied) {
         this.start = start;
         this.end = end;
         this.component = component;
         this.copied = copied;
      }

      void apply() {
         // A copied composite is cut among its own children, which are first re-initialised as
         // components. A single copied component is restricted directly to the inclusive offset
         // range.
         if(this.copied) {
            List comps = this.component.getComponents();
            Iterator it = comps.iterator();

            while(it.hasNext()) {
               CompositeCurveComponent c = (CompositeCurveComponent)it.next();
               c.initializeCompositeCurveComponent();
            }

            ((PrimCompositeCurve)this.component).applySplit(this.start, this.end, comps);
         } else {
            this.component.restrict(this.start.offset, this.end.offset + 1);
         }

      }
   }

   /**
    * The chain's vertices with shared joints stored once, and the index of each component's first
    * vertex in that list.
    */
   private static class VertexData {
      private final double[][] vertices;
      private final int[] indices;

      VertexData(double[][] vertices, int[] indices) {
         this.vertices = vertices;
         this.indices = indices;
      }
   }
}
