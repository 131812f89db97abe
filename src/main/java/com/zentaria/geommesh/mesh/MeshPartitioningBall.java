/*
 * Mesh import partitioning operation that selects elements with a ball. createPropSet declares the
 * centre coordinates, the radius and the inclusion rule, adding a z coordinate only in 3D.
 * addOptions copies the stored values into the build options under the same keys. Both methods
 * branch on the space dimension, so they must agree on it for posz to be present exactly when it
 * is read.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.core.checks.DimensionCheck;
import com.zentaria.core.selection.CoordinateSource;
import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.InclusiveRangeCheck;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.util.interfaces.IUnitConverter;

public class MeshPartitioningBall extends MeshImportOperation {
    public MeshPartitioningBall(MeshOperationID.ID id) {
        super(id, "Ball", new SelectionSpec(new int[]{2, 3}, new int[]{1, 2, 3}));
    }

    @Override
    public PropSet createPropSet(MeshFeature feature, IUnitConverter converter, int sdim) {
        PropSet set = new PropSet("meshpartball", "Mesh_partitioning_ball");
        Property prop;
        set.setUnitConverter(converter);
        // Coordinates accept any real value, since both infinities are included in the range, and
        // they must have the dimension of length.
        CheckList chkDoubleReal = new CheckList();
        chkDoubleReal.add(new InclusiveRangeCheck(Double.NEGATIVE_INFINITY, true, Double.POSITIVE_INFINITY, true));
        chkDoubleReal.add(new DimensionCheck(feature, PhysicalQuantityID.LENGTH.dimension()));
        prop = new DoubleProp("posx", "x", 0.0d, chkDoubleReal);
        // Each coordinate prop carries a CoordinateSource whose index, 0 for x, 1 for y and 2 for
        // z, matches its label.
        prop.annotate().add(new CoordinateSource(0, feature, ""));
        set.registerProp(prop);
        prop = new DoubleProp("posy", "y", 0.0d, chkDoubleReal);
        prop.annotate().add(new CoordinateSource(1, feature, ""));
        set.registerProp(prop);
        if (sdim == 3) {
            prop = new DoubleProp("posz", "z", 0.0d, chkDoubleReal);
            prop.annotate().add(new CoordinateSource(2, feature, ""));
            set.registerProp(prop);
        }
        CheckList chkPositive = new CheckList();
        // The lower bound is excluded, so the radius must be strictly positive; the default of 1.0
        // passes.
        chkPositive.add(new InclusiveRangeCheck(0.0d, false, Double.POSITIVE_INFINITY, true));
        chkPositive.add(new DimensionCheck(feature, PhysicalQuantityID.LENGTH.dimension()));
        set.registerProp(new DoubleProp("r", "Radius", 1.0d, chkPositive));
        // The default is allvertices and the other choice is somevertex; the stored value is
        // passed unchanged as the condition option.
        set.registerProp(new ChoiceProp("condition", "Include_element_if_ball_contains", "allvertices", new String[]{"allvertices", "somevertex"}, new String[]{"All_vertices", "Some_vertex"}));
        return set;
    }

    @Override
    protected void addOptions(GeomBuildOptions opts) {
        opts.setString("condition", this.feature.getString("condition"));
        opts.setDouble("posx", this.feature.getDouble("posx"));
        opts.setDouble("posy", this.feature.getDouble("posy"));
        // posz is sent only in 3D, matching the prop that createPropSet registers only when sdim
        // is 3.
        if (this.sDim == 3) {
            opts.setDouble("posz", this.feature.getDouble("posz"));
        }
        opts.setDouble("r", this.feature.getDouble("r"));
    }
}
