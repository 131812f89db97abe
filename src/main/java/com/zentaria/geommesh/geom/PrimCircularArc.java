/*
 * Defines a planar circular arc that can be given by any of four parameter sets, chosen by the
 * "specify" property: a center with radius and two angles, or both endpoints plus the radius, the
 * start angle or the end angle. createPropSet registers every one of these properties and enables
 * only those listed for the current choice in principalToProps. Property changes reported through
 * handlePropertyEvent or a non-quiet notifyPropertyChanged go to updateDependentProps, which calls
 * updateDerivedProps to recompute the redundant values (center, radius, endpoints, angles,
 * short-arc flag) so that they all describe the same arc. doExecutePrimitive checks that
 * endpoints, radius and angles agree, then builds the geometry from the endpoints, the radius and
 * the two direction flags. The remaining methods translate, scale, reverse or duplicate the arc by
 * rewriting only the inputs of the active choice, and pass its state to and from a CGHandler and a
 * fixed binary record, where angles travel in radians.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.core.math.AngleMath;
import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.dbimodel.PropValue;
import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.model.operations.CompositeCurveComponent;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.util.EventWrapper;
import com.zentaria.model.util.PropertySetUtil;
import com.zentaria.nativemph.geom.CGHandler;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom2;
import com.zentaria.nativemph.geom.GeomManager;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.CheckChain;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.DynamicCoordProp;
import com.zentaria.nativeutil.properties.MinValueCheck;
import com.zentaria.nativeutil.properties.NonNegativeCheck;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.util.classes.AuxEntityCount;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.ArrayUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every property of the arc is stored at all times, whatever the mode, so that switching "specify"
 * finds current values; only the inputs of the active mode are edited directly, and the rest are
 * kept in step by updateDerivedProps.
 */
public class PrimCircularArc extends AbstractCompositeCurveComponent {

   /**
    * Name of the choice property and its four options; the code below uses the same strings as
    * literals, so renaming one here alone changes nothing.
    */
   public static final String PRINCIPAL = "specify";
   public static final String PRCENTER = "center";
   public static final String PRENDSR = "endsr";
   public static final String PRENDSANGLE1 = "endsangle1";
   public static final String PRENDSANGLE2 = "endsangle2";

   /**
    * Property names; "center" is both a property name and an option of the "specify" choice,
    * matching PRCENTER.
    */
   public static final String CENTER = "center";
   public static final String POINT1 = "point1";
   public static final String POINT2 = "point2";
   public static final String RADIUS = "r";
   public static final String ANGLE1 = "angle1";
   public static final String ANGLE2 = "angle2";
   public static final String CLOCKWISE = "clockwise";
   public static final String SHORTARC = "shortarc";

   private static final String SPECIFY_LABEL = "Specify";
   private static final String CENTER_LABEL = "Center";
   private static final String RADIUS_LABEL = "Radius";
   private static final String ANGLES_LABEL = "Angles";
   private static final String START_POINT_LABEL = "Starting_point";
   private static final String END_POINT_LABEL = "Endpoint";
   private static final String CLOCKWISE_LABEL = "Clockwise";
   private static final String SHORT_ARC_LABEL = "Short_arc";

   /**
    * Coordinates are planar, so every vector loop and coordinate check runs over two components.
    */
   private static final int COORD_DIM = 2;
   /**
    * Passed as the second argument of AngleMath.normalizeAngle when the shortarc flag is
    * recomputed in updateDerivedProps.
    */
   private static final double NEG_PI = -Math.PI;

   /**
    * For each "specify" option, the properties the user sets in that mode; the disabled conditions
    * in createPropSet read it, and the constructor makes it unmodifiable.
    */
   Map<String, String[]> principalToProps;
   /**
    * Re-entry guard: while updateDependentProps is deriving values, any further call to it returns
    * at once, so the sets it makes cannot start another round of derivation.
    */
   private boolean updatingProps;

   /**
    * Dependent properties are recomputed before the superclass handles the event, using the new
    * value carried by the event.
    */
   public void handlePropertyEvent(EventWrapper event, Object oldValue, Object newValue) {
      PropValue pv = (PropValue)event.getNewValue();
      this.updateDependentProps(pv);
      super.handlePropertyEvent(event, oldValue, newValue);
   }

   /**
    * Quiet notifications and null values skip derivation entirely, and unlike handlePropertyEvent
    * this does not call the superclass.
    */
   public void notifyPropertyChanged(boolean quiet, PropValue value) {
      if (!quiet && value != null) {
         this.updateDependentProps(value);
      }

   }

