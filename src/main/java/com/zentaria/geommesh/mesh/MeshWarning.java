/*
 * Defines the mesh operation behind a warning node. Initializing it runs the base setup and then
 * flags the feature so it cannot be removed, retagged or deactivated. Its property set holds a
 * message, a switch whose source choice shows a two-column table, and coordinate properties. Its
 * selection spec covers dimensions 0 to 3.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.operations.ManyToOneEffect;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.IAnnotation;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.TableProp;
import com.zentaria.util.interfaces.IUnitConverter;

/** Warning node for mesh operations. */
public class MeshWarning extends MeshProblemOperation
{
    public MeshWarning(MeshOperationID.ID opid)
    {
        super(opid);
    }

    @Override
    public String getDescription()
    {
        return "Warning";
    }

    @Override
    public void initialize(MeshSequence ms, MeshFeature itm)
    {
        super.initialize(ms, itm);
        // Adds the three flags only after the base initialization has run on the feature.
        itm.addFlag(ModelEntity.Flags.NOREMOVE);
        itm.addFlag(ModelEntity.Flags.NORETAG);
        itm.addFlag(ModelEntity.Flags.NODEACTIVATE);
    }

    @Override
    public PropSet createPropSet(MeshFeature itm, IUnitConverter uc, int mdim)
    {
        PropSet propSet = new PropSet("meshwarningprop",
                "Mesh_warning_properties");
        propSet.registerProp(MeshPropertyFactory.createWarningProperty("message"));
        // The switch starts at "empty"; the table registered below is attached to its "source"
        // choice, not directly to the set.
        ChoiceProp cProp = new ChoiceProp("sourceswitch", "Show source",
                "empty", new String[] { "empty", "source" }, new String[] {
                        "Empty", "Source" }, new ManyToOneEffect(itm, "sourceswitch"));
        cProp.annotate().gui().widget().setType(IAnnotation.WidgetType.SWITCH);
        TableProp t = new TableProp("source", "Source", 2);
        PropAnnotationInfo.TableInfo ti = new PropAnnotationInfo.TableInfo(new String[] { "Origin",
                "Minimum_element_size" });
        // One flag per column header, both false.
        ti.setColumnFlags(new boolean[] { false, false });
        t.annotate().setTableInfo(ti);
        cProp.registerProp("source", t);
        propSet.registerProp(cProp);

        addCoordinateProps(itm, propSet);
        return propSet;
    }

    static final SelectionSpec defaultSpec = new SelectionSpec(new int[] {0, 1, 2, 3}, false);

    @Override
    SelectionSpec getSelectionSpec()
    {
        return defaultSpec;
    }
    
    @Override
    public boolean hasSelection()
    {
        // Reports a selection only when the ID equals "MeshWarning"; any other ID using this class
        // reports none.
        return getID().equals("MeshWarning");
    }

}
