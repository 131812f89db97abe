/*
 * Builds the property set for a boundary similarity map and computes the transformation matrix
 * that maps source boundaries onto a destination boundary. The set is built in one of two layouts.
 * Plain use has "source" and "destination" properties; coupling use (fromCpl) has only a
 * destination selection, because the source is the feature's own selection.
 * getTransformationMatrix reads those selections and the direction or child-feature settings,
 * passes them to the geometry kernel, and returns the kernel's homogeneous matrix.
 */
package com.zentaria.geommesh.map;

import com.zentaria.geommesh.mesh.MeshOperationID;
import com.zentaria.geommesh.mesh.MeshPropertyFactory;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.dbimodel.Selection;
import com.zentaria.model.operations.IOperation;
import com.zentaria.model.operations.OneToOneEffect;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.model.operations.cpl.CplOperationID;
import com.zentaria.model.selections.GeometrySelectionFilter;
import com.zentaria.model.selections.ISelectionFilter;
import com.zentaria.model.selections.NoSelectionSelectionFilter;
import com.zentaria.nativemph.geom.GeomKernel;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.MultiChoiceProp;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.RangeCheck;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;
import com.zentaria.util.methods.FlStringUtil;

import java.util.Iterator;

public class BoundarySimilarity extends EntityMap {
    /**
     * Space dimension given to initPropSets; it stays -1 until then, and both
     * getOperationDimension and getAllowedSubOperations read it.
     */
    int dimension = -1;

    public BoundarySimilarity(String tag) {
        super(tag);
    }

    public BoundarySimilarity(MeshOperationID.ID opId) {
        super(opId);
    }

    public BoundarySimilarity(CplOperationID.ID opId) {
        super(opId);
    }

    @Override
    public String getDescription() {
        return "Boundary_similarity";
    }

    @Override
    public void initialize(MeshSequence meshSeq, MeshFeature mesh) {
        // The geometry's space dimension decides the layout, so a 3D geometry gets face selections
        // (dim - 1 = 2) and no direction property.
        initPropSets(mesh, meshSeq.getGeom(), meshSeq.getGeom().getSDim());
    }

    protected void initPropSets(PropFeature feature, GeomSequence gsq, int dim) {
        dimension = dim;
        propSet = this.createPropSet(feature, gsq, dimension);
    }

    @Override
    public PropSet createPropSet(MeshFeature feature, IUnitConverter converter, int dim) {
        // With no feature there is no geometry, and the null sequence selects the geometry-free
        // branches further down.
        GeomSequence gsq = feature == null ? null : feature.getSequence().getGeom();
        return this.createPropSet(feature, gsq, dim);
    }

    public PropSet createPropSet(PropFeature feature, GeomSequence gsq, int dim) {
        PropSet pp = new PropSet("mapprop", "Map_properties");
        if (dim < 2) {
            throw new RuntimeException("Unsupported dimension");
        }

        // In plain mode the source and destination both select entities one dimension below the
        // space, such as edges in 2D and faces in 3D.
        if (!fromCpl) {
            pp.registerProp(MeshPropertyFactory.createSourceTargetProperty("source", gsq, dim, dim - 1));
            pp.registerProp(MeshPropertyFactory.createSourceTargetProperty("destination", gsq, dim, dim - 1));
        } else {
            pp.setCurrentGroupDescription("Destination_boundary");

            // Without a geometry there is nothing to filter on, so a filter that allows no
            // selection is kept; otherwise one boundary entity of dimension dim - 1 may be picked.
            ISelectionFilter filter = new NoSelectionSelectionFilter();
            if (gsq != null) {
                GeometrySelectionFilter geomFilter = new GeometrySelectionFilter(gsq, new int[]{dim - 1});
                geomFilter.setSingleSelection(true);
                geomFilter.setAllowMeshInterior(false);
                filter = geomFilter;
            }

            pp.registerProp(new SelectionProperty("destination", "Destination_boundary", filter));
        }

        pp.setCurrentGroupDescription("Advanced");
        // Only 2D maps carry a direction, the same property that EdgeMap uses; 3D maps take
        // orientation from child features instead.
        if (dim == 2) {
            pp.registerProp(EdgeMap.getDirectionProp());
        }

        ChoiceProp usesrcmap = new BooleanProp("usesrcmap", "Use_source_map", "off");
        // The labels depend on axisymmetry and are cut to dim entries: a 2D axisymmetric geometry
        // gives {"r-expression", "z-expression"}, and a 3D one gives x, y and z.
        String[] input = gsq == null || !gsq.isAxisymmetric() ? new String[]{"x-expression", "y-expression", "z-expression"} : new String[]{"r-expression", "z-expression"};
        input = FlStringUtil.truncate(input, dim);
        RangeCheck rc = new RangeCheck(dim, input);
        // input is reassigned after the RangeCheck is built, so the check keeps the labels while
        // the property gets the frame's in-plane coordinate names, or FlStringUtil.array(dim, "a")
        // when there is no geometry.
        input = gsq == null ? FlStringUtil.array(dim, "a") : gsq.getGeometryFrame().inPlaneCoord();
        Object srcmap = new MultiChoiceProp("srcmap", "Source_map", input, rc);
        OneToOneEffect usesrsmap_on = new OneToOneEffect(feature);
        usesrsmap_on.init("usesrcmap", "on");
        ((Property) srcmap).addSideEffect(usesrsmap_on);
        // srcmap is registered under usesrcmap's "on" choice, which ties its display to that
        // switch.
        usesrcmap.registerProp("on", (Property) srcmap);
        pp.registerProp(usesrcmap);

        return pp;
    }

