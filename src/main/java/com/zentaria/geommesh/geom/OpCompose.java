/*
 * Combines the selected geometry objects into one object for four operation IDs: compose (user set
 * formula), union, intersection and difference. createPropSet registers the feature's properties
 * by space dimension and operation ID. activate is attached as side effect to the compose formula
 * and copies the object names in the formula into the "input" selection. doExecute turns the
 * operation into build options, chiefly a set formula "sf" over placeholder names "ns", and runs
 * Geom.compose inside a GeomTask. activate and doExecute both split formulas with nextToken and
 * isIdentifierChar.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomMeasure;
import com.zentaria.model.dbimodel.GeomObjectSelection;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.GeomManager;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.SideEffect;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Geometry object Compose
 */
public class OpCompose extends GeomOpFeature implements SideEffect {

  public OpCompose(String operationId) {
    super(operationId);
  }

  @Override
  public PropSet createPropSet(IGeomOperation.SequenceInfo info) {
    // The base set already holds the "input" property, which the difference branch below looks up
    // by name.
    PropSet ps = super.createPropSet(info);
    ps.setCurrentGroupDescription("Compose");

    // Shared two-value choice list for the hidden face, edge and point strings.
    PropChoices pc_none = new PropChoices(new String[]{"all", "none"}, new String[]{"All", "None"});

    OnOffPropertyBinder onoff;
    Property p;

    // The intbnd checkbox is bound to the hidden string of the highest-dimensional entity: face in
    // 3D, edge in 2D, point in 1D. Any other dimension, such as 0, registers none of these, and
    // doExecute reads face, edge and point only when n is above 2, 1 and 0, matching this.
    switch (info.sdim) {
      default:
        break;
      case 3:
        // The same binder is added as side effect to both intbnd and the bound string, so an edit
        // to either one reaches it.
        onoff = new OnOffPropertyBinder(feature, "intbnd", "face", "none", "all");
        p = new BooleanProp("intbnd", "Keep_interior_boundaries", true);
        p.addSideEffect(onoff);
        ps.registerProp(p);

        p = new StringProp("face", "Face", "none", pc_none);
        p.addSideEffect(onoff);
        p.annotate().hidden();
        ps.registerProp(p);

        // Edge and point are hidden and have no binder in 3D, so they keep their "none" default
        // unless set elsewhere.
        p = new StringProp("edge", "Edge", "none", pc_none);
        p.annotate().hidden();
        ps.registerProp(p);

        p = new StringProp("point", "Point", "none", pc_none);
        p.annotate().hidden();
        ps.registerProp(p);
        break;
      case 2:
        onoff = new OnOffPropertyBinder(feature, "intbnd", "edge", "none", "all");
        p = new BooleanProp("intbnd", "Keep_interior_boundaries", true);
        p.addSideEffect(onoff);
        ps.registerProp(p);

        p = new StringProp("edge", "Edge", "none", pc_none);
        p.addSideEffect(onoff);
        p.annotate().hidden();
        ps.registerProp(p);

        p = new StringProp("point", "Point", "none", pc_none);
        p.annotate().hidden();
        ps.registerProp(p);
        break;
      case 1:
        onoff = new OnOffPropertyBinder(feature, "intbnd", "point", "none", "all");
        p = new BooleanProp("intbnd", "Keep_interior_boundaries", true);
        p.addSideEffect(onoff);
        ps.registerProp(p);

        p = new StringProp("point", "Point", "none", pc_none);
        p.addSideEffect(onoff);
        p.annotate().hidden();
        ps.registerProp(p);
        break;
    }

    ps.registerProp(this.createRepairTolProp(info));

    // Only compose gets a formula, and its side effect is this object's activate.
    if (GeomOperationID.ID.fromString(getID()).equals(GeomOperationID.ID.COMPOSE)) {
      p = new StringProp("formula", "Set_formula", "");
      p.addSideEffect(this);
      ps.registerProp(p);
    }

    if (GeomOperationID.ID.fromString(getID()).equals(GeomOperationID.ID.DIFFERENCE)) {
      // Difference links its add selection "input" to the subtract selection "input2".
      ps.getProperty("input").annotate().linkTo("input2");
    }

    // Hidden flag, passed to the build as the integer option regularize, 1 or 0.
    p = new BooleanProp("regularize", "#Regularize", true);
    p.annotate().hidden();
    ps.registerProp(p);

    PropChoices pc = new PropChoices(new String[]{"zentaria", "cadps"},
            new String[]{"ZENTARIA geometry", "CAD Import Module geometry"});

    // The default comes from the sequence's representation; doExecute passes it on only when no
    // input came from a CadOpConvertToZENTARIA feature.
    p = new StringProp("geomrep", "#Representation", info.geomRep, pc);
    p.annotate().hidden();
    ps.registerProp(p);

    ps.setCurrentGroupDescription("Settings");

    return ps;
  }

