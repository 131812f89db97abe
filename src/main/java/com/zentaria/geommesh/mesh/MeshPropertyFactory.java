/*
 * Builds the property objects behind mesh feature settings. Most create methods compare a property
 * name with a fixed set of strings and return a configured property, or null when the name is not
 * handled. The register methods add whole groups of related properties to a ChoiceProp or a
 * PropSet. A ChoiceProp nests its dependents under a choice value with registerProp, so the
 * sub-properties shown follow the selected value. The owning feature may be null, and the private
 * helpers then fall back to degree-based angles, null converters or null sequences. Side effects
 * attached here write back into the feature to keep source type, selection labels and detection
 * group toggles consistent.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.core.analysis.SolverPropUtil;
import com.zentaria.core.checks.CoreCheckFactory;
import com.zentaria.core.SolverLabelUtil;
import com.zentaria.core.SolverReferenceTarget;
import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.MeshList;
import com.zentaria.model.dbimodel.MeshSelectionFeature;
import com.zentaria.model.dbimodel.MeshSelectionFeatureList;
import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.ModelEntityList;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.dbimodel.Selection;
import com.zentaria.model.dbimodel.SelectionFeature;
import com.zentaria.model.dbimodel.SolverSequence;
import com.zentaria.model.operations.EntityExpressionInfo;
import com.zentaria.model.operations.HAutoTable;
import com.zentaria.model.operations.ManyToOneEffect;
import com.zentaria.model.operations.ReferencePropCheck;
import com.zentaria.model.operations.ReferenceProperty;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.model.operations.operationID.DatasetOperationID;
import com.zentaria.model.selections.GeometrySelectionFilter;
import com.zentaria.model.util.GeomSequenceUtil;
import com.zentaria.model.util.ModelInternalUtil;
import com.zentaria.geommesh.AngleRangeCheck;
import com.zentaria.geommesh.EntityReferenceCheck;
import com.zentaria.geommesh.GlobalParameterCheck;
import com.zentaria.nativemph.mesh.MeshImportResult;
import com.zentaria.nativeutil.properties.AllowedValuesProvider;
import com.zentaria.nativeutil.properties.ActionProp;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.EvalContext;
import com.zentaria.nativeutil.properties.ExpressionProp;
import com.zentaria.nativeutil.properties.IAnnotation;
import com.zentaria.nativeutil.properties.InclusiveRangeCheck;
import com.zentaria.nativeutil.properties.IntProp;
import com.zentaria.nativeutil.properties.IntRangeCheck;
import com.zentaria.nativeutil.properties.LowerBoundCheck;
import com.zentaria.nativeutil.properties.MatrixProp;
import com.zentaria.nativeutil.properties.MinDoubleCheck;
import com.zentaria.nativeutil.properties.MinIntCheck;
import com.zentaria.nativeutil.properties.MinValueCheck;
import com.zentaria.nativeutil.properties.MultiChoiceProp;
import com.zentaria.nativeutil.properties.NoPropCheck;
import com.zentaria.nativeutil.properties.PropAction;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.PropValueContext;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.RangeCheck;
import com.zentaria.nativeutil.properties.ReferenceChoiceProp;
import com.zentaria.nativeutil.properties.ScalarIntProp;
import com.zentaria.nativeutil.properties.SideEffect;
import com.zentaria.nativeutil.properties.SpecialValueCheck;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.nativeutil.properties.TableCell;
import com.zentaria.nativeutil.properties.TableProp;
import com.zentaria.nativeutil.properties.ToggleChoiceProp;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.util.classes.FlFileTypes;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.classes.UndoType;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;
import com.zentaria.util.methods.FlLocale;
import com.zentaria.util.methods.FlNumberUtil;
import com.zentaria.util.methods.FlStringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Holds only static factory methods. Its only fields are constant option names and the
 * LEVEL_VALUES array, and its nested classes supply custom property, check and expression
 * behaviour.
 */
public class MeshPropertyFactory {

  // optimization option names
  static final String OPT_CURVED = "optcurved";
  static final String OPT_LARGE = "optlarge";
  static final String OPT_SMALL = "optsmall";
  static final String OPT_LEVEL = "optlevel";
  
  /**
   * Returns a general meshing property object for the provided property name.
   * The provided mesh feature is used an an entity to take associate the new
   * property with. 
   * 
   * @return Property object to use for the given property.
   */
  public static Property createOptionProperty(String propName, IUnitConverter un, MeshFeature feature) {
    
    // Stays null when propName matches none of the branches below, so callers receive null for any
    // name this method does not know.
    Property prop = null;
    
       // Both names share the same 2D method choices and the default "auto". The property keeps
       // the caller's name, so the value is stored under whichever key was asked for.
       if (propName.equals("trimethod")
        || propName.equals("method")) {
      PropChoices meshMeth2D = new PropChoices(new String[] {"auto", "del", "af"}, new String[] {
          "Automatic", "Delaunay", "Advancing_front"
      });
      prop = new StringProp(propName, "Method", "auto", meshMeth2D);
      
    } else if (propName.equals(OPT_LEVEL)) {
      // LEVEL_VALUES supplies the stored keys and this array gives their labels, so both must keep
      // the same order and length. The default is the first key, "basic".
      PropChoices opt = new PropChoices(LEVEL_VALUES, new String[] {
          "Basic", "Medium", "High"
      });
      prop = new StringProp(propName, "Optimization_level", LEVEL_VALUES[0], opt);
      
    } else if (propName.equals(OPT_LARGE)) {
      prop = new BooleanProp(propName, "Avoid_too_large_elements", false);
      
    } else if (propName.equals(OPT_SMALL)) {
      prop = new BooleanProp(propName, "Avoid_too_small_elements", false);
      
    } else if (propName.equals(OPT_CURVED)) {
      prop = new BooleanProp(propName, "Avoid_inverted_curved_elements", false);
          
    } else if (propName.equals("method(3d)")) {
      // The property built here is named "method", not "method(3d)", so the 3D variant stores its
      // value under the same key as the 2D "method" branch above.
      PropChoices methodChoices = new PropChoices(new String[] {"auto", "del", "dellegacy52"}, 
                                                  new String[] {"Automatic", "Delaunay", 
                                                                "Delaunay_(legacy_version)"}) {
        @Override
        public boolean isValid(String value) {
          // A stored "af" passes validation even though it is not among the three offered choices,
          // so a feature holding it is still treated as valid.
          if ("af".equals(value))
            return true;
          
          return super.isValid(value);
        }
      };
      prop = new ChoiceProp("method", "Method", "auto", methodChoices);
                  
    } else if (propName.equals("splitmethod")) {
      PropChoices methodChoices = new PropChoices(new String[] {"diagonal", "center"}, new String[] {
          "Insert_diagonal_edges", "Insert_center_points"
      });
      prop = new StringProp("splitmethod", "Element_split_method", "diagonal", methodChoices);
      
    } else if (propName.equals("scale")) {
      // Each scale factor is bounded below by zero through MinValueCheck and also passes the unit
      // check that combineChecks builds from the converter and the feature.
      CheckList checks = combineChecks(un, new MinValueCheck(0), feature);
      prop = new DoubleProp(propName, "Element_size_scale", 1d, checks);
      
    } else if (propName.equals("xscale")) {
      // The title appends the name of coordinate 0 of the feature's geometry sequence. With a null
      // feature, sequenceOf passes a null sequence to getCoordName.
      CheckList checks = combineChecks(un, new MinValueCheck(0), feature);
      prop = new DoubleProp(propName, "X-direction_scale"
                            + GeomSequenceUtil.getCoordName(sequenceOf(feature), 0), 
                            1d, checks);
      // Installs a description that is recomputed on each request from the prefix and the current
      // name of coordinate 0.
      annotateWithCoordName(feature, prop, "X-direction_scale", 0);
      
    } else if (propName.equals("yscale")) {
      CheckList checks = combineChecks(un, new MinValueCheck(0), feature);
      // Same pattern as xscale, with coordinate index 1 in both the title and the description
      // provider.
      prop = new DoubleProp(propName, "X-direction_scale"
                            + GeomSequenceUtil.getCoordName(sequenceOf(feature), 1), 
                            1d, checks);
      annotateWithCoordName(feature, prop, "X-direction_scale", 1);
    } else if (propName.equals("zscale")) {
      CheckList checks = combineChecks(un, new MinValueCheck(0), feature);
      // Same pattern as xscale, with coordinate index 2.
      prop = new DoubleProp(propName, "X-direction_scale"
                            + GeomSequenceUtil.getCoordName(sequenceOf(feature), 2), 
                            1d, checks);
      annotateWithCoordName(feature, prop, "X-direction_scale", 2);
    } else if (propName.equals("numelem")) {
      // The element count is bounded below by 1 and defaults to 5. The first ScalarIntProp
      // argument is false here, while numrefine below passes true.
      PropCheck check = new MinIntCheck(1);
      prop = new ScalarIntProp(false, propName, "Number_of_elements", 5, check);
      
    } else if (propName.equals("edge1") || propName.equals("edge2")
               || propName.equals("edge3") || propName.equals("edge4")) {
      // Maps edge1 to edge4 to ordinal titles. The enclosing test guarantees that one branch
      // matches, so the title is never left null.
      String propTitle = null;
      if (propName.equals("edge1"))
        propTitle = "First_edge_group";
      else if (propName.equals("edge2"))
        propTitle = "Second_edge_group";
      else if (propName.equals("edge3"))
        propTitle = "Third_edge_group";
      else if (propName.equals("edge4"))
        propTitle = "Fourth_edge_group";
      // Selection is filtered on the feature's geometry sequence with level 1. The face selections
      // further down pass 2, and boundary selections pass mdim - 1.
      prop = new SelectionProperty(propName, propTitle, new MeshEdgeFilter(sequenceOf(feature),
                                                                           1,
                                                                           false));
      
    } else if (propName.equals("deladj")) {
      prop = new BooleanProp(propName, "Delete_adjacent_elements", true);
    }
    
    return prop;
  }

  /**
   * The description provider rebuilds its text from the fixed prefix and the coordinate name each
   * time it is asked. The sequence itself is captured once, when the property is annotated.
   */
  private static void annotateWithCoordName(MeshFeature feature, Property p, 
                                            final String name, final int coord) {
    final GeomSequence gs = sequenceOf(feature);
    p.annotate().setDescriptionProvider(new PropAnnotationInfo.DescriptionProvider() {
      public String getDescription() {
        return name + GeomSequenceUtil.getCoordName(gs, coord);
      } 
    });
  }
  
  /**
   * Returns the geometry sequence behind the feature's mesh sequence, or null for a null feature.
   * A non-null feature must have a sequence, because getSequence() is dereferenced directly.
   */
  private static GeomSequence sequenceOf(MeshFeature feature) {
    if (feature == null)
      return null;
    return feature.getSequence().getGeom();
  }
 
  /**
   * Dispatches on the runtime type. A null entity gives null and a mesh feature goes through
   * sequenceOf. A geometry feature gives its own sequence and a GeomSequence is returned as is.
   * Any other type throws UnsupportedOperationException carrying the entity's string form.
   */
  private static GeomSequence sequenceOfEntity(ModelEntity entity) {
    if (entity == null)
      return null;
    
    if (entity instanceof MeshFeature)
      return sequenceOf((MeshFeature) entity);
    
    if (entity instanceof GeomFeature)
      return ((GeomFeature) entity).getSequence();
    
    if (entity instanceof GeomSequence)
      return (GeomSequence) entity;
    
    throw new UnsupportedOperationException(entity.toString());
  }
  
