/*
 * Maps one source edge onto one destination edge with a chosen orientation, either on its own or
 * as a child of a boundary similarity coupling. Its property set holds two single-edge selections
 * and a direction. getMappingProp writes these as kernel options; the parent collects them when it
 * computes a 3D mapping. initDefaults can fill the selections from a computed default map, and
 * switchSelections swaps source and destination.
 */
package com.zentaria.geommesh.map;

import com.zentaria.geommesh.mesh.MeshOperationID;
import com.zentaria.model.dbimodel.Cpl;
import com.zentaria.model.dbimodel.Element;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.LocalSelection;
import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.dbimodel.Model;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.dbimodel.Selection;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.model.operations.cpl.CplOperation;
import com.zentaria.model.operations.cpl.CplOperationID;
import com.zentaria.model.operations.cpl.ICplOperation;
import com.zentaria.model.selections.GeometrySelectionFilter;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.util.interfaces.IUnitConverter;

import java.util.Vector;

public class EdgeMap extends EntityMap implements ICplOperation {
    public EdgeMap(String tag) {
        super(tag);
    }

    public EdgeMap(MeshOperationID.ID opId) {
        super(opId);
    }

    public EdgeMap(CplOperationID.ID opId) {
        super(opId);
    }

    @Override
    public String getDescription() {
        return "Edge_map";
    }

    public void initialize(MeshSequence meshSeq, MeshFeature mesh) {
        // The dimension here comes from the mesh sequence, not from its geometry.
        this.propSet = this.buildPropSet(meshSeq.getGeom(), meshSeq.getSDim());
    }

    public void postCreateInitGUI(Cpl feature) {
    }

    public void initialize(Cpl feature) {
        this.propFeature = feature;
        GeomSequence gsq = null;
        int dim = 3;
        if (feature != null) {
            // As a coupling child, the geometry is taken from the grandparent coupling, the
            // similarity feature that holds this edge map.
            Cpl containerfeature = (Cpl)feature.getContainer().getContainer();
            Model model = feature.getModel();
            String[] geoms = containerfeature.selection().getSelectionFilter().getAllowedGeometries();
            if (geoms.length != 1) {
                throw new RuntimeException("Internal error in similarity initialize.");
            }

            gsq = model.geom(geoms[0]);
            // Without a feature the dimension stays 3 and the geometry stays null.
            dim = gsq.getSDim();
        }

        this.propSet = this.buildPropSet(gsq, dim);
        if (feature != null) {
            this.propSet.setUnitConverter(feature.getConverter());
        }

    }

    public PropSet createPropSet(MeshFeature feature, IUnitConverter converter, int dim) {
        return this.buildPropSet(feature != null ? feature.getSequence().getGeom() : null, dim);
    }

    private PropSet buildPropSet(GeomSequence gsq, int dim) {
        PropSet pp = new PropSet("mapprop", "Map_properties");
        if (dim < 2) {
            throw new RuntimeException("Unsupported dimension");
        } else {
            this.addEdgeSelections(pp, gsq);
            return pp;
        }
    }

    private void addEdgeSelections(PropSet pp, GeomSequence gsq) {
        // Both selections share this one filter instance, so each accepts a single edge (entity
        // dimension 1) of the same geometry.
        GeometrySelectionFilter filter = new GeometrySelectionFilter(gsq, new int[]{1});
        filter.setSingleSelection(true);
        SelectionProperty select = new SelectionProperty("srcedge", "Source_edge", filter);
        // The source edge is marked as the primary selection; the destination is not.
        select.annotate().primarySelection();
        pp.registerProp(select);
        select = new SelectionProperty("dstedge", "Destination_edge", filter);
        pp.registerProp(select);
        pp.registerProp(getDirectionProp());
    }

    public static StringProp getDirectionProp() {
        // Also reused by BoundarySimilarity for 2D maps, so the choices and the "auto" default
        // apply in both places.
        return new StringProp("direction", "Direction", "auto", new PropChoices(new String[]{"auto", "same", "opposite"}, new String[]{"Automatic_orientation", "Same_orientation", "Opposite_orientation"}));
    }