  @Override
  public void activate(Property prop) {
    // Collects the distinct object names in the formula, sorted; for "blk1+cyl1-blk1" the set is
    // {blk1, cyl1}.
    String s = prop.getString();
    SortedSet<String> ts = new TreeSet<String>();
    // The step calls nextToken again from i, which yields the end of the same token; an empty
    // token means only separators remain.
    for (int i = 0; i < s.length(); i = nextToken(s, i)[1]) {
      int[] token = nextToken(s, i);
      if (token[0] != token[1]) {
        ts.add(s.substring(token[0], token[1]));
      } else {
        break;
      }
    }

    // A formula without names leaves the selection untouched.
    if (ts.size() > 0) {
      GeomObjectSelection gseln = this.feature.selection("input");
      boolean sameObjects = true;
      // The selection is rewritten only when its objects differ from the formula's names as a set.
      if (gseln.objects().length == ts.size()) {
        for (String string : gseln.objects()) {
          if (!ts.contains(string)) {
            sameObjects = false;
            break;
          }
        }
      } else {
        sameObjects = false;
      }

      if (!sameObjects) {
        int i = -1;

        // i stays -1 when no feature has been built yet.
        GeomFeature gfeat = this.geomSequence.getLastBuiltFeature();
        if (gfeat != null) {
          i = this.geomSequence.getFeature().index(gfeat.tag());
        }

        int j = this.geomSequence.getFeature().index(this.feature.tag());

        // When the feature just before this one is the last built, names are resolved at this
        // feature's index and only those whose object exists are kept; if any name fails to
        // resolve, the selection is left as it was. Otherwise the raw names are set directly.
        if (i == j - 1) {
          List<String> olist = new ArrayList<String>();
          boolean unresolved = false;
          Iterator<String> it = ts.iterator();
          while (it.hasNext()) {
            String string = it.next();
            try {
              if (this.geomSequence.resolveObjectName(string, true, j).exists()) {
                olist.add(string);
              }
            } catch (FlException ex) {
              unresolved = true;
              break;
            }
          }
          if (unresolved) {
            return;
          }

          try {
            gseln.set(olist.toArray(new String[olist.size()]));
          } catch (FlException ex) {
          }
        } else {
          try {
            gseln.set(ts.toArray(new String[ts.size()]));
          } catch (FlException ex) {
          }
        }
      }
    }
  }

  /**
   * One null row per input selection: two for difference, one otherwise, matching
   * getInputPropNames.
   */
  @Override
  public int[][] getAllowedSelectionEdims() {
    GeomOperationID.ID id = GeomOperationID.ID.fromString(this.getID());
    if (id.equals(GeomOperationID.ID.DIFFERENCE)) {
      return new int[2][];
    } else {
      return new int[1][];
    }
  }

  @Override
  public String[] getInputPropNames() {
    GeomOperationID.ID id = GeomOperationID.ID.fromString(this.getID());
    if (id.equals(GeomOperationID.ID.DIFFERENCE)) {
      return new String[]{"input", "input2"};
    } else {
      return new String[]{"input"};
    }
  }

  @Override
  public String[] getSelectionDescriptions() {
    GeomOperationID.ID id = GeomOperationID.ID.fromString(this.getID());
    if (id.equals(GeomOperationID.ID.DIFFERENCE)) {
      return new String[]{"Objects_to_add", "Objects_to_subtract"};
    } else {
      return new String[]{"Input_objects"};
    }
  }

  @Override
  public GeometryOperation.KeepType getKeepInputObjectsType() {
    return GeometryOperation.KeepType.KEEP_PROP;
  }

