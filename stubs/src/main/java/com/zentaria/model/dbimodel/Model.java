// Stand-in for the Zentaria host's model: its parameters, geometry and mesh sequences by tag, named selections and history.
package com.zentaria.model.dbimodel;

import com.zentaria.model.data.Root;
import com.zentaria.model.util.MetaModelUtil;
import com.zentaria.util.exceptions.FlException;

public class Model extends ModelNode {
    private final ModelParam param = new ModelParam();
    private final GeomList geom = new GeomList(this);
    private final SelectionList<SelectionFeature> selection = new SelectionList<>("selection", this);
    private final ViewList view = new ViewList("view", this);
    private final History hist = new History();
    private final MetaModelUtil metaUtil = new MetaModelUtil();
    private final ModelEntityList<Pair> pair = new ModelEntityList<>("pair", this);
    private final ModelEntityList<PropFeature> coordSystem = new ModelEntityList<>("coordSystem", this);
    private final Root node = new Root(this);
    private final SolverSequenceList sol = new SolverSequenceList(this);
    private final StudyList study = new StudyList(this);
    private final Result result = new Result(this);
    private final ModelEntityList<FileResource> file = new ModelEntityList<>("file", this);
    private final FrameList frame = new FrameList("frame", this);
    private final ModelEntityList<FunctionFeature> func = new ModelEntityList<>("func", this);
    private final ExprList variable = new ExprList("variable", this);
    private final ModelEntityList<ModelNode> component = new ModelEntityList<>("component", this);
    private final Cpl.List cpl = new Cpl.List(this);

    /** The physics of a model (the stand-in's models have none): its variable data. */
    public static class Physics {
        public com.zentaria.model.applapi.IVariableData getVarData() {
            return new com.zentaria.model.applapi.IVariableData() {
                @Override
                public String replaceWithCompleteNames(String expression, String scope) {
                    return expression;
                }

                @Override
                public String checkRemoveRoot(String expression) {
                    return expression;
                }
            };
        }
    }

    /** The results of a model: its data sets. */
    public static class Result {
        private final ModelEntityList<DatasetFeature> datasets;

        Result(Model model) {
            datasets = new ModelEntityList<>("dataset", model);
        }

        public DatasetFeature dataset(String tag) {
            return datasets.get(tag);
        }

        public ModelEntityList<DatasetFeature> dataset() {
            return datasets;
        }
    }

    /** Where the model is saved. */
    public static class SaveLocation {
        /** The folder ("" for a model not saved). */
        public String getDirectory() {
            return "";
        }
    }

    public Model(String tag) {
        super(tag);
    }

    @Override
    public Model getModel() {
        return this;
    }

    public ModelParam param() {
        return param;
    }

    public GeomList geom() {
        return geom;
    }

    public GeomSequence geom(String tag) {
        return geom.get(tag);
    }

    public MeshSequence mesh(String tag) {
        return mesh().get(tag);
    }

    public SelectionList<SelectionFeature> selection() {
        return selection;
    }

    public ViewList view() {
        return view;
    }

    public MetaModelUtil metaUtil() {
        return metaUtil;
    }

    public History hist() {
        return hist;
    }

    /** The model node with the tag: the model itself (the stand-in has no components). */
    public ModelNode modelNode(String tag) {
        if (tag == null || tag.equals(tag())) {
            return this;
        }
        throw new FlException("Unknown_model_node_X#" + tag).addParameterPair("tag", tag);
    }

    /** Whether the model is being re-initialised (it is not, outside the host's loading). */
    public boolean isReinitializing() {
        return false;
    }

    public boolean isClusterReinitializing() {
        return false;
    }

    /** Whether the model is making "reset" copies of features (it is not). */
    public boolean isCreateReset() {
        return false;
    }

    /** The model's pairs (identity and contact pairs). */
    public ModelEntityList<Pair> pair() {
        return pair;
    }

    /** The model's coordinate systems. */
    public ModelEntityList<PropFeature> coordSystem() {
        return coordSystem;
    }

    /** The model's coupling operators. */
    public Cpl.List cpl() {
        return cpl;
    }

    /** The folder the model is saved in (the working folder). */
    public String modelPath() {
        return new java.io.File("").getAbsolutePath();
    }

    /** The root of the model's data tree. */
    @Override
    public Root getNode() {
        return node;
    }

    /** Whether the model is a save point of another model (it is not). */
    public boolean isSavePoint() {
        return false;
    }

    /** Whether a sequence of the model has been run by the host's solver (never: the stand-in solves nothing). */
    public boolean hasBeenRun(String tag) {
        return false;
    }