    @Override
    public void getMappingProp(PropFeature meshfeature, GeomBuildOptions opt) {
        // Each child feature whose operation is an EntityMap adds its own keys to the same opt, so
        // several children can add to one kernel call.
        Iterator<?> it = meshfeature.getFeature().iterator();

        while (it.hasNext()) {
            PropFeature subfeat = (PropFeature) it.next();
            IOperation subop = subfeat.getOperation();
            if (subop instanceof EntityMap) {
                ((EntityMap) subop).getMappingProp(subfeat, opt);
            }
        }

    }

    public double[][] getTransformationMatrix(PropFeature mf, GeomSequence geomSeq) {
        int dim = geomSeq.getSDim();
        if (dim < 2) {
            throw new FlException("Unsupported_dimension");
        }

        Object mesh = null;
        // A mesh-defined geometry has no kernel of its own, so the mesh sequence built on this
        // exact geometry object is found by identity and its mesh is used as the kernel.
        if (geomSeq.isDefinedByMesh()) {
            Iterator<?> it = geomSeq.getModel().mesh().iterator();

            while (it.hasNext()) {
                MeshSequence ms = (MeshSequence) it.next();
                if (ms.getGeom() == geomSeq) {
                    mesh = ms.getMesh();
                    break;
                }
            }

            if (mesh == null) {
                throw new FlException("Unable_to_determine_relation_for_boundaries");
            }
        } else {
            mesh = geomSeq.getGeom();
        }

        GeomBuildOptions inopt = new GeomBuildOptions();
        GeomBuildOptions outopt = new GeomBuildOptions();
        int[] dstentitylist = ((Selection) mf.selection("destination")).entities(dim - 1);
        // In coupling mode the source is the feature's main selection rather than a "source"
        // property; both lists are read at dimension dim - 1.
        int[] srcentitylist = this.fromCpl ? mf.selection().entities(dim - 1) : ((Selection) mf.selection("source")).entities(dim - 1);
        if (srcentitylist.length == 0) {
            throw new FlException("You_must_specify_the_source");
        }

        if (dstentitylist.length == 0) {
            throw new FlException("You_must_specify_the_destination");
        }

        toZeroBased(srcentitylist);
        toZeroBased(dstentitylist);
        inopt.put("source", srcentitylist);
        inopt.put("target", dstentitylist);
        // 2D needs only the direction with copydimension 1; 3D collects child-feature settings and
        // uses copydimension 2.
        if (dim == 2) {
            inopt.put("direction", mf.getString("direction"));
            inopt.put("copydimension", 1);
            ((GeomKernel) mesh).computeMapping(inopt, outopt, !this.fromCpl);
        } else {
            this.getMappingProp(mf, inopt);
            inopt.put("copydimension", 2);
            ((GeomKernel) mesh).computeMapping(inopt, outopt, !this.fromCpl);
        }

        // The kernel writes the result into outopt under "matrixhom", which callers read as a
        // homogeneous matrix whose last column is the translation.
        return outopt.getMatrix("matrixhom");
    }

    @Override
    public String[] getAllowedSubOperations() {
        return dimension == 3 ? MeshOperationID.mapNames : MeshOperationID.problemNames;
    }

    @Override
    public void postCreateInit(MeshFeature feature) {
    }

    @Override
    public int getOperationDimension() {
        // Boundaries are one dimension below the space, so a 3D map reports 2.
        return dimension - 1;
    }

    @Override
    public void switchSelections(PropFeature mf) {
    }

    @Override
    public void clearOutputSelections(boolean addto) {
    }
}