  @Override
  public boolean requireSingleObjectInSelectedFeature() {
    return GeomOperationID.ID.fromString(this.getID()).equals(GeomOperationID.ID.COMPOSE);
  }

  @Override
  public Geom[] doExecute(Geom[] geomArr, ArrayList<String> inputNames, ArrayList<Integer> selNumbers, ArrayList<String> modes) {
    // Space dimension; it sizes the empty result and decides which entity options are written.
    int n = this.geomSequence.getSDim();

    // With no inputs the build is skipped and a single empty geometry is returned.
    if (geomArr.length == 0) {
      return new Geom[]{Geom.createEmpty(n)};
    }

    GeomBuildOptions geomBuildOptions = new GeomBuildOptions();
    GeomOperationID.ID id = GeomOperationID.ID.fromString(this.getID());

    switch (id) {
      default:
        // Any ID outside the four handled cases is rejected here.
        throw new RuntimeException("Internal error in geometry.");
      case COMPOSE:
        String setFormula = this.feature.getString("formula");
        if (setFormula == null || setFormula.length() == 0) {
          throw new FlException("Error_in_geometry_compose_operation_no_set_formula_found");
        }

        // First non-used character after a token
        int last;
        // ph collects the formula rewritten with placeholders a0, a1, ... indexed by position in
        // inputNames, which also form the ns list. With inputNames [blk1, cyl1] and formula
        // "(blk1-cyl1)" the result is "(a0-a1)".
        String ph = "";
        int j = 0;

        int[] i;
        String[] inputNameEx = new String[inputNames.size()];
        for (int m = 0; m < inputNames.size(); m++) {
          inputNameEx[m] = "a" + m;
        }

        while (j < setFormula.length()) {
          i = nextToken(setFormula, j);
          last = i[1];

          // Separator text before each token, and the trailing text once no token remains, is
          // copied verbatim so operators and parentheses survive.
          ph = ph + setFormula.substring(j, i[0]);
          if (i[0] == i[1]) {
            break;
          }

          String inputName = setFormula.substring(i[0], i[1]);

          // A name matches an input first by exact name; failing that, it is resolved at this
          // feature's index and matched by tag. If neither matches, the error names the unselected
          // object.
          int findInput = 0;
          while (findInput < inputNames.size()) {
            if (inputNames.get(findInput).equals(inputName)) {
              break;
            }
            findInput++;
          }

          if (findInput == inputNames.size()) {
            String resolvedTag = this.geomSequence.resolveObjectName(inputName, false,
                    this.geomSequence.getFeature().index(this.feature.tag())).tag();

            findInput = 0;
            while (findInput < inputNames.size()) {
              if (inputNames.get(findInput).equals(resolvedTag)) {
                break;
              }
              findInput++;
            }

            if (findInput == inputNames.size()) {
              throw new FlException("Geometry_object_not_selected_X#" + inputName);
            }
          }

          ph += inputNameEx[findInput];
          j = last;
        }

        geomBuildOptions.setProp("sf", ph);
        geomBuildOptions.setPropList("ns", inputNameEx);

        break;
      case DIFFERENCE:
        // selNr[0] is the count of objects to add and selNr[1] the end index of the subtracted
        // ones. With selNumbers [2, 3] and three geometries the formula is "in1+in2-in3" and
        // nrobjtoadd is 2.
        Integer[] selNr = selNumbers.toArray(new Integer[selNumbers.size()]);

        if (selNr[0] == 0) {
          // No add objects, sub nothing. Return empty
          return new Geom[]{Geom.createEmpty(n)};
        }

        String[] en = new String[geomArr.length];
        for (int auxLoop = 0; auxLoop < geomArr.length; auxLoop++) {
          en[auxLoop] = ("in" + (auxLoop + 1) );
        }

        String setFormulaDif = en[0];
        for (int auxLoop = 1; auxLoop < selNr[0]; auxLoop++) {
          setFormulaDif += ("+" + en[auxLoop]);
        }

        for (int auxLoop = selNr[0]; auxLoop < selNr[1]; auxLoop++) {
          setFormulaDif += ("-" + en[auxLoop]);
        }

        geomBuildOptions.setPropList("ns", en);
        geomBuildOptions.setProp("sf", setFormulaDif);
        geomBuildOptions.setOption("sfop", "difference"); // -
        geomBuildOptions.setIntOption("nrobjtoadd", selNr[0]);
        break;
      case UNION: // +
        // Union sets no sf or ns, only the common options below.
        geomBuildOptions = new GeomBuildOptions();
        break;
      case INTERSECTION: // *
        // The inputs are chained with "*"; three geometries give "in1*in2*in3" with ns {in1, in2,
        // in3}.
        String operator = "*";
        String[] objectNames = new String[geomArr.length];
        String firstObjName = objectNames[0] = "in" + 1;
        StringBuilder formula = new StringBuilder();
        formula.append(firstObjName);
        for (int index = 1; index < geomArr.length; ++index) {
          objectNames[index] = "in" + (index + 1);
          formula.append(operator + objectNames[index]);
        }
        geomBuildOptions.setPropList("ns", objectNames);
        geomBuildOptions.setProp("sf", formula.toString());
    }

    // Point is written for n of at least 1, edge for at least 2 and face for 3, mirroring the
    // props registered per dimension.
    if (n > 0) {
      if (n > 1) {
        if (n > 2) {
          geomBuildOptions.setProp("face", this.feature.getString("face"));
        }
        geomBuildOptions.setProp("edge", this.feature.getString("edge"));
      }
      geomBuildOptions.setProp("point", this.feature.getString("point"));
    }

    this.writeRepairTolerance(geomBuildOptions);

    geomBuildOptions.setIntOption("regularize", this.feature.getBoolean("regularize") ? 1 : 0);

    // geomrep is left unset if any input object was produced by a CadOpConvertToZENTARIA feature.
    boolean hasConvertedInput = false;
    for (String inputName : inputNames) {
      if (this.geomSequence.getFeatureOfObject(inputName).getOperation() instanceof CadOpConvertToZENTARIA) {
        hasConvertedInput = true;
        break;
      }
    }
    if (!hasConvertedInput) {
      geomBuildOptions.setOption("geomrep", this.feature.getString("geomrep"));
    }

    try {
      // doRun hands the task's inputs, dimension and options to Geom.compose and stores the
      // geometry and results on the task.
      GeometryOperation.GeomTask geomTask = new GeometryOperation.GeomTask(geomArr, n, geomBuildOptions) {
        @Override
        protected void doRun() throws FlException {
          this.geom = Geom.compose(this.geoms, this.dimension, this.options, this.results, this);
        }
      };

      // The task must run before its result, warnings and results are read below.
      geomTask.run();

      Geom createdGeom = geomTask.getGeomResult();

      geomTask.addWarnings(this.feature);
      buildOutputAssocIds(geomTask.getResults());

      return new Geom[]{createdGeom};
    } catch (FlException fex) {
      // A parse failure of the formula is reported under its own message key with the feature's
      // formula attached; other errors are rethrown unchanged.
      if (fex.getMessage().contains("Syntax_error_in_expression")) {
        fex = new FlException("Syntax_error_in_set_formula");
        fex.addParameterPair("Set_formula", this.feature.getString("formula"));
      }
      throw fex;
    }
  }