  /**
   * Returns a refinement property object for the provided property name.  
   * The provided mesh feature is used an an entity to take associate the new
   * property with. 
   */
  public static Property createRefineProperty(String propName, MeshFeature feature, 
                                              IUnitConverter un, int sdim) {
    
    // Remains null for names other than rmethod, numrefine and boxcoord.
    Property prop = null;
    
    // Refinement method
    if (propName.equals("rmethod")) {
      PropChoices methChoices = new PropChoices(new String[] {"longest", "regular"}, 
                                                new String[] {"Split_longest_side", 
                                                              "Regular_refinement"});
      // The default depends on the space dimension: sdim 2 selects "regular" and every other value
      // selects "longest".
      prop = new StringProp(propName, "Refinement_method", sdim == 2
                            ? "regular" 
                            : "longest", 
                            methChoices);
      
    } else if (propName.equals("numrefine")) {
      // The allowed list is 1 to 5 plus the feature's stored value, so a larger stored count still
      // appears in the combo box. The HashSet drops the duplicate when the stored value is already
      // one of these: a stored "3" gives five entries and a stored "8" gives six. The set fixes no
      // order. Without a feature, "1" is added and collapses into the existing entry.
      PropCheck check = new MinIntCheck(0) {
        // include value from feature if current property value is otherwise unknown 
        @Override
        public String[] getAllowedValues() {
          String curVal = (feature != null ? feature.getString(propName) : "1");
          HashSet<String> values = new HashSet<String>(Arrays.asList("1", "2", "3", "4", "5", curVal));
          
          return values.toArray(new String[0]);
        }
        
        // Calls getAllowedValues again and prefixes each entry with "#", so "8" becomes "#8".
        public String[] getDescriptions() {
          FlStringList desc = new FlStringList();
          String[] values = getAllowedValues();
          
          for (String val : values) {
            desc.add("#" + val);
          }
          
          return desc.toArray();
        }
      };
      // A one-element array goes to the single-string setter, so it is stored like a plain scalar.
      // Null or other lengths go to the superclass.
      prop = new ScalarIntProp(true, propName, "Number_of_refinements", 1, check) {
        @Override
        public void set(String[] strings) {
          if (strings != null && strings.length == 1)
            set(strings[0]);
          else
            super.set(strings);
        }
      };
      // The combo box draws its entries from the allowed values and descriptions of the check
      // above.
      prop.annotate().setWidgetType(IAnnotation.WidgetType.COMBO_BOX);
      
    } else if (propName.equals("boxcoord")) {
      // The toggle uses BooleanProp.VALUES as its keys and defaults to "off". The bounds below are
      // registered under "on" only, so they appear only while the bounding box is enabled.
      final ChoiceProp method = new ChoiceProp(propName, "Specify_bounding_box", "off", 
                                               BooleanProp.VALUES, 
                                               new String[]{"Use_bounding_box",
                                                            "No_bounding_box"}, 
                                               new ManyToOneEffect(feature, propName));
      
      // Bounds are added per space dimension. sdim 1 gives xmax and xmin, 2 adds ymax and ymin,
      // and 3 adds zmax and zmin, while sdim 0 or less registers none. Each bound defaults to 0
      // and gets its own length unit check.
      if (sdim >= 1) {
        method.registerProp("on", new DoubleProp("xmax", "xmax", 0, lengthCheck(un, 
                                                                                sequenceOf(feature))));
        method.registerProp("on", new DoubleProp("xmin", "xmin", 0, lengthCheck(un, 
                                                                                sequenceOf(feature))));
        if (sdim >= 2) {
          method.registerProp("on", new DoubleProp("ymax", "ymax", 0, lengthCheck(un, 
                                                                                  sequenceOf(feature))));
          method.registerProp("on", new DoubleProp("ymin", "ymin", 0, lengthCheck(un, 
                                                                                  sequenceOf(feature))));
          if (sdim >= 3) {
            method.registerProp("on", new DoubleProp("zmax", "zmax", 0, lengthCheck(un, 
                                                                                    sequenceOf(feature))));
            method.registerProp("on", new DoubleProp("zmin", "zmin", 0, lengthCheck(un, 
                                                                                    sequenceOf(feature))));
          }
        }
      }
      prop = method;
    }
    
    return prop;
  }

  /**
   * Builds display properties for a mesh error report. Names other than the five handled here give
   * null.
   */
  public static Property createErrorProperty(String propName, MeshFeature feature)
    throws FlException {
    
    Property prop = null;
    
    if (propName.equals("message")) {
      prop = new StringProp(propName, "Error_message", "");
      // The message fills a large, read-only text area with no label. The details variant below is
      // built the same way but keeps its label.
      prop.annotate().setWidgetType(IAnnotation.WidgetType.TEXT_AREA).readOnly().hideLabel().
                      setWidgetSize(IAnnotation.WidgetSize.LARGE);
      
    } else if (propName.equals("details")) {
      prop = new StringProp(propName, "Details", "");
      prop.annotate().setWidgetType(IAnnotation.WidgetType.TEXT_AREA).readOnly()
                     .setWidgetSize(IAnnotation.WidgetSize.LARGE);
      
    } else if (propName.equals("coord")) {
      prop = new VectorProp(propName, "Coordinates", "");
      prop.annotate().setWidgetType(IAnnotation.WidgetType.LABEL);
      
    } else if (propName.equals("line")) {
      prop = new StringProp(propName, "Line_number", "");
      prop.annotate().setWidgetType(IAnnotation.WidgetType.LABEL);
      
    } else if (propName.equals("parameters")) {
      // Two-column table of parameter names and values, with both columns marked as not editable
      // and fixed widths of 70 and 150.
      final TableProp table = new TableProp(propName, "Error_parameters", 2);
      PropAnnotationInfo.TableInfo info = new PropAnnotationInfo.TableInfo(new String[] {"Name", "Value"});
      info.setPreferredHeight(80);
      info.setColumnsEditable(new boolean[] {false, false});
      info.setColumnWidths(new int[] {70, 150});
      table.annotate().setTableInfo(info);
      // Only column 0, the parameter names, is passed through FlLocale, and values stay as stored.
      // Cell indices map to themselves and no flat string array is offered.
      table.annotate().setValueTranslator(new PropAnnotationInfo.ValueTranslator() {
        public String[][] getStringMatrix(PropValueContext ctx) {
          String[][] mat = table.getStringMatrix();
            for (int i = 0; i < mat.length; ++i) {
              mat[i][0] = FlLocale.getString(mat[i][0]); 
            }
          return mat;
        }
        public int[] translateIndex(int i, int j) {
          return new int[] {i, j};
        }
        public String[] getStringArray(PropValueContext ctx) {
          return null;
        }
      });
      prop = table;
    }
    
    return prop;
  }
  
  /**
   * Returns a warning property object for the provided property name.
   */
  public static Property createWarningProperty(String propName) {
    
    // Only "message" is recognised, and every other name yields null.
    Property prop = null;
    
    if (propName.equals("message")) {
      prop = new StringProp(propName, "Warning_message", "");
      prop.annotate().setWidgetType(IAnnotation.WidgetType.TEXT_AREA).readOnly().hideLabel().
                      setWidgetSize(IAnnotation.WidgetSize.LARGE);
      
    }
    
    return prop;
  }
  
  /**
   * Estimates an element count from the average extent of the selected edges
   * and the given element size.
   */
  private static int estimateElementCount(GeomSequence geomSeq, Selection sel, double size) throws FlException {
    
    int[] eids = sel.entities(1);
    
    int numEl = 5;
    if (eids.length > 0 && size > 0) {
      
        double length = 0;
        
        double[][] verts = geomSeq.getGeom().getBoundingBox();
        
        for (int i = 0; i < eids.length; ++i)
            length += Math.abs(verts[1][i] - verts[0][i]);
        
        numEl = Math.max(1, (int) Math.ceil(length / (eids.length * size)));
    }
    
    return numEl;
  }

  /**
   * A size parameter whose evaluation errors and validity are enforced only while isAllowed()
   * holds. When custom sizing is on and the matching "<name>active" flag is off, a failed
   * evaluation is swallowed and an invalid value still counts as valid.
   */
  static class ConditionalSizeProp extends DoubleProp {
    MeshFeature feature;
    
    public ConditionalSizeProp(MeshFeature feature, String name, String title,
                               double initVal, PropCheck check) throws FlException {
      super(name, title, initVal, check);
      this.feature = feature;
    }

    /**
     * Rethrows an evaluation error only for a parameter in use, so an unparsable value in a
     * deactivated custom size parameter does not stop evaluation.
     */
    @Override
    public void evaluate(EvalContext ctx) {
      try {
        super.evaluate(ctx);
      } catch (FlException e) {
        if (!isAllowed()) {
          // evaluation allowed to fail as we aren't using it's value
        } else {
          throw e;
        }
      }
    }
    
    @Override
    public boolean isValid() {
      // Reports an invalid value only when isAllowed() is true. For example, with custom "on",
      // hminactive false and an invalid hmin, this still returns true.
      if (!super.isValid() && isAllowed()) {
        return false;
      }
      return true;
    }
    
    /**
     * Returns false only when all four conditions hold. A feature exists, its "custom" value is
     * not "off", and it has a property named getName() plus "active", which for hmax is
     * "hmaxactive". That flag must also be false. A null feature, or custom "off", always counts
     * as allowed.
     */
    private boolean isAllowed() {
      if (feature != null && !feature.getString("custom").equals("off") 
          && feature.hasProperty(getName() + "active") && !feature.getBoolean(getName() + "active")) {
        return false;
      } else {
        return true;
      }
    }
    
  }
  
