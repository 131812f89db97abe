/*
 * Attribute operation that sorts the edges bounding one face into four groups, edge1 to edge4.
 * createPropSet registers the four selection properties, links the filters of groups 2 to 4 to the
 * first one and keeps that first filter. getSelectionFilter later wraps the kept filter in a
 * SweepSelectionFilter, so createPropSet must run first, or the wrapped filter is null. When a
 * face is set from the parent or changes, setEdgeSelections fills the groups from the mesh's
 * getEdgeGroups. doBuild requires a dimension-2 selection and passes the groups to
 * MeshSizing.applyEdgeGroup.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.MeshSelection;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.operations.MeshBuildData;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.model.selections.ISelectionFilter;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.interfaces.IUnitConverter;
import com.zentaria.util.methods.ArrayUtil;

import java.util.Arrays;

public class MeshEdgeGroup
  extends MeshOperation
{
  static final MeshOperation.SelectionSpec opConfig = new MeshOperation.SelectionSpec(new int[] { 2, 3 }, 2, false);
  /**
   * Set by createPropSet to the edge1 filter, which carries the linked filters of the other three
   * groups.
   */
  MeshEdgeFilter edgeFilter = null;
  SweepSelectionFilter selectionFilter = null;
  
  public MeshEdgeGroup(MeshOperationID.ID opid)
  {
    super(opid);
  }
  
  public String getDescription()
  {
    return "Edge_groups";
  }
  
  public PropSet createPropSet(MeshFeature feature, IUnitConverter unitConv, int sDim)
  {
    PropSet ps = new PropSet("edgegroup", "Edge_groups");
    ps.setUnitConverter(unitConv);
    
    SelectionProperty prop1 = (SelectionProperty)MeshPropertyFactory.createOptionProperty("edge1", unitConv, feature);
    SelectionProperty prop2 = (SelectionProperty)MeshPropertyFactory.createOptionProperty("edge2", unitConv, feature);
    SelectionProperty prop3 = (SelectionProperty)MeshPropertyFactory.createOptionProperty("edge3", unitConv, feature);
    SelectionProperty prop4 = (SelectionProperty)MeshPropertyFactory.createOptionProperty("edge4", unitConv, feature);
    
    ps.registerProp(prop1);
    ps.registerProp(prop2);
    ps.registerProp(prop3);
    ps.registerProp(prop4);
    
    this.edgeFilter = ((MeshEdgeFilter)prop1.getSelectionFilter());
    this.edgeFilter.addLinkedFilter((MeshEdgeFilter)prop2.getSelectionFilter());
    this.edgeFilter.addLinkedFilter((MeshEdgeFilter)prop3.getSelectionFilter());
    this.edgeFilter.addLinkedFilter((MeshEdgeFilter)prop4.getSelectionFilter());
    
    return ps;
  }
  
  public Mesh doBuild(MeshBuildData build, MeshSizing meshSizing, boolean forErrorLog)
  {
    // Checks that the selection is at dimension 2 before the edge groups are applied.
    checkSelection(this.feature.selection(), new int[] { 2 }, false, true);
    meshSizing.applyEdgeGroup(this, this.sequence, this.feature);
    
    return build.mesh;
  }
  
  public ISelectionFilter getSelectionFilter(MeshSequence meshSeqIn, MeshFeature meshFtrIn)
  {
    // The filter is built once and cached; meshSeqIn and meshFtrIn matter only on the first call.
    if (this.selectionFilter == null)
    {
      int sDim = meshSeqIn.getSDim();
      MeshOperation.SelectionSpec opConfig = getSelectionSpec();
      
      this.selectionFilter = new SweepSelectionFilter(meshSeqIn.getGeom(), opConfig.resolveIndices(sDim));
      this.selectionFilter.setAllowEntireGeometry(opConfig.allowEntireGeometry);
      // Meshing of remaining entities is allowed by the same allowEntireGeometry flag as the
      // entire geometry.
      this.selectionFilter.setAllowMeshRemaining(opConfig.allowEntireGeometry);
      this.selectionFilter.setSingleSelection(opConfig.singleSelection);
      this.selectionFilter.setFilter(this.edgeFilter);
    }
    return this.selectionFilter;
  }
  
  public boolean isAttributeOperation()
  {
    return true;
  }
  
  public void postCreateInit(MeshFeature feature)
  {
    if ((feature.getContainer().getContainer() instanceof MeshFeature))
    {
      MeshFeature parent = (MeshFeature)feature.getContainer().getContainer();
      // Runs only when the parent selection has exactly one dimension; the first face found
      // becomes this feature's face.
      if (parent.selection().dimension().length == 1)
      {
        int[] faces = parent.selection().entities(2);
        if (faces.length >= 1)
        {
          feature.selection().geom(2).set(new int[] { faces[0] });
          setEdgeSelections(feature, faces[0]);
        }
      }
    }
  }
  
  public void notifySelectionChanged(MeshFeature feature, MeshSelection old)
  {
    super.notifySelectionChanged(feature, old);
    if (feature.selection().entities(2).length > 0)
    {
      int newFace = feature.selection().entities(2)[0];
      int[] oldFaces = old.entities(2);
      // Groups are reconsidered only when there was no earlier face or the first face differs.
      if ((oldFaces.length <= 0) || (oldFaces[0] != newFace))
      {
        MeshSequence seq = feature.getSequence();
        GeomSequence geomSeq = seq.getGeom();
        int[] faceEdges = geomSeq.getAdjMesh(2, 1, newFace);
        // The edges are sorted because the check below uses binarySearch.
        Arrays.sort(faceEdges);
        boolean adjacent = true;
        int i = 1;
        // Existing groups are kept only if all four are non-empty and every edge in them lies on
        // the new face. Any empty group or any edge off the face, such as edge 7 in edge3 when the
        // face has edges 1 to 4, resets all four groups.
        while ((adjacent) && (i <= 4))
        {
          int[] edges = feature.selection("edge" + i).entities(1);
          if (edges.length == 0) {
            adjacent = false;
          } else {
            for (int edge : edges) {
              if (Arrays.binarySearch(faceEdges, edge) < 0)
              {
                adjacent = false;
                break;
              }
            }
          }
          i++;
        }
        if (!adjacent) {
          setEdgeSelections(feature, newFace);
        }
      }
    }
  }
  
  private void setEdgeSelections(MeshFeature feature, int face)
  {
    Mesh meshin = this.sequence.getMesh();
    Geom geomin = this.sequence.getGeom().getGeom();
    int[][] selections = new int[4][0];
    if ((meshin != null) && (geomin != null))
    {
      int[][][] allEdges = meshin.getEdgeGroups(geomin);
      // Face numbers are 1-based, so face n reads entry n-1; an out-of-range face or a missing
      // mesh or geometry leaves four empty groups.
      if ((face > 0) && (face <= allEdges.length)) {
        selections = allEdges[(face - 1)];
      }
    }
    // Selections are overwritten only when four groups came back and the first is non-empty;
    // otherwise the current selections stay.
    if ((selections.length == 4) && (selections[0].length > 0))
    {
      feature.selection("edge1").set(ArrayUtil.addOffset(selections[0], 1));
      feature.selection("edge2").set(ArrayUtil.addOffset(selections[1], 1));
      feature.selection("edge3").set(ArrayUtil.addOffset(selections[2], 1));
      feature.selection("edge4").set(ArrayUtil.addOffset(selections[3], 1));
    }
  }
  
  MeshOperation.SelectionSpec getSelectionSpec()
  {
    return opConfig;
  }
}