  /**
   * ASCII letters, digits, underscore, dot and comma form names; operators, spaces and parentheses
   * separate them.
   */
  private static boolean isIdentifierChar(char ch) {
    if (('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z') || ('0' <= ch && ch <= '9') || ch == '_' || ch == '.' || ch == ',') {
      return true;
    }
    return false;
  }

  /**
   * Finds the next object name in the text, starting at the given position.
   * Returns its start and end index.
   */
  private static int[] nextToken(String text, int start) {
    int k = text.length();

    // Skips separators; if none are followed by a name, start reaches the end and an empty token
    // is returned.
    for (; (start < k) && (!isIdentifierChar(text.charAt(start))); ++start) {
      ;
    }

    int j;
    for (j = start; (j < k) && (isIdentifierChar(text.charAt(j))); ++j) {
      ;
    }

    // A "(" directly after a name pulls a parenthesized suffix into the token, closing ")"
    // included if present. For "a+sel(1)" from index 1 the result is {2, 8}, the text "sel(1)".
    if ((j < k) && (text.charAt(j) == '(')) {
      for (++j; (j < k) && (isIdentifierChar(text.charAt(j))); ++j) {

      }
      if ((j < k) && (text.charAt(j) == ')')) {
        ++j;
      }
    }
    return new int[]{start, j};
  }

