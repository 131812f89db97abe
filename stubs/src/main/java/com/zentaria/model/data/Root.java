// Stand-in for the Zentaria host's root of a model's data tree. Its binary form lists the model's parameters and sequences, from which a copy of the model is made.
package com.zentaria.model.data;

import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.dbimodel.Model;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class Root extends Node {
    private Object metaModel;
    // The model whose tree this is (none for a tree read back from its binary form).
    private final Model model;
    // The lines of a tree read back from its binary form.
    private List<String> lines = List.of();

    public Root() {
        this(null);
    }

    public Root(Model model) {
        super("root");
        this.model = model;
    }

    /**
     * The model tree in binary form: one line for each parameter ("param NAME EXPR"), geometry sequence
     * ("geom TAG SDIM") and mesh sequence ("mesh TAG GEOMTAG") of the model (the stand-in's tree holds no more).
     */
    public byte[] toBinaryArray() {
        if (model == null) {
            return String.join("\n", lines).getBytes(StandardCharsets.UTF_8);
        }
        StringBuilder b = new StringBuilder();
        for (String name : model.param().varnames()) {
            b.append("param ").append(name).append(' ').append(model.param().get(name)).append('\n');
        }
        for (GeomSequence g : model.geom()) {
            b.append("geom ").append(g.tag()).append(' ').append(g.getSDim()).append('\n');
        }
        for (MeshSequence m : model.mesh()) {
            b.append("mesh ").append(m.tag()).append(' ').append(m.geom()).append('\n');
        }
        return b.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A tree read back from its binary form. */
    public static Root readBinary(byte[] data, Object metaModel) {
        Root root = new Root();
        root.lines = Arrays.asList(new String(data, StandardCharsets.UTF_8).split("\n"));
        root.metaModel = metaModel;
        return root;
    }

    /** Makes the model (an empty one) hold what the tree lists: its parameters and sequences. */
    public void copyInto(Model copy) {
        for (String line : new String(toBinaryArray(), StandardCharsets.UTF_8).split("\n")) {
            String[] w = line.split(" ", 3);
            switch (w[0]) {
            case "param":
                copy.param().set(w[1], w[2]);
                break;
            case "geom":
                copy.geom().create(w[1], Integer.parseInt(w[2]));
                break;
            case "mesh":
                copy.mesh().create(w[1], w[2]);
                break;
            default:
                break;
            }
        }
    }

    public Object getMetaModel() {
        return metaModel;
    }

    public void setMetaModel(Object metaModel) {
        this.metaModel = metaModel;
    }

    public void setPreInitialize(boolean preInitialize) {
    }

    /** Removes references to nodes that are no longer in the tree (none in the stand-in's trees). */
    public void clearInvalidReferences() {
    }

    public void takeOverFileManager(Root other, boolean flag) {
    }

    public Object getBinaryManager() {
        return null;
    }

    public void setResourceProvider(Object provider) {
    }

    public void lockAllResources() {
    }

    public void finalDispose() {
    }
}