  /**
   * Returns a general meshing property object for the provided property name.  
   * The provided mesh feature is used an an entity to take associate the new
   * property with. 
   */
  public static Property createSizeProperty(String propName, IUnitConverter un, MeshFeature feature) {

    Property prop = null;
    
    // The custom switch updates immediately and is drawn as radio buttons. The ConditionalSizeProp
    // parameters below read its stored value through isAllowed().
    if (propName.equals("custom")) {
      PropChoices c = new PropChoices(new String[]{"off", "on"},
                                                   new String[]{"Predefined", "Custom"});
      
      prop = new StringProp("custom", "Custom_element_size", "off", c);
      prop.annotate().immediate();
      prop.annotate().hideTitle();
      prop.annotate().radioButtons();
      
    } else if (propName.equals("hmax")) {
      // hmax and hmin build an explicit length-dimension unit check. hcurve, hnarrow and hgrad use
      // combineChecks, whose unit check is built without a dimension.
      CheckList checks = new CheckList();
      checks.add(new MinValueCheck(0d));
      checks.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), un, feature));
      prop = new ConditionalSizeProp(feature, propName, "Maximum_element_size", 1d, checks);
      
    } else if (propName.equals("hmin")) {
      CheckList checks = new CheckList();
      checks.add(new MinValueCheck(0d));
      checks.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), un, feature));
      prop = new ConditionalSizeProp(feature, propName, "Minimum_element_size", 0.1d, checks);
      
    } else if (propName.equals("hcurve")) {
      CheckList checks = combineChecks(un, new MinValueCheck(0d), feature);
      prop = new ConditionalSizeProp(feature, propName, "Curvature_factor", 1d, checks);
      
    } else if (propName.equals("hnarrow")) {
      // The narrow-region resolution is bounded between 0 and Double.MAX_VALUE and defaults to 1.
      CheckList checks = combineChecks(un, new RangeCheck(0., Double.MAX_VALUE), feature);
      prop = new ConditionalSizeProp(feature, propName, "Resolution_of_narrow_regions", 1.0d, checks);
      
    } else if (propName.equals("hgrad")) {
      // The growth rate is bounded below by 1 through MinDoubleCheck and defaults to 1.1.
      CheckList checks = combineChecks(un, new MinDoubleCheck(1), feature);
      prop = new ConditionalSizeProp(feature, propName, "Maximum_element_growth_rate", 1.1, checks);
      
    } else if (propName.equals("hauto")) {
      // The predefined size accepts the special values and descriptions listed by HAutoTable and
      // defaults to 5. It updates immediately.
      SpecialValueCheck checkList = new SpecialValueCheck(0, HAutoTable.getSpecialValues(), 
                                                                  HAutoTable.getDescriptions());
      DoubleProp hAutoProp = new DoubleProp(propName, "Predefined_size", 5., checkList, false);
      prop = hAutoProp;
      prop.annotate().setWidgetSize(IAnnotation.WidgetSize.MEDIUM);
      prop.annotate().immediate();
      
    } else if (propName.equals("table")) {
      // Calibration table names and descriptions come from HAutoTable, with "default" preselected.
      PropChoices check = new PropChoices(HAutoTable.getTableNames(), 
                                          HAutoTable.getTableDescriptions());
      StringProp calibrateTable = new StringProp(propName, "Calibrate_for", "default", check);
      calibrateTable.annotate().setWidgetSize(IAnnotation.WidgetSize.MEDIUM);
      prop = calibrateTable;
    }
    
    return prop;
  }
  
  /**
   * Returns an interpolation property object for the provided property name.
   */
  public static Property createInterpProperty(String propName) {
    Property prop = null;
    // Both names share the same three choices. Only the title differs, chosen by which name was
    // requested.
    if (propName.equals("interpmethod") || propName.equals("mapinterpmethod")) {
      PropChoices interpChoices = new PropChoices(
          new String[] {"auto", "transfinite2D", "transfinite3D"}, 
          new String[] {"Automatic", "Transfinite_in_2D", "Transfinite_in_3D"});
      String name = propName.equals("interpmethod") ? "Interpolation_method" : "Interpolation_method_for_linking_faces";
      prop = new StringProp(propName, name, "auto", interpChoices);
    }
    return prop;
  }
  
  public static Property createFaceMeshProperty(String propName, MeshFeature feature) {
    Property prop = null;
    if (propName.equals("sweeppath")) {
      PropChoices chs = new PropChoices(new String[] {"auto", "straight", "circular", "general"},
                                        new String[] {"Automatic", "Sweep_following_straight_lines", 
                                                      "Sweep_following_circular_arcs",
                                                      "Sweep_using_interpolation"});
      prop = new StringProp(propName, "Sweep_path_calculation", "auto", chs);

    } else if (propName.equals("targetmesh")) {
      PropChoices chs = new PropChoices(new String[] {"auto", "rigid", "morph", "project"},
                                        new String[] {"Determine_suitable_method", 
                                                      "Use_a_rigid_transformation", 
                                                      "Morph_source_onto_destination", 
                                                      "Project_source_onto_destination"});
      prop = new StringProp(propName, "Destination_mesh_generation", "auto", chs);

    } else if (propName.equals("facemethod")) {
      PropChoices chs = new PropChoices(new String[] {"quad", "tri", "quadlegacy52", "quadlegacy52a", "quadlegacy54"}, 
                                        new String[] {"Quadrilateral_(Hexahedron)", 
                                                      "Triangular_(Prism)", 
                                                      "Quadrilateral_(Legacy_52)", 
                                                      "Quadrilateral_(Legacy_52a)", 
                                                      "Quadrilateral_(Legacy_54)"});
      prop = new StringProp(propName, "Face_meshing_method", "quad", chs);
      
    } else if (propName.equals("sourceface")) {
    	// Source and destination faces are filtered on the feature's geometry sequence with level
    	// 2.
    	prop = new SelectionProperty(propName, "Source_faces", new MeshEdgeFilter(
    			sequenceOf(feature), 2, false));

    } else if (propName.equals("targetface")) {
    	prop = new SelectionProperty(propName, "Destination_faces", new MeshEdgeFilter(
    			sequenceOf(feature), 2, false));

    }
    return prop;
  }
  
  /**
   * Returns a boundary property object for the provided property name.
   */
  public static Property createBoundaryProperty(String propName, MeshFeature feature, 
                                                IUnitConverter un, int mdim) {
    Property prop = null;
    if (propName.equals("boundary")) {
      // The selection level is one below mdim, so a 3D mesh selects at level 2 and a 2D mesh at
      // level 1.
      prop = new SelectionProperty(propName, "Boundary_selection", 
                                   new MeshEdgeFilter(sequenceOf(feature), mdim - 1, false));
    } else if (propName.equals("minangle")) {
      // The default is 4π divided by three times one angle unit expressed in radians. With no
      // feature, one unit is π/180, so 4π/(3·π/180) = 240, which is then formatted as a string.
      // With a feature, the geometry sequence's getRadians(1.0) supplies the unit.
      double vmax = 4 * Math.PI;
      String maxangle = FlNumberUtil.format(vmax / (3d * toRadians(feature, 1.0)), 5, 
                                                        1e-60);
      CheckList checks = new CheckList();
      // The range check receives the bounds π and 2π, and the unit check converts through the
      // geometry's angle converter, which is null without a feature.
      checks.add(new AngleRangeCheck(Math.PI, true, Math.PI*2, false, sequenceOf(feature)));
      checks.add(new UnitCheck(PhysicalQuantityID.PLANEANGLE.dimension(), 
                               PhysicalQuantityID.PLANEANGLE.fieldName(), 
                               angleConverterOf(feature), feature));
      prop = new DoubleProp(propName, "Minimum_angle_between_boundaries", maxangle, checks);
      
    } else if (propName.equals("refinement")) {
      // The default scaling factor is 0.25 for mdim 2 and 0.35 for any other mdim. The value is
      // range-checked against 0 and 1 plus a unit check.
      double def = (mdim == 2 ? 0.25 : 0.35);
      InclusiveRangeCheck check = new InclusiveRangeCheck(0, true, 1, false);
      prop = new DoubleProp(propName, "Element_size_scaling_factor", def, 
                            combineChecks(un, check, feature));
    }
    return prop;
  }
  
  /**
   * Returns a source or destination property object for the provided property name.
   */
  public static Property createSourceTargetProperty(String propName, 
                                                   ModelEntity obj, int sdim, int mdim) {
    Property prop = null;
    if (propName.equals("source")) {
      
      // The filter restricts selection to level mdim in the sequence resolved from obj. obj must
      // be null, a mesh feature, a geometry feature or a geometry sequence, or sequenceOfEntity
      // throws.
      GeometrySelectionFilter filter = new GeometrySelectionFilter(sequenceOfEntity(obj), 
                                                                   new int[] {mdim});
      // The title follows the dimensions. mdim equal to sdim gives domains and mdim 1 in a 3D
      // space gives edges. Every other combination gives boundaries, for example mdim 2 with sdim
      // 3, or mdim 1 with sdim 2.
      if (mdim == sdim)
            prop = new SelectionProperty(propName, "Source_domains", filter);
      else {
            if ((mdim == 1) && (sdim == 3))
                prop = new SelectionProperty(propName, "Source_edges", filter);
            else
                prop = new SelectionProperty(propName, "Source_boundaries", filter);
      }
      
    } else if (propName.equals("destination")) {
      
      GeometrySelectionFilter filter = new GeometrySelectionFilter(sequenceOfEntity(obj), 
                                                                   new int[] {mdim});
      if (mdim == sdim)
            prop = new SelectionProperty(propName, "Destination_domains", filter);
      else {
            if ((mdim == 1) && (sdim == 3))
                prop = new SelectionProperty(propName, "Destination_edges", filter);
            else
                prop = new SelectionProperty(propName, "Destination_boundaries", filter);
      }
      
    } else if (propName.equals("copymethod")) {
      PropChoices methodChoices = new PropChoices (new String[] {"auto", "singlecopy", "arraycopy"}, 
                                                   new String[] {"Automatic", 
                                                                 "Single_destination_(many-to-one)",
                                                                 "Array_copy_(many-to-many)" });  
      prop = new StringProp("copymethod", "Copy_method", "auto", methodChoices);
      
    }
    return prop;
  }
  
  /**
   * Registers five properties under the given choice value: element count (at least 1, default 5),
   * element ratio, growth formula, symmetry flag and the caller's inverse flag. The inverse flag
   * is the caller's own object rather than a new one.
   */
  public static void registerGrowthProps(ChoiceProp method, BooleanProp inverse, String value) {
    method.registerProp(value, new ScalarIntProp(false, "elemcount", 
                                                 "Number_of_elements", 5, 
                                                 new MinIntCheck(1)));
    
    method.registerProp(value, new DoubleProp("elemratio", "Element_ratio", 1.0, 
                                              new MinValueCheck(0)));
    
    PropChoices growthProp = new PropChoices(new String[] { "arithmetic", "geometric" }, 
                                             new String[] { "Arithmetic_sequence",
                                                            "Geometric_sequence" });
    method.registerProp(value, new StringProp("method", "Growth_formula", 
                                              "arithmetic", growthProp));
    
    method.registerProp(value, new BooleanProp("symmetric", "Symmetric_distribution", false));
    
    method.registerProp(value, inverse);
  }
  
  /**
   * Adds a relative vertex placement vector that defaults to {0, 1} with a LowerBoundCheck at 0,
   * followed by the caller's inverse flag.
   */
  public static void registerPlacementProps(ChoiceProp method, BooleanProp inverse, String value) {
    LowerBoundCheck check2 = new LowerBoundCheck(0d);
    method.registerProp(value, new VectorProp("explicit", 
                                             "Relative_placement_of_vertices_along_edge",
                                              new double[] {0d, 1d}, check2));
    method.registerProp(value, inverse);
  }
  
  /**
   * Returns a general meshing property object for the provided property name.  
   * The provided mesh feature is used an an entity to take associate the new
   * property with
   */
  public static Property createBoundaryLayerProperty(final MeshFeature feature, String propName, 
                                                     IUnitConverter un, int sdim) {
    Property prop = null;
    
    if (propName.equals("blhminfact")) {
      CheckList checks = combineChecks(un, new MinValueCheck(0d), feature);
      prop = new DoubleProp(propName, "Thickness_adjustment_factor", 1.0, checks);
      
    } else if (propName.equals("blhmin")) {
      CheckList checks = new CheckList();
      checks.add(new MinValueCheck(0d));
      checks.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), un, feature));
      prop = new DoubleProp(propName, "Thickness", 0.1d, checks);
      
    } else if (propName.equals("sharpcorners")) {
      ChoiceProp procedure = null;
      // The title follows the space dimension: corners for sdim 2, edges for every other value.
      String id = (sdim == 2) ? "Handling_of_sharp_corners" : "Handling_of_sharp_edges";
      procedure = new ChoiceProp(propName, id, "split", new String[] { "trim", "split", "none" },
                                 new String[] { "Trimming", "Splitting", "None" },
                                 new ManyToOneEffect(feature, propName));
      
      // Trimming
      CheckList checks = new CheckList();
      checks.add(new AngleRangeCheck(Math.PI, true, Math.PI*2, false, sequenceOf(feature)));
      checks.add(new UnitCheck(PhysicalQuantityID.PLANEANGLE.dimension(), 
                               PhysicalQuantityID.PLANEANGLE.fieldName(), 
                               angleConverterOf(feature), feature));
      // The default minimum trimming angle is 4π/(3·u), where u is one angle unit in radians. In
      // degrees u = π/180, which gives 240.
      double vmax  = 4 * Math.PI;
      double value = vmax / (3d * toRadians(feature, 1.0));
      String constraint = FlNumberUtil.format(value, 5, 1e-60);
      procedure.registerProp("trim", new DoubleProp("trimminangle", "Minimum_angle_for_trimming", 
                                                    constraint, checks));
      
      // The default maximum trimming angle is 5π/(18·u), which is 50 in degrees. It gets its own
      // range check from 0 to π/2.
      vmax  = 5 * Math.PI;
      value = vmax / (18d * toRadians(feature, 1.0));
      CheckList checks2 = new CheckList();
      checks2.add(new AngleRangeCheck(0, false, Math.PI*0.5, false, sequenceOf(feature)));
      checks2.add(new UnitCheck(PhysicalQuantityID.PLANEANGLE.dimension(), 
                                PhysicalQuantityID.PLANEANGLE.fieldName(), 
                                angleConverterOf(feature), feature));
      constraint = FlNumberUtil.format(value, 5, 1e-60);
      procedure.registerProp("trim", new DoubleProp("trimmaxangle", "Maximum_angle_for_trimming",
                                                    constraint, checks2));
      
      // Splitting
      double vmax2   = 4 * Math.PI;
      // The splitting minimum repeats the trimming-minimum formula, 240 in degrees. It also
      // receives the very same checks list object as trimminangle.
      double minvalue = vmax2 / (3d * toRadians(feature, 1.0)); // converted to degrees
      String minconstraint = FlNumberUtil.format(minvalue, 5, 1e-60);
      
      procedure.registerProp("split", new DoubleProp("splitangle",
                                                     "Minimum_angle_for_splitting",
                                                     minconstraint, checks));
      
      double vmax3, value2;

      vmax3  = 5 * Math.PI;
      // The maximum angle per split is 5π/(9·u), which gives 100 in degrees. Its check runs from 0
      // to π.
      value2    = vmax3 / (9d * toRadians(feature, 1.0)); // converted to degrees
      
      CheckList checks3 = new CheckList();
      checks3.add(new AngleRangeCheck(0, true, Math.PI, true, sequenceOf(feature)));
      checks3.add(new UnitCheck(PhysicalQuantityID.PLANEANGLE.dimension(), 
                                PhysicalQuantityID.PLANEANGLE.fieldName(), 
                                angleConverterOf(feature), feature));
      
      String constraint2 = FlNumberUtil.format(value2, 5, 1e-60);
      procedure.registerProp("split", new DoubleProp("splitdivangle", "Maximum_angle_per_split", 
                                                    constraint2, checks3));

      prop = procedure;
      
    } else if (propName.equals("layerdec")) {
      IntRangeCheck check1 = new IntRangeCheck(1, Integer.MAX_VALUE);
      IntProp layerDecrement = new IntProp("layerdec", "Maximum_layer_decrement", 2, check1);
      prop = layerDecrement;
      
    } else if (propName.equals("blnlayers")) {
      MinIntCheck check2 = new MinIntCheck(1);
      // The number of boundary layers is bounded below by 1 and defaults to 8.
      prop = new ScalarIntProp(true, propName, "Number_of_boundary_layers", 8, check2);
      
    } else if (propName.equals("blstretch")) {
      CheckList checks = combineChecks(un, new MinValueCheck(0d), feature);
      prop = new DoubleProp(propName, "Boundary_layer_stretching_factor", 1.2, checks);
      
    } else if (propName.equals("inittype")) {
      // Each thickness mode shows one property, built by calling this method recursively with the
      // choice key as the property name. The keys must therefore equal the property names
      // blhminfact and blhmin.
      ChoiceProp initialThickness = new ChoiceProp(propName, "Thickness_of_first_layer",
                                             "blhminfact",
                                             new String[] { "blhminfact", "blhmin" },
                                             new String[] { "Automatic", "Manual" },
                                             new ManyToOneEffect(feature, propName));
      initialThickness.registerProp("blhminfact", createBoundaryLayerProperty(feature, "blhminfact", un, sdim));
      initialThickness.registerProp("blhmin", createBoundaryLayerProperty(feature, "blhmin", un, sdim));
      prop = initialThickness;
      
    } else if (propName.equals("smoothmaxiter")) {
      // The smoothing iteration count accepts values down to -3 and defaults to 0.
      MinIntCheck check2 = new MinIntCheck(-3);
      prop = new ScalarIntProp(true, propName, "Maxiter", 0, check2);
      
    } else if (propName.equals("smoothmaxdepth")) {
      // The default depth is 16 for sdim 2 and 6 for every other value, with a lower bound of 1.
      prop = new ScalarIntProp(true, propName, "Maximum_element_depth_to_process", sdim == 2 ? 16 : 6, new MinIntCheck(1));
      
    } else if (propName.equals("smoothpointiter")) {
      MinIntCheck check2 = new MinIntCheck(1);
      prop = new ScalarIntProp(true, propName, "Pointiter", 5, check2);
      
    } else if (propName.equals("smoothnp0")) {
      MinIntCheck check2 = new MinIntCheck(0);
      prop = new ScalarIntProp(true, propName, "np0", 0, check2);
      
    }
    return prop;
  }
  
  /**
   * Assembles the adaptation settings in props. A solution reference comes first, then a hidden
   * source-type choice that the reference drives, then a hidden update counter. Under the source
   * type sits an expression-type choice whose branches hold error-indicator, size-expression or
   * metric settings. sdim decides whether the metric and the adaptation method exist at all.
   */
  public static void registerErrorEstimateProps(final MeshFeature feature, final int sdim, 
                                                PropSet props) {
    
    // Main source choice
    String[] defValues = new String[] { "none" };
    String[] labels = new String[] { "None[solution]" };
    // Without a feature, the solution choice offers only "none". The reference target, display
    // provider and side effect are attached only when a feature exists.
    StringProp solProp = new StringProp("solution", "Solution", "none", new PropChoices(defValues, labels));
    final ReferenceChoiceProp solution = new ReferenceChoiceProp(solProp);
    boolean defaultFlag = false;
    if (feature != null) {
        SolverReferenceTarget refs = new SolverReferenceTarget(feature, feature.getModel().sol(), 
                                                               "none", true, false, null, defaultFlag);
        
        ReferenceProperty solProperty = new ReferenceProperty("solution", "Solution", refs);
        solution.annotate().setDisplayObjectProvider(new PropAnnotationInfo.DisplayObjectProvider() {
          
          // Scans every solver sequence of the model for a feature whose "sol" property refers to
          // the chosen solution and returns it. When none matches or no solution is chosen, it
          // returns the solution sequence itself, which may be null.
          public Object getDisplayObject() {
            SolverSequence sol = (SolverSequence) feature.getPropertyReference("solution"); 
            // find a solver feature that references this solution
            if (sol != null) {
              for (SolverSequence solSeq : sol.getModel().sol()) {
                for (PropFeature p : solSeq.feature()) {
                  if (p.hasProperty("sol") && p.getPropertyReference("sol") == sol) {
                    return p;
                  }
                }
              }
            }
            
            return sol;
          }
        });
        
        solution.setReference(solProperty);
        
        // set the source type whenever the solution is changed so that the
        // matching set of adaptation properties is shown
        solution.addSideEffect(new SideEffect() {
          
          // Reads the new value from the feature rather than from changedProp. Any tag other than
          // "none" stores "solution", so the hidden choice below switches branch.
          public void activate(Property changedProp) {
            String value = feature.getString(changedProp.getName());
            feature.set("sourcetype", value.equals("none") ? "mesh" : "solution");
          }
          
        });
    }
    
    // Hidden and immediate: it changes only through the solution side effect above. Both values
    // show the same expression-type choice, and "solution" also carries a solution choice.
    ChoiceProp type = new ChoiceProp("sourcetype", "#Source type", "mesh", 
                                     new String[] {"mesh", "solution" }, new String[] {"mesh", "solution" });
    type.annotate().immediate().hideTitle().setWidgetType(IAnnotation.WidgetType.HIDDEN);
    
    type.registerProp("solution", SolverPropUtil.solutionChoice(null));
          
    // Adaptation type
    ChoiceProp method = new ChoiceProp("exprtype", "Type_of_expression", "error", 
                                     takeFirst(sdim == 1 ? 2 : 3, "error", "size", "metric"),
                                     takeFirst(sdim == 1 ? 2 : 3, "Error_indicator", 
                                     "Absolute_size", "Anisotropic_metric"));
    
    // Error indicator
    List<Property> errorIndic = SolverPropUtil.errorIndicatorProps(feature, true);
    
    // Maximum number of refinements
    Property refine = new DoubleProp("maxrefinement", "Maximum_number_of_refinements", 
                                      (sdim >= 2 ? 5d : 16d), new MinDoubleCheck(0d));
    
    // Element selection
    final ChoiceProp selection = new ChoiceProp("elselect", "Element_selection", "globalmin", 
                                                new String[] { "globalmin", "worst", "elements" }, 
                                                new String[] { "Rough_global_minimum", 
                                                               "Fraction_of_worst_error", 
                                                               "Fraction_of_elements" });

    // Each element-selection mode shows its own parameters. The rough global minimum gets a growth
    // factor of 1.7 and error orders defaulting to "1". The other two modes get a fraction of 0.5.
    Property worstPar = new DoubleProp("globalminpar", "Element_count_growth_factor", 1.7);
    Property horder = new VectorProp("horder", "Error_orders", "1");
    Property wtspar = new DoubleProp("worstpar", "Element_fraction", 0.5);
    Property eltspar = new DoubleProp("elementspar", "Element_fraction", 0.5);

    selection.registerProp("globalmin", worstPar);
    selection.registerProp("globalmin", horder);
    selection.registerProp("worst", wtspar);
    selection.registerProp("elements", eltspar);
    
    // Size expression
    IUnitConverter un = null;
    if (feature != null) {
        // Without a feature the converter stays null and is passed as null to the unknown-variable
        // check.
        un = feature.getModel().modelNode(feature.model()).getStoredConverter();
    }    
    // The default check runs first, then the unknown-variable check for length in the feature's
    // context.
    CheckList checks = new CheckList(new PropCheck[] { CoreCheckFactory.defaultCheck(), 
                                     ModelInternalUtil.unknownVarCheck(feature,
                                                                       PhysicalQuantityID.LENGTH.dimension(),
                                                                       un) 
                                                                     });
    Property sizeExpr = new ExpressionProp("sizeexpr", "Size_expression", "1", checks);
    sizeExpr.annotate().setExpressionInfo(new ExpressionEdimInfo(feature));
    
    // Anisotropic metric
    Property sizeMet = null;
    ChoiceProp adaptMeth = null;
    
    // The metric and the adaptation method are built only for sdim 2 or more. For smaller sdim
    // both stay null, and the refinement count is registered directly instead.
    if (sdim >= 2) {
      // Falls back to NoPropCheck without a feature. Otherwise it uses a unit check from the
      // feature's converter, switched to lenient mode.
      PropCheck check = NoPropCheck.create();
      if (feature != null) {
        check = new UnitCheck(feature.getConverter(), feature);
        ((UnitCheck) check).setCheckRule(UnitCheck.CheckRule.LENIENT);
      }
      
      // Cuts the 3×3 template with "1/h" on the diagonal down to sdim rows and columns, so sdim 2
      // gives {{"1/h","0"},{"0","1/h"}}.
      sizeMet = new MatrixProp("metric", "Size_field_metric", takeFirst(sdim, takeFirst(sdim, "1/h", "0", "0"), 
                                                                             takeFirst(sdim, "0", "1/h", "0"), 
                                                                             takeFirst(sdim, "0", "0", "1/h")), 
                                                              check);
      // Works on a copy of the current matrix and copies each entry above the diagonal to its
      // mirror below, so {{a,b},{c,d}} becomes {{a,b},{b,d}}. A null row is skipped when it would
      // be the source row.
      sizeMet.addSideEffect(new SideEffect() {
        
        public void activate(Property prop) {
          // copy mat
          String[][] mat = FlStringUtil.copy(prop.getStringMatrix());
          
          boolean updated = false;
          
          final int nRow = mat.length;
          for (int nc = 0; nc < nRow; ++nc) {
            // skip missing rows
            if (mat[nc] == null)
              continue;
            // force a symmetric tensor            
            for (int nr = nc + 1; nr < nRow; ++nr) {
              if (!FlStringUtil.equals(mat[nr][nc], mat[nc][nr])) {
                mat[nr][nc] = mat[nc][nr];
                updated = true;
              }
            }
          }
          
          // only update when something changed
          if (updated) {
            // If this set call fires the side effect again, the second pass finds the matrix
            // already symmetric and makes no further set.
            prop.set(mat);
          }
        }
      });
      PropAnnotationInfo.TableInfo matinfoExpr = new PropAnnotationInfo.TableInfo(new String[0]);
      // cells below the diagonal mirror the upper triangle and can't be edited
      matinfoExpr.setCellDisabledCondition(new PropAnnotationInfo.TableInfo.CellDisabledCondition() {

        // row > col marks the lower triangle, so diagonal cells stay editable.
        public boolean isCellDisabled(int row, int col, 
                                      TableCell ce) {
          if (row > col)
            return true;
          return false;
        }
      });
      sizeMet.annotate().setTableInfo(matinfoExpr);
      sizeMet.annotate().setWidgetType(IAnnotation.WidgetType.MATRIX);
    
      if (sdim >= 2) {
        // The default is "longest". General modification adds the coarsening toggle, and all three
        // branches show the same refine property object.
        adaptMeth = new ChoiceProp("method", "Adaptation_method", "longest", 
                                                new PropChoices(new String[] { "modify", "regular", "longest" },
                                                                new String[] { "General_modification", "Regular_refinement",
                                                                               "Longest_edge_refinement" }));
      
        // Coarsening is on by default and exposes a maximum factor bounded below by 1 with a
        // default of 5.
        ChoiceProp coarsening = new ToggleChoiceProp("allowcoarsening", "Allow_coarsening", true);
        coarsening.registerProp("on", new DoubleProp("maxcoarsening", "Maximum_coarsening_factor", 5d, 
                                                     new MinDoubleCheck(1d)));
        adaptMeth.registerProp("modify", refine);
        adaptMeth.registerProp("modify", coarsening);
        adaptMeth.registerProp("longest", refine);
        adaptMeth.registerProp("regular", refine);
      }
    
    } 
    
    sizeExpr.annotate().setExpressionInfo(new ExpressionEdimInfo(feature));
    
    // Registration
    
    method.registerProp("error", errorIndic.get(0));
    // Uses the first two properties from SolverPropUtil.errorIndicatorProps, so that list must
    // hold at least two entries.
    method.registerProp("error", errorIndic.get(1));
    // The error branch gets the adaptation method for sdim 2 or more and the plain refinement
    // count for sdim 1. For sdim 0 or less it gets neither.
    if (sdim >= 2) {
      method.registerProp("error", adaptMeth);
    } else if (sdim == 1) {
      method.registerProp("error", refine);
    }
    method.registerProp("error", selection);
    method.registerProp("size", sizeExpr);
    if (sdim >= 2) {
      method.registerProp("metric", sizeMet);
    }
    // The size branch gets the adaptation method for sdim 2 or more and otherwise the refinement
    // count, including for sdim below 1.
    if (sdim >= 2)
      method.registerProp("size", adaptMeth);
    else
      method.registerProp("size", refine);
    
    // The solution reference sits at top level, while the expression-type choice is registered
    // under both source types, so one set of expression settings serves mesh and solution sources.
    props.registerProp(solution);
    type.registerProp("mesh", method);
    type.registerProp("solution", method);
    
    // The reevaluate action and its update condition appear only under the "mesh" source type.
    registerReevaluateAction(feature, type, "mesh");
    props.registerProp(type);

    // Hidden integer counter with a default of 0, registered last in props.
    Property solUp = new IntProp("solupdatenum", "Solution update number", 0);
    solUp.annotate().hidden();
    props.registerProp(solUp);

  }
  
  /**
   * Returns a new array holding the first n arguments. For example, takeFirst(2, "error", "size",
   * "metric") gives {"error", "size"}, and the metric builder uses it to cut rows and columns down
   * to sdim.
   */
  private static <T> T[] takeFirst(int n, T ... arr) {
    return Arrays.copyOfRange(arr, 0, n);
  }

  /**
   * Builds the "evaltype" choice for a size field evaluated on a grid, a solution or an initial
   * expression, each branch with its own sub-properties. It then adds a growth-rate limit and a
   * hidden update counter to props.
   */
  public static void registerEvaluationProps(final MeshFeature feature, IUnitConverter un, int sdim, 
                                             PropSet props) {
    // main source choice
    ChoiceProp evaltype = new ChoiceProp("evaltype", "Evaluate_on", "grid",
                                         new String[] { "grid", "solution", "initialexpression" }, 
                                         new String[] { "Grid",  "Solution", "Initial_expression" });
    
    // grid
    final ChoiceProp gridTypeChoice = new ChoiceProp("gridtype", "Grid_type", "cellresolution", 
                                               new String[] { "cellresolution", "cellsize" }, 
                                               new String[] { "Resolution", "Cell_size" });
    
    // Cells per dimension range from 1 to 200 when sdim is 3 and from 1 to 1000 otherwise, with a
    // default of 25.
    IntProp numcell = new IntProp("numcell", "Number_of_cells_per_dimension", 25, 
                                  new IntRangeCheck(1, sdim == 3 ? 200 : 1000));
    gridTypeChoice.registerProp("cellresolution", numcell);
    
    CheckList checks = new CheckList();
    checks.add(new MinValueCheck(0d));
    checks.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), un, feature));
    gridTypeChoice.registerProp("cellsize", new DoubleProp("cellsize", "Side_length", 1d, checks));
    
    // The size expression must be non-empty and pass the unknown-variable check for length. Its
    // converter stays null without a feature.
    CheckList sizeexprChecks = new CheckList();
    sizeexprChecks.add(new CoreCheckFactory.NonEmptyCheck());
    IUnitConverter converter = null;
    if (feature != null) {
      converter = feature.getModel().modelNode(feature.model()).getStoredConverter();
    }
    sizeexprChecks.add(ModelInternalUtil.unknownVarCheck(feature, PhysicalQuantityID.LENGTH.dimension(), converter));  
    Property sizeexpr = new ExpressionProp("sizeexpr", "Size_expression", "1", sizeexprChecks);
    sizeexpr.annotate().setExpressionInfo(new ExpressionEdimInfo(feature));
    // The same sizeexpr object is registered under "grid", under "initialexpression" and, through
    // the expression-type choice, under "solution".
    evaltype.registerProp("grid", sizeexpr);
    evaltype.registerProp("grid", gridTypeChoice);
    
    // solution
    
    String[] defValues = new String[] { "none" };
    String[] labels = new String[] { "None[solution]" };
    StringProp solProp = new StringProp("solution", "Solution", "none", new PropChoices(defValues, labels));
    final ReferenceChoiceProp solution = new ReferenceChoiceProp(solProp);
    boolean defaultFlag = false;
    if (feature != null) {
        // Built like the solution target in registerErrorEstimateProps, except that the fifth
        // argument is true here.
        SolverReferenceTarget targetref = new SolverReferenceTarget(feature, feature.getModel().sol(), 
                                                               "none", true, true, null, defaultFlag);
        ReferenceProperty solutionref = new ReferenceProperty("solution", "Solution", targetref);
        solution.annotate().setDisplayObjectProvider(new PropAnnotationInfo.DisplayObjectProvider() {
          
          // Returns a label for the chosen solver sequence, or null while the stored value is
          // "none".
          public Object getDisplayObject() {
              if (!"none".equals(feature.getString("solution"))) {
                SolverSequence ssol = (SolverSequence)feature.getPropertyReference("solution");
                
                return SolverLabelUtil.labelFor(feature.getModel(), ssol);
              }
              return null;
          }
        });
        solution.setReference(solutionref);
    }
    
    ChoiceProp solutionChoice = SolverPropUtil.solutionChoice(null);

    evaltype.registerProp("solution", solution);
    evaltype.registerProp("solution", solutionChoice);
    
    // adaptation type
    ChoiceProp method = new ChoiceProp("exprtype", "Type_of_expression", "error", 
                                       new String[] { "error", "size" }, 
                                       new String[] { "Error_indicator", "Absolute_size" });

    // error indicator
    List<Property> errorIndic = SolverPropUtil.errorIndicatorProps(feature, true);

    // element selection
    Property horder = new VectorProp("horder", "Error_orders", "0");
    // Offers the same selection modes as registerErrorEstimateProps, but the error orders declared
    // just above default to "0" instead of "1".
    ChoiceProp selection = new ChoiceProp("elselect", "Element_selection", "globalmin", 
                                                new String[] { "globalmin", "worst", "elements" }, 
                                                new String[] { "Rough_global_minimum", 
                                                               "Fraction_of_worst_error", 
                                                               "Fraction_of_elements" });
    
    
    Property worstPar = new DoubleProp("globalminpar", "Element_count_growth_factor", 1.7);
    Property wtspar = new DoubleProp("worstpar", "Element_fraction", 0.5);
    Property eltspar = new DoubleProp("elementspar", "Element_fraction", 0.5);
    
    selection.registerProp("globalmin", worstPar);
    selection.registerProp("globalmin", horder);
    selection.registerProp("worst", wtspar);
    selection.registerProp("elements", eltspar);
    
    // registration
    method.registerProp("error", errorIndic.get(0));
    method.registerProp("error", errorIndic.get(1));
    method.registerProp("error", selection);
    method.registerProp("size", sizeexpr);
    
    evaltype.registerProp("solution", method);
    
    // The mesh reference for the initial expression defaults to "auto". Its check receives the
    // feature's sequence (or null), sdim and "auto".
    defValues = new String[] { "auto" };
    labels = new String[] { "Automatic" };
    StringProp meshProp = new StringProp("mesh", "Mesh", "auto", new PropChoices(defValues, labels));

    final ReferenceChoiceProp meshChoice = new ReferenceChoiceProp(meshProp);
    EntityReferenceCheck check = new EntityReferenceCheck(feature, feature != null ? feature.getSequence() : null, 
                                                          true, sdim, "auto");
    meshChoice.setReference(new ReferenceProperty("mesh", "Mesh", check));

    evaltype.registerProp("initialexpression", meshChoice);
    
    // study step
    StringProp studyStepProp = new StringProp("studystep", "Study_step", "none", 
                                              new PropChoices(new String[] { "none" }, new String[] { "None" }));
    // The study-step reference defaults to "none" and receives a null model when there is no
    // feature.
    StudyStepReference studyStep = new StudyStepReference(feature != null ? feature.getModel() : null, 
                                                 feature, "none");
    ReferenceProperty studyStepRef = new ReferenceProperty("studystep", "Study_step", studyStep);
    final ReferenceChoiceProp studyStepChoice = new ReferenceChoiceProp(studyStepProp);
    studyStepChoice.setReference(studyStepRef);
    evaltype.registerProp("initialexpression", studyStepChoice);
    
    evaltype.registerProp("initialexpression", sizeexpr);
    
    // The reevaluate action and update condition are offered only with the initial-expression
    // source.
    registerReevaluateAction(feature, evaltype, "initialexpression");
    
    props.registerProp(evaltype);

    // The size-field growth rate is bounded below by 1 and defaults to 1.4. It is registered
    // outside evaltype, so it is shown for every source.
    MinDoubleCheck hmeshgradcheck = new MinDoubleCheck(1d);
    DoubleProp hmeshgrad = new DoubleProp("hmeshgrad", "Maximum_size_field_growth_rate", 1.4, 
                                          hmeshgradcheck);
    props.registerProp(hmeshgrad);

    Property solUp = new IntProp("solupdatenum", "Solution update number", 0);
    solUp.annotate().hidden();
    props.registerProp(solUp);

  }

  /**
   * Adds an action property and a parameter-change condition under the given choice value. The
   * action supplies its identifier, the name "Reevaluate_with_updated_model" and the default undo
   * type. The condition defaults to 0, is validated by a GlobalParameterCheck built on the
   * feature, and sits under the "External_changes" section title.
   */
  private static void registerReevaluateAction(final MeshFeature feature, ChoiceProp evaltype, String cond) {
    ActionProp act = new ActionProp("reevaluate", new PropAction[] { new PropAction() {
      
      @Override
      public void activate(Property prop) { }
      
      public UndoType getUndoType(PropValueContext ctx) {
        return UndoType.DEFAULT;
      }
      
      public String getActionName(PropValueContext ctx) {
        return "Reevaluate_with_updated_model";
      }

      public void action(PropValueContext ctx) { }
    } });
    act.annotate().setActionId("reevaluate_with_updated_model");
    GlobalParameterCheck check = new GlobalParameterCheck(feature);
    
    DoubleProp reval = new DoubleProp("updatecondition", "Update_when_parameter_is_changed", 0, check);
    act.annotate().setSectionTitle("External_changes");
    evaltype.registerProp(cond, act);
    evaltype.registerProp(cond, reval);
  }
  
  /**
   * Without a feature, v is taken as degrees, so 1 becomes π/180 ≈ 0.01745. Otherwise the
   * feature's geometry sequence converts v from its own angle unit.
   */
  private static double toRadians(MeshFeature feature, double v) {
    if (feature == null)
      return v * Math.PI / 180d;
    else
      return sequenceOf(feature).getRadians(v);
  }
  
  /**
   * Returns null without a feature, so the unit checks built with it then receive a null
   * converter.
   */
  private static IUnitConverter angleConverterOf(MeshFeature feature) {
    if (feature == null)
      return null;
    return sequenceOf(feature).getAngleUnitConverter();
  }
  
  /**
   * Returns a mesh smoothing property object for the provided property name.
   */
  public static Property createSmoothingProperty(MeshFeature feature, int sdim, String propName) {
    Property prop = null;
    if (propName.equals("smoothtransition")) {
      ChoiceProp shell = new ToggleChoiceProp(propName, "Smooth_transition_to_interior_mesh", "on",
                                              new ManyToOneEffect(feature, propName));
      // Transition smoothing defaults to 8 iterations for sdim 2 and 4 otherwise, with a depth of
      // 16 or 6. Both values are bounded below by 1.
      shell.registerProp("on", new ScalarIntProp(true, "smoothmaxiter", "Number_of_iterations",
                                             sdim == 2 ? 8 : 4, new MinIntCheck(1)));
      shell.registerProp("on", new ScalarIntProp(true, "smoothmaxdepth", "Maximum_element_depth_to_process",
                                             sdim == 2 ? 16 : 6, new MinIntCheck(1)));
      prop = shell;
      
    } else if (propName.equals("smoothcontrol")) {
      ChoiceProp points = new ToggleChoiceProp(propName, "Smooth_across_removed_control_entities", "on",
                                               new ManyToOneEffect(feature, propName));

      // Control-entity smoothing uses the same iteration defaults, but its depth default is 8 for
      // sdim 2 and 4 otherwise.
      points.registerProp("on", new ScalarIntProp(true, "smoothmaxiter", "Number_of_iterations", 
                                                  sdim == 2 ? 8 : 4, new MinIntCheck(1)));
      points.registerProp("on", new ScalarIntProp(true, "smoothmaxdepth", 
                                                  "Maximum_element_depth_to_process",
                                                  sdim == 2 ? 8 : 4, new MinIntCheck(1)));
      prop = points;
    }
    return prop;
  }
  
  /**
   * Returns an import property object for the provided property name.
   */
  public static Property createImportProperty(String propName, final MeshFeature feature, 
                                              final MeshImport mi, final int importType) {
    // "source" is the composite entry point: it calls this method again for filename, enrichmesh,
    // linearelem, sequence, filterdataset, elemsplit and materialsplit. mi is attached as a side
    // effect on the file name, mesh sequence and data set properties.
    Property prop = null;
    
    if (propName.equals("filename")) {
      StringProp fn = new StringProp("filename", "Filename", "");
      fn.annotate().setBrowseInfo(new PropAnnotationInfo.BrowseInfo("Import_mesh", 
                                                               PropAnnotationInfo.BrowseOperation.OPEN, 
                                                               new PropAnnotationInfo.BrowseInfo.FileTypeProvider() {
        
        // File types are computed when the browser asks, from importType and the feature's current
        // "source" value, so they follow later source changes. This needs a non-null feature at
        // that time.
        public FlFileTypes.Type[] getFileTypes() {
          return MeshImport.getFileTypes(importType, new String[] {feature.getString("source")});
        }
      }, false));
      fn.annotate().setActionId(MeshImport.getActionID());
      fn.addSideEffect(mi);
      prop = fn;
    
    } else if (propName.equals("sequence")) {
        
      String[] defValues = new String[] { "none" };
      String[] labels = new String[] { "None" };
      StringProp meshProp = new StringProp("sequence", "Mesh", "none", new PropChoices(defValues, labels));
      ReferenceChoiceProp meshSeq = new ReferenceChoiceProp(meshProp);
      EntityReferenceCheck check = new EntityReferenceCheck(feature, 
                                                            feature != null ? feature.getSequence() : null, importType);
      meshSeq.setReference(new ReferenceProperty("sequence", "Mesh", check));
      meshSeq.annotate().setActionId(MeshImport.getActionID());
      meshSeq.addSideEffect(mi);
      // The mesh choice is disabled while the selected sequence is a mesh part. The value "none"
      // never disables it.
      meshSeq.annotate().setDisabledCondition(new PropAnnotationInfo.DisabledCondition() {
        @Override
        public boolean isDisabled(int n, PropValueContext ctx) {
          String meshSeqName = feature.getString("sequence");
          
          if (!meshSeqName.equals("none") && feature.getModel().mesh(meshSeqName).isMeshPart())
            return true;
          
          return false;
        }
      });
      prop = meshSeq;
      
    } else if (propName.equals("filterdataset")) {
      
      String[] defValues = new String[] { "none" };
      String[] labels = new String[] { "None" };
      StringProp filterProp = new StringProp("filterdataset", "Data_set", "none", 
                                             new PropChoices(defValues, labels));
      final ReferenceChoiceProp filter = new ReferenceChoiceProp(filterProp);
      
      if (feature != null) {
        // The data set reference is built only when a feature exists. Without one, filter has no
        // reference, side effect, action id or disabled condition.
        ReferencePropCheck specPropCheck = new ReferencePropCheck(feature, (ModelEntityList) feature.getModel().result().dataset()) {
  
          public String[] describeValid() {
            return new String[] { "Invalid_property_value"};
          }
  
          public ModelEntity resolveEntity(String tag) {
            return resolveEntityList().get(tag);
          }
  
          // When a referenced data set is removed, the property is reset to "none" unless the
          // feature is still initializing.
          public void handleRemove(PropFeature feature, String propName) {
            if (!feature.isInitializing())
              feature.set(propName, "none");
          }
          
          // Offers, by tag and in model order, only those data sets whose operation description
          // equals the FILTER data set operation.
          @Override
          public String[] getAllowedValues() {
            List<String> values = new ArrayList<String>();
            for (PropFeature filter : owner.getModel().result().dataset()) {
              if (filter.getOperation().getDescription().equals(DatasetOperationID.FILTER.toString())) {
                values.add(filter.tag());
              }
            }
              
            return values.toArray(new String[values.size()]);
          }
          
        };
        
        filter.setReference(new ReferenceProperty("filterdataset","Dataset",specPropCheck));
        filter.annotate().setActionId(MeshImport.getActionID());
        filter.addSideEffect(mi);
        filter.annotate().setDisabledCondition(new PropAnnotationInfo.DisabledCondition() {
          public boolean isDisabled(int n, PropValueContext ctx) {
            return feature.getString("filterdataset").equals("none");
          }
        });
      }
      prop = filter;
      
    } else if (propName.equals("elemsplit")) {
      prop = new BooleanProp(propName, "Partition_according_to_element_type", false);
      
    } else if (propName.equals("materialsplit")) {
      ChoiceProp materialSplit = new ToggleChoiceProp(propName, "Partition_according_to_material_data", 
                                                      "on", new ManyToOneEffect(feature, propName));
      materialSplit.registerProp("on", new BooleanProp("selcreation", "Create_selections", true));
      materialSplit.registerProp("on", new BooleanProp("allowshellpartition", 
                                                       "Allow_partitioning_of_shells", true));
      prop = materialSplit;
      
    } else if (propName.equals("linearelem")) {
      prop = new BooleanProp(propName, "Import_as_linear_elements", false);
      
    } else if (propName.equals("source")) {
      
      // enrich property
      BooleanProp enrichProp = new BooleanProp("enrich", "Enrich_mesh", true);
      // The enrich flag is hidden, defaults to true and is shared by several source branches
      // below.
      enrichProp.annotate().hidden();
    
      StringProp fileName = (StringProp) createImportProperty("filename", feature, mi, importType);
      
      // enrichmesh comes from createFacePartitionProps with importType as sdim, so it is null
      // unless importType is 2 or 3. The null tests below guard the branches that also run for
      // other types.
      Property enrichMesh = createImportProperty("enrichmesh", feature, mi, importType);
      
      ImportSourceProperty importSource = new ImportSourceProperty(mi, importType);
      
      // "selection" serves the native and data set sources and "selectionstl" serves STL. Both
      // update immediately and carry their own ImportSelectionSideEffect.
      BooleanProp importSelections = new BooleanProp("selection", "Import_selections", true);
      importSelections.annotate().immediate();
      importSelections.addSideEffect(new ImportSelectionSideEffect(feature, mi));
      
      BooleanProp importSelectionsStl = new BooleanProp("selectionstl", "Create_selections", true);
      importSelectionsStl.annotate().immediate();
      importSelectionsStl.addSideEffect(new ImportSelectionSideEffect(feature, mi));
      
      // Hidden, immediate counter that is kept out of undo and shared by several source branches.
      Property updateNum = new IntProp("importupdatenum", "Import update number", 0);
      updateNum.annotate().immediate().noUndo();
      updateNum.annotate().hidden();
      
      // Source keys come from mi.allowedSources, with labels from mi.toFeatureNames, and
      // importSource is passed as the final argument. The overridden many-to-one effect filters
      // which changes reach the default handling.
      final ChoiceProp sourceProp = new ChoiceProp(propName, "Source[import]", "file", mi.allowedSources, mi.toFeatureNames(mi.allowedSources), 
                                                   new ManyToOneEffect(feature, propName) {
                                                     @Override
                                                     public void activate(final Property p) {
                                                       // ignore changes that leave the sequence or data set unset
                                                       if (p.getName().equals("sequence")
                                                       	   && this.feature.getString("sequence").equals("none"))
                                                    	   return;
                                                       
                                                       if (p.getName().equals("filterdataset")
                                                          	   && this.feature.getString("filterdataset").equals("none"))
                                                           return;
                                                       
                                                       // Every other change, including a sequence or data
                                                       // set set to a real tag, goes on to the default
                                                       // many-to-one handling.
                                                       super.activate(p);
                                                     }
                                                   },
                                                   importSource);
      // For import type 3, the detect-faces and detect-edges groups are refreshed whenever the
      // source changes.
      if (importType == 3) {
        addDetectGroupSideEffect(feature, sourceProp);
      }
      
      Property linearElem = createImportProperty("linearelem", feature, mi, importType);
      
      // The same fileName object is registered under each file-based source below.
      sourceProp.registerProp("file", fileName);
      
      // native
      
      sourceProp.registerProp("native", fileName);
      sourceProp.registerProp("native", importSelections);
      // Linear-element import is offered for native sources only with import types 2 and 3.
      if (importType == 3 || importType == 2)
        sourceProp.registerProp("native", linearElem);
      sourceProp.registerProp("native", updateNum);
      if (enrichMesh != null)
        sourceProp.registerProp("native", enrichMesh);
      sourceProp.registerProp("native", enrichProp);
      
      // sequence
      
      Property seqSel = createImportProperty("sequence", feature, mi, importType);
      // Gives importSource the check at index 1 of the sequence property's check list, so getCheck
      // must return a CheckList with at least two entries.
      importSource.sequenceProp = ((CheckList) seqSel.getCheck()).getChecks()[1];
      sourceProp.registerProp("sequence", seqSel);
      
      // filter
      
      Property filterSel = createImportProperty("filterdataset", feature, mi, importType);
      sourceProp.registerProp("filterdataset", filterSel);
      // The data set reference is attached only for a non-null feature, so index 1 is read only
      // when the list holds more than one check. Otherwise filterProp keeps its previous value.
      if (((CheckList) filterSel.getCheck()).getChecks().length > 1)
        importSource.filterProp = ((CheckList) filterSel.getCheck()).getChecks()[1];
      sourceProp.registerProp("filterdataset", importSelections);
      if (importType == 3) {
        sourceProp.registerProp("filterdataset", new BooleanProp("domelemdataset", 
                                                                 "Import_domain_elements", false));
      }
      if (enrichMesh != null)
        sourceProp.registerProp("filterdataset", enrichMesh);
      sourceProp.registerProp("filterdataset", updateNum);
      
      // NASTRAN and sectionwise format properties
      if (importType == 3 || importType == 2) {
        // elemsplit is hidden but still registered. Inside this branch importType is 2 or 3, so
        // enrichMesh is non-null.
        Property elemsplit = createImportProperty("elemsplit", feature, mi, importType);
        elemsplit.annotate().hidden();
        Property materialSplit = createImportProperty("materialsplit", feature, mi, importType);
        
        sourceProp.registerProp("nastran", fileName);
        
        // Data to import defaults to both mesh and materials.
        String[] defsData = new String[] { "all", "mesh" };
        String[] labels2 = new String[] { "Mesh_and_materials", "Only_mesh" };
        StringProp dataProp = new StringProp("data", "Data_to_import", "all", 
                                      new PropChoices(defsData, labels2));
        sourceProp.registerProp("nastran", dataProp);
        
        sourceProp.registerProp("nastran", materialSplit);
        sourceProp.registerProp("nastran", elemsplit);
        sourceProp.registerProp("nastran", linearElem);
        sourceProp.registerProp("nastran", enrichMesh);
        sourceProp.registerProp("nastran", enrichProp);
        sourceProp.registerProp("nastran", updateNum);
        sourceProp.registerProp("sectionwise", fileName);
        sourceProp.registerProp("sectionwise", enrichMesh);
        sourceProp.registerProp("sectionwise", enrichProp);
      }

      // STL-specific properties

      if (importType == 3) {
       sourceProp.registerProp("stl", fileName);
       sourceProp.registerProp("stl", importSelectionsStl);
       sourceProp.registerProp("stl", enrichMesh);
       // The STL repair tolerance is automatic, relative (checked against 0 and 1) or absolute
       // (bounded below by zero). Both numeric defaults are 1e-8.
       ChoiceProp repairTolProp = new ChoiceProp("stltoltype", "Repair_tolerance", "auto",
                                             new String[] { "auto", "relative", "absolute" },
                                             new String[] { "Automatic", "Relative", "Absolute" });

       repairTolProp.registerProp("relative", new DoubleProp("stltolrel",
                                                             "Relative_tolerance", 1e-8,
                                                             new InclusiveRangeCheck(0, true,
                                                                                     1, false)));

       repairTolProp.registerProp("absolute", new DoubleProp("stltolabs",
                                                             "Absolute_tolerance", 1e-8,
                                                             new MinValueCheck(0)));
       sourceProp.registerProp("stl", repairTolProp);
       sourceProp.registerProp("stl", enrichProp);
       sourceProp.registerProp("stl", updateNum);

       // PLY-specific properties
       sourceProp.registerProp("ply", fileName);
       sourceProp.registerProp("ply", enrichMesh);
       sourceProp.registerProp("ply", enrichProp);
       
       // VRML-specific properties
       sourceProp.registerProp("vrml", fileName);
       sourceProp.registerProp("vrml", enrichMesh);
       sourceProp.registerProp("vrml", enrichProp);
       
       // 3MF-specific properties
       sourceProp.registerProp("3mf", fileName);
       sourceProp.registerProp("3mf", enrichMesh);
       sourceProp.registerProp("3mf", enrichProp);
      }
      
      // keep the sequence and data set choices mutually exclusive with the
      // other sources
      sourceProp.addSideEffect(new SideEffect() {
        @Override
        public void activate(Property t) {
          
          // When "sequence" is the source and still "none", mi.isEntityType("sequence") is called.
          // For any other source, a set sequence is reset to "none" and the changed property's
          // value is then written back to the feature. The data set block below follows the same
          // pattern.
          if (feature.getString("source").equals("sequence")) {
            if (feature.getString("sequence").equals("none"))
              mi.isEntityType("sequence");
          } else {
            if (!feature.getString("sequence").equals("none")) {
              feature.set("sequence", "none");
              feature.set(t.getName(), t.getString());
            }
          }
          
          if (feature.getString("source").equals("filterdataset")) {
            if (feature.getString("filterdataset").equals("none"))
              mi.isEntityType("filterdataset");
          } else {
            if (!feature.getString("filterdataset").equals("none")) {
              feature.set("filterdataset", "none");
              feature.set(t.getName(), t.getString());
            }
          }
        }
      });
      
      prop = sourceProp;
      
    } else if (propName.equals("enrichmesh")) {
      prop = createFacePartitionProps(false, feature, importType);
    }
    
    return prop;
  }

  /**
   * Validates the boundary partitioning value. All four VALUES are valid, but "manual" is offered
   * only when there is no feature, no stored value, or "manual" has been seen. manualSeen never
   * resets, so once a stored "manual" is seen the option stays listed for this check instance.
   */
  public static class FacePartitionCheck extends PropCheck implements AllowedValuesProvider {
   
    private PropFeature feature;
    private boolean manualSeen = false;
        
    /**
     * VALUES and DESCRIPTIONS are parallel arrays, and "manual" carries the label
     * Feature_detection.
     */
    static final String[]  VALUES = {"auto", "minimal", "manual", "detectfaces"};
    static final String[]  DESCRIPTIONS = {"Automatic", "Minimal", "Feature_detection", "Detect_boundaries"};

    public String[] describeValid() {
      return VALUES;
    }

    public boolean isValid(String o) {
      if (!FlStringUtil.contains(VALUES, o))
        return false;
      return true;
    }

    @Override
    public String[] getAllowedValues() {
      if (usesAutoPartition())
        return VALUES;

    	// Same order as VALUES with "manual" removed, and the descriptions below drop the matching
    	// label.
    	return new String[] {"auto", "minimal", "detectfaces"};
    }
    
    public String[] getDescriptions() {
      if (usesAutoPartition())
        return DESCRIPTIONS;
      
      return new String[] {"Automatic", "Minimal", "Detect_boundaries"};
    }

    public String[] getAllPossibleAllowedValues(){
        return VALUES;
    }


    /**
     * Returns true when the feature is null, as it is until createFacePartitionProps assigns it,
     * or when facepartition has no value. Short-circuiting means updateManualFlag runs only when a
     * value exists.
     */
    private boolean usesAutoPartition() {
      if (feature == null || !feature.hasPropValue("facepartition") || updateManualFlag())
        return true;
      
      return false;
    }
    
    /**
     * ORs the current value into manualSeen, so the flag never goes back to false.
     */
    private boolean updateManualFlag() {
      manualSeen = manualSeen || feature.getString("facepartition").equals("manual");
      return manualSeen;
    }
    
  }
  
  /**
   * include3D takes precedence and yields a manual/auto choice without the custom check. Otherwise
   * sdim 3 adds FacePartitionCheck and the detect-group side effect, sdim 2 gives a three-value
   * choice, and any other sdim returns null.
   */
  public static ChoiceProp createFacePartitionProps(boolean include3D, 
                                                    PropFeature feature, int sdim) {
    ChoiceProp chc = null;
    FacePartitionCheck partPropCheck = null;
    if (include3D) {
        chc = new ChoiceProp("facepartition", "Face_partitioning", "auto",
                             new String[] {"manual", "auto"},
                             new String[]{ "Manual", "Automatic" }, new ManyToOneEffect(feature, "facepartition"));
    } else if (sdim == 3) {
        
        partPropCheck = new FacePartitionCheck();
        chc = new ChoiceProp("facepartition", "Boundary_partitioning", "auto",
                FacePartitionCheck.VALUES, FacePartitionCheck.DESCRIPTIONS, new ManyToOneEffect(feature, "facepartition"), partPropCheck);
        addDetectGroupSideEffect(feature, chc);
    } else if (sdim == 2) {
        chc = new ChoiceProp("facepartition", "Boundary_partitioning", "auto",
                new String[] {"auto", "minimal", "manual"},
                new String[]{ "Automatic", "Minimal", "Manual" },
                new ManyToOneEffect(feature, "facepartition"));
    }
      
    if (chc == null)
      return null;
    
    // Every parameter group below is registered under this value, so all of them appear only for
    // manual partitioning.
    String powerUserMode = "manual";
    
    // basic params
    ChoiceProp basic = new ChoiceProp("basic", "Basic_parameters", "on",
            new String[] { "on" }, new String[]{ "On" });
    // The basic group has a single "on" value, so its two angle properties are always shown under
    // manual partitioning.
    basic.registerProp("on", createDetectionProperty("faceangle", sequenceOfEntity(feature), sdim, include3D));
    basic.registerProp("on", createDetectionProperty("neighangle", sequenceOfEntity(feature), sdim, include3D));
    chc.registerProp(powerUserMode, basic);
    
    // planar in basic
    String planarLabel = (sdim == 3 ? "Detect_planar_faces" : "Detect_straight_edges");
    // The planar toggle label follows sdim. Its area parameter is labelled as a relative area in
    // 3D and as a relative length otherwise.
    ChoiceProp planar = new ToggleChoiceProp("planar", planarLabel, "on");
    planar.registerProp("on", createDetectionProperty("minareaplane", sequenceOfEntity(feature), sdim, include3D));
    planar.registerProp("on", createDetectionProperty("planarangle", sequenceOfEntity(feature), sdim, include3D));
    chc.registerProp(powerUserMode, planar);
    
    // advanced params
    ChoiceProp prop = new ChoiceProp("curvedface", "Advanced_parameters", "auto", 
        new String[] { "manual", "auto" }, new String[]{ "Manual", "Automatic" }, 
                          new ManyToOneEffect(feature, "curvedface"));
    
    prop.registerProp("manual", createDetectionProperty("extrangle", sequenceOfEntity(feature), sdim, include3D));
    prop.registerProp("manual", createDetectionProperty("minareaextr", sequenceOfEntity(feature), sdim, include3D));
    prop.registerProp("manual", createDetectionProperty("facecurv", sequenceOfEntity(feature), sdim, include3D));
    prop.registerProp("manual", createDetectionProperty("minareacurv", sequenceOfEntity(feature), sdim, include3D));
    // Set to "auto" after its manual parameters are registered. Outside 3D this choice and face
    // cleanup are hidden but still registered.
    prop.set("auto");
    
    Property facecleanup = createDetectionProperty("facecleanup", sequenceOfEntity(feature), sdim, include3D);
    if (sdim != 3) {
      prop.annotate().setWidgetType(IAnnotation.WidgetType.HIDDEN);   
      facecleanup.annotate().setWidgetType(IAnnotation.WidgetType.HIDDEN);
    }
    chc.registerProp(powerUserMode, facecleanup);
    chc.registerProp(powerUserMode, prop);
    
    // The check receives its feature only now, after every property is built. Until then it
    // behaves as if there were no feature and offers all four values.
    if (partPropCheck != null)
      partPropCheck.feature = feature;
    
    return chc;
  }
  
  /**
   * On every change of chc, the feature's operation must be a MeshImport. Its showDetectEdgesFaces
   * result switches both detect groups on or off together.
   */
  private static void addDetectGroupSideEffect(final PropFeature feature,
      ChoiceProp chc) {
    chc.addSideEffect(new SideEffect() {
      @Override
      public void activate(Property p) {
        boolean detectPropertiesOn = ((MeshImport) feature.getOperation()).showDetectEdgesFaces();
        if (detectPropertiesOn) {
          feature.set("detect_faces_group", "on");
          feature.set("detect_edges_group", "on");
        } else {
          feature.set("detect_faces_group", "off");
          feature.set("detect_edges_group", "off");
        }
      }
    });
  }
  
  /**
   * The toggle starts on or off according to isSet. Its parameters are built for sdim 3 with is3d
   * false, so their defaults come from the non-3D lookup in MeshImportResult.
   */
  public static ChoiceProp createDetectFacesGroup(PropFeature feature, boolean isSet) {
    String vis = isSet ? "on" : "off";
    ChoiceProp mainToggle = new ToggleChoiceProp("detect_faces_group", "description", vis);
    
    String optionName = "detectfacesparam";
    ChoiceProp parameterChoice = new ChoiceProp(optionName, "Detect faces parameters", 
                                                "on", new String[] { "on" }, new String[]{ "On" });
    parameterChoice.registerProp("on", createDetectionProperty("facemaxangle", sequenceOfEntity(feature), 3, false));
    mainToggle.registerProp("on", parameterChoice);
    
    optionName = "detectfacesplanar";
    ChoiceProp planarChoice = new ToggleChoiceProp(optionName, "Detect_planar_faces", "on");
    planarChoice.registerProp("on", createDetectionProperty("planarfaceminareafraction", sequenceOfEntity(feature), 3, false));
    planarChoice.registerProp("on", createDetectionProperty("planarfacemaxangle", sequenceOfEntity(feature), 3, false));
    planarChoice.registerProp("on", createDetectionProperty("detectadjfillets", sequenceOfEntity(feature), 3, false));
    mainToggle.registerProp("on", planarChoice);
    
    return mainToggle;
  }
  
  /**
   * Four groups hang under the toggle: a maximum angle, planar and straight detection, and a
   * minimum-length type. For that type, "auto" shows nothing while "relative" and "absolute" each
   * show their own parameter.
   */
  public static ChoiceProp createDetectEdgesGroup(PropFeature feature, boolean isSet) {
    String vis = isSet ? "on" : "off";
    ChoiceProp mainToggle = new ToggleChoiceProp("detect_edges_group", "foo_description", vis);
    
    String optionName = "detectedgeparam";
    ChoiceProp choice = new ChoiceProp(optionName, "Detect edges parameters", 
                                                "on", new String[] { "on" }, new String[]{ "On" });
    choice.registerProp("on", createDetectionProperty("edgemaxangle", sequenceOfEntity(feature), 3, false));
    mainToggle.registerProp("on", choice);
    
    optionName = "detectedgesplanar";
    ChoiceProp planarChoice = new ToggleChoiceProp(optionName, "Detect_planar_edges", "on");
    planarChoice.registerProp("on", createDetectionProperty("planaredgeparam", sequenceOfEntity(feature), 3, false));
    mainToggle.registerProp("on", planarChoice);
    
    optionName = "detectedgesstraight";
    ChoiceProp straightChoice = new ToggleChoiceProp(optionName, "Detect_straight_edges", "on");
    straightChoice.registerProp("on", createDetectionProperty("straightedgeparam", sequenceOfEntity(feature), 3, false));
    mainToggle.registerProp("on", straightChoice);
    
    // min edge length choice
    ChoiceProp minChoice = new ChoiceProp("minlengthtype", "Minimum_edge_length", 
                                          "auto", new String[] { "auto", "relative", "absolute" },
                                          new String[] { "Automatic", "Relative", "Absolute" });
    minChoice.registerProp("relative", createDetectionProperty("minrellength", sequenceOfEntity(feature), 3, false));
    minChoice.registerProp("absolute", createDetectionProperty("minabslength", sequenceOfEntity(feature), 3, false));
    mainToggle.registerProp("on", minChoice);
    
    return mainToggle;
  }
  
  /**
   * Returns one toggle table per level, indexed by level, so tables[0] is the lowest and
   * tables[sdim] the highest. Each table has three column properties: editable names in column 0,
   * hidden names from the file in column 1 and hidden tags in column 2.
   */
  public static Property[] createSelectionTables(MeshFeature feature, int sdim) {
    Property[] tables = new Property[sdim+1];
    
    // from the highest dimension down
    for (int i = sdim; i >= 0; --i) {
      String name = GeomSequenceUtil.getLevelLabel(sdim, i);
      ChoiceProp table = new ToggleChoiceProp("seltable_" + name, 
                                              name + " selection table", 
                                              "on");
      PropAnnotationInfo.TableInfo info = new PropAnnotationInfo.TableInfo(new String[] { "Name", "Name_in_file", "" });
      info.fixedRows().hideToolbar().setShowRowNumbers(false).setColumnsEditable(new boolean[] {true, false, false}).fillWidth();
      // The third column is hidden, fixed in width and zero wide. It only carries the tags the
      // side effect below uses to find selections.
      info.setColumnWidths(new int[] {125, 125, 0}).setColumnsResizable(new boolean[] {true, true, false}).setColumnsVisible(new boolean[] {true, true, false});
      final String outselName = "outsel_" + name;
      String label = FlStringUtil.getMeshEntityDescription(sdim, i, true, true);
      PropCheck check = new PropCheck() {
        
        public String[] describeValid() {
          return new String[] { "Duplicated_names_not_allowed", 
                             "Illegal_length_of_array_vector",
                             "Empty_names_are_not_allowed"};
        }
        
        // Rejects duplicate names and empty names. Once the feature is initialized and has file
        // names, it also rejects a length that differs from them. With two file names, {"a"} fails
        // on length and {"a","a"} fails on duplicates.
        public boolean isValid(String[] arr) {
          if (!FlStringUtil.isUnique(arr))
            return false;
          if (feature != null && !feature.isInitializing()) {
            String insel = "insel_" + name;
            int nd = feature.getStringArray(insel).length;
            if (arr.length != nd && nd > 0)
              return false;
          }
          
          for (String e : arr)
            if ("".equals(e))
              return false;
          return true;
        }
        
      };
      MultiChoiceProp outselChc = new MultiChoiceProp(outselName, label, "", check);
      outselChc.annotate().tableColumn();
      outselChc.annotate().setTableInfo(info);
      outselChc.annotate().hideTitle();
      outselChc.addSideEffect(new SideEffect() {
        @Override
        public void activate(Property prop) {
          
          // Update the label of the first matching selection feature
          MeshSelectionFeatureList meshsels = feature.getMeshSelections();
          final String propnm = prop.getName();
          // Takes the last three characters of the property name as the level label, so this
          // relies on labels of exactly three characters after the "outsel_" prefix.
          final String levelLabel = propnm.substring(propnm.length() - 3, propnm.length());
          final String tagname = "tagsel_" + levelLabel;
          String[] names = feature.getStringArray(propnm);
          String[] tags = feature.getStringArray(tagname);
          int ntags = names.length;

          int dim = GeomSequenceUtil.getLevelLabelInv(sdim, levelLabel);
          for (MeshSelectionFeature meshsel : meshsels) {
            if (meshsel.getDimTmp() != dim)
              continue;
            SelectionFeature tab = meshsel.getSelectionFeature();
            if (tab == null)
              continue;
            String tag = meshsel.getTag();
            String name = null;
            // If a tag occurs more than once in tags, the name at its last position wins.
            for (int j = 0; j < ntags; ++j) {
              if (tag.equals(tags[j])) {
                name = names[j];
              }
            }
            // Skips selections without a name entry and those whose label already matches, so only
            // a real rename counts.
            if (name == null || tab.label().equals(name))
              continue;
            
            tab.label(name);
            // Stops after a single rename per change.
            break;
          }
        }
        
      });
      // insel holds the names read from the file and tagsel the matching tags. Both are hidden
      // columns of the same table.
      String inselName = "insel_" + name;
      MultiChoiceProp inselChc = new MultiChoiceProp(inselName, label, "");
      inselChc.annotate().tableColumn();
      inselChc.annotate().hideTitle();
      inselChc.annotate().hidden();
      String tagName = "tagsel_" + name;
      MultiChoiceProp tagselChc = new MultiChoiceProp(tagName, label, "");
      tagselChc.annotate().tableColumn();
      tagselChc.annotate().hideTitle();
      tagselChc.annotate().hidden();
      
      info.setPropertyColumns(outselName, new int[]{0});
      info.setPropertyColumns(inselName, new int[]{1});
      info.setPropertyColumns(tagName, new int[]{2});
      table.registerProp("on", inselChc);
      table.registerProp("on", outselChc);
      table.registerProp("on", tagselChc);
      tables[i] = table;
    }
    
    return tables;
  }
  
  static Property createDetectionProperty(String name, GeomSequence gs, int sdim, boolean is3d) {
    // The default comes from MeshImportResult by name and is3d. For angle properties it is read as
    // degrees and converted by angleString to the geometry's unit. Unknown names return null, and
    // the boolean properties ignore the default.
    final double defaultValue = MeshImportResult.lookupDouble(name, is3d);
    Property prop = null;
    
    if (name.equals("extrangle")) {
      prop = new DoubleProp(name, "Maximum_angle_extruded_plane", angleString(gs, defaultValue),
                            angleCheck(gs, Math.PI*0.5));
      
    } else if (name.equals("faceangle")) {
      // faceangle, facecurv and neighangle call createAngleCheck with outputRad true, which
      // returns only the unit check with no range. The other angles go through angleCheck and get
      // a range from 0 to the given maximum.
      prop = new DoubleProp(name, "Maximum_angle_within_boundary", angleString(gs, defaultValue),
                            createAngleCheck(gs, Math.PI*2, true));
      
    } else if (name.equals("facecleanup")) {
      // Fractional parameters like this one are range-checked between 0 and 1 without a unit
      // check.
      prop = new DoubleProp(name, "Removal_of_small_boundaries", defaultValue, 
                            new RangeCheck(0d, 1d));
      
    } else if (name.equals("facecurv")) {
      prop = new DoubleProp(name, "Maximum_curvature_deviation_in_boundary", 
                            angleString(gs, defaultValue), createAngleCheck(gs, Math.PI, true));
      
    } else if (name.equals("minareacurv")) {
      prop = new DoubleProp(name, "Detect_constant_curvature", defaultValue, 
                            new RangeCheck(0, 1));
      
    } else if (name.equals("minareaextr")) {
      prop = new DoubleProp(name, "Detect_extruded_boundaries", defaultValue, 
                            new RangeCheck(0, 1));
      
    } else if (name.equals("minareaplane")) {
      String minareaplaneLbl = (sdim == 3 ? "Minimum_relative_area" : "Minimum_relative_length");
      prop = new DoubleProp(name, minareaplaneLbl, defaultValue, new RangeCheck(0, 1));
      
    } else if (name.equals("neighangle")) {
      prop = new DoubleProp(name, "Maximum_neighbor_angle", angleString(gs, defaultValue), 
                            createAngleCheck(gs, Math.PI, true));
    } else if (name.equals("planarangle")) {
      prop = new DoubleProp(name, "Maximum_deviation_angle", angleString(gs, defaultValue), 
                            angleCheck(gs, Math.PI));
      
    } else if (name.equals("faceparam")) {
      prop = new BooleanProp(name, "Parameterize_faces", true);
      
    } else if (name.equals("facemaxangle")) {
      prop = new DoubleProp(name, "Maximum_neighbor_angle", angleString(gs, defaultValue), 
                            angleCheck(gs, Math.PI));
      
    } else if (name.equals("planarfacemaxangle")) {
      prop = new DoubleProp(name, "Maximum_deviation_angle", angleString(gs, defaultValue), 
                            angleCheck(gs, Math.PI));
      
    } else if (name.equals("planarfaceminareafraction")) {
      String minareaplaneLbl = (sdim == 3 ? "Minimum_relative_area" : "Minimum_relative_length");
      prop = new DoubleProp(name, minareaplaneLbl, defaultValue, new RangeCheck(0, 1));
      
    } else if (name.equals("detectadjfillets")) {
      prop = new BooleanProp(name, "Detect_adjacent_fillet_faces", true);
      
    } else if (name.equals("edgemaxangle")) {
      prop = new DoubleProp(name, "Maximum_edge_neighbor_angle", angleString(gs, defaultValue), 
                            angleCheck(gs, Math.PI));
      
    } else if (name.equals("straightedgeparam")) {
      prop = new DoubleProp(name, "Detection_parameter", defaultValue, 
                      new RangeCheck(0, 1));
      // Slider from 0 to 1 in steps of 0.01, with the end labels Strict and Tolerant.
      PropAnnotationInfo.SliderInfo label = new PropAnnotationInfo.SliderInfo(0, 1, 0.01, true);
      label.setEndLabels("Strict", "Tolerant");
      prop.annotate().setSliderInfo(label);
      
    } else if (name.equals("planaredgeparam")) {
      prop = new DoubleProp(name, "Detection_parameter", defaultValue, 
                            new RangeCheck(0, 1));
      
      PropAnnotationInfo.SliderInfo label = new PropAnnotationInfo.SliderInfo(0, 1, 0.01, true);
      label.setEndLabels("Strict", "Tolerant");
      prop.annotate().setSliderInfo(label);
      
    } else if (name.equals("minrellength")) {
      prop = new DoubleProp(name, "Minimum_relative_length", defaultValue, 
                            new RangeCheck(0, 1));
      
    } else if (name.equals("minabslength")) {
      CheckList checks = new CheckList();
      // The range is unbounded, so only the length unit check constrains the value. It uses the
      // sequence's unit converter, or null without a sequence.
      checks.add(new RangeCheck(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY));
      checks.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), 
                               (gs != null ? gs.getUnitConverter() : null), gs));
      prop = new DoubleProp(name, "Minimum_absolute_length", defaultValue, checks);
    }
    
    return prop;
  }

  // converts an angle in degrees to the angular unit of the geometry
  private static String angleString(GeomSequence gs, double angle) {
    // Degrees pass unchanged and radians are scaled by π/180, so 90 becomes 1.5707963267948966. A
    // null sequence counts as degrees, and any other unit throws RuntimeException.
    String angleStr = "";
    if (gs == null || gs.getAngularUnit().equals("deg")) {
      angleStr = String.valueOf(angle);
    } else if (gs.getAngularUnit().equals("rad")) {
      angleStr = String.valueOf(angle * Math.PI / 180d);
    } else {
      throw new RuntimeException("Internal geometry unit error.");
    }
    return angleStr;
  }

  public static ReferenceProperty createMeshReference(String name, PropFeature feature, 
                                                      MeshList list, int[] ml, String def) {
    // Passes the list, the ml array, the default tag def and three false flags to
    // MeshReferenceCheck, and always titles the reference "Mesh".
    MeshReferenceCheck check = new MeshReferenceCheck(feature, list, ml, def, false, false, false);
    return new ReferenceProperty(name, "Mesh", check);
  }
  
  /**
   * The given value check runs first, followed by a unit check built from un and the entity
   * without an explicit dimension.
   */
  private static CheckList combineChecks(IUnitConverter un, PropCheck check, ModelEntity feature) {
    CheckList checks = new CheckList();
    checks.add(check);
    checks.add(new UnitCheck(un, feature));
    return checks;
  }
  
  private static PropCheck angleCheck(GeomSequence gs, double max) {
    return createAngleCheck(gs, max, false);
  }
  
  /**
   * With outputRad true, only the plane-angle unit check is returned. Otherwise the result is a
   * CheckList with an AngleRangeCheck from 0 to max followed by that unit check.
   */
  private static PropCheck createAngleCheck(GeomSequence gs, double max, boolean outputRad) {
    UnitCheck uCheck = new UnitCheck(PhysicalQuantityID.PLANEANGLE.dimension(), 
                                     PhysicalQuantityID.PLANEANGLE.fieldName(),
                                     (gs != null ? gs.getAngleUnitConverter() : null), gs);
    if (outputRad)
      return uCheck;
    
    CheckList check = new CheckList();
    check.add(new AngleRangeCheck(0, max, gs));
    check.add(uCheck);
    return check;
  }
  
  /**
   * Length-dimension unit check using the given converter and entity.
   */
  private static UnitCheck lengthCheck(IUnitConverter un, ModelEntity feature) {
    return new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), un, feature);
  }

  /**
   * Mesh sequence reference that defaults to "none", restricted by EntityReferenceCheck with mdim.
   * The result is always named "sequence".
   */
  public static Property createSequenceProperty(String propName, MeshFeature feature, int mdim) {
    
    String[] defValues = new String[] { "none" };
    String[] labels = new String[] { "None" };
    StringProp meshProp = new StringProp("sequence", "Mesh", "none", new PropChoices(defValues, labels));
    final ReferenceChoiceProp meshSeq = new ReferenceChoiceProp(meshProp);
    EntityReferenceCheck check = new EntityReferenceCheck(feature, 
                                                          feature != null ? feature.getSequence() : null,
                                                          true, mdim);
    meshSeq.setReference(new ReferenceProperty("sequence", "Mesh", check));
    return meshSeq;
  }
 
  /**
   * Stored keys for the optimization level. Static initialization runs before any static method,
   * so its position after the methods does not matter.
   */
  final static String[] LEVEL_VALUES = new String[] { "basic", "medium", "high" };
  
  /**
   * Gives expression editors the entity dimension. That is the space dimension of the mesh
   * sequence when the feature's selection is geometric, and the selection's own dimension
   * otherwise. The entity must be a MeshFeature or the cast throws ClassCastException.
   */
  static class ExpressionEdimInfo extends EntityExpressionInfo {
    
    public ExpressionEdimInfo(ModelEntity feature) {
      super(feature);
    }

    public int resolveEdim() {
      MeshFeature mesh = (MeshFeature) getEntity();
      if (mesh.getSelection().isGeom())
        return mesh.getSequence().getSDim();
      
      return mesh.getSelection().getDim();
    }

    public boolean isAddAutoCompleteOnly() {
      return true;
    }

  }

}
