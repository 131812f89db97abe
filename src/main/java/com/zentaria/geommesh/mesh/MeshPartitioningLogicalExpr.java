/*
 * Defines a mesh partitioning operation that selects elements with a logical expression. Before a
 * build, preBuildCheck hashes the axis names, the names of the parameters the expression depends
 * on and their values, and it marks the feature for rebuild when that hash changes.
 * getParameterDependence finds those parameters through splitDependencies. splitDependencies
 * collects symbols recursively through parameter expansions and removes the reserved names that
 * getImportedCacheTag returns. addOptions passes the expression, the names it uses and the
 * parameter name/value pairs to the build, and an event handler rewrites the expression when the
 * coordinate names change.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.core.props.ExprValidation;
import com.zentaria.model.dbimodel.FEATURE_STATUS;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.dbimodel.MeshStatistics;
import com.zentaria.model.dbimodel.Model;
import com.zentaria.model.dbimodel.ModelParam;
import com.zentaria.model.util.EventManagerWrapper;
import com.zentaria.model.util.EventWrapper;
import com.zentaria.model.util.MetaModelUtil;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.constants.ConstantTable;
import com.zentaria.nativeutil.parser.ParseUtil;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.EvalContext;
import com.zentaria.nativeutil.properties.ExpressionChecks;
import com.zentaria.nativeutil.properties.ExpressionProp;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.classes.exprparser.ExprNode;
import com.zentaria.util.classes.exprparser.ExprParser;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;
import com.zentaria.util.methods.StringArrayOps;

import java.util.HashSet;
import java.util.Iterator;

public class MeshPartitioningLogicalExpr extends MeshImportOperation
{
  public MeshPartitioningLogicalExpr(MeshOperationID.ID id)
  {
    super(id, "Logical_expression", new MeshOperation.SelectionSpec(new int[] { 2, 3 }, new int[] { 1, 2, 3 }));
  }
  @Override
  public void initialize(MeshSequence sequence, MeshFeature feature) {
    super.initialize(sequence, feature);
  }
  @Override
  public PropSet createPropSet(MeshFeature meshFeature, IUnitConverter converter, int sDim) {
    this.propSet = new PropSet("meshpartle", "Mesh_partitioning_logicexpression");

    // Expression values pass three checks in order: the general expression checks, the
    // ExprValidation check and a unit check tied to the converter and the feature.
    CheckList checks = new CheckList(new PropCheck[] { ExpressionChecks.create(), new ExprValidation.ExprCheck(), new UnitCheck(converter, meshFeature) });
    Object prop = null;
    // Without a feature, a plain string property with the same key and default is used instead, so
    // there is no reserved-name list and no status update on evaluation.
    if (meshFeature != null)
      prop = new ExpressionProp("expression", "Expression", "1", checks)
      {
        // These reserved names are the same ones that splitDependencies later removes from the
        // dependency list.
        protected String[] getReservedNames() {
          return MeshPartitioningLogicalExpr.this.getImportedCacheTag();
        }

        @Override
        public void evaluate(EvalContext context)
        {
          super.evaluate(context);
          // The edited status is set only for a feature that is already built, and it is skipped
          // while the feature or its model is initializing or reinitializing.
          if ((meshFeature.isBuilt()) && (!meshFeature.isInitializing()) && (!meshFeature.getModel().isReinitializing()) && (!meshFeature.getModel().isClusterReinitializing()))
          {
            meshFeature.setBuildStatusGen(FEATURE_STATUS.EDITED);
            meshFeature.notifyPropertyChanged(null);
          }
        }
      };
    else
      prop = new StringProp("expression", "Expression", "1");
    this.propSet.registerProp((Property)prop);
    prop = new ChoiceProp("condition", "Include_element_if_expression_is_fulfilled_for", "allvertices", new String[] { "allvertices", "somevertex" }, new String[] { "All_vertices", "Some_vertex" });

    this.propSet.registerProp((Property)prop);

    return this.propSet;
  }

  /**
   * Returns two arrays: first the variable names minus the reserved ones, then the function names.
   * A parse error keeps whatever names were found before it. Any function that also appears in
   * modelFunctions throws an FlException, while other functions stay in the second array.
   */
  protected String[][] splitDependencies(String expression, String[] reservedNames, String[] modelFunctions)
  {
    HashSet variables = new HashSet();
    HashSet functions = new HashSet();
    try
    {
      collectVariables(expression, variables, functions);
    }
    catch (FlException e)
    {
      // parse errors are ignored here; the names collected so far are used
    }

    if (functions.size() > 0) {
      for (String str : modelFunctions) {
        if (functions.contains(str)) {
          throw new FlException("Functions_are_not_supported_in_the_expression");
        }
      }
    }
    for (String str : reservedNames)
      variables.remove(str);

    return new String[][] { (String[])variables.toArray(new String[0]), (String[])functions.toArray(new String[0]) };
  }

  private void collectVariables(String expression, HashSet<String> variables, HashSet<String> functions)
  {
    Model model = this.feature.getModel();
    ModelParam params = model.param();

    // getSymbols returns the variables in its first array and the functions in its second.
    String[][] symbols = ParseUtil.getSymbols(expression);

    for (String str : symbols[0]) {
      variables.add(str);

      // parameters are expanded so that their own dependencies are collected too
      if (params.hasVariable(str)) {
        // If a parameter's expanded text refers to another parameter b, then b is collected too,
        // through this recursive call.
        collectVariables(params.getExpanded(str), variables, functions);
      }
    }

    for (String str : symbols[1]) {
      functions.add(str);
    }
  }
  @Override
  protected void addOptions(GeomBuildOptions options) {
    options.set("coordnames", getAxisNames());
    options.set("condition", this.feature.getString("condition"));
    String expression = this.feature.getString("expression");
    options.set("expression", expression);

    // The expression is parsed again here to gather every name it uses for the usedvar option,
    // separately from the parameter check in getParameterDependence.
    ExprNode node = ExprParser.parse(expression, true, false);
    HashSet names = new HashSet();
    node.collectNames(names, null, new ExprNode.Collector());

    options.setStringList("usedvar", (String[])names.toArray(new String[0]));

    // getParameterDependence throws for an undefined parameter or an unsupported variable, which
    // ends option creation.
    options.set("constnames", getParameterDependence().toArray());
  }

  /**
   * Builds a flat list of pairs: each parameter name followed by its evaluated entry as a string,
   * so a parameter L adds L and then the text of its evaluated value. The expression is first
   * converted with the feature's unit converter.
   */
  public FlStringList getParameterDependence()
  {
    String[] reservedNames = getImportedCacheTag();
    Model model = this.feature.getModel();

    IUnitConverter converter = this.feature.getConverter();
    String expression = StringArrayOps.convert(this.feature.getString("expression"), converter, new boolean[] { true });

    String[][] dependencies = splitDependencies(expression, reservedNames, model.func().tags());
    FlStringList result = new FlStringList();
    ModelParam params = model.param();

    for (String name : dependencies[0]) {
      String message;
      // A name that is neither reserved nor a parameter is an error, and the message says whether
      // it is a model variable or simply undefined.
      if (!params.hasVariable(name)) {
        message = model.variable().hasTag(name) ? "Variables_are_not_supported_in_the_expression" : "Undefined_parameter_X#" + name;

        throw new FlException(message);
      }

      result.add(name);

      ConstantTable.Entry[] entries = params.paramDatabase().lookup(null, name, converter, this.feature.scopeDot());
      // The lookup must find exactly one entry, so zero entries and several entries are both
      // reported as an undefined parameter.
      if (entries.length != 1) {
        throw new FlException("Undefined_parameter_X#" + name);
      }

      entries[0].evaluate();
      result.add(entries[0].toString());
    }

    return result;
  }

  /**
   * Lists the names an expression may use without being parameters: the axis names, the constants
   * pi, eps, nan, NaN, inf and Inf, the mesh quantities, the measure variables and the
   * element-type flags.
   */
  private String[] getImportedCacheTag()
  {
    FlStringList names = new FlStringList();
    for (String str : getAxisNames()) {
      names.add(str);
    }

    names.add("pi");
    names.add("eps");
    names.add("nan");
    names.add("NaN");
    names.add("inf");
    names.add("Inf");

    names.add("meshtype");
    names.add("meshelement");
    names.add("h");

    names.add(MeshStatistics.measureVariables);

    names.add("istri");
    names.add("isquad");
    names.add("istet");
    names.add("ispyr");
    names.add("isprism");
    names.add("ishex");

    return names.toArray();
  }
  @Override
  public void preBuildCheck(GeomSequence geomSequence) {
    super.preBuildCheck(geomSequence);
    // This is a rolling hash, l = l*1001 + hashCode, over each string. With axis names x and y, l
    // goes from 0 to 120 and then to 120*1001+121 = 120241. Long overflow wraps around, which only
    // changes the tag value, and the tag is only compared for equality.
    long l = 0L;
    for (String str : getAxisNames())
      l = l * 1001L + str.hashCode();
    try
    {
      Iterator iterator = getParameterDependence().iterator();

      while (iterator.hasNext()) {
        String str = (String)iterator.next();

        l = l * 1001L + str.hashCode();
      }
    }
    catch (FlException e)
    {
      // invalid dependencies are reported when the feature is built
    }
    // A different tag means the axis names, the parameters or their values changed, so the feature
    // is marked for rebuild and the new tag is stored for the next comparison.
    if (l != this.feature.getCacheTagImported()) {
      this.feature.setStatus(FEATURE_STATUS.NEEDS_REBUILD);
      this.feature.setCacheTagImported(l);
    }
  }

  @Override
  public void addEventHandlers(EventManagerWrapper em, MeshSequence sequence, MeshFeature feature)
  {
    super.addEventHandlers(em, sequence, feature);
    // The coordinate-name handler is registered only when the geometry has a spatial frame.
    if (sequence.getGeom().getSpatialFrame() != null)
      em.addAttributeEventHandler(sequence.getParentModel(), "mesh_feature_partitioning_coordnames", feature, "spatialCoord", MetaModelUtil.META_EVENT_INFO.MODIFY_PERMANENT);
  }

  @Override
  public void handleEvent(EventWrapper event)
  {
    super.handleEvent(event);
    if (event.getTag().equals("mesh_feature_partitioning_coordnames")) {
      // Replaces the old coordinate names in the stored expression with the new ones, so that the
      // expression keeps referring to the same axes.
      replaceString("expression", (String[])event.getOldValue(), (String[])event.getNewValue());
    }
  }
}
