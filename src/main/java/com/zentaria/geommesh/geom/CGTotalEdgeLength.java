/*
 * Defines a dimension constraint whose value is a total length for a set of selected edges.
 * createPropSet registers the edge selection, a non-negative length with a unit check, and hidden
 * label-placement values. collectSnapshotData also stores a display "text" made from the length,
 * which setCGHandlerSymbolProperties sends along with the label position. updateFromCGHandler
 * pulls the edge selection back and, when synchronizing, the length; the label is editable and its
 * edits go to "length".
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.model.selections.GeomObjectSelectionFilter;
import com.zentaria.nativemph.geom.CGHandler;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.preferences.Preferences;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.LowerBoundCheck;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.util.methods.FlNumberUtil;

import java.util.ArrayList;
import java.util.List;

public class CGTotalEdgeLength extends GeomConstraint
  {
    public CGTotalEdgeLength(String type)
    {
      super(type);
    }

    @Override
    public PropSet createPropSet(IGeomOperation.SequenceInfo seqInfo)
    {
      PropSet props = super.createPropSet(seqInfo);

      // No single-selection limit is set, so "edge" can hold several edges.
      GeomObjectSelectionFilter filter = new GeomObjectSelectionFilter(this.geomSequence, new int[]{1}, false);
      Property edges = new SelectionProperty("edge", "Edges", filter);
      edges.annotate().primarySelection().inputValue();
      props.registerProp(edges);
      // A value must pass both checks: it must be at least 0.0, and it must pass the length-unit
      // check that uses seqInfo.uConv.
      CheckList check = new CheckList();
      check.add(new LowerBoundCheck(0.0));
  
      check.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), seqInfo.uConv, this.feature));

      Property length = new DoubleProp("length", "Length", 
        0.0, check);
      length.annotate().inputValue();
      props.registerProp(length);

      // Defaults to NaN; updateSymbolPropertiesFromCGHandler later stores whatever displacement
      // the handler reports.
      Property labelDispl = new DoubleProp("labeldispl", 
        "Label displacement in left normal direction", 
        Double.NaN);
      labelDispl.annotate().hidden().internal();
      props.registerProp(labelDispl);

      Property labelPos = new DoubleProp("labelpos", 
        "Relative coordinate for label along edge", 0.5);
      labelPos.annotate().hidden().internal();
      props.registerProp(labelPos);

      return props;
    }

    @Override
    public List<FeatureGroupInfo> getGUIGroupInfoList()
    {
      List groups = new ArrayList(1);
      groups.add(new FeatureGroupInfo("Edge_selection", true, true, new String[]{"edge"}));
      groups.add(new FeatureGroupInfo("Dimension_value", true, true, new String[]{"length"}));
      
      return groups;
    }

    @Override
    protected boolean isDimensionMode()
    {
      return true;
    }

    @Override
    public String[] getInputPropNames()
    {
      return new String[]{"edge"};
    }

    @Override
    public void prepareSetCGHandlerProperties(CGHandler handler)
    {
      this.feature.selection("edge");
    }

    @Override
    public void collectSnapshotData(SketchSnapshotData result)
    {
      result.set("edge", selectionToArray("edge", this.feature));

      result.set("length", this.feature.getDouble("length"));
      result.set("labeldispl", this.feature.getDouble("labeldispl"));
      result.set("labelpos", this.feature.getDouble("labelpos"));

      // "text" holds the label string built by usesImportedCache from the current length.
      result.set("text", usesImportedCache());
    }

    /**
     * Only the edges and length go to the handler here; the label values travel through
     * setCGHandlerSymbolProperties.
     */
    public static void setCGHandlerProperties(CGHandler handler, SketchSnapshotData props, boolean propertiesOnly)
    {
      GeomBuildOptions options = new GeomBuildOptions();
      options.put("edge", props.getIntMatrix("edge"));
      options.set("length", props.getDouble("length"));

      handler.setProperties(props.getId(), options, props.getParentId());
    }

    @Override
    public void updateFromCGHandler(CGHandler cgHandler, boolean propertiesOnly, boolean synchronize, SketchSnapshotData result)
    {
      GeomBuildOptions options = new GeomBuildOptions();
      cgHandler.getProperties(this.feature.getId(), options, getCGHParent());

      updateOwnSelection(options, "edge", synchronize, result);

      // When properties are being updated, synchronizing copies the handler's length into the
      // feature; otherwise the handler's problems are reported instead.
      if (propertiesOnly)
      {
        if (synchronize)
        {
          double handlerValue = options.getDouble("length");
          SketchPropUtil.setDouble(this.feature, "length", handlerValue, 
            result, handlerValue);
        }
        else {
          reportCGHandlerProblems(options);
        }
      }
    }

    @Override
    public void updateSnapshotSelectionsFromCGHandler(CGHandler cgHandler, SketchSnapshotData result)
    {
      GeomBuildOptions options = new GeomBuildOptions();
      cgHandler.getProperties(this.feature.getId(), options, getCGHParent());

      updateSnapshotSelection(options, "edge", result);
    }

    /**
     * Returns the length's raw string, reformatted with the "general.precision.output" preference
     * and a 1.0E-50 argument when it parses as a double; text such as "2*w" fails to parse and is
     * returned unchanged.
     */
    private String usesImportedCache()
    {
      Preferences prefs = Preferences.getInstance();
      int precision = prefs.getIntegerPreference("general.precision.output");
      String value = this.feature.getString("length");
      try {
        double d = Double.parseDouble(value);
        value = FlNumberUtil.formatNumber(d, precision, 1.0E-50D);
      } catch (NumberFormatException e) {
        // not a plain number: the label shows the entered text
      }
      return value;
    }

    public static void setCGHandlerSymbolProperties(CGHandler handler, SketchSnapshotData data, boolean synchronize)
    {
      GeomBuildOptions options = new GeomBuildOptions();
      options.put("labeldispl", data.getDouble("labeldispl"));
      options.put("labelpos", data.getDouble("labelpos"));
      options.set("text", data.getString("text"));

      handler.setSymbolProperties(data.getId(), options, synchronize);
    }

    @Override
    public void updateSymbolPropertiesFromCGHandler(CGHandler handler, SketchSnapshotData result)
    {
      GeomBuildOptions options = new GeomBuildOptions();

      // Both label values are copied only when the handler returns true.
      if (handler.getSymbolProperties(this.feature.getId(), options))
      {
        double d = options.getDouble("labeldispl");
        SketchPropUtil.setDouble(this.feature, "labeldispl", d, result, d);

        SketchPropUtil.setDouble(this.feature, "labelpos", 
          options.getDouble("labelpos"), result, 1.0);
      }
    }

    /**
     * This marks the dimension symbol as editable and names "length" as the property its edits
     * set.
     */
    @Override
    public boolean hasEditableDimensionSymbol()
    {
      return true;
    }

    @Override
    public String getEditableDimensionInputPropName()
    {
      return "length";
    }
  }
