/*
 * Base class for layered circular primitives. It adds a center-or-corner "base" choice and the
 * layer properties. It also adds the feature position as an extra snap point and maps layer
 * associations using circle point counts from Geom2. Sketch associations are built from the
 * current angle. Subclasses supply the two extents used to move a corner base.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomInfoBase;
import com.zentaria.model.dbimodel.GeomObject;
import com.zentaria.model.dbimodel.GeomObjectList;
import com.zentaria.model.dbimodel.SketchObject;
import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom2;
import com.zentaria.nativemph.geom.GeomManager;
import com.zentaria.nativemph.geom.LayerAssoc;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.ArrayUtil;

public abstract class PrimTopologicalCircle extends GeomPrimLayered
{
  public PrimTopologicalCircle(String featureID)
  {
    super(featureID);
  }

  @Override
  public PropSet createPropSet(IGeomOperation.SequenceInfo info)
  {
    PropSet props = super.createPropSet(info);

    props.setCurrentGroupDescription("Position");

    PropChoices baseChoices = new PropChoices(new String[] { "center", "corner" }, new String[] { "Center", "Corner" });

    props.registerProp(new StringProp("base", "Base", "center", baseChoices));

    defineLayerProperties(props);

    return props;
  }

  /**
   * Returns the two extents added along the rotated x and y axes when a corner base is turned into
   * the snap point.
   */
  protected abstract double[] getSnapshotForFeature();

  @Override
  public double[][] getSnapCoord(GeomInfoBase gInfo)
  {
    // If reading the parameters fails with "Unknown_model_parameter", the plain vertex coordinates
    // are returned; any other FlException is rethrown.
    double[][] snapCoord = gInfo.getVertexCoord();
    try {
      double[] pos = this.feature.getDoubleArray("pos");
      if (this.feature.getString("base").equals("corner")) {
        double theta = getRotation(this.feature);
        double[] dsize = getSnapshotForFeature();
        double[] dx = new double[2];
        double[] dy = new double[2];
        // Unlike the square's draw-edit code, the full extents are used here, not halves.
        dx[0] = (Math.cos(theta) * dsize[0]);
        dx[1] = (Math.sin(theta) * dsize[0]);
        dy[0] = (-Math.sin(theta) * dsize[1]);
        dy[1] = (Math.cos(theta) * dsize[1]);
        pos[0] += dx[0] + dy[0];
        pos[1] += dx[1] + dy[1];
      }

      // Append the position as an extra snap point.
      int size = snapCoord[0].length;
      // Only the x and y rows are kept: four vertices give five columns, the last being pos.
      double[][] ret = new double[2][size + 1];
      for (int i = 0; i < 2; i++) {
        for (int j = 0; j < size; j++) {
          ret[i][j] = snapCoord[i][j];
        }
        ret[i][size] = pos[i];
      }
      snapCoord = ret;
    } catch (FlException e) {
      if (!"Unknown_model_parameter".equals(e.getErrorNumberMessage())) {
        throw e;
      }
    }
    return snapCoord;
  }

  @Override
  protected void computeLayerAssoc(Geom res, int[][][][] resAssoc, double[] embLayer, LayerAssoc baseToRes, LayerAssoc thisToRes)
  {
    baseToRes.setAssoc(resAssoc);
    baseToRes.setGeom((Geom) null);
    thisToRes.setAssoc(this.assocConfig);
    thisToRes.setGeom(res);

    int[] layer = mapLayersToMesh(embLayer);
    int[] bot = markLayerBoundaries(layer);

    // The angle is capped at 2π, so any angle past a full turn counts as a full circle.
    double angle = Math.min(this.geomSequence.getRadians(this.feature.getDouble("angle")), 6.283185307179586D);

    double[] layers = this.feature.getDoubleArray("layer");
    // The point counts include a layer point only when at least one layer is set.
    boolean addLayerPt = (layers != null) && (layers.length > 0);
    int[] npts = Geom2.getCirclePointCounts(angle, addLayerPt);
    int nFrontPts = npts[1];
    int nArcPts = npts[2];
    int nAllPts = npts[3];

    // Domains 0 and 1 and the arc's side edges, from nFrontPts to nFrontPts+nArcPts-1, follow the
    // layer array. The front side edges and all nAllPts vertices follow bot.
    thisToRes.mapDomains(baseToRes, layer, new int[] { 0, 1 });
    thisToRes.mapSideEdges(baseToRes, layer, ArrayUtil.range(nFrontPts, 1, nFrontPts + nArcPts - 1));
    thisToRes.mapSideEdges(baseToRes, bot, ArrayUtil.range(0, 1, nFrontPts - 1));
    thisToRes.mapVertices(baseToRes, bot, ArrayUtil.range(0, 1, nAllPts - 1));
  }

  @Override
  public boolean shouldHaveSketchObject()
  {
    return !isDead();
  }

  @Override
  public boolean shouldHaveSketchObjectAtLastBuild()
  {
    // Uses the dead flag saved in the last build's snapshot when one exists, and the current state
    // otherwise.
    SketchSnapshotData snapshot = this.geomSequence.getSketchSnapshot().getById(this.feature.getId(), -1);

    if (snapshot != null) {
      return !snapshot.getBoolean("dead");
    }
    return shouldHaveSketchObject();
  }

  @Override
  protected int[][] createSketchAssoc(int[][] oldAssoc)
  {
    if (!shouldHaveSketchObject()) {
      // A dead feature gets an array of nulls as long as the old one.
      return new int[oldAssoc.length][];
    }
    // The angle counts as full if it is at least 2π(1 − 1000·ulp(1)). That is about 1.4e-12
    // radians below 2π, so rounding just under a full turn still counts.
    boolean fullAngle = this.geomSequence.getRadians(this.feature.getDouble("angle")) >= 6.283185307179586D * (1.0D - 1000.0D * Math.ulp(1.0D));

    int[][] newAssoc = makeUnitAssoc(oldAssoc);
    GeomManager manager = this.geomSequence.geomManagerNative().getGeomManagerNewVersion();

    if (fullAngle) {
      int circleId = this.feature.getId();
      // A full circle takes its association from the feature id paired with -2.
      int[] assocId = { circleId, -2 };
      manager.setAssocIds(newAssoc[0], oldAssoc[0], new int[][] { assocId });
    } else {
      int[] assocId = null;
      GeomObjectList geomList = this.feature.getGeom();
      // A sector reuses the association id of its single geometry object's sketch, but only if
      // that sketch has exactly three entities at index 1. Otherwise it gets an empty id.
      if (geomList.size() == 1) {
        GeomObject o = geomList.get(0);
        SketchObject sketch = o.getSketchObject();
        if (sketch != null) {
          assocId = sketch.getAssocID();
          if ((assocId != null) && (sketch.getNEntities()[1] != 3)) {
            assocId = null;
          }
        }
      }
      if (assocId == null) {
        assocId = new int[0];
      }
      manager.setAssocId(newAssoc[0], oldAssoc[0], assocId);
    }
    return newAssoc;
  }
}
