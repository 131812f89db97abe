/*
 * Builds the property set shared by 2D and 3D primitives: a position vector tied to hidden x, y
 * and z values, a rotation angle, an object type choice and, in 3D, a rotation axis. The nested
 * TYPE enum maps type names and descriptions to entity dimensions for the current space dimension.
 * Moving objects rewrites the position expressions rather than transforming geometry.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.core.props.AxisProps;
import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativeutil.properties.CheckChain;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.DynamicCoordProp;
import com.zentaria.nativeutil.properties.NonNegativeCheck;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.properties.VectorProp;

import java.util.Locale;
import java.util.Vector;

//A base class for Geom Primitives spanning 1D - 3D
public abstract class GeomPrimFeature extends GeomBasePrimFeature
{

  // Contains all the possible types of the created object.
    public enum TYPE {
      Solid("Solid[geometric]"), Surface("Surface"), Curve("Curve"), Point("Point");
      
      String descr;
      TYPE(String name) {
        descr = name;
      }

      public String getDescription() {
        return descr;
      }

      /**
       * The lower-case name is what getTypeNames lists and what the type property stores as its
       * default.
       */
      @Override
      public String toString() {
        return name().toLowerCase(Locale.ENGLISH);
      }

      /**
       * Solid is offered in every dimension, Surface only in 3D, Curve only in 2D, and Point
       * never, so 3D offers solid and surface while 2D offers solid and curve.
       */
      private boolean isActiveForDim(int dim) {
        switch (this) {
          case Solid:
            return true;
          case Surface:
            return dim == 3;
          case Curve:
            return dim == 2;
          case Point:
            return false;
          default:
            throw new RuntimeException("Internal error in geometry");
        }
      }// isActiveForDim()

      /**
       * Results follow enum declaration order filtered by isActiveForDim; for example, dim 3 gives
       * {"solid", "surface"}.
       */
      public static String[] getTypeNames(int dim) {
        Vector<String> list = new Vector<String>();
        for (TYPE type : TYPE.values())
          if (type.isActiveForDim(dim))
            list.add(type.toString());
        return list.toArray(new String[list.size()]);
      }// getTypeNames()
      
      public static String[] getTypeDescriptions(int dim) {
        Vector<String> list = new Vector<String>();
        for (TYPE type : TYPE.values())
          if (type.isActiveForDim(dim))
            list.add(type.getDescription());
        return list.toArray(new String[list.size()]);
      }// getTypeDescriptions()

      
      /**
       * The first letter is upper-cased to match the constant, so an unknown name makes valueOf
       * throw IllegalArgumentException and an empty name fails in substring. Surface is one below
       * dim, Curve is 1 in 2D and dim minus 2 otherwise, giving 1 in 3D.
       */
      public static int getDimensionForName(String name, int dim) {
        TYPE type = TYPE.valueOf(name.substring(0, 1).toUpperCase(Locale.ENGLISH) + name.substring(1, name.length()));
        switch (type) {
          case Solid:
            return dim;
          case Surface:
            return dim - 1;
          case Curve:
            return dim == 2 ? dim - 1 : dim - 2;
          case Point:
            return 0;
          default:
            throw new RuntimeException("Internal error in geometry");
        }
      }// getDimensionForName()
      
      /**
       * Equal values give Solid; otherwise a first value of 0 gives Point, 1 gives Curve, 2 gives
       * Surface and anything else throws, so (2, 3) yields Surface and (1, 2) yields Curve.
       */
      public static TYPE typeForDims(int d1, int d2){
        // Same dimensions give a solid
        if (d1 == d2)
          return TYPE.Solid;
        
        if (d1 == 0)
          return TYPE.Point;
        
        switch(d1)
        {
          case 1:
            return TYPE.Curve;
          case 2:
            return TYPE.Surface;
          default:
            throw new RuntimeException("Internal error in geometry.");
        }
      }
      
    }
    
    public GeomPrimFeature(String strID)
    {
      super(strID);
    }
 
    @Override
    public PropSet createPropSet(IGeomOperation.SequenceInfo seqinfo)
    {
      PropSet props = super.createPropSet(seqinfo);
      
      final int spaceDim = seqinfo.sdim;

      String[] coords = spaceDim == 2 ? new String[] {"x", "y"} 
                                      : new String[] { "x", "y", "z" };

        // This one sync object is attached as a side effect to pos and to each of x, y and z.
        FieldArraySync sync = new FieldArraySync( feature, "pos", coords);
      
        // Position
        props.setCurrentGroupDescription("Position");
        String defaultInputPos = spaceDim == 2 ? "0 0" : "0 0 0";
        
        Property posProp = new VectorProp("pos", "Position", defaultInputPos,
          new CheckChain(new PropCheck[] {
            new DynamicCoordProp(spaceDim, getDynamicCoordNames(), new NonNegativeCheck()),
            new UnitCheck( PhysicalQuantityID.LENGTH.dimension(), seqinfo.uConv, feature)
          } ));
        
        posProp.getCheck().setAllowedValuesDependProps(new String[] {"workplanesrc", "workplane"});
        posProp.addSideEffect(sync); 

        // In 2D the position constraint property is registered before pos itself, and only while
        // usesImportedCache returns true, which GeomPrimAnalytic does not override.
        if (spaceDim == 2 && usesImportedCache() )
          props.registerProp(createConstraintProp(posProp, spaceDim, true));
        
        props.registerProp(posProp);

        // The hidden, derived coordinate values default to 0, and z exists only in 3D, matching
        // the coordinate names given to the sync.
        Property xProp = new DoubleProp("x", "x", 0d);
        xProp.annotate().hidden().derived();
        xProp.addSideEffect(sync); 
        props.registerProp(xProp);
        
        Property yProp = new DoubleProp("y", "y", 0d);
        yProp.annotate().hidden().derived();
        yProp.addSideEffect(sync); 
        props.registerProp(yProp);
        
        if (spaceDim == 3)
        {
          Property zProp = new DoubleProp("z", "z", 0d);
          zProp.annotate().hidden().derived();
          zProp.addSideEffect(sync); 
          props.registerProp(zProp);
        }

        // Rotation
        props.setCurrentGroupDescription("Rotation_angle");
        PropCheck check[] = { new UnitCheck( PhysicalQuantityID.PLANEANGLE.dimension(), 
                              PhysicalQuantityID.PLANEANGLE.fieldName(), seqinfo.uAngleConv, feature), 
                              new NonNegativeCheck()};
        Property rotProp = new DoubleProp("rot", "Rotation", 0d, new CheckChain(check));
        
        // The rotation constraint property is added only in 2D with usesImportedCache true, and it
        // is passed 1 where the position constraint got spaceDim.
        if (spaceDim == 2)
          if (usesImportedCache())
            props.registerProp(createConstraintProp(rotProp, 1, true));
          
        props.registerProp(rotProp);
        
        // Object type
        addObjectTypeProp(props, spaceDim, feature);
        
        // Rotation axis
        if (spaceDim == 3)
        {
          props.setCurrentGroupDescription("Axis");
          AxisProps.registerAxisProps(seqinfo.uAngleConv, null, null, getDynamicCoordNames(), "", feature,
              props);
        }
        
        return props;
    }
    
    // Whether the 2D position and rotation get constraint props
    protected boolean usesImportedCache() { return true; }
    
    protected void addObjectTypeProp(PropSet props, int spaceDim, GeomFeature feature)
    {
      props.setCurrentGroupDescription("Object_type");
      
      final PropChoices choices = new PropChoices(TYPE.getTypeNames(spaceDim), TYPE.getTypeDescriptions(spaceDim));

      props.registerProp(new StringProp("type", "Type", getFeatureType(spaceDim).toString(), choices));
    }
    
    /**
     * Only an ID whose last character is the digit for spaceDim minus 1 gets a lower-dimensional
     * default; in 3D an ID ending in '2' yields typeForDims(2, 3), which is Surface, and every
     * other ID yields Solid.
     */
    protected TYPE getFeatureType(int spaceDim) 
    {
      String id = getID();
      char lastCh = id.charAt(id.length() - 1);
      if (Character.isDigit(lastCh))
      {
        String classNumberStr = Integer.toString(spaceDim - 1);  
        if (classNumberStr.equals(Character.toString(lastCh)))
          return TYPE.typeForDims(spaceDim - 1, spaceDim);
      }
      
      return TYPE.Solid;
    }
    
    
    /**
     * With sketchOpChain true nothing changes; otherwise each position expression is rewritten by
     * scaleExpression from its current evaluated value and that axis's displacement, then stored
     * back in pos. disp needs at least sdim entries.
     */
    @Override
    public boolean moveObjectsByTransformingProps(double[] disp, boolean sketchOpChain) {
      if (sketchOpChain)
        return true;
      
      int sdim = geomSequence.getSDim();
      String[] pos = feature.getStringArray("pos");
      double[] posNow = feature.getDoubleArray("pos");
      for (int i=0; i<sdim; i++)
        pos[i] = scaleExpression(pos[i], posNow[i], 1, disp[i]);       
      
      feature.set("pos", pos);
      
      return true;
    }
    
    
}
