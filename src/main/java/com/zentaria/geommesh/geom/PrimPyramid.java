/*
 * Defines a pyramid primitive: it declares the size and shape properties and then hands their
 * current values to native code, which builds the solid. createPropSet registers the base lengths,
 * the height, a ratio and a top displacement. doExecutePrimitive reads these back together with
 * position, axis, rotation and the work-plane transform, packs them into a native property list,
 * and asks Geom3 to create the primitive for the resolved type.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativeutil.NativePropertyList;
import com.zentaria.nativeutil.properties.CheckChain;
import com.zentaria.nativeutil.properties.LowerLimitCheck;
import com.zentaria.nativeutil.properties.NonNegativeCheck;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.properties.MinValueCheck;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.RangeCheck;
import com.zentaria.nativeutil.properties.VectorProp;

public class PrimPyramid extends GeomPrimFeature {
   public PrimPyramid(String tag) {
      super(tag);
   }

   @Override
   public PropSet createPropSet(IGeomOperation.SequenceInfo info) {
      PropSet propSet = super.createPropSet(info);
      propSet.setCurrentGroupDescription("Size_and_shape");
      // One check chain is shared by the base lengths and the height: each must be at least 0 and
      // carry a length unit.
      CheckChain lengthChain = new CheckChain(new PropCheck[]{new MinValueCheck(0.0D), new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), info.uConv, this.feature)});
      DoubleProp baseLength1Prop = new DoubleProp("a", "Base_length_1", 1.0D, lengthChain);
      baseLength1Prop.annotate().bc();
      propSet.registerProp(baseLength1Prop);
      DoubleProp baseLength2Prop = new DoubleProp("b", "Base_length_2", 1.0D, lengthChain);
      baseLength2Prop.annotate().bc();
      propSet.registerProp(baseLength2Prop);
      DoubleProp heightProp = new DoubleProp("h", "Height", 1.0D, lengthChain);
      heightProp.annotate().bc();
      propSet.registerProp(heightProp);
      // The ratio has only a lower limit of 0 and a unit check given no physical dimension, unlike
      // the length checks above.
      DoubleProp ratioProp = new DoubleProp("rat", "Ratio", 0.5D, new CheckChain(new PropCheck[]{new LowerLimitCheck(0.0D), new UnitCheck(info.uConv, this.feature)}));
      ratioProp.annotate().bc();
      propSet.registerProp(ratioProp);
      // The displacement has two components, default "0 0", with each component checked and a
      // length unit required.
      VectorProp displacementProp = new VectorProp("displ", "Top_displacement", "0 0", new CheckChain(new PropCheck[]{new RangeCheck(2, new String[]{"Top_displacement_1", "Top_displacement_2"}, new NonNegativeCheck()), new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), info.uConv, this.feature)}));
      displacementProp.annotate().bc();
      propSet.registerProp(displacementProp);
      return propSet;
   }

   @Override
   public Geom doExecutePrimitive() {
      NativePropertyList props = new NativePropertyList();
      props.setVector("pos", this.feature.getDoubleArray("pos"));
      props.setVector("axis", getAxis(this.feature));
      props.setVector("rot", getRotation(this.feature));
      // The work-plane transform is passed as "coordsys" so the native builder places the pyramid
      // in that frame.
      props.setDoubleMatrix("coordsys", this.getInputWorkPlaneTransformation(this.feature, "workplanesrc", "workplane"));
      props.setDouble("a", this.feature.getDouble("a"));
      props.setDouble("b", this.feature.getDouble("b"));
      props.setDouble("h", this.feature.getDouble("h"));
      props.setDouble("rat", this.feature.getDouble("rat"));
      props.setDoubleArray("displ", this.feature.getDoubleArray("displ"));
      // The "type" string and the sequence's space dimension together decide the type ID that
      // selects the native primitive.
      int typeId = GeomPrimFeature.TYPE.getDimensionForName(this.feature.getString("type"), this.geomSequence.getSDim());
      return Geom3.createPrimitive(typeId, props);
   }
}