   /**
    * Chooses which values to derive from the mode and the name of the property that changed; the
    * checks isWithinDiameter, isValidStartAngle and isValidEndAngle gate the branches whose
    * formulas would otherwise produce no real center or a non-positive radius, leaving the other
    * properties untouched.
    */
   private void updateDependentProps(PropValue pv) {
      Property p = pv.getProperty();
      // Invalid properties are skipped, since their values would feed the formulas in
      // updateDerivedProps.
      if (this.updatingProps || !p.isValid()) {
         return;
      }
      String pName = p.getName();

      this.updatingProps = true;
      try {
         // Raw values are read with getPropValueInternal rather than the checked getters, and
         // angles are turned into radians before any trigonometry.
         String specify = this.feature.getString("specify");
         double r = this.feature.getPropValueInternal("r").getDoubleValue();
         double[] point1 = this.feature.getPropValueInternal("point1").getDoubleArrayValue();
         double[] point2 = this.feature.getPropValueInternal("point2").getDoubleArrayValue();
         double angle1 = this.geomSequence.getRadians(this.feature.getPropValueInternal("angle1").getDoubleValue());
         double angle2 = this.geomSequence.getRadians(this.feature.getPropValueInternal("angle2").getDoubleValue());
         // In center mode center, r and the angles are inputs and the endpoints follow from them;
         // a changed endpoint (for example through movePoint) instead sets r and its own angle
         // from the center, then rebuilds the other endpoint with the new radius.
         if (specify.equals("center")) {
            if (pName.equals("center") || pName.equals("r")) {
               this.updateDerivedProps(new String[]{"point1", "point2"});
            } else if (pName.equals("angle1")) {
               this.updateDerivedProps(new String[]{"point1", "shortarc"});
            } else if (pName.equals("angle2")) {
               this.updateDerivedProps(new String[]{"point2", "shortarc"});
            } else if (pName.equals("clockwise")) {
               this.updateDerivedProps(new String[]{"shortarc"});
            } else if (pName.equals("point1")) {
               this.updateDerivedProps(new String[]{"r", "angle1", "point2", "shortarc"});
            } else if (pName.equals("point2")) {
               this.updateDerivedProps(new String[]{"r", "angle2", "point1", "shortarc"});
            }
         } else if (specify.equals("endsr")) {
            // In endsr mode the center and both angles follow from the endpoints, radius and
            // direction flags, but only when the endpoints are no farther apart than 2r; otherwise
            // nothing is derived and doExecutePrimitive will report the error.
            if (pName.equals("point1")) {
               if (this.isWithinDiameter(r, point1, point2)) {
                  this.updateDerivedProps(new String[]{"center", "angle1", "angle2"});
               }
            } else if (pName.equals("point2")) {
               if (this.isWithinDiameter(r, point1, point2)) {
                  this.updateDerivedProps(new String[]{"center", "angle1", "angle2"});
               }
            } else if (pName.equals("r")) {
               if (this.isWithinDiameter(r, point1, point2)) {
                  this.updateDerivedProps(new String[]{"center", "angle1", "angle2"});
               }
            } else if (pName.equals("clockwise")) {
               // A flag change moves the center to the other side of the chord, so center and both
               // angles are always recomputed here; updateDerivedProps itself returns early if the
               // center is not finite.
               this.updateDerivedProps(new String[]{"center", "angle1", "angle2"});
            } else if (pName.equals("shortarc")) {
               this.updateDerivedProps(new String[]{"center", "angle1", "angle2"});
            } else if (pName.equals("angle1")) {
               if (this.isValidStartAngle(angle1, point1, point2)) {
                  this.updateDerivedProps(new String[]{"center", "r", "angle2", "shortarc"});
               }
            } else if (pName.equals("angle2") && this.isValidEndAngle(angle2, point1, point2)) {
               this.updateDerivedProps(new String[]{"center", "r", "angle1", "shortarc"});
            }
         } else if (specify.equals("endsangle1")) {
            // In endsangle1 mode point1, point2 and angle1 are the inputs, so a change to any of
            // them goes to the final branch; edits to other properties are treated as in endsr
            // mode.
            if (!pName.equals("point1") && !pName.equals("point2") && !pName.equals("angle1")) {
               if (pName.equals("clockwise")) {
                  this.updateDerivedProps(new String[]{"shortarc"});
               } else if (pName.equals("r")) {
                  if (this.isWithinDiameter(r, point1, point2)) {
                     this.updateDerivedProps(new String[]{"center", "angle1", "angle2"});
                  }
               } else if (pName.equals("angle2") && this.isValidEndAngle(angle2, point1, point2)) {
                  this.updateDerivedProps(new String[]{"center", "r", "angle1", "shortarc"});
               }
            } else if (this.isValidStartAngle(angle1, point1, point2)) {
               this.updateDerivedProps(new String[]{"center", "r", "angle2", "shortarc"});
            }
         } else {
            // Any value outside the four known options is an error, not silently ignored.
            if (!specify.equals("endsangle2")) {
               throw new FlException("Invalid value for \'specify\' property.");
            }

            // endsangle2 mirrors endsangle1 with the end angle as the input.
            if (!pName.equals("point1") && !pName.equals("point2") && !pName.equals("angle2")) {
               if (pName.equals("clockwise")) {
                  this.updateDerivedProps(new String[]{"shortarc"});
               } else if (pName.equals("r")) {
                  if (this.isWithinDiameter(r, point1, point2)) {
                     this.updateDerivedProps(new String[]{"center", "angle1", "angle2"});
                  }
               } else if (pName.equals("angle1") && this.isValidStartAngle(angle1, point1, point2)) {
                  this.updateDerivedProps(new String[]{"center", "r", "angle2", "shortarc"});
               }
            } else if (this.isValidEndAngle(angle2, point1, point2)) {
               this.updateDerivedProps(new String[]{"center", "r", "angle1", "shortarc"});
            }
         }
      } finally {
         // Cleared in finally so an exception from a set or from the unknown-mode check does not
         // leave derivation switched off for good.
         this.updatingProps = false;
      }

   }

