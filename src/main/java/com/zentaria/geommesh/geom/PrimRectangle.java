/*
 * Defines a rectangle primitive by its size, position, base and rotation, and keeps it in step
 * with an interactive sketch. createPropSet adds the two-component size and its constraint
 * property. doExecutePrimitive passes size, base, position, rotation and layer settings to the
 * native rectangle builder. Values flow to the sketch through collectSnapshotData and the static
 * setCGHandler methods, and flow back through updateFromCGHandler or deserializeDrawEditData. The
 * draw edit data always holds the center, so a corner base is converted both ways, and rotation is
 * multiplied by getRadians(1.0) wherever radians are needed.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativemph.geom.CGHandler;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom2;
import com.zentaria.nativemph.geom.LayerAssoc;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.MinValueCheck;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.RangeCheck;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.util.methods.FlNumberUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PrimRectangle extends PrimTopologicalRectangle
{
  public PrimRectangle(String featureID)
  {
    super(featureID);
  }

  @Override
  public PropSet createPropSet(IGeomOperation.SequenceInfo info)
  {
    PropSet props = super.createPropSet(info);

    props.setCurrentGroupDescription("Size");

    CheckList cl = new CheckList();

    // Both size components, named Width and Height, must be at least 0, and the value must carry a
    // length unit.
    cl.add(new RangeCheck(2, new String[] { "Width", "Height" }, new MinValueCheck(0.0D)));
    cl.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), info.uConv, this.feature));

    Property prop = new VectorProp("size", "Size", "1 1", cl);

    prop.annotate().buildParam();
    // A two-component constraint property for size is registered ahead of the size property
    // itself.
    props.registerProp(createConstraintProp(prop, 2, true));
    props.registerProp(prop);

    return props;
  }

  @Override
  public Geom doExecutePrimitive()
  {
    String type = this.feature.getString("type");
    // The object dimension follows from the chosen type name and the sequence's space dimension.
    int dim = GeomPrimFeature.TYPE.getDimensionForName(type, this.geomSequence.getSDim());

    GeomBuildOptions opts = new GeomBuildOptions();

    double[] size = this.feature.getDoubleArray("size");
    opts.set("size", size);
    opts.put("base", this.feature.getString("base"));
    opts.set("pos", this.feature.getDoubleArray("pos"));
    opts.set("rot", getRotation(this.feature));
    // Only the smaller side is checked; for example, a size of 2 by 0.01 is checked as 0.01.
    checkMinThickness(Math.min(size[0], size[1]));

    LayerAssoc lg = new LayerAssoc();

    lg.layers = this.feature.getDoubleArray("layer");
    lg.layerLeft = this.feature.getBoolean("layerleft");
    lg.layerRight = this.feature.getBoolean("layerright");
    lg.layerTop = this.feature.getBoolean("layertop");
    lg.layerBottom = this.feature.getBoolean("layerbottom");
    Geom res = Geom2.createRectangle(dim, opts, lg);

    // The layer association is read from lg after createRectangle has used it, and is kept in
    // assocConfig.
    this.assocConfig = lg.getAssoc();

    return res;
  }

  @Override
  public boolean scaleObjectsByTransformingProps(double[] factors, boolean haveScaleFactor, double[] offsets, boolean haveOffset)
  {
    // Returns false when no scale factor is given or the first factor is not positive, as with
    // factors[0] = -1. Every other case returns true, and the expressions are rewritten only when
    // no offset is given.
    if ((haveScaleFactor) && (!(factors[0] <= 0.0D)))
    {
      if (!haveOffset)
      {
        double[] size = this.feature.getDoubleArray("size");
        for (int i = 0; i < size.length; i++)
        {
          // Size scales uniformly by the first factor with no shift, so a 2 by 1 rectangle scaled
          // by 3 becomes 6 by 3.
          this.feature.setIndex("size", scaleExpression(this.feature.getString("size", i), size[i], factors[0], 0.0D), i);
        }
        int sdim = this.geomSequence.getSDim();
        for (int dir = 0; dir < sdim; dir++)
        {
          // Each coordinate scales with its own factor, shifted by offsets[dir]*(1-factor) so that
          // the offset point stays fixed. For example, pos 5 with offset 1 and factor 2 gives 2*5
          // + 1*(1-2) = 9.
          this.feature.setIndex("pos", scaleExpression(this.feature.getString("pos", dir), this.feature.getDouble("pos", dir), factors[dir], offsets[dir] * (1.0D - factors[dir])), dir);
        }

        String[] layerExprs = this.feature.getStringArray("layer");

        double[] layers = this.feature.getDoubleArray("layer");
        // Layer expressions are rewritten only if any exist, and each expression is paired with
        // the numeric layer of the same index.
        if (layerExprs.length > 0)
        {
          for (int i = 0; i < layerExprs.length; i++)
          {
            layerExprs[i] = scaleExpression(layerExprs[i], layers[i], factors[0], 0.0D);
          }

          this.feature.set("layer", layerExprs);
        }
        return true; }
    }
    else {
      return false;
    }
    return true;
  }

  @Override
  public void collectSnapshotData(SketchSnapshotData data)
  {
    // A feature that should have no sketch object stores only the dead flag, and each static
    // reader below checks that flag first.
    boolean dead = !shouldHaveSketchObject();
    data.set("dead", dead);
    if (dead) {
      return;
    }
    data.set("type", this.feature.getString("type"));
    data.set("pos", this.feature.getDoubleArray("pos"));
    data.set("size", this.feature.getDoubleArray("size"));
    data.set("base", this.feature.getString("base"));
    // sf is the factor that turns one unit of rot into radians, and the readers multiply rot by
    // it.
    data.set("sf", this.geomSequence.getRadians(1.0D));
    data.set("rot", this.feature.getDouble("rot"));
    data.set("posConstr", getConstrFlags("pos"));
    data.set("sizeConstr", getConstrFlags("size"));
    data.set("rotConstr", getConstrFlag("rot"));
    data.set("text", formatSize());
  }

  public static void setCGHandlerProperties(CGHandler cgh, SketchSnapshotData data, boolean flag)
  {
    GeomBuildOptions opts = new GeomBuildOptions();
    boolean dead = data.getBoolean("dead");
    // The dead flag is always sent as 0 or 1, while the geometry properties are sent only for a
    // live object.
    opts.setInt("dead", dead ? 1 : 0);
    if (!dead) {
      opts.setString("type", data.getString("type"));
      opts.setDoubleArray("pos", data.getDoubleArray("pos"));
      opts.setDoubleArray("size", data.getDoubleArray("size"));
      opts.setString("base", data.getString("base"));
      opts.setDouble("rot", data.getDouble("rot") * data.getDouble("sf"));
      opts.setIntArray("posConstr", data.getIntArray("posConstr"));
      opts.setIntArray("sizeConstr", data.getIntArray("sizeConstr"));
      opts.setInt("rotConstr", data.getInt("rotConstr"));
    }
    cgh.setProperties(data.getId(), opts, data.getParentId());
  }

  @Override
  public void updateFromCGHandler(CGHandler cgh, boolean sketchChanged, boolean symbolsChanged, SketchSnapshotData data)
  {
    if ((!sketchChanged) || (isDead())) {
      return;
    }
    GeomBuildOptions opts = new GeomBuildOptions();
    cgh.getProperties(this.feature.getId(), opts, getCGHParent());

    double[] size = opts.getDoubleArray("size");
    // The larger side is the length scale passed with both size and position; for example, 2 by
    // 0.5 gives 2.
    double unitFactor = Math.max(size[0], size[1]);
    SketchPropUtil.setDoubleArrayIfUnconstrained(this.feature, "size", size, data, unitFactor);

    SketchPropUtil.setDoubleArrayIfUnconstrained(this.feature, "pos", opts.getDoubleArray("pos"), data, unitFactor);
    double scale = this.geomSequence.getRadians(1.0D);
    // The handler works in radians because setCGHandlerProperties sent rot*sf, so dividing by
    // getRadians(1.0) returns to the feature's angle unit, with 1/scale as that unit's factor.
    SketchPropUtil.setDoubleIfUnconstrained(this.feature, "rot", opts.getDouble("rot") / scale, data, 1.0D / scale);
  }

  @Override
  protected double[] getSnapshotForFeature()
  {
    return this.feature.getDoubleArray("size");
  }

  private String formatSize()
  {
    double[] size = this.feature.getDoubleArray("size");
    // The two sides joined by a comma form the text that collectSnapshotData stores for the sketch
    // symbol.
    return FlNumberUtil.format(size[0], 3, true) + ", " + FlNumberUtil.format(size[1], 3, true);
  }

  public static void setCGHandlerSymbolProperties(CGHandler cgh, SketchSnapshotData data, boolean flag)
  {
    if (data.getBoolean("dead")) {
      return;
    }
    GeomBuildOptions opts = new GeomBuildOptions();
    opts.setString("text", data.getString("text"));
    cgh.setSymbolProperties(data.getId(), opts, flag);
  }

  public static byte[] serializeDrawEditData(SketchSnapshotData data)
  {
    if (data.getBoolean("dead")) {
      return null;
    }

    boolean corner = data.getString("base").equals("corner");

    double[] pos = data.getDoubleArray("pos");

    double[] size = data.getDoubleArray("size");

    double ang = data.getDouble("rot") * data.getDouble("sf");
    // The draw edit data always holds the center of the rectangle.
    if (corner)
    {
      // A corner base stores a corner, so half the rotated size vector is added to reach the
      // center. For example, size 2 by 1 at angle 0 moves pos by (1, 0.5).
      pos[0] += (Math.cos(ang) * size[0] - Math.sin(ang) * size[1]) / 2.0D;
      pos[1] += (Math.sin(ang) * size[0] + Math.cos(ang) * size[1]) / 2.0D;
    }

    // The buffer holds 44 bytes, little-endian: a 4-byte type id and five 8-byte doubles for
    // center x, center y, width, height and angle in radians.
    ByteBuffer buffer = ByteBuffer.allocate(44);
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    buffer.putInt(FreeDrawEditEnums.RECTANGLE.getTypeId());
    buffer.putDouble(pos[0]);
    buffer.putDouble(pos[1]);
    buffer.putDouble(size[0]);
    buffer.putDouble(size[1]);
    buffer.putDouble(ang);

    return buffer.array();
  }

  @Override
  public void deserializeDrawEditData(ByteBuffer buffer)
  {
    // Reads the five doubles in the order serializeDrawEditData writes them after its type id, so
    // the buffer must already be past that id.
    double[] pos = new double[2];
    pos[0] = buffer.getDouble();
    pos[1] = buffer.getDouble();
    double[] size = new double[2];
    size[0] = buffer.getDouble();
    size[1] = buffer.getDouble();
    double ang = buffer.getDouble();

    boolean corner = this.feature.getString("base").equals("corner");

    // Inverts the shift in serializeDrawEditData, moving the received center back to the corner
    // according to the feature's current base.
    if (corner) {
      pos[0] -= (Math.cos(ang) * size[0] - Math.sin(ang) * size[1]) / 2.0D;
      pos[1] -= (Math.sin(ang) * size[0] + Math.cos(ang) * size[1]) / 2.0D;
    }

    double l = Math.max(size[0], size[1]);
    setDoubleArrayIfChanged("size", size, l);
    setDoubleArrayIfChanged("pos", pos, l);

    double scale = this.geomSequence.getRadians(1.0D);
    // The angle is turned back from radians into the feature's angle unit before the change test.
    setDoubleIfChanged("rot", ang / scale, 1.0D / scale);
  }

  @Override
  public boolean removeFeatureConstraint(int n)
  {
    // Only constraint 0, the size, can be removed, and any other index returns false.
    if (n != 0) {
      return false;
    }

    // Both size components become unconstrained at once.
    this.feature.set("sizeconstr", new String[] { "off", "off" });
    return true;
  }
}
