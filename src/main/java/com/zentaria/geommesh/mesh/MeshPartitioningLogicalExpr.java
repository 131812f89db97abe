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
  public MeshPartitioningLogicalExpr(MeshOperationID.ID paramID)
  {
    super(paramID, "Logical_expression", new MeshOperation.SelectionSpec(new int[] { 2, 3 }, new int[] { 1, 2, 3 }));
  }
  @Override
  public void initialize(MeshSequence paramMeshSequence, MeshFeature paramMeshFeature) {
    super.initialize(paramMeshSequence, paramMeshFeature);
  }
  @Override
  public PropSet createPropSet(MeshFeature paramMeshFeature, IUnitConverter paramIUnitConverter, int paramInt) {
    this.propSet = new PropSet("meshpartle", "Mesh_partitioning_logicexpression");

    CheckList localCheckList = new CheckList(new PropCheck[] { ExpressionChecks.create(), new ExprValidation.ExprCheck(), new UnitCheck(paramIUnitConverter, paramMeshFeature) });
    Object localObject = null;
    if (paramMeshFeature != null)
      localObject = new ExpressionProp("expression", "Expression", "1", localCheckList)
      {
        protected String[] getReservedNames() {
          return MeshPartitioningLogicalExpr.this.getImportedCacheTag();
        }

        @Override
        public void evaluate(EvalContext paramEvalContext)
        {
          super.evaluate(paramEvalContext);
          if ((paramMeshFeature.isBuilt()) && (!paramMeshFeature.isInitializing()) && (!paramMeshFeature.getModel().isReinitializing()) && (!paramMeshFeature.getModel().isClusterReinitializing()))
          {
            paramMeshFeature.setBuildStatusGen(FEATURE_STATUS.EDITED);
            paramMeshFeature.notifyPropertyChanged(null);
          }
        }
      };
    else
      localObject = new StringProp("expression", "Expression", "1");
    this.propSet.registerProp((Property)localObject);
    localObject = new ChoiceProp("condition", "Include_element_if_expression_is_fulfilled_for", "allvertices", new String[] { "allvertices", "somevertex" }, new String[] { "All_vertices", "Some_vertex" });

    this.propSet.registerProp((Property)localObject);

    return this.propSet;
  }

  protected String[][] splitDependencies(String paramString, String[] paramArrayOfString1, String[] paramArrayOfString2)
  {
    HashSet localHashSet1 = new HashSet();
    HashSet localHashSet2 = new HashSet();
    try
    {
      collectVariables(paramString, localHashSet1, localHashSet2);
    }
    catch (FlException localFlException)
    {
      // parse errors are ignored here; the names collected so far are used
    }

    if (localHashSet2.size() > 0) {
      for (String str : paramArrayOfString2) {
        if (localHashSet2.contains(str)) {
          throw new FlException("Functions_are_not_supported_in_the_expression");
        }
      }
    }
    for (String str : paramArrayOfString1)
      localHashSet1.remove(str);

    return new String[][] { (String[])localHashSet1.toArray(new String[0]), (String[])localHashSet2.toArray(new String[0]) };
  }

  private void collectVariables(String paramString, HashSet<String> paramHashSet1, HashSet<String> paramHashSet2)
  {
    Model localModel = this.feature.getModel();
    ModelParam localModelParam = localModel.param();

    String[][] arrayOfString = ParseUtil.getSymbols(paramString);

    for (String str : arrayOfString[0]) {
      paramHashSet1.add(str);

      // parameters are expanded so that their own dependencies are collected too
      if (localModelParam.hasVariable(str)) {
        collectVariables(localModelParam.getExpanded(str), paramHashSet1, paramHashSet2);
      }
    }

    for (String str : arrayOfString[1]) {
      paramHashSet2.add(str);
    }
  }
  @Override
  protected void addOptions(GeomBuildOptions paramGeomBuildOptions) {
    paramGeomBuildOptions.set("coordnames", getAxisNames());
    paramGeomBuildOptions.set("condition", this.feature.getString("condition"));
    String str = this.feature.getString("expression");
    paramGeomBuildOptions.set("expression", str);

    ExprNode localExprNode = ExprParser.parse(str, true, false);
    HashSet localHashSet = new HashSet();
    localExprNode.collectNames(localHashSet, null, new ExprNode.Collector());

    paramGeomBuildOptions.setStringList("usedvar", (String[])localHashSet.toArray(new String[0]));

    paramGeomBuildOptions.set("constnames", getParameterDependence().toArray());
  }

  public FlStringList getParameterDependence()
  {
    String[] arrayOfString1 = getImportedCacheTag();
    Model localModel = this.feature.getModel();

    IUnitConverter localIUnitConverter = this.feature.getConverter();
    String str = StringArrayOps.convert(this.feature.getString("expression"), localIUnitConverter, new boolean[] { true });

    String[][] arrayOfString = splitDependencies(str, arrayOfString1, localModel.func().tags());
    FlStringList localFlStringList = new FlStringList();
    ModelParam localModelParam = localModel.param();

    for (String str2 : arrayOfString[0]) {
      String str1;
      if (!localModelParam.hasVariable(str2)) {
        str1 = localModel.variable().hasTag(str2) ? "Variables_are_not_supported_in_the_expression" : "Undefined_parameter_X#" + str2;

        throw new FlException(str1);
      }

      localFlStringList.add(str2);

      ConstantTable.Entry[] arrayOfEntry = localModelParam.paramDatabase().lookup(null, str2, localIUnitConverter, this.feature.scopeDot());
      if (arrayOfEntry.length != 1) {
        throw new FlException("Undefined_parameter_X#" + str2);
      }

      arrayOfEntry[0].evaluate();
      localFlStringList.add(arrayOfEntry[0].toString());
    }

    return localFlStringList;
  }

  private String[] getImportedCacheTag()
  {
    FlStringList localFlStringList = new FlStringList();
    String[] arrayOfString; int i = (arrayOfString = getAxisNames()).length; for (int j = 0; j < i; j++) { String str = arrayOfString[j];
      localFlStringList.add(str);
    }

    localFlStringList.add("pi");
    localFlStringList.add("eps");
    localFlStringList.add("nan");
    localFlStringList.add("NaN");
    localFlStringList.add("inf");
    localFlStringList.add("Inf");

    localFlStringList.add("meshtype");
    localFlStringList.add("meshelement");
    localFlStringList.add("h");

    localFlStringList.add(MeshStatistics.measureVariables);

    localFlStringList.add("istri");
    localFlStringList.add("isquad");
    localFlStringList.add("istet");
    localFlStringList.add("ispyr");
    localFlStringList.add("isprism");
    localFlStringList.add("ishex");

    return localFlStringList.toArray();
  }
  @Override
  public void preBuildCheck(GeomSequence paramGeomSequence) {
    super.preBuildCheck(paramGeomSequence);
    long l = 0L;
    for (String str : getAxisNames())
      l = l * 1001L + str.hashCode();
    try
    {
      Iterator localIterator = getParameterDependence().iterator();

      while (localIterator.hasNext()) {
        String str = (String)localIterator.next();

        l = l * 1001L + str.hashCode();
      }
    }
    catch (FlException localFlException)
    {
      // invalid dependencies are reported when the feature is built
    }
    if (l != this.feature.getCacheTagImported()) {
      this.feature.setStatus(FEATURE_STATUS.NEEDS_REBUILD);
      this.feature.setCacheTagImported(l);
    }
  }

  @Override
  public void addEventHandlers(EventManagerWrapper paramEventManagerWrapper, MeshSequence paramMeshSequence, MeshFeature paramMeshFeature)
  {
    super.addEventHandlers(paramEventManagerWrapper, paramMeshSequence, paramMeshFeature);
    if (paramMeshSequence.getGeom().getSpatialFrame() != null)
      paramEventManagerWrapper.addAttributeEventHandler(paramMeshSequence.getParentModel(), "mesh_feature_partitioning_coordnames", paramMeshFeature, "spatialCoord", MetaModelUtil.META_EVENT_INFO.MODIFY_PERMANENT);
  }

  @Override
  public void handleEvent(EventWrapper paramEventWrapper)
  {
    super.handleEvent(paramEventWrapper);
    if (paramEventWrapper.getTag().equals("mesh_feature_partitioning_coordnames")) {
      replaceString("expression", (String[])paramEventWrapper.getOldValue(), (String[])paramEventWrapper.getNewValue());
    }
  }
}