   /**
    * Order of names in propNames does not matter: the steps always run center, r, point1, point2,
    * angle1, angle2, shortarc, and each step uses the values written by the earlier ones. A
    * non-finite or non-positive intermediate result returns early, leaving that property and all
    * later ones unchanged.
    */
   private void updateDerivedProps(String... propNames) {
      double[] center = this.feature.getPropValueInternal("center").getDoubleArrayValue();
      double r = this.feature.getPropValueInternal("r").getDoubleValue();
      double[] point1 = this.feature.getPropValueInternal("point1").getDoubleArrayValue();
      double[] point2 = this.feature.getPropValueInternal("point2").getDoubleArrayValue();
      double angle1 = this.geomSequence.getRadians(this.feature.getPropValueInternal("angle1").getDoubleValue());
      double angle2 = this.geomSequence.getRadians(this.feature.getPropValueInternal("angle2").getDoubleValue());
      List<String> propsToUpdate = Arrays.asList(propNames);
      if (propsToUpdate.contains("center")) {
         double[] newCenter = null;
         double[] dir;
         // Center from endpoints and radius: the center lies on the chord's perpendicular bisector
         // at distance sqrt(r^2 - (d/2)^2) from the midpoint. Example: point1 (1,0), point2 (0,1),
         // r 1, counterclockwise, short arc gives d = 1.414, dir = (-0.707, 0.707), dc = 0.707,
         // midpoint (0.5, 0.5), vperp = (-0.707, -0.707), center (0, 0).
         if (!propsToUpdate.contains("point1") && !propsToUpdate.contains("point2") && !propsToUpdate.contains("r") && !propsToUpdate.contains("shortarc")) {
            double d = ArrayUtil.distance(point1, point2);
            dir = ArrayUtil.subtract(point2, point1);
            ArrayUtil.normalize(dir);
            double dc = Math.sqrt(Math.pow(r, 2.0D) - Math.pow(0.5D * d, 2.0D));
            double[] mp = ArrayUtil.add(point1, ArrayUtil.scale(dir, 0.5D * d));
            boolean clock = this.feature.getBoolean("clockwise");
            boolean shortarc = this.feature.getBoolean("shortarc");
            double[] vperp;
            // Clockwise puts the center to the right of the chord direction and counterclockwise
            // to the left; the long arc flips it to the other side.
            if (clock) {
               vperp = new double[]{dir[1], -dir[0]};
            } else {
               vperp = new double[]{-dir[1], dir[0]};
            }

            if (!shortarc) {
               vperp = ArrayUtil.scale(vperp, -1.0D);
            }

            newCenter = ArrayUtil.add(mp, ArrayUtil.scale(vperp, dc));
            // When r is less than half the chord the square root is NaN; if the gap is within the
            // 1e-12 tolerance of isWithinDiameter the chord is treated as a diameter and the
            // midpoint becomes the center, otherwise the method stops without setting anything.
            if (!Double.isFinite(newCenter[0]) || !Double.isFinite(newCenter[1])) {
               if (!this.isWithinDiameter(r, point1, point2)) {
                  return;
               }

               newCenter = ArrayUtil.scale(ArrayUtil.add(point1, point2), 0.5D);
               this.feature.set("center", newCenter);
            } else {
               this.feature.set("center", newCenter);
            }
         } else if (!propsToUpdate.contains("point1") && !propsToUpdate.contains("point2") && !propsToUpdate.contains("angle1")) {
            dir = new double[]{Math.cos(angle1), Math.sin(angle1)};
            double[] mp = ArrayUtil.scale(ArrayUtil.subtract(point2, point1), 0.5D);
            double p = ArrayUtil.dot(dir, mp);
            double bmag = ArrayUtil.norm(mp);
            // Coincident endpoints leave the formula undefined, so the center collapses onto
            // point1.
            if (bmag == 0.0D) {
               newCenter = point1;
            } else {
               newCenter = ArrayUtil.subtract(point1, ArrayUtil.scale(dir, -Math.pow(bmag, 2.0D) / p));
            }

            // A start angle perpendicular to the chord gives u . h = 0 and an infinite result,
            // which stops the update here.
            if (!Double.isFinite(newCenter[0]) || !Double.isFinite(newCenter[1])) {
               return;
            }

            this.feature.set("center", newCenter);
         } else {
            // The end-angle formula is only used when neither endpoint nor angle2 is itself being
            // recomputed, because the result would then depend on which value was updated first.
            if (propsToUpdate.contains("point1") || propsToUpdate.contains("point2") || propsToUpdate.contains("angle2")) {
               throw new FlException("New value is dependent on update order");
            }

            // Mirror of the start-angle case with the end direction v: r = |h|^2 / (v . h) and
            // center = point2 - r v. Example: point2 (0,1), angle2 pi/2, h = (-0.5, 0.5) gives v .
            // h = 0.5, r = 1, center (0, 0).
            dir = new double[]{Math.cos(angle2), Math.sin(angle2)};
            double[] mp = ArrayUtil.scale(ArrayUtil.subtract(point2, point1), 0.5D);
            double p = ArrayUtil.dot(dir, mp);
            double bmag = ArrayUtil.norm(mp);
            if (bmag == 0.0D) {
               newCenter = point1;
            } else {
               newCenter = ArrayUtil.subtract(point2, ArrayUtil.scale(dir, Math.pow(bmag, 2.0D) / p));
            }

            if (!Double.isFinite(newCenter[0]) || !Double.isFinite(newCenter[1])) {
               return;
            }

            this.feature.set("center", newCenter);
         }

         // Later steps must use the new center, not the one read at the top of the method.
         center = newCenter;
      }

      // Radius is measured from the center to point1, or to point2 when point1 is itself being
      // rebuilt; asking for both endpoints and r at once has no defined order and throws.
      if (propsToUpdate.contains("r")) {
         if (!propsToUpdate.contains("point1")) {
            r = ArrayUtil.distance(center, point1);
            // Zero and NaN both fail this test, so a degenerate radius is never stored.
            if (!(r > 0.0D)) {
               return;
            }

            this.feature.set("r", r);
         } else {
            if (propsToUpdate.contains("point2")) {
               throw new FlException("New value is dependent on update order");
            }

            r = ArrayUtil.distance(center, point2);
            if (!(r > 0.0D)) {
               return;
            }

            this.feature.set("r", r);
         }
      }

      double[] unitv;
      // Each endpoint is placed on the circle at its angle, center + r (cos a, sin a), using the
      // radius just derived.
      if (propsToUpdate.contains("point1")) {
         unitv = new double[]{Math.cos(angle1), Math.sin(angle1)};
         point1 = ArrayUtil.add(center, ArrayUtil.scale(unitv, r));
         if (!Double.isFinite(point1[0]) || !Double.isFinite(point1[1])) {
            return;
         }

         this.feature.set("point1", point1);
      }

      if (propsToUpdate.contains("point2")) {
         unitv = new double[]{Math.cos(angle2), Math.sin(angle2)};
         point2 = ArrayUtil.add(center, ArrayUtil.scale(unitv, r));
         if (!Double.isFinite(point2[0]) || !Double.isFinite(point2[1])) {
            return;
         }

         this.feature.set("point2", point2);
      }

      // Stored angles are in the sequence's angular unit, so the radians from angleOf are divided
      // by the radians in one unit; in degrees, pi/2 becomes 90.
      if (propsToUpdate.contains("angle1")) {
         angle1 = this.angleOf(center, point1);
         if (!Double.isFinite(angle1)) {
            return;
         }

         this.feature.set("angle1", angle1 / this.geomSequence.getRadians(1.0D));
      }

      if (propsToUpdate.contains("angle2")) {
         angle2 = this.angleOf(center, point2);
         if (!Double.isFinite(angle2)) {
            return;
         }

         this.feature.set("angle2", angle2 / this.geomSequence.getRadians(1.0D));
      }

      // shortarc is set from the direction and the stored angles: true when the sweep from angle1
      // to angle2 in the chosen direction is at most pi.
      if (propsToUpdate.contains("shortarc")) {
         boolean clock = this.feature.getBoolean("clockwise");
         double poffset1 = AngleMath.normalizeAngle(angle1, NEG_PI);
         double poffset2 = AngleMath.normalizeAngle(angle2, NEG_PI);
         boolean isshortarc = isSweepConsistent(clock, poffset1, poffset2);
         this.feature.set("shortarc", isshortarc);
      }

   }

   /**
    * The defaults set in createPropSet describe one arc in all four modes, so the map only decides
    * which of those values the user edits.
    */
   public PrimCircularArc(String tag) {
      super(tag);
      this.principalToProps = new HashMap();
      this.updatingProps = false;
      this.principalToProps.put("center", new String[]{"center", "r", "angle1", "angle2", "clockwise"});
      this.principalToProps.put("endsr", new String[]{"point1", "point2", "r", "clockwise", "shortarc"});
      this.principalToProps.put("endsangle1", new String[]{"point1", "point2", "angle1", "clockwise"});
      this.principalToProps.put("endsangle2", new String[]{"point1", "point2", "angle2", "clockwise"});
      this.principalToProps = Collections.unmodifiableMap(this.principalToProps);
   }

