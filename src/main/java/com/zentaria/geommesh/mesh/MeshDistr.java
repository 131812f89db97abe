/*
 * Attribute operation that holds a distribution setting: an explicit placement, a fixed number of
 * elements, or a predefined growth, each optionally reversed. Its selection adapts to the parent
 * feature. Under a sweep it selects dimension-3 entities, and under any other feature parent it
 * selects at dimension 1. doBuild changes no geometry; it hands the settings to
 * MeshSizing.applyDistribution and warns when no dependent operation uses them. getReverseVector
 * decides, for each selected entity, whether its direction opposes an earlier one.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.operations.ManyToOneEffect;
import com.zentaria.model.operations.MeshBuildData;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;

public class MeshDistr
  extends MeshOperation
{
  /**
   * The default second list {1, 3} is narrowed in initialize to {3} under a sweep parent and to
   * {1} under any other MeshFeature parent.
   */
  private MeshOperation.SelectionSpec opConfig = new MeshOperation.SelectionSpec(new int[] { 1, 2, 3 }, new int[] { 1, 3 }, null, false, false);
  
  public MeshDistr(MeshOperationID.ID opid)
  {
    super(opid);
  }
  
  public String getDescription()
  {
    return "Distribution";
  }
  
  public void initialize(MeshSequence sequence_, MeshFeature feature_)
  {
    MeshFeature parent = null;
    // The parent is the container of the container, and only when that object is a MeshFeature;
    // otherwise the default spec stays.
    if ((feature_.getContainer().getContainer() instanceof MeshFeature)) {
      parent = (MeshFeature)feature_.getContainer().getContainer();
    }
    if ((parent != null) && (parent.getOperationID().equals(MeshOperationID.ID.SWEEP.getName()))) {
      this.opConfig = new MeshOperation.SelectionSpec(new int[] { 1, 2, 3 }, new int[] { 3 }, null, false, false);
    } else if (parent != null) {
      this.opConfig = new MeshOperation.SelectionSpec(new int[] { 1, 2, 3 }, new int[] { 1 }, null, false, false);
    }
    super.initialize(sequence_, feature_);
  }
  
  public PropSet createPropSet(MeshFeature feature, IUnitConverter unitConv, int sDim)
  {
    PropSet ps = new PropSet("distrprop", "Distribution_type");
    // "number" is the default choice; the three internal values pair in order with the three
    // display keys.
    ChoiceProp prop = new ChoiceProp("type", "Distribution_type", "number", new String[] { "explicit", "number", "predefined" }, new String[] { "Explicit", "Fixed_number_of_elements", "Predefined" }, new ManyToOneEffect(feature, "type"));
    
    BooleanProp bool = new BooleanProp("reverse", "Reverse_direction", false);
    ps.setUnitConverter(unitConv);
    
    // The explicit and predefined branches both receive the same reverse BooleanProp instance.
    MeshPropertyFactory.registerPlacementProps(prop, bool, "explicit");
    prop.registerProp("number", MeshPropertyFactory.createOptionProperty("numelem", unitConv, feature));
    MeshPropertyFactory.registerGrowthProps(prop, bool, "predefined");
    
    ps.registerProp(prop);
    
    return ps;
  }
  
  public void postCreateInit(MeshFeature feature)
  {
    if ((feature.getContainer().getContainer() instanceof MeshFeature))
    {
      MeshFeature parent = (MeshFeature)feature.getContainer().getContainer();
      if (parent.getOperationID().equals(MeshOperationID.ID.SWEEP.getName()))
      {
        // A parent selection with no dimension set leads to selecting every dimension-3 entity;
        // otherwise the parent's dimension-3 entities are copied.
        if (parent.selection().dimension().length == 0) {
          feature.selection().geom(3).all();
        } else {
          feature.selection().geom(3).set(parent.selection().entities(3));
        }
      }
      else
      {
        if (parent.getOperationID().equals(MeshOperationID.ID.EDGE.getName()))
        {
          if (parent.selection().dimension().length == 0) {
            feature.selection().geom(1).all();
          } else {
            feature.selection().geom(1).set(parent.selection().entities(1));
          }
          return;
        }
        // For parents other than sweep and edge, only the selection level is set to dimension 1;
        // no entities are chosen.
        feature.selection().geom(1);
      }
    }
  }
  
  public Mesh doBuild(MeshBuildData build, MeshSizing prop, boolean emptyAllowed)
    throws FlException
  {
    prop.applyDistribution(this, this.sequence, this.feature);
    // The unused-settings warning is skipped when emptyAllowed is true.
    if ((!emptyAllowed) && (!hasDependentOperation(build.mesh, this.sequence, this.feature))) {
      addWarning(this.feature, "unused", "There_is_no_feature_using_these_settings");
    }
    return build.mesh;
  }
  
  public boolean isAttributeOperation()
  {
    return true;
  }
  
  MeshOperation.SelectionSpec getSelectionSpec()
  {
    return this.opConfig;
  }
  
  /**
   * coord[j] is the row for coordinate j, and vertex numbers are 1-based, hence the -1. A
   * zero-length edge leaves norm2 at 0 and returns the zero vector unnormalized.
   */
  private static double[] edgeUnitVector(double[][] coord, int startVertex, int endVertex)
  {
    double[] vec = new double[coord.length];
    double norm2 = 0.0D;
    for (int j = 0; j < vec.length; j++)
    {
      vec[j] = (coord[j][(endVertex - 1)] - coord[j][(startVertex - 1)]);
      norm2 += vec[j] * vec[j];
    }
    double norm;
    if (norm2 > 0.0D)
    {
      norm = Math.sqrt(norm2);
      for (int j = 0; j < vec.length; j++) {
        vec[j] /= norm;
      }
    }
    return vec;
  }
  
  private static double dotProduct(double[] vec1, double[] vec2)
  {
    double prod = 0.0D;
    for (int k = 0; k < vec1.length; k++) {
      prod += vec1[k] * vec2[k];
    }
    return prod;
  }
  
  public boolean[] getReverseVector(int[] selEntities)
  {
    double relTol = 0.001D;
    boolean[] reverseVec = new boolean[selEntities.length];
    // In 1D or with an empty selection, every entry stays false.
    if ((this.sDim == 1) || (selEntities.length == 0)) {
      return reverseVec;
    }
    GeomSequence geomSeq = this.sequence.getGeom();
    int[][] edgeMesh = geomSeq.info().getStartEndMesh();
    double[][] coordMesh = geomSeq.info().getVertexCoordMesh();
    
    // The first entity is the reference direction and is never marked reversed. Entity numbers
    // index edgeMesh directly, while the vertex numbers read from it are 1-based.
    int firstEntity = selEntities[0];
    double[][] basisVec = new double[3][];
    basisVec[0] = edgeUnitVector(coordMesh, edgeMesh[0][firstEntity], edgeMesh[1][firstEntity]);
    // Each later edge is compared with the basis vectors in order. The first basis vector whose
    // dot product exceeds 0.001 in magnitude decides the result, and a negative dot product marks
    // the edge reversed. Before that, an empty basis slot takes the edge as a new direction, which
    // stays unreversed. Example: +x, then -x (dot -1, reversed), then +y (dot 0, becomes
    // basis[1]).
    for (int i = 1; i < selEntities.length; i++)
    {
      int currentEntity = selEntities[i];
      double[] vec = edgeUnitVector(coordMesh, edgeMesh[0][currentEntity], edgeMesh[1][currentEntity]);
      for (int j = 0; j < basisVec.length; j++) {
        if (basisVec[j] == null)
        {
          basisVec[j] = vec;
          break;
        }
        double prod = dotProduct(basisVec[j], vec);
        if ((prod < -relTol) || (prod > relTol))
        {
          reverseVec[i] = (prod < 0.0D);
          break;
        }
      }
    }
    return reverseVec;
  }
  
  public void scale(MeshFeature f, MeshBuildData build)
  {
    // build.prop must be a MeshSizing, or the cast throws ClassCastException.
    MeshSizing prop = (MeshSizing)build.prop;
    prop.applyElementCount(f);
  }
}
