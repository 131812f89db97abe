/*
 * Defines a square primitive whose side length is held in "size", with a hidden legacy "l" kept
 * equal to it, and builds it as a rectangle with two equal sides. The same parameters go out
 * through sketch snapshot data to a CGHandler and come back from it. They also go through a
 * 36-byte little-endian draw-edit record. On each trip the rotation is converted with the
 * sequence's radians-per-unit factor. When "base" is "corner", the draw-edit record stores the
 * square's center instead, and the deserializer turns that center back into the corner.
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
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.MinValueCheck;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.util.methods.FlNumberUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PrimSquare extends PrimTopologicalRectangle
{
  public PrimSquare(String featureID)
  {
    super(featureID);
  }

  @Override
  public PropSet createPropSet(IGeomOperation.SequenceInfo info)
  {
    PropSet props = super.createPropSet(info);

    props.setCurrentGroupDescription("Size");

    CheckList cl = new CheckList();

    cl.add(new MinValueCheck(0.0D));
    // Both length properties share this check list, so each rejects values below zero and must
    // carry a length unit.
    cl.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), info.uConv, this.feature));

    // Keeps "l" and "size" in sync.
    PairedFieldSync pldFldSync = new PairedFieldSync(this.feature, "l", "size");

    // "l" is annotated as legacy and kept out of the GUI. Only "size" is marked as a build
    // parameter. Both carry the same PairedFieldSync side effect, which ties the two names
    // together.
    Property prop = new DoubleProp("l", "Side_length", 1.0D, cl);

    prop.addSideEffect(pldFldSync);
    prop.annotate().legacy().notInGui();

    props.registerProp(prop);
    prop = new DoubleProp("size", "Side_length", 1.0D, cl);

    prop.annotate().buildParam();
    prop.addSideEffect(pldFldSync);
    props.registerProp(createConstraintProp(prop, 1, true));
    props.registerProp(prop);
    // The three hidden sketch-symbol properties below only describe the dimension arrow and label;
    // doExecutePrimitive never reads them.
    prop = new DoubleProp("arrowdispl", "Arrow displacement", Double.NaN);
    prop.annotate().hidden().sketchSymbol();
    props.registerProp(prop);
    prop = new DoubleProp("labelpos", "Relative label position", 0.5D);
    prop.annotate().hidden().sketchSymbol();
    props.registerProp(prop);
    prop = new BooleanProp("arrowint", "Internal or external arrow", true);
    prop.annotate().hidden().sketchSymbol();
    props.registerProp(prop);

    return props;
  }

  @Override
  public Geom doExecutePrimitive()
  {
    String type = this.feature.getString("type");
    int dim = GeomPrimFeature.TYPE.getDimensionForName(type, this.geomSequence.getSDim());

    GeomBuildOptions opts = new GeomBuildOptions();

    double size = this.feature.getDouble("size");
    // A square is a rectangle with both sides equal to "size": size 2 gives a 2-by-2 rectangle.
    opts.set("size", new double[] { size, size });
    opts.put("base", this.feature.getString("base"));
    opts.set("pos", this.feature.getDoubleArray("pos"));
    opts.set("rot", getRotation(this.feature));
    checkMinThickness(size);

    LayerAssoc lg = new LayerAssoc();

    lg.layers = this.feature.getDoubleArray("layer");
    lg.layerLeft = this.feature.getBoolean("layerleft");
    lg.layerRight = this.feature.getBoolean("layerright");
    lg.layerTop = this.feature.getBoolean("layertop");
    lg.layerBottom = this.feature.getBoolean("layerbottom");
    Geom res = Geom2.createRectangle(dim, opts, lg);

    // createRectangle fills lg, and the association it holds is kept in assocConfig so it outlives
    // this call.
    this.assocConfig = lg.getAssoc();

    return res;
  }

  @Override
  public boolean scaleObjectsByTransformingProps(double[] factors, boolean haveScaleFactor, double[] offsets, boolean haveOffset)
  {
    // Scaling through properties only happens with a positive factor and no offset. With an offset
    // the method returns true and changes nothing. With no factor, or a factor of zero or less, it
    // returns false.
    if ((haveScaleFactor) && (!(factors[0] <= 0.0D)))
    {
      if (!haveOffset)
      {
        // A square has one size, so it scales by factors[0] only; the stored expression is
        // rewritten, not just the value.
        this.feature.set("size", scaleExpression(this.feature.getString("size"), this.feature.getDouble("size"), factors[0], 0.0D));
        int sdim = this.geomSequence.getSDim();
        for (int dir = 0; dir < sdim; dir++)
        {
          // The added term is offsets[dir] * (1 - factors[dir]), which is zero for a factor of 1;
          // factor 2 with offset 3 adds -3.
          this.feature.setIndex("pos", scaleExpression(this.feature.getString("pos", dir), this.feature.getDouble("pos", dir), factors[dir], offsets[dir] * (1.0D - factors[dir])), dir);
        }

        String[] layerExprs = this.feature.getStringArray("layer");

        double[] layers = this.feature.getDoubleArray("layer");
        // Layer thicknesses are lengths, so they scale by factors[0] too; with no layers the
        // "layer" parameter is left as it is.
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
    boolean dead = isDead();
    // "dead" is written first, and for a dead feature it is the only entry; the static readers
    // below check it before reading anything else.
    data.set("dead", dead);
    if (dead) {
      return;
    }
    data.set("type", this.feature.getString("type"));
    data.set("pos", this.feature.getDoubleArray("pos"));
    data.set("size", this.feature.getDouble("size"));
    data.set("base", this.feature.getString("base"));
    // "sf" holds the radians for one rotation unit, so the static helpers, which have no sequence,
    // can still turn "rot" into radians.
    data.set("sf", this.geomSequence.getRadians(1.0D));
    data.set("rot", this.feature.getDouble("rot"));
    data.set("posConstr", getConstrFlags("pos"));
    data.set("sizeConstr", getConstrFlag("size"));
    data.set("rotConstr", getConstrFlag("rot"));

    data.set("arrowdispl", this.feature.getDouble("arrowdispl"));
    data.set("labelpos", this.feature.getDouble("labelpos"));
    // The boolean travels as 1 or 0; setCGHandlerSymbolProperties reads it back with getInt.
    data.set("arrowint", this.feature.getBoolean("arrowint") ? 1 : 0);
    data.set("text", formatSize());
  }

  /**
   * For a dead feature only the dead flag is sent, still under the snapshot's id and parent id, so
   * the handler learns the shape is gone.
   */
  public static void setCGHandlerProperties(CGHandler cgh, SketchSnapshotData data, boolean cleanOnly)
  {
    GeomBuildOptions opts = new GeomBuildOptions();
    boolean dead = data.getBoolean("dead");
    opts.setInt("dead", dead ? 1 : 0);
    if (!dead) {
      opts.setString("type", data.getString("type"));
      opts.set("pos", data.getDoubleArray("pos"));
      opts.put("size", data.getDouble("size"));
      opts.setString("base", data.getString("base"));
      double scale = data.getDouble("sf");

      // Converts to radians: if sf is π/180, a rotation of 90 becomes π/2.
      opts.put("rot", data.getDouble("rot") * scale);
      opts.setInts("posConstr", data.getIntArray("posConstr"));
      opts.setInt("sizeConstr", data.getInt("sizeConstr"));
      opts.setInt("rotConstr", data.getInt("rotConstr"));
    }
    cgh.setProperties(data.getId(), opts, data.getParentId());
  }

  @Override
  public void updateFromCGHandler(CGHandler cgh, boolean sketchChanged, boolean symbolsChanged, SketchSnapshotData data)
  {
    // Only a live feature whose sketch changed is read back from the handler.
    if ((!sketchChanged) || (isDead())) {
      return;
    }
    GeomBuildOptions opts = new GeomBuildOptions();
    cgh.getProperties(this.feature.getId(), opts, getCGHParent());

    // The returned side length is reused as the last argument for "size" and "pos", and the
    // inverse radians factor for "rot", the same pattern deserializeDrawEditData uses.
    double unitFactor = opts.getDouble("size");
    SketchPropUtil.setDoubleIfUnconstrained(this.feature, "size", unitFactor, data, unitFactor);

    SketchPropUtil.setDoubleArrayIfUnconstrained(this.feature, "pos", opts.getDoubleArray("pos"), data, unitFactor);
    double scale = this.geomSequence.getRadians(1.0D);
    // The handler works in radians, so dividing by radians-per-unit returns the angle to the
    // feature's unit.
    SketchPropUtil.setDoubleIfUnconstrained(this.feature, "rot", opts.getDouble("rot") / scale, data, 1.0D / scale);
  }

  @Override
  protected double[] getSnapshotForFeature()
  {
    double l = this.feature.getDouble("size");
    return new double[] { l, l };
  }

  private String formatSize()
  {
    double size = this.feature.getDouble("size");
    return FlNumberUtil.format(size, 3, true);
  }

  /**
   * Unlike setCGHandlerProperties, a dead feature sends nothing here, not even the dead flag.
   */
  public static void setCGHandlerSymbolProperties(CGHandler cgh, SketchSnapshotData data, boolean cleanOnly)
  {
    boolean dead = data.getBoolean("dead");
    if (dead) {
      return;
    }
    GeomBuildOptions opts = new GeomBuildOptions();
    opts.set("arrowdispl", data.getDouble("arrowdispl"));
    opts.set("labelpos", data.getDouble("labelpos"));
    opts.put("arrowint", data.getInt("arrowint"));
    opts.put("text", data.getString("text"));
    cgh.setSymbolProperties(data.getId(), opts, cleanOnly);
  }

  @Override
  public void updateSymbolPropertiesFromCGHandler(CGHandler cgh, SketchSnapshotData data)
  {
    if (isDead()) {
      return;
    }
    GeomBuildOptions opts = new GeomBuildOptions();

    // Fields change only when the handler reports symbol properties for this feature id.
    if (cgh.getSymbolProperties(this.feature.getId(), opts)) {
      double unitFactor = opts.getDouble("arrowdispl");
      SketchPropUtil.setDouble(this.feature, "arrowdispl", unitFactor, data, unitFactor);

      // labelpos is a relative position, so it is passed 1.0 as its last argument, while
      // arrowdispl is passed its own value.
      SketchPropUtil.setDouble(this.feature, "labelpos", opts.getDouble("labelpos"), data, 1.0D);

      SketchPropUtil.setBoolean(this.feature, "arrowint", opts.getInt("arrowint") != 0, data);
    }
  }

  public static byte[] serializeDrawEditData(SketchSnapshotData data)
  {
    if (data.getBoolean("dead")) {
      return null;
    }

    boolean corner = data.getString("base").equals("corner");

    double[] pos = data.getDoubleArray("pos");

    double l = data.getDouble("size");

    double scale = data.getDouble("sf");

    double ang = data.getDouble("rot") * scale;
    // The draw edit data always holds the center of the square.
    if (corner)
    {
      // For a corner base, the center lies half a side along each rotated axis. dx is the rotated
      // x axis times l/2 and dy the rotated y axis times l/2. With l=2 and ang=0, dx=(1,0) and
      // dy=(0,1), so corner (0,0) becomes center (1,1).
      double[] dx = new double[2];
      double[] dy = new double[2];
      dx[0] = (Math.cos(ang) * l / 2.0D);
      dx[1] = (Math.sin(ang) * l / 2.0D);
      dy[0] = (-Math.sin(ang) * l / 2.0D);
      dy[1] = (Math.cos(ang) * l / 2.0D);
      pos[0] += dx[0] + dy[0];
      pos[1] += dx[1] + dy[1];
    }

    // 4 bytes for the int type id plus four 8-byte doubles (center x, center y, side, angle in
    // radians) make 36 bytes.
    ByteBuffer buffer = ByteBuffer.allocate(36);
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    buffer.putInt(FreeDrawEditEnums.SQUARE.getTypeId());
    buffer.putDouble(pos[0]);
    buffer.putDouble(pos[1]);
    buffer.putDouble(l);
    buffer.putDouble(ang);

    return buffer.array();
  }

  @Override
  public void deserializeDrawEditData(ByteBuffer buffer)
  {
    // Reads the four doubles in the order serializeDrawEditData wrote them. The buffer must
    // already be past the type id, since no int is read here.
    double[] pos = new double[2];
    pos[0] = buffer.getDouble();
    pos[1] = buffer.getDouble();
    double l = buffer.getDouble();
    double ang = buffer.getDouble();

    boolean corner = this.feature.getString("base").equals("corner");

    // Subtracts the same half-side offsets to turn the stored center back into the corner: with
    // l=2 and ang=0, center (1,1) gives corner (0,0).
    if (corner) {
      double[] dx = new double[2];
      double[] dy = new double[2];
      dx[0] = (Math.cos(ang) * l / 2.0D);
      dx[1] = (Math.sin(ang) * l / 2.0D);
      dy[0] = (-Math.sin(ang) * l / 2.0D);
      dy[1] = (Math.cos(ang) * l / 2.0D);
      pos[0] -= dx[0] + dy[0];
      pos[1] -= dx[1] + dy[1];
    }

    setDoubleIfChanged("size", l, l);
    setDoubleArrayIfChanged("pos", pos, l);

    double scale = this.geomSequence.getRadians(1.0D);
    // Converts the radians in the record back to the feature's angle unit.
    setDoubleIfChanged("rot", ang / scale, 1.0D / scale);
  }

  @Override
  public boolean removeFeatureConstraint(int n)
  {
    // Only constraint 0 can be removed here; it clears "sizeconstr", and any other index returns
    // false.
    if (n != 0) {
      return false;
    }

    this.feature.set("sizeconstr", false);
    return true;
  }
}