   /**
    * Each geometric property gets a check that depends on "specify" and a disabled condition:
    * everything is enabled while the feature is initializing, afterwards only the properties
    * listed in principalToProps for the current mode.
    */
   public PropSet createPropSet(IGeomOperation.SequenceInfo info) {
      PropSet props = super.createPropSet(info);
      ChoiceProp principal = new ChoiceProp("specify", SPECIFY_LABEL, "center", new String[]{"center", "endsr", "endsangle1", "endsangle2"}, new String[]{"Center_radius_angles", "Endpoints_and_radius", "Endpoints_and_start_angle", "Endpoints_and_end_angle"});
      props.registerProp(principal);
      // Center must have two coordinates in length units.
      VectorProp center = new VectorProp("center", CENTER_LABEL, new double[]{0.0D, 0.0D}, new CheckChain(new PropCheck[]{new DynamicCoordProp(COORD_DIM, this.getDynamicCoordNames(), new NonNegativeCheck()), new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), info.uConv, this.feature)}));
      center.getCheck().setAllowedValuesDependProps(new String[]{"specify"});
      PropAnnotationInfo.DisabledCondition pa_center = new PropAnnotationInfo.DisabledCondition() {
         public boolean isDisabled() {
            return !PrimCircularArc.this.feature.isInitializing() ? !ArrayUtil.contains(PrimCircularArc.this.principalToProps.get(PrimCircularArc.this.feature.getString("specify")), "center") : false;
         }
      };
      center.annotate().dependsOnPrincipal().linkedToArray().setDisabledCondition(pa_center);
      // The companion property from createConstraintProp is registered before the property itself
      // and shares its disabled condition, so both are enabled and disabled together.
      Property center_array = createConstraintProp(center, 2, true);
      center_array.getCheck().setAllowedValuesDependProps(new String[]{"specify"});
      center_array.annotate().setDisabledCondition(pa_center);
      props.registerProp(center_array);
      props.registerProp(center);
      // Radius default 1 with the other defaults (center origin, point1 (1,0), point2 (0,1),
      // angle1 0, angle2 a quarter turn, counterclockwise, short arc) forms one quarter circle, so
      // every mode starts consistent.
      DoubleProp radius = new DoubleProp("r", RADIUS_LABEL, "1.0", new CheckChain(new PropCheck[]{new MinValueCheck(0.0D), new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), info.uConv, this.feature)}));
      radius.getCheck().setAllowedValuesDependProps(new String[]{"specify"});
      PropAnnotationInfo.DisabledCondition pa_radius = new PropAnnotationInfo.DisabledCondition() {
         public boolean isDisabled() {
            return !PrimCircularArc.this.feature.isInitializing() ? !ArrayUtil.contains(PrimCircularArc.this.principalToProps.get(PrimCircularArc.this.feature.getString("specify")), "r") : false;
         }
      };
      radius.annotate().dependsOnPrincipal().linkedToArray().setDisabledCondition(pa_radius);
      Property radius_array = createConstraintProp(radius, 1, true);
      radius_array.getCheck().setAllowedValuesDependProps(new String[]{"specify"});
      radius_array.annotate().setDisabledCondition(pa_radius);
      props.registerProp(radius_array);
      props.registerProp(radius);
      addPointProp(info, props, "point1", START_POINT_LABEL, new double[] {1.0, 0.0});
      addPointProp(info, props, "point2", END_POINT_LABEL, new double[] {0.0, 1.0});
      // One angle check object is shared by both angle properties; it uses the angle conversion of
      // the sequence rather than the length one.
      UnitCheck aPropCheck = new UnitCheck(PhysicalQuantityID.PLANEANGLE.dimension(), PhysicalQuantityID.PLANEANGLE.fieldName(), info.uAngleConv, this.feature);
      DoubleProp angle1 = new DoubleProp("angle1", "Start_angle", "0", new CheckChain(new PropCheck[]{new NonNegativeCheck(), aPropCheck}));
      angle1.getCheck().setAllowedValuesDependProps(new String[]{"specify"});
      PropAnnotationInfo.DisabledCondition pa_angle1 = new PropAnnotationInfo.DisabledCondition() {
         public boolean isDisabled() {
            return !PrimCircularArc.this.feature.isInitializing() ? !ArrayUtil.contains(PrimCircularArc.this.principalToProps.get(PrimCircularArc.this.feature.getString("specify")), "angle1") : false;
         }
      };
      angle1.annotate().dependsOnPrincipal().linkedToArray().setDisabledCondition(pa_angle1);
      Property angle1_array = createConstraintProp(angle1, 1, true);
      angle1_array.getCheck().setAllowedValuesDependProps(new String[]{"specify"});
      angle1_array.annotate().setDisabledCondition(pa_angle1);
      props.registerProp(angle1_array);

      // Default end angle text must match the angular unit of the sequence; only degrees and
      // radians are accepted.
      String angleDef = "";
      if (info.angularUnit.equals("deg")) {
         angleDef = "90";
      } else if (info.angularUnit.equals("rad")) {
         angleDef = "pi/2";
      } else {
         throw new RuntimeException("Internal geometry unit error.");
      }

      DoubleProp angle2 = new DoubleProp("angle2", "End_angle", angleDef, new CheckChain(new PropCheck[]{new NonNegativeCheck(), aPropCheck}));
      angle2.getCheck().setAllowedValuesDependProps(new String[]{"specify"});
      PropAnnotationInfo.DisabledCondition pa_angle2 = new PropAnnotationInfo.DisabledCondition() {
         public boolean isDisabled() {
            return !PrimCircularArc.this.feature.isInitializing() ? !ArrayUtil.contains(PrimCircularArc.this.principalToProps.get(PrimCircularArc.this.feature.getString("specify")), "angle2") : false;
         }
      };
      angle2.annotate().dependsOnPrincipal().linkedToArray().setDisabledCondition(pa_angle2);
      Property angle2_array = createConstraintProp(angle2, 1, true);
      angle2_array.getCheck().setAllowedValuesDependProps(new String[]{"specify"});
      angle2_array.annotate().setDisabledCondition(pa_angle2);
      props.registerProp(angle2_array);
      props.registerProp(angle1);
      props.registerProp(angle2);
      // Counterclockwise by default; shortarc defaults to true so the default endpoints and radius
      // select the quarter arc rather than the three-quarter one.
      BooleanProp clockwise = new BooleanProp("clockwise", CLOCKWISE_LABEL, false, false);
      clockwise.getCheck().setAllowedValuesDependProps(new String[]{"specify"});
      clockwise.annotate().dependsOnPrincipal().setDisabledCondition(new PropAnnotationInfo.DisabledCondition() {
         public boolean isDisabled() {
            return !PrimCircularArc.this.feature.isInitializing() ? !ArrayUtil.contains(PrimCircularArc.this.principalToProps.get(PrimCircularArc.this.feature.getString("specify")), "clockwise") : false;
         }
      });
      props.registerProp(clockwise);
      BooleanProp shortarc = new BooleanProp("shortarc", SHORT_ARC_LABEL, true, false);
      shortarc.getCheck().setAllowedValuesDependProps(new String[]{"specify"});
      shortarc.annotate().dependsOnPrincipal().setDisabledCondition(new PropAnnotationInfo.DisabledCondition() {
         public boolean isDisabled() {
            return !PrimCircularArc.this.feature.isInitializing() ? !ArrayUtil.contains(PrimCircularArc.this.principalToProps.get(PrimCircularArc.this.feature.getString("specify")), "shortarc") : false;
         }
      });
      props.registerProp(shortarc);
      return props;
   }

   /**
    * Registers a point the same way as the center, except that the constraint property is created
    * with false as its last argument.
    */
   private void addPointProp(IGeomOperation.SequenceInfo info, PropSet props,
                             final String name, String guiName, double[] deflt) {
      VectorProp point = new VectorProp(name, guiName, deflt, new CheckChain(new PropCheck[]{new DynamicCoordProp(COORD_DIM, this.getDynamicCoordNames(), new NonNegativeCheck()), new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), info.uConv, this.feature)}));
      point.getCheck().setAllowedValuesDependProps(new String[]{"specify"});
      final String pname = name;
      PropAnnotationInfo.DisabledCondition pa_point = new PropAnnotationInfo.DisabledCondition() {
         public boolean isDisabled() {
            return !PrimCircularArc.this.feature.isInitializing() ? !ArrayUtil.contains(PrimCircularArc.this.principalToProps.get(PrimCircularArc.this.feature.getString("specify")), pname) : false;
         }
      };
      point.annotate().dependsOnPrincipal().linkedToArray().setDisabledCondition(pa_point);
      Property point_array = createConstraintProp(point, 2, false);
      point_array.getCheck().setAllowedValuesDependProps(new String[]{"specify"});
      point_array.annotate().setDisabledCondition(pa_point);
      props.registerProp(point_array);
      props.registerProp(point);
   }

   /**
    * All three consistency checks run whatever the mode, in a fixed order, so the first failing
    * one decides the message; the geometry itself is built from the endpoints, r, clockwise and
    * shortarc only, not from the center or the angles.
    */
   public Geom doExecutePrimitive() {
      double[] point1 = this.feature.getDoubleArray("point1");
      double[] point2 = this.feature.getDoubleArray("point2");
      double r = this.feature.getDouble("r");
      boolean clockwise = this.feature.getBoolean("clockwise");
      boolean shortarc = this.feature.getBoolean("shortarc");
      double a1 = this.geomSequence.getRadians(this.feature.getDouble("angle1"));
      double a2 = this.geomSequence.getRadians(this.feature.getDouble("angle2"));
      if (!this.isWithinDiameter(r, point1, point2)) {
         throw new FlException("Distance_between_endpoints_is_larger_than_the_diameter");
      } else if (!this.isValidStartAngle(a1, point1, point2)) {
         throw new FlException("Start_angle_is_invalid_for_the_given_endpoints");
      } else if (!this.isValidEndAngle(a2, point1, point2)) {
         throw new FlException("End_angle_is_invalid_for_the_given_endpoints");
      } else {
         Geom geom = Geom2.createCircularArc(point1[0], point1[1], point2[0], point2[1], r, clockwise, shortarc);
         return geom;
      }
   }

   /**
    * Copies from the source only the inputs of the source's mode, as expression strings where
    * available, so that expressions and not just evaluated numbers carry over.
    */
   public void postDuplicate(GeomFeature source) {
      String pSpecify = source.getString("specify");
      if (pSpecify.equals("center")) {
         PropertySetUtil.setIfDifferent(this.feature, "center", source.getStringArray("center"));
         PropertySetUtil.setIfDifferent(this.feature, "r", source.getString("r"));
         PropertySetUtil.setIfDifferent(this.feature, "angle1", source.getString("angle1"));
         PropertySetUtil.setIfDifferent(this.feature, "angle2", source.getString("angle2"));
         PropertySetUtil.setIfDifferent(this.feature, "clockwise", source.getBoolean("clockwise"));
      } else if (pSpecify.equals("endsr")) {
         PropertySetUtil.setIfDifferent(this.feature, "point1", source.getStringArray("point1"));
         PropertySetUtil.setIfDifferent(this.feature, "point2", source.getStringArray("point2"));
         PropertySetUtil.setIfDifferent(this.feature, "r", source.getString("r"));
         PropertySetUtil.setIfDifferent(this.feature, "clockwise", source.getBoolean("clockwise"));
         PropertySetUtil.setIfDifferent(this.feature, "shortarc", source.getBoolean("shortarc"));
      } else if (pSpecify.equals("endsangle1")) {
         PropertySetUtil.setIfDifferent(this.feature, "point1", source.getStringArray("point1"));
         PropertySetUtil.setIfDifferent(this.feature, "point2", source.getStringArray("point2"));
         PropertySetUtil.setIfDifferent(this.feature, "angle1", source.getString("angle1"));
         PropertySetUtil.setIfDifferent(this.feature, "clockwise", source.getBoolean("clockwise"));
      } else {
         if (!pSpecify.equals("endsangle2")) {
            throw new FlException("Unknown principal property option");
         }

         PropertySetUtil.setIfDifferent(this.feature, "point1", source.getStringArray("point1"));
         PropertySetUtil.setIfDifferent(this.feature, "point2", source.getStringArray("point2"));
         PropertySetUtil.setIfDifferent(this.feature, "angle2", source.getString("angle2"));
         PropertySetUtil.setIfDifferent(this.feature, "clockwise", source.getBoolean("clockwise"));
      }

   }

   /**
    * Runs the target's own postDuplicate with this feature as source, so the target takes this
    * arc's inputs.
    */
   public void createResetPost(GeomFeature target) {
      IGeomOperation op = target.getOperation();
      op.postDuplicate(this.feature);
   }

   /**
    * Exactly one geometry is expected; its key comes from getEntityKey and is then extended by
    * addOutputAssocs.
    */
   public int[][] createOutputAssoc(Geom[] geoms, int[][] inputAssoc, List<GeomFeatureList> featureLists) {
      assert geoms.length == 1;

      int[][] outents = new int[][]{this.getEntityKey(geoms[0])};
      this.addOutputAssocs(geoms, outents, inputAssoc, 0, featureLists);
      return outents;
   }

   /**
    * Key is the feature id followed by a zero, left at the array's default value.
    */
   @Override
   int[] getEntityKey(Geom geom) {
      int id = this.feature.getId();
      int[] key = new int[2];
      key[0] = id;
      return key;
   }

   public boolean shouldHaveSketchObject() {
      return true;
   }

   /**
    * Registers with the geometry manager the auxiliary entity counts given by getNumAuxEntities
    * for the unit association built from the input one.
    */
   @Override
   protected int[][] createSketchAssoc(int[][] assoc) {
      int[][] unitAssoc = makeUnitAssoc(assoc);

      GeomManager gm = this.geomSequence.geomManagerNative().getGeomManagerNewVersion();
      AuxEntityCount auxEntities = this.getNumAuxEntities();
      gm.addAuxEntities(unitAssoc[0], assoc[0], auxEntities.numVertices, auxEntities.numEdges);

      return unitAssoc;
   }

   /**
    * Groups for the settings view; the Angles group also holds the two direction flags.
    */
   public List<FeatureGroupInfo> getGUIGroupInfoList() {
      List<FeatureGroupInfo> list = new ArrayList(6);
      list.add(new FeatureGroupInfo("Properties", true, true, new String[]{"specify"}));
      list.add(new FeatureGroupInfo("Center", true, true, new String[]{"center"}));
      list.add(new FeatureGroupInfo("Starting_point", true, true, new String[]{"point1"}));
      list.add(new FeatureGroupInfo("Endpoint", true, true, new String[]{"point2"}));
      list.add(new FeatureGroupInfo("Radius", true, true, new String[]{"r"}));
      list.add(new FeatureGroupInfo("Angles", true, true, new String[]{"angle1", "angle2", "clockwise", "shortarc"}));
      return list;
   }

   public boolean canBeAComponent() {
      return true;
   }

   /**
    * Evaluated values through the checked getter; getPointIgnoreCheck reads the same property
    * without it.
    */
   public double[] getPoint(boolean isTo) {
      return this.feature.getDoubleArray(isTo ? "point2" : "point1");
   }

   public double[] getPointIgnoreCheck(boolean isTo) {
      return this.feature.getPropValueInternal(isTo ? "point2" : "point1").getDoubleArrayValue();
   }

   /**
    * Writes the endpoint whatever the mode; in center mode updateDependentProps then recomputes r,
    * the matching angle and the other endpoint from the moved point.
    */
   public boolean movePoint(double[] point, boolean isTo) {
      this.feature.set(isTo ? "point2" : "point1", point);
      return true;
   }

   /**
    * Reverses the direction of travel. In center mode swapping the angles and flipping clockwise
    * traces the same points backwards; angles are read as strings so expressions are kept.
    */
   public void reverse() {
      String principal = this.feature.getString("specify");
      String angle1 = this.feature.getString("angle1");
      String angle2 = this.feature.getString("angle2");
      boolean clockwise = this.feature.getBoolean("clockwise");
      if (principal.equals("center")) {
         PropertySetUtil.set(this.feature, "angle1", angle2);
         PropertySetUtil.set(this.feature, "angle2", angle1);
         this.feature.set("clockwise", !clockwise);
      } else {
         if (!principal.equals("endsr") && !principal.equals("endsangle1") && !principal.equals("endsangle2")) {
            throw new FlException("Unknown principal property option");
         }

         // In the endpoint modes the points are swapped and clockwise flipped under mute, and
         // unmute runs in finally even if a set fails; clockwise is left unmuted in endsr mode.
         Property pvPoint1 = this.feature.getPropValueInternal("point1").getProperty();
         Property pvPoint2 = this.feature.getPropValueInternal("point2").getProperty();
         Property pvClock = this.feature.getPropValueInternal("clockwise").getProperty();

         try {
            pvPoint1.mute();
            pvPoint2.mute();
            String[] point1 = this.feature.getStringArray("point1");
            String[] point2 = this.feature.getStringArray("point2");
            PropertySetUtil.set(this.feature, "point1", point2);
            PropertySetUtil.set(this.feature, "point2", point1);
            if (!principal.equals("endsr")) {
               pvClock.mute();
            }

            this.feature.set("clockwise", !clockwise);
            // The angle input follows its point: the new start point is the old end point, so
            // angle1 takes the old angle2, and the reverse in endsangle2.
            if (principal.equals("endsangle1")) {
               PropertySetUtil.set(this.feature, "angle1", angle2);
            } else if (principal.equals("endsangle2")) {
               PropertySetUtil.set(this.feature, "angle2", angle1);
            }
         } finally {
            pvPoint1.unmute();
            pvPoint2.unmute();
            pvClock.unmute();
         }

      }
   }

   /**
    * An arc never merges with another component.
    */
   public boolean canMergeWithSame() {
      return false;
   }

   public boolean canMergeWithAny() {
      return false;
   }

   public int getNumberOfSegments() {
      return 1;
   }

   /**
    * One vertex count and two edge count are reported as auxiliary entities for this component.
    */
   public AuxEntityCount getNumAuxEntities() {
      return new AuxEntityCount(1, 2);
   }

   /**
    * Start vertex first, end vertex second, matching getPoint(false) and getPoint(true).
    */
   public double[][] getVertices() {
      double[][] out = new double[2][];
      out[0] = this.getPoint(false);
      out[1] = this.getPoint(true);
      return out;
   }

   public void restrict(int from, int to) {
   }

   /**
    * An arc is always a single segment, so combining it with others through this path is an error.
    */
   public void compositeCurves(List<CompositeCurveComponent> components, List<CompositeCurveComponent> result) {
      throw new FlException("Internal_geometry_error");
   }

   /**
    * Translates by shifting the expressions of the location inputs: the center in center mode,
    * both endpoints otherwise, calling scaleExpression with factor 1.0 and the displacement
    * component. Radius and angles do not change under a translation; when skip is true nothing is
    * changed but true is still returned.
    */
   public boolean moveObjectsByTransformingProps(double[] displacement, boolean skip) {
      if (!skip) {
         String principal = this.feature.getString("specify");
         String[] expressions;
         int p;
         double[] values;
         if (principal.equals("center")) {
            values = this.feature.getDoubleArray("center");
            expressions = this.feature.getStringArray("center");

            for(p = 0; p < COORD_DIM; ++p) {
               expressions[p] = this.scaleExpression(expressions[p], values[p], 1.0D, displacement[p]);
            }

            this.feature.set("center", expressions);
         } else {
            if (!principal.equals("endsr") && !principal.equals("endsangle1") && !principal.equals("endsangle2")) {
               throw new FlException("Unknown principal property option");
            }

            values = this.feature.getDoubleArray("point1");
            expressions = this.feature.getStringArray("point1");

            for(p = 0; p < COORD_DIM; ++p) {
               expressions[p] = this.scaleExpression(expressions[p], values[p], 1.0D, displacement[p]);
            }

            this.feature.set("point1", expressions);
            values = this.feature.getDoubleArray("point2");
            expressions = this.feature.getStringArray("point2");

            for(p = 0; p < COORD_DIM; ++p) {
               expressions[p] = this.scaleExpression(expressions[p], values[p], 1.0D, displacement[p]);
            }

            this.feature.set("point2", expressions);
         }
      }

      return true;
   }

   /**
    * Only a uniform positive factor is handled; anything else returns false. Each coordinate maps
    * to f x + c (1 - f), which keeps the scaling center fixed: f 2, c 1, x 3 gives 5, twice as far
    * from 1.
    */
   public boolean scaleObjectsByTransformingProps(double[] factor, boolean isUniform, double[] center, boolean previouslyHandled) {
      if (isUniform && !(factor[0] <= 0.0D)) {
         // Scaling already handled elsewhere is reported as done without touching the properties.
         if (previouslyHandled) {
            return true;
         }

         String[] expressions;
         int p;
         double[] values;
         if (this.feature.getString("specify").equals("center")) {
            values = this.feature.getDoubleArray("center");
            expressions = this.feature.getStringArray("center");

            for(p = 0; p < COORD_DIM; ++p) {
               expressions[p] = this.scaleExpression(expressions[p], values[p], factor[p], center[p] * (1.0D - factor[p]));
            }

            this.feature.set("center", expressions);
         } else {
            values = this.feature.getDoubleArray("point1");
            expressions = this.feature.getStringArray("point1");

            for(p = 0; p < COORD_DIM; ++p) {
               expressions[p] = this.scaleExpression(expressions[p], values[p], factor[p], center[p] * (1.0D - factor[p]));
            }

            this.feature.set("point1", expressions);
            values = this.feature.getDoubleArray("point2");
            expressions = this.feature.getStringArray("point2");

            for(p = 0; p < COORD_DIM; ++p) {
               expressions[p] = this.scaleExpression(expressions[p], values[p], factor[p], center[p] * (1.0D - factor[p]));
            }

            this.feature.set("point2", expressions);
         }

         // r is rescaled only where it is an input (center and endsr); in the angle modes it is
         // derived from the scaled endpoints, and angles are unchanged by uniform scaling.
         if (this.feature.getString("specify").equals("center") || this.feature.getString("specify").equals("endsr")) {
            double r = this.feature.getDouble("r");
            String newr = this.scaleExpression(this.feature.getString("r"), r, factor[0], 0.0D);
            this.feature.set("r", newr);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * True when the endpoints are at most 2r apart, with an absolute tolerance of 1e-12. Example: r
    * 1 with endpoints (1,0) and (-1,0) is accepted at distance 2, distance 2.1 is rejected.
    */
   private boolean isWithinDiameter(double r, double[] p1, double[] p2) {
      double dist = ArrayUtil.norm(ArrayUtil.subtract(p1, p2));
      double diam = 2.0D * r;
      if (dist > diam + 1.0E-12D) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Valid when the unit vector at the start angle points against half the chord vector h, which
    * is what gives r = -|h|^2 / (u . h) a positive value; the margin scales with |h|. Example:
    * endpoints (1,0), (0,1) give h = (-0.5, 0.5): angle 0 yields -0.5 and is valid, angle pi/2
    * yields 0.5 and is not.
    */
   private boolean isValidStartAngle(double a1, double[] p1, double[] p2) {
      double[] disp = ArrayUtil.scale(ArrayUtil.subtract(p2, p1), 0.5D);
      double dmag = ArrayUtil.norm(disp);
      double[] vangle = new double[]{Math.cos(a1), Math.sin(a1)};
      double rdotm = ArrayUtil.dot(vangle, disp);
      if (rdotm > -1.0E-10D * dmag) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Mirror of isValidStartAngle: the end direction must point along h so that r = |h|^2 / (v . h)
    * is positive.
    */
   private boolean isValidEndAngle(double a2, double[] p1, double[] p2) {
      double[] disp = ArrayUtil.scale(ArrayUtil.subtract(p2, p1), 0.5D);
      double dmag = ArrayUtil.norm(disp);
      double[] vangle = new double[]{Math.cos(a2), Math.sin(a2)};
      double rdotm = ArrayUtil.dot(vangle, disp);
      if (rdotm < 1.0E-10D * dmag) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * atan2 gives (-pi, pi]; negative results are shifted by 2 pi into [0, 2 pi), so the point
    * (0,-1) about the origin gives 3 pi/2 rather than -pi/2.
    */
   private double angleOf(double[] center, double[] p) {
      double alpha = java.lang.Math.atan2(p[1] - center[1], p[0] - center[0]);
      if (alpha < 0.0D) {
         alpha += 6.283185307179586D;
      }

      return alpha;
   }

   /**
    * Only point1 and point2 move a vertex: START and END respectively, NONE for every other
    * property.
    */
   public CompositeCurveComponent.VERTEXMOVED determineIfStartOrEndVertexIsMoved(String propName) {
      if (propName.equals("point1")) {
         return CompositeCurveComponent.VERTEXMOVED.START;
      } else {
         return propName.equals("point2") ? CompositeCurveComponent.VERTEXMOVED.END : CompositeCurveComponent.VERTEXMOVED.NONE;
      }
   }

   public void prepareForEditingInPlace() {
   }

   /**
    * Angles are stored in the sequence's unit together with sf, the radians in one unit, so that
    * static readers can convert without the sequence; vectors carry per-coordinate constraint
    * flags and scalars a single flag.
    */
   public void collectSnapshotData(SketchSnapshotData data) {
      data.set("center", this.feature.getDoubleArray("center"));
      data.set("r", this.feature.getDouble("r"));
      data.set("sf", this.geomSequence.getRadians(1.0D));
      data.set("angle1", this.feature.getDouble("angle1"));
      data.set("angle2", this.feature.getDouble("angle2"));
      data.set("clockwise", this.feature.getBoolean("clockwise") ? 1 : 0);
      data.set("centerConstr", this.getConstrFlags("center"));
      data.set("point1Constr", this.getConstrFlags("point1"));
      data.set("point2Constr", this.getConstrFlags("point2"));
      data.set("rConstr", this.getConstrFlag("r"));
      data.set("angle1Constr", this.getConstrFlag("angle1"));
      data.set("angle2Constr", this.getConstrFlag("angle2"));
   }

   /**
    * Static so it can run from snapshot data alone; angles are multiplied by sf into radians and
    * the clockwise flag stays an integer.
    */
   public static void setCGHandlerProperties(CGHandler handler, SketchSnapshotData data, boolean initial) {
      GeomBuildOptions gbo = new GeomBuildOptions();
      gbo.setDoubleArray("center", data.getDoubleArray("center"));
      gbo.setDouble("r", data.getDouble("r"));
      double sf = data.getDouble("sf");
      gbo.setDouble("angle1", data.getDouble("angle1") * sf);
      gbo.setDouble("angle2", data.getDouble("angle2") * sf);
      gbo.setInt("clockwise", data.getInt("clockwise"));
      gbo.setConstraints("centerConstr", data.getIntArray("centerConstr"));
      gbo.setConstraints("point1Constr", data.getIntArray("point1Constr"));
      gbo.setConstraints("point2Constr", data.getIntArray("point2Constr"));
      gbo.setConstraint("rConstr", data.getInt("rConstr"));
      gbo.setConstraint("angle1Constr", data.getInt("angle1Constr"));
      gbo.setConstraint("angle2Constr", data.getInt("angle2Constr"));
      handler.setObjectProperties(data.getId(), gbo, data.getParentId());
   }

   /**
    * Results come back as center, radius and angles in radians; endpoints are rebuilt on the
    * circle and only the inputs of the current mode are written back, with the chord length passed
    * as the scale for length values and 1/sfac for angles. The snapshot is then refreshed from the
    * feature.
    */
   public void updateFromCGHandler(CGHandler handler, boolean modified, boolean interactive, SketchSnapshotData data) {
      if (modified) {
         GeomBuildOptions gbo = new GeomBuildOptions();
         handler.getObjectProperties(this.feature.getId(), gbo, this.getCGHParent());
         double[] center = gbo.getDoubleArray("center");
         double r = gbo.getDouble("r");
         double sfac = this.geomSequence.getRadians(1.0D);
         double angle1 = gbo.getDouble("angle1");
         double angle2 = gbo.getDouble("angle2");
         boolean clockwise = gbo.getInt("clockwise") != 0;
         double[] point1 = new double[]{center[0] + r * Math.cos(angle1), center[1] + r * Math.sin(angle1)};
         double[] point2 = new double[]{center[0] + r * Math.cos(angle2), center[1] + r * Math.sin(angle2)};
         double scale = ArrayUtil.distance(point1, point2);
         String specify = this.feature.getString("specify");
         if (specify.equals("center")) {
            SketchPropUtil.setDoubleArrayIfUnconstrained(this.feature, "center", center, data, scale);
            SketchPropUtil.setDoubleIfUnconstrained(this.feature, "r", r, data, scale);
            SketchPropUtil.setDoubleIfUnconstrained(this.feature, "angle1", angle1 / sfac, data, 1.0D / sfac);
            SketchPropUtil.setDoubleIfUnconstrained(this.feature, "angle2", angle2 / sfac, data, 1.0D / sfac);
            SketchPropUtil.setBoolean(this.feature, "clockwise", clockwise, data);
         } else if (specify.equals("endsr")) {
            SketchPropUtil.setDoubleArrayIfUnconstrained(this.feature, "point1", point1, data, scale);
            SketchPropUtil.setDoubleArrayIfUnconstrained(this.feature, "point2", point2, data, scale);
            SketchPropUtil.setDoubleIfUnconstrained(this.feature, "r", r, data, scale);
            SketchPropUtil.setBoolean(this.feature, "clockwise", clockwise, data);
            // shortarc is set from the returned angles, which isSweepConsistent accepts in any
            // range because it reduces the sweep modulo 2 pi.
            SketchPropUtil.setBoolean(this.feature, "shortarc", isSweepConsistent(clockwise, angle1, angle2), data);
         } else if (specify.equals("endsangle1")) {
            SketchPropUtil.setDoubleArrayIfUnconstrained(this.feature, "point1", point1, data, scale);
            SketchPropUtil.setDoubleArrayIfUnconstrained(this.feature, "point2", point2, data, scale);
            SketchPropUtil.setDoubleIfUnconstrained(this.feature, "angle1", angle1 / sfac, data, 1.0D / sfac);
            SketchPropUtil.setBoolean(this.feature, "clockwise", clockwise, data);
         } else {
            if (!specify.equals("endsangle2")) {
               throw new FlException("Unknown principal property option");
            }

            SketchPropUtil.setDoubleArrayIfUnconstrained(this.feature, "point1", point1, data, scale);
            SketchPropUtil.setDoubleArrayIfUnconstrained(this.feature, "point2", point2, data, scale);
            SketchPropUtil.setDoubleIfUnconstrained(this.feature, "angle2", angle2 / sfac, data, 1.0D / sfac);
            SketchPropUtil.setBoolean(this.feature, "clockwise", clockwise, data);
         }

         this.collectSnapshotData(data);
      }

   }

   /**
    * Record of 48 bytes, little-endian: an int type id, center x and y, r, both angles in radians,
    * and an int clockwise flag (4 + 5 x 8 + 4).
    */
   public static byte[] serializeDrawEditData(SketchSnapshotData data) {
      double[] center = data.getDoubleArray("center");
      double r = data.getDouble("r");
      double sf = data.getDouble("sf");
      double angle1 = data.getDouble("angle1") * sf;
      double angle2 = data.getDouble("angle2") * sf;
      int clockwise = data.getInt("clockwise");
      ByteBuffer bb = ByteBuffer.allocate(48);
      bb.order(ByteOrder.LITTLE_ENDIAN);
      bb.putInt(FreeDrawEditEnums.CIRCULARARC.getTypeId());
      bb.putDouble(center[0]);
      bb.putDouble(center[1]);
      bb.putDouble(r);
      bb.putDouble(angle1);
      bb.putDouble(angle2);
      bb.putInt(clockwise);
      return bb.array();
   }

   /**
    * Reads from the buffer's current position starting at the center, so the type id written first
    * by serializeDrawEditData is not read here; fields then follow the same order and units as in
    * that record.
    */
   public void deserializeDrawEditData(ByteBuffer bb) {
      double[] center = new double[]{bb.getDouble(), bb.getDouble()};
      double r = bb.getDouble();
      double angle1 = bb.getDouble();
      double angle2 = bb.getDouble();
      int clockwise = bb.getInt();
      double[] point1 = new double[]{center[0] + r * Math.cos(angle1), center[1] + r * Math.sin(angle1)};
      double[] point2 = new double[]{center[0] + r * Math.cos(angle2), center[1] + r * Math.sin(angle2)};
      boolean shortarc = isSweepConsistent(clockwise != 0, angle1, angle2);
      // Angles are divided by sfac back into the sequence's unit, and only the current mode's
      // inputs are written, each through a set-if-changed helper given the chord length or 1/sfac
      // as scale.
      double sfac = this.geomSequence.getRadians(1.0D);
      String specify = this.feature.getString("specify");
      double scale = ArrayUtil.distance(point1, point2);
      if (specify.equals("center")) {
         this.setDoubleArrayIfChanged("center", center, scale);
         this.setDoubleIfChanged("r", r, scale);
         this.setDoubleIfChanged("angle1", angle1 / sfac, 1.0D / sfac);
         this.setDoubleIfChanged("angle2", angle2 / sfac, 1.0D / sfac);
         this.setBooleanIfChanged("clockwise", clockwise != 0);
      } else if (specify.equals("endsr")) {
         this.setDoubleArrayIfChanged("point1", point1, scale);
         this.setDoubleArrayIfChanged("point2", point2, scale);
         this.setDoubleIfChanged("r", r, scale);
         this.setBooleanIfChanged("clockwise", clockwise != 0);
         this.setBooleanIfChanged("shortarc", shortarc);
      } else if (specify.equals("endsangle1")) {
         this.setDoubleArrayIfChanged("point1", point1, scale);
         this.setDoubleArrayIfChanged("point2", point2, scale);
         this.setDoubleIfChanged("angle1", angle1 / sfac, 1.0D / sfac);
         this.setBooleanIfChanged("clockwise", clockwise != 0);
      } else {
         if (!specify.equals("endsangle2")) {
            throw new FlException("Unknown principal property option");
         }

         this.setDoubleArrayIfChanged("point1", point1, scale);
         this.setDoubleArrayIfChanged("point2", point2, scale);
         this.setDoubleIfChanged("angle2", angle2 / sfac, 1.0D / sfac);
         this.setBooleanIfChanged("clockwise", clockwise != 0);
      }

   }

   /**
    * Java's remainder keeps the sign of its left operand, so the raw sweep lies in (-2 pi, 2 pi);
    * it is moved into (-2 pi, 0] for clockwise or [0, 2 pi) otherwise, and the arc counts as short
    * when its size is at most pi. Example: angle1 0, angle2 pi/2 gives pi/2 counterclockwise
    * (short) but -3 pi/2 clockwise (long).
    */
   private boolean isSweepConsistent(boolean clockwise, double angle1, double angle2) {
      double sweep = (angle2 - angle1) % (2*Math.PI);
      if (clockwise) {
         while(sweep > 0.0D) {
            sweep -= 2*Math.PI;
         }
      } else {
         while(sweep < 0.0D) {
            sweep += 2*Math.PI;
         }
      }

      if (Math.abs(sweep) > Math.PI) {
         return false;
      }

      return true;
   }
}