  @Override
  public List<FeatureGroupInfo> getGUIGroupInfoList() {
    // input2 is listed only for difference and formula only for compose.
    FeatureGroupInfo featureGroupInfo = new FeatureGroupInfo(this.getDescription(), true, true, new String[]{"input"});
    if (GeomOperationID.ID.fromString(this.getID()).equals(GeomOperationID.ID.DIFFERENCE)) {
      featureGroupInfo.addItemName("input2");
    }
    featureGroupInfo.addItemName("keep");
    if (GeomOperationID.ID.fromString(this.getID()).equals(GeomOperationID.ID.COMPOSE)) {
      featureGroupInfo.addItemName("formula");
    }
    featureGroupInfo.addItemName("intbnd");
    featureGroupInfo.addItemName("repairtoltype");

    List<FeatureGroupInfo> lfgi = new ArrayList<FeatureGroupInfo>();
    lfgi.add(featureGroupInfo);

    return lfgi;
  }

  @Override
  protected int getPrimarySelectionIndex() {
    // For difference the primary selection is the add selection "input".
    if (GeomOperationID.ID.fromString(this.getID()).equals(GeomOperationID.ID.DIFFERENCE)) {
      return 0;
    }
    return super.getPrimarySelectionIndex();
  }

  @Override
  public void doApplyPreSelection(GeomObjectSelection gobjs, String[] inputs) {
    GeomOperationID.ID id = GeomOperationID.ID.fromString(this.getID());
    int n = inputs.length;
    // For difference, the preselected object with the largest measured volume goes to input and
    // the rest to input2. With volumes blk1 8 and cyl1 2, input is {blk1} and input2 is {cyl1}.
    if (id.equals(GeomOperationID.ID.DIFFERENCE)) {
      double maxVolume = 0.0D;
      String firstObjectName = null;
      GeomMeasure measure = this.geomSequence.measure();
      // History is off while the measurement selection is changed, and is switched back on in both
      // return paths below.
      this.geomSequence.getModel().hist().disable();
      for (String objectName : inputs) {
        GeomObjectSelection objectSelections = measure.selection();
        objectSelections.init(this.geomSequence.getSDim());
        objectSelections.all(objectName);
        double volume = measure.getVolume();
        if (volume > maxVolume) {
          maxVolume = volume;
          firstObjectName = objectName;
        }
      }

      // If no object measures above zero, neither selection is set.
      if (firstObjectName == null) {
        this.geomSequence.getModel().hist().enable();
        return;
      }

      this.geomSequence.getModel().hist().enable();
      if (n > 0) {
        this.feature.selection("input").set(new String[]{firstObjectName});
      }

      if (n > 1) {
        int index = 0;
        String[] cutObjects = new String[n - 1];
        for (String elem : inputs) {
          if (!elem.equals(firstObjectName)) {
            cutObjects[index++] = elem;
          }
        }
        this.feature.selection("input2").set(cutObjects);
      }

      return;
    }

    super.doApplyPreSelection(gobjs, inputs);
  }

  /**
   * Union and intersection build on their own once input holds two or more objects, difference
   * once both selections are non-empty; compose never does.
   */
  @Override
  public boolean autoBuild() {
    GeomOperationID.ID id = GeomOperationID.ID.fromString(this.getID());
    switch (id) {
      case UNION:
      case INTERSECTION:
        if (this.feature.selection("input").objects().length > 1) {
          return true;
        }
        return false;
      case DIFFERENCE:
        if (this.feature.selection("input").objects().length > 0 && this.feature.selection("input2").objects().length > 0) {
          return true;
        }
        return false;
    }
    return false;
  }

  @Override
  protected void onAssocRegistered(Geom[] inputGeoms, Geom[] outputGeoms, GeomManager geomManager, int[][] inputAssoc, int[][] outputAssoc) {
    assembleRenderCache(inputGeoms, outputGeoms, geomManager, inputAssoc, outputAssoc);
  }
}
