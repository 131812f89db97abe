/*
 * Sets up and runs a 2D tangent operation that starts from one picked edge and ends at a second
 * edge, a picked vertex or a typed coordinate, chosen by the "type" property. createPropSet
 * declares the selections and start guesses. getInputPropNames picks which selections matter for
 * the current type, and collectInputGeoms flattens their geometries in that order, so doExecute
 * finds the first edge's geometry at index 0 and the second edge's at index 1. doExecute packs
 * entity numbers and start guesses into GeomBuildOptions and calls Geom2.tangent. Output
 * association carries only the feature id, and input objects are kept.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.dbimodel.GeomObject;
import com.zentaria.model.dbimodel.GeomObjectSelection;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.model.selections.GeomObjectSelectionFilter;
import com.zentaria.model.selections.ISelectionFilter;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom2;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.DynamicCoordProp;
import com.zentaria.nativeutil.properties.NonNegativeCheck;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.RangeCheck;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.List;

public class OpTangent extends GeometryOperation {
  public OpTangent(String operationId) {
    super(operationId);
  }

  @Override
  public PropSet createPropSet(IGeomOperation.SequenceInfo sequenceInfo) {
    PropSet props = super.createPropSet(sequenceInfo);

    // The dimension array {1} limits picks to edges. Single selection keeps each edge selection to
    // one entity, which getSingleEntity requires.
    GeomObjectSelectionFilter edgeFilter = new GeomObjectSelectionFilter(this.geomSequence, new int[] { 1 }, false);
    edgeFilter.setSingleSelection(true);
    Property edge = new SelectionProperty("edge", "Edge_to_tangent", edgeFilter);
    edge.annotate().activate();
    props.registerProp(edge);

    // The parameter for the edge is in range [0,1]
    RangeCheck parameterCheck = new RangeCheck(0.0, 1.0);
    // The default 0.5 is the midpoint of the edge parameter range. The same RangeCheck instance
    // also bounds start2.
    DoubleProp start1 = new DoubleProp("start", "Parameter_start_guess", 0.5, parameterCheck);
    props.registerProp(start1);

    // "edge" is the default choice. Each property registered through type.registerProp is tied to
    // the choice value given as its first argument.
    ChoiceProp type = new ChoiceProp("type", "Type_of_tangent", "edge", new String[] { "edge", "point", "coord" },
        new String[] { "Edge-edge", "Edge-point", "Edge-coordinate" });
    // Support for edge-edge tangents
    type.registerProp("edge", new SelectionProperty("edge2", "Second_edge_to_tangent", edgeFilter));
    // The parameter for the edge is in range [0,1]
    type.registerProp("edge", new DoubleProp("start2", "Parameter_start_guess_for_second_edge", 0.5, parameterCheck));
    // Support for edge-point tangents
    GeomObjectSelectionFilter vertexFilter = new GeomObjectSelectionFilter(this.geomSequence, new int[1], false);
    // new int[1] holds a single 0, so this filter accepts vertices (dimension 0) rather than
    // edges.
    vertexFilter.setSingleSelection(true);
    type.registerProp("point", new SelectionProperty("point", "Point", vertexFilter));
    // Support for edge-coordinate tangents
    CheckList coordChecks = new CheckList();
    // The coordinate has two components, matching the two-element default vector given below.
    coordChecks.add(new DynamicCoordProp(2, this.getDynamicCoordNames(), new NonNegativeCheck()));
    coordChecks.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), sequenceInfo.uConv, feature));
    type.registerProp("coord", new VectorProp("coord", "Point", new String[] { "0", "0" }, coordChecks));
    props.registerProp(type);

    return props;
  }

  @Override
  public boolean hasInputSelections() {
    return true;
  }

  @Override
  public Geom[] doExecute(Geom[] inputGeoms, ArrayList<String> inputTags, ArrayList<Integer> nInputGeoms,
      ArrayList<String> outputTags) {
    // Index 0 holds the first edge's geometry because getInputPropNames always lists "edge" first.
    Geom2 inputGeometry = (Geom2) inputGeoms[0];
    // Get two edge selections
    GeomBuildOptions options = new GeomBuildOptions();

    // getSingleEntity throws an FlException unless exactly one edge entity is selected, so a bad
    // selection stops here before any geometry call.
    options.setInt("dom1", this.getSingleEntity("edge"));
    options.setDouble("start1", feature.getDouble("start"));

    String type = feature.getString("type");
    // In the coordinate and vertex branches the second geometry argument is null and a point is
    // passed; in the edge branch the reverse holds.
    if (type.equals("coord")) {
      double[] point = feature.getDoubleArray("coord");
      Geom2 newGeom = inputGeometry.tangent(null, point, options, new GeomBuildOptions());
      return new Geom[] { newGeom };
    } else if (type.equals("point")) {
      // Get the point steering the edge
      int entityIndex = this.getSingleEntity("point") - 1;
      // Select the actual geometrical object
      String[] objectSelection = feature.selection("point").objects();
      // We already know that objectSelection.length == 1, so no need to loop and
      // select the 0:th
      double[][] vtxCoord = this.geomSequence.obj(objectSelection[0]).getVertexCoord();
      // TODO: Verify that we get sensible values here! Fix if not! (e.g. erroneous
      // dimensions)
      double[] point = new double[] { vtxCoord[0][entityIndex], vtxCoord[1][entityIndex] };
      // The point is taken from the first two rows of the vertex coordinate array at column
      // entityIndex, which is one below the selected vertex number; for example, vertex 3 reads
      // column 2.
      Geom2 newGeom = inputGeometry.tangent(null, point, options, new GeomBuildOptions());
      return new Geom[] { newGeom };

    } else if (type.equals("edge")) {
      // dom2 and start2 are set only in this branch, since the other types have no second edge.
      options.setInt("dom2", this.getSingleEntity("edge2"));
      options.setDouble("start2", feature.getDouble("start2"));
      // inputGeoms[1] is the object geometry of edge2, appended by collectInputGeoms right after
      // the "edge" objects.
      Geom2 newGeom = inputGeometry.tangent((Geom2) inputGeoms[1], null, options, new GeomBuildOptions());
      return new Geom[] { newGeom };
    }
    // Should never get here!
    throw new RuntimeException("Internal geometry error");
  }

  /// <summary>
  /// Helper function that returns a single entity for the specified selection.
  /// throws if no selection, more than 1 entity selected or more than 1 entity
  /// type. Should only be called with a valid selection name.
  private int getSingleEntity(String selectionName) {
    GeomObjectSelection selection = feature.selection(selectionName);
    String[] objects = selection.objects();
    // Exactly one geometry object must be in the selection.
    if (objects.length != 1) {
      throw new FlException("You_must_specify_an_entity_selection");
    }
    int[] dimensions = selection.dimension();
    // A selection spanning more than one entity dimension is rejected.
    if (dimensions.length != 1) {
      throw new FlException("You_must_specify_an_entity_selection");
    }
    // Only the entities of the single object at the single dimension are counted, and exactly one
    // must remain.
    int[] entities = selection.entities(objects[0], dimensions[0]);
    if (entities.length != 1) {
      throw new FlException("You_must_specify_an_entity_selection");
    }
    return entities[0];
  }

  @Override
  public int[][] createOutputAssoc(Geom[] outputGeoms, int[][] inputAssoc, List<GeomFeatureList> depended) {
    int featureId = feature.getId();

    // Only return a copy of the feature tag
    int[][] outputAssoc = new int[][] { { featureId } };

    // no input tags, i.e. new output objects
    this.addOutputAssocs(outputGeoms, outputAssoc, new int[0][0], 0, depended);
    // The returned array holds just the feature id, so each output links to this feature alone.
    return outputAssoc;
  }

  @Override
  protected Geom[] collectInputGeoms(ArrayList<String> inputTags, ArrayList<Integer> nInputGeoms,
      ArrayList<int[]> inputAssocIds) throws FlException {
    ArrayList<Geom> allGeoms = new ArrayList<Geom>();
    // Selections are visited in getInputPropNames order, which fixes the order of the returned
    // geometries.
    for (String propName : this.getInputPropNames()) {

      List<GeomObject> objects = feature.selection(propName).getGeomObjects();
      // An empty selection fails with an FlException that names the property.
      if (objects.size() == 0) {
        FlException fle = new FlException("You_need_to_provide_input_entities");
        fle.addParameterPair("Property", propName);
        throw fle;
      }
      for (GeomObject go : objects) {
        // A selected object without geometry fails with a RuntimeException instead of adding null.
        if (go.getGeom() == null) {
          throw new RuntimeException("Internal geometry error. Missing geometry");
        }
        allGeoms.add(go.getGeom());
        inputTags.add(go.tag());
        inputAssocIds.add(go.getAssocID());
      }
      // The running total is recorded, not a per-property count; for example, one object in "edge"
      // and one in "edge2" give [1, 2].
      nInputGeoms.add(allGeoms.size());
    }
    return allGeoms.toArray(new Geom[allGeoms.size()]);
  }

  @Override
  public String[] getInputPropNames() {
    // "edge" is always first; the coordinate type adds nothing because its point is a value, not a
    // selection.
    FlStringList inputPropNames = new FlStringList();
    inputPropNames.add("edge");
    String type = feature.getString("type");
    if (type.equals("edge")) {
      inputPropNames.add("edge2");
    } else if (type.equals("point")) {
      inputPropNames.add("point");
    }
    return inputPropNames.toArray();
  }

  @Override
  public String getFocusSelection(String s) {
    // Returns the first name other than "edge": "edge2" for the edge type, "point" for the point
    // type, and "edge" for the coordinate type.
    String[] names = getInputPropNames();
    for (int i = 0; i < names.length; i++) {
      if (!names[i].equals("edge")) {
        return names[i];
      }
    }

    return "edge";
  }

  @Override
  public boolean doApplyPreSelection(ISelectionFilter filter, GeomObjectSelection sel, int geomDimensions,
      String[] geomObjects, int[][] entities) {
    // Only edge picks are handled; any other dimension leaves the selections unchanged.
    if (geomDimensions != 1) {
      return false;
    }
    // With one object, the first picked edge goes to "edge" and any second pick to "edge2"; for
    // example, picks {4, 7} set edge 4 and edge2 7.
    if (geomObjects.length == 1) {
      // If there are more than 2 selected entities, return false
      if (entities[0].length > 2) {
        return false;
      } else {
        feature.selection("edge").set(geomObjects[0], entities[0][0]);
        if (entities[0].length > 1) {
          feature.selection("edge2").set(geomObjects[0], entities[0][1]);
        }
      }
    } else if (geomObjects.length == 2) {
      // The user selected two different objects
      if (entities[0].length > 1 || entities[1].length > 1) {
        // One pick too many
        return false;
      }
      // With two objects, each must contribute exactly one edge, filling "edge" and "edge2" in
      // object order.
      feature.selection("edge").set(geomObjects[0], entities[0][0]);
      feature.selection("edge2").set(geomObjects[1], entities[1][0]);
    } else {
      // Three or more objects are rejected.
      return false;
    }
    return true;
  }

  @Override
  public boolean autoBuild() {
    // If no selection, return false
    if (feature.selection("edge").objects().length > 0 && feature.selection("edge2").objects().length > 0) {
      return true;
    }
    return false;
  }

  @Override
  public KeepType getKeepInputObjectsType() {
    // YES keeps the input objects in the geometry after the tangent is built.
    return KeepType.YES;
  }

  /**
   * Returns the amount of work this feature is estimated to take.
   */
  @Override
  public double getWorkEstimate() {
    // A fixed estimate, independent of the selected geometry.
    return 2.0;
  }

  @Override
  public int maxEDimFeatureSelections(IGeomOperation.SequenceInfo seqInfo) {
    return 1;
  }
}