    @Override
    public void getMappingProp(PropFeature meshfeature, GeomBuildOptions opt) {
        String dir = meshfeature.getString("direction");
        int[] srclist = ((Selection)meshfeature.selection("srcedge")).entities(1);
        int[] dstlist = ((Selection)meshfeature.selection("dstedge")).entities(1);
        toZeroBased(srclist);
        toZeroBased(dstlist);
        // An empty selection leaves its key out of opt entirely, while direction is always
        // written.
        if (dstlist.length > 0) {
            opt.put("targetedg", dstlist);
        }

        if (srclist.length > 0) {
            opt.put("sourceedg", srclist);
        }

        opt.put("direction", dir);
    }

    @Override
    public void initDefaults(GeomSequence geomSeq, PropFeature propFeat, int dimension, Selection inSel, Selection destSel) {
        EntityMap.MappingData mappingData = this.computeDefaultMap(geomSeq, dimension, inSel, destSel);
        if (mappingData != null && mappingData.groups != null) {
            // Only the first group with exactly two entries is used, and the loop stops there. For
            // example, groups[3] = {4, 1} sets srcedge to 5, dstedge to 4 and direction to "same".
            for(int i = 0; i < mappingData.groups.length; ++i) {
                int[] group = mappingData.groups[i];
                int[] selected;
                if (group.length == 2) {
                    // One is added to group[0] and to i before they are stored in the selections.
                    selected = new int[]{group[0] + 1};
                    ((LocalSelection)propFeat.selection("srcedge")).set(selected);
                    selected = new int[]{i + 1};
                    ((LocalSelection)propFeat.selection("dstedge")).set(selected);
                    // A second entry of 1 means same orientation; any other value means opposite.
                    propFeat.set("direction", group[1] == 1 ? "same" : "opposite");
                    break;
                }
            }
        }

    }

    @Override
    public Vector<Vector<String>> getPropGroups() {
        // Properties are grouped under the "Edges" heading.
        return CplOperation.getStdPropGroups((Cpl) this.propFeature, "Edges");
    }

    @Override
    public Element toElementSyntax() {
        return null;
    }

    @Override
    public void postCreateInit(MeshFeature feature) {
    }

    @Override
    public void clearOutputSelections(boolean addto) {
    }

    @Override
    public void switchSelections(PropFeature mf) {
        // The destination entities are read into tmp first, because the next line overwrites
        // dstedge with the source edges.
        int[] tmp = ((Selection)mf.selection("dstedge")).entities(1);
        ((LocalSelection)mf.selection("dstedge")).set(((Selection)mf.selection("srcedge")).entities(1));
        ((LocalSelection)mf.selection("srcedge")).set(tmp);
    }

    @Override
    public void addCustomPlotProperties(PropSet props) {
        StringProp prop = new StringProp("selection", "Selection", "srcanddst", new PropChoices(new String[]{"srcanddst", "source", "destination"}, new String[]{"Source_and_destination", "Source", "Destination"}));
        prop.annotate().setPlotOnly(true);
        props.registerProp(prop);
    }

    @Override
    public Selection[] getConfirmedSelectionsToPlot(PropSet props, PropFeature propFeat) {
        // Here source and destination are both named selections, unlike the coupling similarity,
        // whose source is the main selection.
        switch (props.getFromAllProperty("selection").getString()) {
            case "source":
                return new Selection[]{(Selection) propFeat.selection("srcedge")};
            case "destination":
                return new Selection[]{(Selection) propFeat.selection("dstedge")};
            default:
                return null;
        }
    }

    @Override
    public Selection[][] getFeatureSelectionsToPlot(PropSet props, PropFeature propFeat) {
        if ("srcanddst".equals(props.getFromAllProperty("selection").getString())) {
            // Source group first, then destination, matching the order used by the similarity
            // coupling.
            return new Selection[][]{{(Selection)propFeat.selection("srcedge")}, {(Selection)propFeat.selection("dstedge")}};
        } else {
            return null;
        }
    }

}