    /**
     * Orders edges (from vertex v1[i] to v2[i]) into chains: returns the vertex pairs of each chain in order, rows
     * [0] from and [1] to, with a pair of -1 between chains. Edges are turned round where a chain needs it (when
     * allowReverse).
     */
    public int[][] decomposeEdgesToChains(int[] v1, int[] v2, boolean allowReverse) {
        int n = v1.length;
        java.util.Map<Integer, java.util.List<Integer>> at = new java.util.HashMap<>();
        for (int e = 0; e < n; e++) {
            at.computeIfAbsent(v1[e], k -> new java.util.ArrayList<>()).add(e);
            at.computeIfAbsent(v2[e], k -> new java.util.ArrayList<>()).add(e);
        }
        boolean[] used = new boolean[n];
        java.util.List<int[]> pairs = new java.util.ArrayList<>();
        for (int pass = 0; pass < 2; pass++) {
            for (int e0 = 0; e0 < n; e0++) {
                if (used[e0]) {
                    continue;
                }
                int start = v1[e0];
                if (pass == 0 && at.get(start).size() == 2 && at.get(v2[e0]).size() == 2) {
                    continue;
                }
                if (pass == 0 && at.get(start).size() == 2) {
                    start = v2[e0];
                    if (!allowReverse) {
                        continue;
                    }
                }
                if (!pairs.isEmpty()) {
                    pairs.add(new int[] {-1, -1});
                }
                int vertex = start;
                int e = e0;
                while (e >= 0) {
                    used[e] = true;
                    int next = v1[e] == vertex ? v2[e] : v1[e];
                    pairs.add(new int[] {vertex, next});
                    vertex = next;
                    e = -1;
                    for (int c : at.get(vertex)) {
                        if (!used[c] && (allowReverse || v1[c] == vertex)) {
                            e = c;
                            break;
                        }
                    }
                }
            }
        }
        int[][] out = new int[2][pairs.size()];
        for (int i = 0; i < pairs.size(); i++) {
            out[0][i] = pairs.get(i)[0];
            out[1][i] = pairs.get(i)[1];
        }
        return out;
    }

    /** The model's solver sequences (the stand-in solves nothing). */
    public SolverSequenceList sol() {
        return sol;
    }

    public SolverSequence sol(String tag) {
        return sol.get(tag);
    }

    public StudyList study() {
        return study;
    }

    public Study study(String tag) {
        return study.get(tag);
    }

    public Result result() {
        return result;
    }

    public SaveLocation getSaveLocation() {
        return new SaveLocation();
    }

    /**
     * The extended mesh of the model's meshes (made by the kernel): the stand-in's holds the mesh of each geometry sequence
     * (numbered from 1 in the model's order) that a mesh sequence of it holds.
     */
    public XMeshNative meshextendLocal(String message, boolean a, boolean b) {
        java.util.List<String> names = new java.util.ArrayList<>();
        java.util.List<com.zentaria.nativemph.mesh.Mesh> meshes = new java.util.ArrayList<>();
        for (GeomSequence g : geom()) {
            names.add(g.tag());
            com.zentaria.nativemph.mesh.Mesh m = null;
            for (MeshSequence s : mesh()) {
                m = m == null && s.getGeom() == g ? s.getMesh() : m;
            }
            meshes.add(m);
        }
        return new XMeshNative(new com.zentaria.nativemph.xmesh.Xmesh(names.toArray(new String[0]),
                meshes.toArray(new com.zentaria.nativemph.mesh.Mesh[0]), new double[0][][], param().values()));
    }

    public Physics physics() {
        return new Physics();
    }

    /** The geometry sequences that physics is defined on (the standard ones). */
    public java.util.List<GeomSequence> physicsGeom() {
        java.util.List<GeomSequence> list = new java.util.ArrayList<>();
        for (GeomSequence g : geom()) {
            if (g.getSequenceType() == GEOMSEQUENCE_TYPES.STANDARD) {
                list.add(g);
            }
        }
        return list;
    }

    public ModelEntityList<FileResource> file() {
        return file;
    }

    public FileResource file(String tag) {
        return file.get(tag);
    }

    public FrameList frame() {
        return frame;
    }

    public ModelEntityList<FunctionFeature> func() {
        return func;
    }

    public ExprList variable() {
        return variable;
    }

    /** The model's components (the stand-in's models have none besides the model itself). */
    public ModelEntityList<ModelNode> component() {
        return component;
    }

    /** Lets another model (a copy of this one) use the geometry of this model's sequences of the same tags. */
    public void copyGeomManagers(Model other) {
        for (GeomSequence g : geom()) {
            GeomSequence copy = other.geom().hasTag(g.tag()) ? other.geom(g.tag()) : null;
            if (copy != null && g.getGeom() != null) {
                copy.setGeom(g.getGeomTag(), new com.zentaria.nativemph.geom.Geom[] {g.getGeom()}, 0);
            }
        }
    }

    /** Brings the model's features up to date after it was loaded or copied: they need a rebuild. */
    public void reInitialize(com.zentaria.model.util.ReInitInfo info) {
        for (GeomSequence g : geom()) {
            g.removeDeadReferences(0);
        }
    }

    public void postLoadInitialize(boolean flag) {
    }
}
