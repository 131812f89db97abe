/*
 * Collects mesh size settings per geometric entity, applies size, scale, distribution, edge-group,
 * boundary-layer, corner-refinement and face-pair features to them, and writes the results as
 * named arrays into property containers for the mesher. The grid holds one MeshNode per entity and
 * dimension; each apply method replaces nodes with modified copies that are interned through
 * static caches, which must be initialized before each batch and are cleared in a finally block.
 * Before output, propagateSizes pushes limits from higher-dimensional entities down to their
 * adjacent lower-dimensional ones. The size getters then combine each node's raw values with its
 * SizeChain scale product. Copies made by the copy constructor share node objects and the
 * evaluator holder with their source.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.MeshFeatureList;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.dbimodel.PrimitiveModelEntity;
import com.zentaria.model.operations.IMeshPropCollector;
import com.zentaria.model.operations.MeshBuildData;
import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.arrays.ArraySizeSync;
import com.zentaria.nativeutil.arrays.DoubleJaggedArray;
import com.zentaria.nativeutil.arrays.IntJaggedArray;
import com.zentaria.nativeutil.parser.ParseUtil;
import com.zentaria.systemutils.MeshDiagnostics;
import com.zentaria.util.classes.GeomAdj;
import com.zentaria.util.classes.IntList;
import com.zentaria.util.classes.NamedPrimitive;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.FlCloneable;
import com.zentaria.util.methods.ArrayUtil;
import com.zentaria.util.methods.FlNumberUtil;
import com.zentaria.util.methods.FlStringUtil;
import com.zentaria.util.methods.StringArrayOps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class MeshSizing implements IMeshPropCollector, MeshBuildData.ISourceFeatureLookup {
    /**
     * Indexed as [dimension][zero-based entity]. Nodes are never modified in place: every change
     * copies the node, edits the copy and stores the interned result, because one node object is
     * usually shared by many slots.
     */
    private final MeshNode[][] grid;
    /**
     * Global scale chain, separate from the per-node chains; applyScale extends it only for
     * geometry-wide selections or size-expression owners, and applyScaleFeature and getScaleFactor
     * read it.
     */
    private SizeChain scaleChain = new SizeChain(1.0D);
    /**
     * Keyed by zero-based face index; each value holds up to four disjoint groups of zero-based
     * edge indices.
     */
    private final HashMap<Integer, EdgeGroups> edgeGroups;
    /**
     * Filled by addCornerRefinement in feature order and written as parallel arrays by
     * buildMeshProperties.
     */
    private final List<CornerRefinement> cornerRefinements;
    /**
     * One-element holder rather than a plain field, so every copy that shares the array sees an
     * evaluator built later by any of them.
     */
    private MeshLog[] nativeMeshes = null;
    /**
     * At most one per sequence, enforced by setSizeExpression; its presence triggers evaluator
     * creation in buildMeshProperties.
     */
    private MeshSizeExpression sizeExpression = null;
    /**
     * Each pair holds source and destination face numbers, already shifted by -1 in addFacePair.
     */
    private final List<NamedPrimitive<int[], int[]>> facePairs = new ArrayList();

    /**
     * counts[d] is the number of entities of dimension d. Every slot starts as the same default
     * node, which works because later updates replace slots instead of mutating the node.
     */
    public MeshSizing(int[] counts) {
        this.grid = new MeshNode[counts.length][];
        MeshNode defaultNode = new MeshNode();

        for (int i = 0; i < counts.length; ++i) {
            this.grid[i] = new MeshNode[counts[i]];

            for (int j = 0; j < counts[i]; ++j) {
                this.grid[i][j] = defaultNode;
            }
        }

        this.edgeGroups = new HashMap();
        this.cornerRefinements = new ArrayList();
    }

    /**
     * Shallow copy: the rows are cloned so replacing a slot in one instance leaves the other
     * intact, but the node objects, map values and list elements are the same objects in both.
     */
    public MeshSizing(MeshSizing other) {
        this.grid = new MeshNode[other.grid.length][];

        for (int i = 0; i < other.grid.length; ++i) {
            this.grid[i] = other.grid[i].clone();
        }

        this.edgeGroups = new HashMap();
        this.edgeGroups.putAll(other.edgeGroups);
        this.cornerRefinements = new ArrayList(other.cornerRefinements.size());
        this.cornerRefinements.addAll(other.cornerRefinements);
        this.sizeExpression = other.sizeExpression;
        // The holder is created on the source before sharing it, so an evaluator built later
        // through either instance lands in the same slot.
        if (other.sizeExpression != null && other.nativeMeshes == null) {
            other.nativeMeshes = new MeshLog[1];
        }

        this.nativeMeshes = other.nativeMeshes;
        this.scaleChain = other.scaleChain;
        this.facePairs.addAll(other.facePairs);
    }

    public final MeshSizing copy() {
        return new MeshSizing(this);
    }

    /**
     * Each result is hmax times the product of the node's scale factors, e.g. hmax 0.1 with scale
     * 2 gives 0.2; an unlimited (infinite) hmax stays infinite. A null entity array means every
     * entity of the dimension, otherwise results follow the given index order.
     */
    double[] maxSizes(int dim, int[] entities) {
        int i;
        double[] output;
        if (entities == null) {
            output = new double[this.grid[dim].length];

            for (i = 0; i < this.grid[dim].length; ++i) {
                output[i] = this.grid[dim][i].hmax.value * this.grid[dim][i].scale.getScale();
            }
        } else {
            output = new double[entities.length];

            for (i = 0; i < entities.length; ++i) {
                output[i] = this.grid[dim][entities[i]].hmax.value * this.grid[dim][entities[i]].scale.getScale();
            }
        }

        return output;
    }

    /**
     * Unlike hmax, the minimum is only ever reduced: hmin 0.01 stays 0.01 at scale 2 but becomes
     * 0.005 at scale 0.5.
     */
    double[] minSizes(int dim, int[] entities) {
        int i;
        double[] output;
        double scale;
        if (entities == null) {
            output = new double[this.grid[dim].length];

            for (i = 0; i < this.grid[dim].length; ++i) {
                scale = this.grid[dim][i].scale.getScale();
                output[i] = this.grid[dim][i].hmin.value;
                if (scale < 1.0D) {
                    output[i] *= scale;
                }
            }
        } else {
            output = new double[entities.length];

            for (i = 0; i < entities.length; ++i) {
                scale = this.grid[dim][entities[i]].scale.getScale();
                output[i] = this.grid[dim][entities[i]].hmin.value;
                if (scale < 1.0D) {
                    output[i] *= scale;
                }
            }
        }

        return output;
    }

    /**
     * Scaled exactly like maxSizes, so a larger scale factor allows larger elements at curved
     * regions.
     */
    double[] curveSizes(int dim, int[] idx) {
        int i;
        double[] res;
        if (idx == null) {
            res = new double[this.grid[dim].length];

            for (i = 0; i < this.grid[dim].length; ++i) {
                res[i] = this.grid[dim][i].hcurve.value * this.grid[dim][i].scale.getScale();
            }
        } else {
            res = new double[idx.length];

            for (i = 0; i < idx.length; ++i) {
                res[i] = this.grid[dim][idx[i]].hcurve.value * this.grid[dim][idx[i]].scale.getScale();
            }
        }

        return res;
    }

    /**
     * Divided rather than multiplied, so coarsening lowers the value: hnarrow 1 at scale 2 becomes
     * 0.5.
     */
    double[] narrowSizes(int dim, int[] idx) {
        int i;
        double[] res;
        if (idx == null) {
            res = new double[this.grid[dim].length];

            for (i = 0; i < this.grid[dim].length; ++i) {
                res[i] = this.grid[dim][i].hnarrow.value / this.grid[dim][i].scale.getScale();
            }
        } else {
            res = new double[idx.length];

            for (i = 0; i < idx.length; ++i) {
                res[i] = this.grid[dim][idx[i]].hnarrow.value / this.grid[dim][idx[i]].scale.getScale();
            }
        }

        return res;
    }

    /**
     * Only the excess over 1 is scaled, keeping the result at or above 1 for factors at or above
     * 1: hgrad 1.4 at scale 0.5 gives 1 + 0.4*0.5 = 1.2.
     */
    double[] gradSizes(int dim, int[] idx) {
        int i;
        double[] output;
        if (idx == null) {
            output = new double[this.grid[dim].length];

            for (i = 0; i < this.grid[dim].length; ++i) {
                output[i] = 1.0D + (this.grid[dim][i].hgrad.value - 1.0D) * this.grid[dim][i].scale.getScale();
            }
        } else {
            output = new double[idx.length];

            for (i = 0; i < idx.length; ++i) {
                output[i] = 1.0D + (this.grid[dim][idx[i]].hgrad.value - 1.0D) * this.grid[dim][idx[i]].scale.getScale();
            }
        }

        return output;
    }

    /**
     * Entities without an element count stay 0; others get count divided by scale, rounded, with a
     * floor of 1, e.g. 5 elements at scale 2 give round(2.5) = 3.
     */
    int[] elementCounts(int dim, int[] indices) {
        int[] numSub;
        if (indices == null) {
            numSub = new int[this.grid[dim].length];

            for (int i = 0; i < this.grid[dim].length; ++i) {
                if (this.grid[dim][i].elemGroup.count > 0) {
                    numSub[i] = Math.max(1, (int) Math.round((double) this.grid[dim][i].elemGroup.count / this.grid[dim][i].scale.getScale()));
                }
            }
        } else {
            numSub = new int[indices.length];

            for (int i = 0; i < indices.length; ++i) {
                if (this.grid[dim][indices[i]].elemGroup.count > 0) {
                    numSub[i] = Math.max(1, (int) Math.round((double) this.grid[dim][indices[i]].elemGroup.count / this.grid[dim][indices[i]].scale.getScale()));
                }
            }
        }

        return numSub;
    }

    // Pushes the sizes of each entity down to its adjacent lower-dimensional entities.
    private void propagateSizes(GeomAdj geomAdj) {
        // Both caches are needed because absorb creates SizeValues through lowerTo and raiseTo and
        // the result node is interned; the finally block clears them even when the loop throws.
        MeshNode.initCache();
        SizeValue.initCache();

        try {
            // Works from the top dimension downward, so values an edge receives from its faces are
            // already present when the edges are processed and pushed on to vertices; each level
            // also pushes directly to every lower dimension.
            int dimHH = this.grid.length - 1;

            while (true) {
                if (dimHH <= 0) {
                    return;
                }

                MeshNode[] snodes = this.grid[dimHH];

                for (int adjDim = dimHH - 1; adjDim >= 0; --adjDim) {
                    int[][] adjacency = geomAdj.adjacency(dimHH, adjDim);
                    // Adjacency rows for this dimension start after offset(dimHH)+1 rows, and the
                    // listed ids are one-based, hence the id - 1 below.
                    int nnod = geomAdj.offset(dimHH) + 1;
                    MeshNode[] dnodes = this.grid[adjDim];

                    for (int ie = 0; ie < snodes.length; ++ie) {
                        int[] adjacent = adjacency[ie + nnod];

                        for (int id : adjacent) {
                            // The target node may be shared with other entities, so it is copied,
                            // merged and interned instead of edited in place.
                            MeshNode copy = dnodes[id - 1].copy();
                            copy.absorb(snodes[ie]);
                            dnodes[id - 1] = MeshNode.intern(copy);
                        }
                    }
                }

                --dimHH;
            }
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        } finally {
            SizeValue.clearCache();
            MeshNode.clearCache();
        }
    }

    /**
     * Creates the face's group container on first use; addGroup then enforces the limit of four
     * disjoint groups.
     */
    private void addEdgeGroup(int face, int[] edges) {
        if (!this.edgeGroups.containsKey(face)) {
            this.edgeGroups.put(face, new EdgeGroups());
        }

        this.edgeGroups.get(face).addGroup(edges);
    }

    /**
     * Appends the feature's scale factor to the chain of every selected entity, so factors
     * accumulate: two scale features of 0.5 on the same edge give a product of 0.25.
     */
    public void applyScale(MeshScale op, MeshSequence meshSequence, MeshFeature mf) {
        int[][] entities = op.getAllEntities();
        // Created with custom and shared both true, matching the flags of the default values.
        SizeValue sizeValue = SizeValue.intern(mf, mf.getDouble("scale"), mf.getString("scale"), true, true);
        MeshNode.initCache();
        SizeChain.initCache();

        try {
            for (int dim = 0; dim < entities.length; ++dim) {
                for (int i = 0; i < entities[dim].length; ++i) {
                    MeshNode copySizes = this.grid[dim][entities[dim][i]].copy();
                    copySizes.scale = SizeChain.intern(copySizes.scale.withFactor(sizeValue));
                    this.grid[dim][entities[dim][i]] = MeshNode.intern(copySizes);
                }
            }
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        } finally {
            MeshNode.clearCache();
            SizeChain.clearCache();
        }

        // The global chain is extended only when the feature selects the whole geometry or sits
        // inside a feature whose operation is a size expression.
        PrimitiveModelEntity owner = mf.getContainer().getContainer();
        if (mf.selection().isGeom() || owner instanceof MeshFeature && ((MeshFeature) owner).getOperation() instanceof MeshSizeExpression) {
            this.scaleChain = this.scaleChain.withFactor(sizeValue);
        }

    }

    /**
     * Rewrites the feature's own expressions in place so that they already contain the current
     * scale, using the same formulas the getters apply numerically.
     */
    public void applySizeLimits(MeshFeature sizeFeature, boolean isDefault) {
        boolean hasHMax = isDefault || sizeFeature.getBoolean("hmaxactive");
        String hmaxExpr = sizeFeature.getString("hmax");
        boolean hasHMin = isDefault || sizeFeature.getBoolean("hminactive");
        String hminExpr = sizeFeature.getString("hmin");
        boolean hasHGrad = isDefault || sizeFeature.getBoolean("hgradactive");
        String hgradExpr = sizeFeature.getString("hgrad");
        boolean hasHCurve = isDefault || sizeFeature.getBoolean("hcurveactive");
        String hcurveExpr = sizeFeature.getString("hcurve");
        boolean hasHNarrow = isDefault || sizeFeature.getBoolean("hnarrowactive");
        String hnarrowExpr = sizeFeature.getString("hnarrow");
        // The scale is read from the first vertex node, falling back to the first edge node and
        // then to "1.0" when both dimensions are empty.
        String scaleExpr = this.grid[0].length > 0 ? this.grid[0][0].scale.getExpression() : (this.grid[1].length > 0 ? this.grid[1][0].scale.getExpression() : "1.0");
        // Stays 0 when the scale expression is not a plain number, which selects the min(...) form
        // for hmin below.
        double scaleFactor = 0.0D;

        try {
            scaleFactor = Double.valueOf(scaleExpr).doubleValue();
        } catch (NumberFormatException ignored) {
        }

        if (hasHMax) {
            sizeFeature.set("hmax", multiplyExpr(hmaxExpr, scaleExpr));
        }

        // With a numeric factor in (0, 1) hmin is multiplied; with a non-numeric (or zero) factor
        // it becomes min(h, h*s), so it can only shrink whatever s evaluates to; a numeric factor
        // of 1 or more leaves hmin unchanged, matching minSizes.
        if (hasHMin && 0.0D < scaleFactor && scaleFactor < 1.0D) {
            sizeFeature.set("hmin", multiplyExpr(hminExpr, scaleExpr));
        } else if (hasHMin && scaleFactor == 0.0D) {
            sizeFeature.set("hmin", "min(" + hminExpr + "," + multiplyExpr(hminExpr, scaleExpr) + ")");
        }

        // Same rule as gradSizes: "1.3" with scale "2" becomes 1+(1.3-1)*(2) before
        // simplification.
        if (hasHGrad) {
            sizeFeature.set("hgrad", StringArrayOps.simplify("1+(" + hgradExpr + "-1)*(" + scaleExpr + ")"));
        }

        if (hasHCurve) {
            sizeFeature.set("hcurve", multiplyExpr(hcurveExpr, scaleExpr));
        }

        // Divided, as in narrowSizes, so the narrow-region value moves opposite to the scale.
        if (hasHNarrow) {
            sizeFeature.set("hnarrow", divideExpr(hnarrowExpr, scaleExpr));
        }

    }

    /**
     * Builds round(max(1, n/s)) as an expression, mirroring elementCounts; e.g. numelem "10" with
     * scale "2" yields a count of 5. Requires at least one vertex or one edge to read a scale
     * from.
     */
    public void applyElementCount(MeshFeature mf) {
        String scaleExpr = this.grid[0].length > 0 ? this.grid[0][0].scale.getExpression() : this.grid[1][0].scale.getExpression();
        if (mf.getString("type").equals("number")) {
            mf.set("numelem", this.roundedMax(1, divideExpr(mf.getString("numelem"), scaleExpr)));
        } else if (mf.getString("type").equals("predefined")) {
            mf.set("elemcount", this.roundedMax(1, divideExpr(mf.getString("elemcount"), scaleExpr)));
        }

    }

    /**
     * Folds the current entity scale into the feature's own scale expression by multiplication.
     */
    public void applyGlobalScale(MeshFeature mf) {
        String scaleExpr = this.grid[0].length > 0 ? this.grid[0][0].scale.getExpression() : this.grid[1][0].scale.getExpression();
        mf.set("scale", multiplyExpr(mf.getString("scale"), scaleExpr));
    }

    /**
     * Leaves the feature untouched when the scale is exactly 1. Unparsable scale, layer or stretch
     * expressions evaluate to 0 and fall to the branch that adds a separate scale feature instead
     * of rewriting the layers.
     */
    public void applyBoundaryLayers(MeshFeature mf) {
        String scaleExpr = this.grid[0].length > 0 ? this.grid[0][0].scale.getExpression() : this.grid[1][0].scale.getExpression();
        double scale = this.parseValue(scaleExpr);
        if (scale != 1.0D) {
            boolean needHMin = mf.getString("inittype").equals("blhmin");
            String expLayers = mf.getString("blnlayers");
            String expStretch = mf.getString("blstretch");
            // Layer count is rounded, so an expression evaluating to 0.4 gives 0 layers and also
            // falls to the scale-feature branch.
            int layers = (int) Math.round(this.parseValue(expLayers));
            double stretch = this.parseValue(expStretch);
            if (scale > 0.0D && layers > 0 && stretch > 0.0D) {
                int layers1;
                if (needHMin) {
                    mf.set("blhmin", multiplyExpr(mf.getString("blhmin"), scaleExpr));
                }

                // For stretch above 1 only the layer count is refitted; the stretch expression is
                // kept as is.
                if (stretch > 1.0D) {
                    layers1 = this.fitLayerCount(scale, stretch, layers);
                    mf.set("blnlayers", layers1);
                } else {
                    // For stretch at most 1 the count is divided by the scale and a new growth
                    // rate is solved so the summed thickness shrinks by the same factor. Example:
                    // stretch 1, 4 layers, scale 2 gives total 4, 2 layers, target sum 2, and
                    // solveGrowthRate returns 2 - 1 = 1.
                    double totalStretch = geometricSum(stretch, layers);
                    layers1 = Math.max(1, (int) Math.round((double) layers / scale));
                    double needStretch = totalStretch / scale;
                    double oldStretchLogDist = 1.0D + (stretch - 1.0D) * scale;
                    double newStretch = solveGrowthRate(needStretch, oldStretchLogDist, layers1);
                    // Written as a negated comparison so that a NaN from the solver is also
                    // replaced by 1.
                    if (!(newStretch >= 1.0D)) {
                        newStretch = 1.0D;
                    }

                    mf.set("blstretch", FlNumberUtil.roundToDigits(newStretch, 5, 1.0E-10D));
                    mf.set("blnlayers", layers1);
                }
            } else {
                // Fallback when values cannot be rescaled numerically: a new scale feature with a
                // unique tag carries the scale expression.
                MeshFeatureList mfl = (MeshFeatureList) mf.getContainer();
                mfl.create(mfl.uniquetag(MeshOperationID.ID.SCALE.getShortName()), MeshOperationID.ID.SCALE.getName()).set("scale", scaleExpr);
            }
        }

    }

    /**
     * Returns 0 when the expression cannot be evaluated; callers treat 0 as invalid.
     */
    private double parseValue(String expr) {
        double value = 0.0D;

        try {
            value = ParseUtil.evaluate(expr);
        } catch (FlException ignored) {
        }

        return value;
    }

    /**
     * The parentheses keep operator precedence when the operands are compound expressions, e.g.
     * "a+b" times "2" becomes (a+b)*(2).
     */
    private static String multiplyExpr(String a, String b) {
        return StringArrayOps.simplify("(" + a + ")*(" + b + ")");
    }

    private static String divideExpr(String a, String b) {
        return StringArrayOps.simplify("(" + a + ")/(" + b + ")");
    }

    /**
     * Produces an expression that rounds and never drops below min, the symbolic counterpart of
     * the Math.max(1, round(...)) used elsewhere.
     */
    private String roundedMax(int min, String expr) {
        return StringArrayOps.simplify("round(max(" + min + ", " + expr + "))");
    }

    /**
     * Writes the active size limits of a feature into the nodes of its selected entities; inactive
     * limits are neither read from the feature nor written.
     */
    public void applySize(MeshSize size, MeshSequence meshSequence, MeshFeature mf) {
        boolean isDefault = size instanceof MeshSizeDefault;
        boolean sizeOnSelf = true;
        int parentEDim = size.getParentEDim();
        // sizeOnSelf turns false only for a non-default size whose feature selects exactly one
        // dimension equal to the parent's entity dimension; those top-level values are then stored
        // as not shared, so propagation cannot lower them.
        if (!isDefault && parentEDim >= 0) {
            int[] selectedSelfEntityDims = mf.selection().dimension();
            sizeOnSelf = selectedSelfEntityDims.length != 1 || selectedSelfEntityDims[0] != parentEDim;
        }

        boolean hasHMax = isDefault || mf.getBoolean("hmaxactive");
        double hmax = hasHMax ? mf.getDouble("hmax") : 0.0D;
        String hmaxExpr = hasHMax ? mf.getString("hmax") : "";
        boolean hasHMin = isDefault || mf.getBoolean("hminactive");
        double hmin = hasHMin ? mf.getDouble("hmin") : 0.0D;
        String hminExpr = hasHMin ? mf.getString("hmin") : "";
        boolean hasHCurve = isDefault || mf.getBoolean("hcurveactive");
        double hcurve = hasHCurve ? mf.getDouble("hcurve") : 0.0D;
        String hcurveExpr = hasHCurve ? mf.getString("hcurve") : "";
        boolean hasHGrad = isDefault || mf.getBoolean("hgradactive");
        double hgrad = hasHGrad ? mf.getDouble("hgrad") : 0.0D;
        String hgradExpr = hasHGrad ? mf.getString("hgrad") : "";
        boolean hasHNarrow = isDefault || mf.getBoolean("hnarrowactive");
        double hnarrow = hasHNarrow ? mf.getDouble("hnarrow") : 0.0D;
        String hnarrowExpr = hasHNarrow ? mf.getString("hnarrow") : "";
        // Only the highest dimension that has selected entities is marked top level;
        // multiToplvlDims records that more than one dimension has entities, e.g. faces plus edges
        // gives top level 2 and multi true.
        int[][] selectedEntities = size.getAllEntities();
        boolean[] toplevel = new boolean[selectedEntities.length];
        int lastToplvlDim = -1;
        boolean multiToplvlDims = false;

        for (int entityDim = 0; entityDim < selectedEntities.length; ++entityDim) {
            if (selectedEntities[entityDim].length > 0) {
                if (lastToplvlDim >= 0) {
                    multiToplvlDims = true;
                }

                lastToplvlDim = entityDim;
            }
        }

        if (lastToplvlDim >= 0) {
            toplevel[lastToplvlDim] = true;
        }

        // Non-geometry selections are widened to all adjacent lower-dimensional entities; a
        // selection covering the whole geometry is kept as getAllEntities returned it.
        if (mf.hasSelection() && !mf.getSelection().isGeom()) {
            GeomAdj geomAdj;
            if (meshSequence.isImportSequence()) {
                geomAdj = meshSequence.infoCurrent().getGeomAdj();
            } else {
                geomAdj = meshSequence.getGeom().getGeomAdjMesh();
            }

            selectedEntities = this.expandSelection(geomAdj, selectedEntities);
        }

        SizeValue.initCache();
        MeshNode.initCache();

        try {
            for (int dim = 0; dim < selectedEntities.length; ++dim) {
                // Shared flag for new values: false only for the top-level dimension when the size
                // does not apply to its own entities.
                boolean toplevel2 = sizeOnSelf | !toplevel[dim];

                for (int i = 0; i < selectedEntities[dim].length; ++i) {
                    MeshNode copySizes = this.grid[dim][selectedEntities[dim][i]].copy();
                    if (hasHMax) {
                        // refresh decides per value whether an existing custom value survives; see
                        // its rule in SizeValue.
                        copySizes.hmax = SizeValue.refresh(copySizes.hmax, mf, hmax, hmaxExpr, toplevel[dim], multiToplvlDims, toplevel2);
                    }

                    if (hasHMin) {
                        copySizes.hmin = SizeValue.refresh(copySizes.hmin, mf, hmin, hminExpr, toplevel[dim], multiToplvlDims, toplevel2);
                    }

                    if (hasHGrad) {
                        copySizes.hgrad = SizeValue.refresh(copySizes.hgrad, mf, hgrad, hgradExpr, toplevel[dim], multiToplvlDims, toplevel2);
                    }

                    if (hasHCurve) {
                        copySizes.hcurve = SizeValue.refresh(copySizes.hcurve, mf, hcurve, hcurveExpr, toplevel[dim], multiToplvlDims, toplevel2);
                    }

                    if (hasHNarrow) {
                        copySizes.hnarrow = SizeValue.refresh(copySizes.hnarrow, mf, hnarrow, hnarrowExpr, toplevel[dim], multiToplvlDims, toplevel2);
                    }

                    this.grid[dim][selectedEntities[dim][i]] = MeshNode.intern(copySizes);
                }
            }
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        } finally {
            SizeValue.clearCache();
            MeshNode.clearCache();
        }

    }

    /**
     * A second size expression in the same sequence raises an error instead of replacing the
     * first.
     */
    public void setSizeExpression(MeshSizeExpression op) {
        if (this.sizeExpression == null) {
            this.sizeExpression = op;
        } else {
            throw new FlException("Only_one_Size_Expression_operation_per_meshing_sequence_is_supported");
        }
    }

    // Adds all lower-dimensional entities adjacent to the highest selected dimension.
    private int[][] expandSelection(GeomAdj geomAdj, int[][] selection) {
        // Only the highest nonempty dimension is expanded; the method returns right after it. Each
        // lower list is replaced, not merged, so previously selected lower entities that are not
        // adjacent are dropped.
        for (int dimHH = selection.length - 1; dimHH > 0; --dimHH) {
            if (selection[dimHH].length > 0) {
                int nnod = geomAdj.offset(dimHH) + 1;

                for (int adjDim = dimHH - 1; adjDim >= 0; --adjDim) {
                    int[][] adjacency = geomAdj.adjacency(dimHH, adjDim);
                    // The mask removes duplicates and yields ascending order, e.g. one face
                    // bounded by edges 1, 2, 3 gives an edge selection of {0, 1, 2}.
                    boolean[] mask = new boolean[geomAdj.count(adjDim)];

                    for (int i = 0; i < selection[dimHH].length; ++i) {
                        int[] adjacent = adjacency[selection[dimHH][i] + nnod];

                        for (int iEd : adjacent) {
                            mask[iEd - 1] = true;
                        }
                    }

                    IntList val = new IntList();

                    for (int entity = 0; entity < mask.length; ++entity) {
                        if (mask[entity]) {
                            val.add(entity);
                        }
                    }

                    // Mutates the caller's array and also returns it.
                    selection[adjDim] = val.toArray();
                }

                return selection;
            }
        }

        return selection;
    }

    /**
     * Sets an element count, an explicit node distribution or a predefined distribution on the
     * selected entities, keeping a forward and a reversed form for per-edge reversal.
     */
    public void applyDistribution(MeshOperation op, MeshSequence meshSequence, MeshFeature mf) throws FlException {
        boolean isNumber = mf.getString("type").equals("number");
        int numElements = 0;
        String numElementsExpr = null;
        if (isNumber) {
            numElements = mf.getInt("numelem");
            numElementsExpr = mf.getString("numelem");
        }

        boolean isExplicit = mf.getString("type").equals("explicit");
        double[] explVals = null;
        String explValsExpr = null;
        double[] revValues = null;
        boolean reversed = false;
        // Both arrays are shifted to start at 0. Example: values {1, 2, 4} give forward {0, 1, 3}
        // and reversed {0, 2, 3}, the reversed gaps measured from the last value.
        if (isExplicit) {
            explVals = mf.getDoubleArray("explicit");
            explValsExpr = mf.getString("explicit");
            reversed = mf.getBoolean("reverse");
            revValues = ArrayUtil.reversed(explVals);

            // Runs downward so index 0, the reference value, is overwritten last and still holds
            // its original value while the other entries are shifted.
            for (int dist = revValues.length - 1; dist >= 0; --dist) {
                revValues[dist] = revValues[0] - revValues[dist];
                explVals[dist] -= explVals[0];
            }
        }

        boolean isPredefined = mf.getString("type").equals("predefined");
        boolean predRev = false;
        boolean symmetric = false;
        int predCount = 0;
        double predBias = 0.0D;
        String predMethod = null;
        if (isPredefined) {
            predCount = mf.getInt("elemcount");
            predBias = mf.getDouble("elemratio");
            predMethod = mf.getString("method");
            predRev = mf.getBoolean("reverse");
            symmetric = mf.getBoolean("symmetric");
        }

        int[][] selectedEntities;
        // Without a selection the fallback is edge 0 alone, since new int[1] holds a single zero.
        if (mf.hasSelection()) {
            selectedEntities = op.getAllEntities();
        } else {
            selectedEntities = new int[][]{new int[0], new int[1]};
        }

        boolean[] revSelection;
        // Per-edge reversal flags come from the operation for the selected edges; other operations
        // get one false flag, enough for the single fallback edge.
        if (op instanceof MeshDistr) {
            revSelection = ((MeshDistr) op).getReverseVector(selectedEntities[1]);
        } else {
            revSelection = new boolean[1];
        }

        MeshSizing.ElementCount elements = new MeshSizing.ElementCount(mf, numElements, numElementsExpr);
        MeshSizing.Distribution forward = MeshSizing.MeshNode.NO_DISTRIBUTION;
        MeshSizing.Distribution reverse = MeshSizing.MeshNode.NO_DISTRIBUTION;
        // The number type leaves both forms as NO_DISTRIBUTION, so only the element count takes
        // effect.
        if (isExplicit) {
            forward = new MeshSizing.Distribution(mf, explValsExpr, explVals);
            reverse = new MeshSizing.Distribution(mf, explValsExpr, revValues);
        } else if (isPredefined) {
            forward = new MeshSizing.Distribution(mf, predMethod, predCount, false, symmetric, predBias);
            reverse = new MeshSizing.Distribution(mf, predMethod, predCount, true, symmetric, predBias);
        }

        MeshNode.initCache();

        try {
            nextDim:
            for (int dim = 0; dim < selectedEntities.length; ++dim) {
                int i = 0;

                while (true) {
                    if (i >= selectedEntities[dim].length) {
                        continue nextDim;
                    }

                    MeshNode copySizes = this.grid[dim][selectedEntities[dim][i]].copy();
                    // Any type other than number clears an element count set earlier on the
                    // entity.
                    if (isNumber) {
                        copySizes.elemGroup = elements;
                    } else {
                        copySizes.elemGroup = MeshSizing.MeshNode.NO_GROUP;
                    }

                    // Per-entity reversal applies to edges only and is read by position i in the
                    // edge list, not by edge index.
                    boolean reverseLocal = false;
                    if (dim == 1) {
                        reverseLocal = revSelection[i];
                    }

                    // Explicit: the reversed form is used when exactly one of edge reversal and
                    // the feature's reverse flag is set.
                    if (isExplicit) {
                        copySizes.distribution = reverseLocal ^ reversed ? reverse : forward;
                    } else {
                        // Parsed as (reverseLocal & !symmetric) ^ predRev, so per-edge reversal is
                        // ignored for symmetric predefined distributions.
                        copySizes.distribution = reverseLocal & !symmetric ^ predRev ? reverse : forward;
                    }

                    this.grid[dim][selectedEntities[dim][i]] = MeshNode.intern(copySizes);
                    ++i;
                }
            }
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        } finally {
            MeshNode.clearCache();
        }

    }

    /**
     * Registers the four edge selections edge1 to edge4 as groups on every selected face; entities
     * of any other dimension are rejected.
     */
    public void applyEdgeGroup(MeshEdgeGroup op, MeshSequence meshSequence, MeshFeature mf) {
        int[][] entities = op.getAllEntities();

        for (int dim = 0; dim < entities.length; ++dim) {
            if (dim != 2 && entities[dim].length != 0) {
                throw new FlException("Edge_groups_can_only_be_defined_on_faces_in_3D_and_domains_in_2D");
            }

            if (dim == 2) {
                for (int e = 1; e <= 4; ++e) {
                    // Each of the four edge selections must be nonempty.
                    int[] edges = mf.selection("edge" + e).entities(1);
                    if (edges.length == 0) {
                        throw new FlException("An_edge_group_must_contain_at_least_one_edge");
                    }

                    // Converts the one-based edge numbers to zero-based in place; the same array
                    // object is then stored for every selected face.
                    for (int i = 0; i < edges.length; ++i) {
                        --edges[i];
                    }

                    for (int face : entities[dim]) {
                        this.addEdgeGroup(face, edges);
                    }
                }
            }
        }

    }

    /**
     * Exactly one of defHMinFact and specHMin is set, depending on whether the feature gives an
     * absolute first-layer thickness or a factor.
     */
    public void applyBoundaryLayerProp(MeshBndLayerProp op, MeshSequence meshSequence, MeshFeature mf) {
        boolean isInitHMin = mf.getString("inittype").equals("blhmin");
        MeshSizing.SizeValue defHMinFact = null;
        MeshSizing.SizeValue specHMin = null;
        if (isInitHMin) {
            specHMin = MeshSizing.SizeValue.intern(mf, mf.getDouble("blhmin"), mf.getString("blhmin"), true, true);
        } else {
            defHMinFact = MeshSizing.SizeValue.intern(mf, mf.getDouble("blhminfact"), mf.getString("blhminfact"), true, true);
        }

        MeshSizing.ElementCount numLayers = new MeshSizing.ElementCount(mf, mf.getInt("blnlayers"), mf.getString("blnlayers"));
        MeshSizing.SizeValue stretch = MeshSizing.SizeValue.intern(mf, mf.getDouble("blstretch"), mf.getString("blstretch"), true, true);
        int[][] selectedEntities = op.getAllEntities();
        // One spec object is assigned to all selected entities, so interning can merge their
        // nodes.
        MeshSizing.BoundaryLayerSpec value = new MeshSizing.BoundaryLayerSpec(defHMinFact, specHMin, numLayers, stretch);
        MeshNode.initCache();

        try {
            for (int dim = 0; dim < selectedEntities.length; ++dim) {
                for (int i = 0; i < selectedEntities[dim].length; ++i) {
                    MeshNode copySizes = this.grid[dim][selectedEntities[dim][i]].copy();
                    copySizes.boundaryLayer = value;
                    this.grid[dim][selectedEntities[dim][i]] = MeshNode.intern(copySizes);
                }
            }
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        } finally {
            MeshNode.clearCache();
        }

    }

    /**
     * Records corner refinement settings for later output; nothing is applied to the grid.
     */
    public void addCornerRefinement(MeshSequence meshSequence, MeshFeature mf) {
        GeomSequence geomSequence = meshSequence.getGeom();
        int sDim = geomSequence.getSDim();
        int[] entities;
        // A geometry-wide selection is stored as the single domain -1.
        if (mf.selection().isGeom()) {
            entities = new int[]{-1};
        } else {
            entities = mf.selection().entities(sDim);
        }

        // Boundaries are entities one dimension below the space dimension; the minimum angle is
        // converted to radians by the geometry sequence.
        int[] bndries = mf.selection("boundary").entities(sDim - 1);
        double minAngle = geomSequence.getRadians(mf.getDouble("minangle"));
        double refinement = mf.getDouble("refinement");
        this.cornerRefinements.add(new MeshSizing.CornerRefinement(entities, bndries, minAngle, refinement));
    }

    /**
     * Builds the property container for the mesher. Propagation runs first and replaces grid
     * nodes, so later calls see already propagated sizes. A null selections array means all
     * entities of every dimension.
     */
    public MeshLog buildMeshProperties(MeshSequence meshSequence, MeshBuildData meshBuildData, int[][] selections) {
        int sdim = meshSequence.getSDim();
        String[] entityNames = this.dimensionSuffixes(sdim);
        if (selections == null) {
            selections = new int[sdim + 1][];
        }

        // Imported sequences take adjacency from the current info, others from the geometry's mesh
        // adjacency.
        if (meshSequence.isImportSequence()) {
            this.propagateSizes(meshSequence.infoCurrent().getGeomAdj());
        } else {
            this.propagateSizes(meshSequence.getGeom().getGeomAdjMesh());
        }

        // The evaluator is built only once and kept in the shared holder, so copies of this object
        // reuse it.
        if (this.sizeExpression != null) {
            if (this.nativeMeshes == null) {
                this.nativeMeshes = new MeshLog[1];
            }

            if (this.nativeMeshes[0] == null) {
                this.nativeMeshes[0] = this.sizeExpression.takeEvaluator(meshBuildData);
            }
        }

        Object data;
        // With an evaluator the container starts as a copy of it plus the selection of the size
        // expression feature, one row per dimension.
        if (this.nativeMeshes != null && this.nativeMeshes[0] != null) {
            data = new MeshLog(this.nativeMeshes[0]);
            int[][] selectedEntities = new int[sdim + 1][0];

            for (int dim = 0; dim <= sdim; ++dim) {
                selectedEntities[dim] = this.sizeExpression.feature.selection().entities(dim);
            }

            ((MeshLog) data).setIntMatrix("hmeshselection", selectedEntities);
        } else {
            data = new MeshLog();
        }

        String[] diagnostics = MeshDiagnostics.enabledProperties();

        int index;
        for (index = 0; index < diagnostics.length; ++index) {
            String property = diagnostics[index];
            ((MeshLog) data).setString(property, "on");
        }

        // Property names combine the value name with the dimension suffix, e.g. hmaxvtx and
        // hmaxedg in 2D, where the top dimension is always sub.
        for (index = 0; index < entityNames.length; ++index) {
            ((MeshLog) data).setDoubles("hmax" + entityNames[index], this.maxSizes(index, selections[index]));
        }

        for (index = 0; index < entityNames.length; ++index) {
            ((MeshLog) data).setDoubles("hmin" + entityNames[index], this.minSizes(index, selections[index]));
        }

        for (index = 0; index < entityNames.length; ++index) {
            ((MeshLog) data).setDoubles("hgrad" + entityNames[index], this.gradSizes(index, selections[index]));
        }

        // hcurve is written only for dimensions 1 to sdim-1, i.e. edges in 2D, edges and faces in
        // 3D, and none in 1D; hnarrow below covers dimensions 1 to sdim.
        for (index = 1; index < entityNames.length - 1; ++index) {
            ((MeshLog) data).setDoubles("hcurve" + entityNames[index], this.curveSizes(index, selections[index]));
        }

        for (index = 1; index < entityNames.length; ++index) {
            ((MeshLog) data).setDoubles("hnarrow" + entityNames[index], this.narrowSizes(index, selections[index]));
        }

        // Edge element counts are written as hnumsub in 1D, where edges are the domains, and as
        // hnumedg otherwise.
        if (sdim == 1) {
            ((MeshLog) data).setInts("hnumsub", this.elementCounts(1, selections[1]));
        } else if (sdim >= 2) {
            ((MeshLog) data).setInts("hnumedg", this.elementCounts(1, selections[1]));
        }

        // Passing false skips element counts here, since they were already written above as
        // hnumsub or hnumedg.
        if (sdim >= 1) {
            this.writeDistribution("edgelem", false, (GeomBuildOptions) data);
        }

        // Corner refinements are written as two jagged arrays, domains and boundaries, plus
        // parallel angle and factor arrays, one entry per added refinement.
        if (sdim > 1 && this.cornerRefinements != null) {
            int count = this.cornerRefinements.size();
            int[][] domains = new int[count][];
            int[][] boundaries = new int[count][];
            double[] minAngles = new double[count];
            double[] refinements = new double[count];
            int[] domainCounts = new int[count];
            int[] boundaryCounts = new int[count];

            for (int i = 0; i < count; ++i) {
                MeshSizing.CornerRefinement cr = this.cornerRefinements.get(i);
                domains[i] = cr.domains;
                domainCounts[i] = domains[i].length;
                boundaries[i] = cr.boundaries;
                boundaryCounts[i] = boundaries[i].length;
                minAngles[i] = cr.minAngle;
                refinements[i] = cr.refinement;
            }

            IntJaggedArray refArray = new IntJaggedArray(domainCounts);

            int i;
            for (i = 0; i < count; ++i) {
                refArray.set(i, domains[i]);
            }

            refArray.writeTo((MeshLog) data, "cornerrefdom");
            refArray = new IntJaggedArray(boundaryCounts);

            for (i = 0; i < count; ++i) {
                refArray.set(i, boundaries[i]);
            }

            refArray.writeTo((MeshLog) data, "cornerrefbnd");
            ((MeshLog) data).setDoubles("cornerrefminangle", minAngles);
            ((MeshLog) data).setDoubles("cornerrefscale", refinements);
        }

        // Written only when at least one face pair exists, as two matrices with one row per pair.
        if (this.facePairs.size() > 0) {
            int[][] sources = new int[this.facePairs.size()][];
            int[][] destinations = new int[this.facePairs.size()][];

            for (int i = 0; i < sources.length; ++i) {
                sources[i] = this.facePairs.get(i).first;
                destinations[i] = this.facePairs.get(i).second;
            }

            ((MeshLog) data).setIntMatrix("bndpairsrc", sources);
            ((MeshLog) data).setIntMatrix("bndpairdst", destinations);
        }

        return (MeshLog) data;
    }

    /**
     * Writes edge groups for the selected faces, the face or subdomain hmax, and edge
     * distributions including element counts.
     */
    public void writeSubProperties(GeomBuildOptions geomBuildOptions, int[] subSelect) {
        int sdim = this.grid.length - 1;
        int face;
        boolean created;
        if (!this.edgeGroups.isEmpty()) {
            // One row per face, four slots each; faces without groups keep zero lengths, which
            // size the jagged output.
            int[][] numGroups = new int[this.grid[2].length][4];
            created = false;
            int k;
            for (k = 0; k < subSelect.length; ++k) {
                int selectedFace = subSelect[k];
                if (this.edgeGroups.containsKey(selectedFace)) {
                    this.edgeGroups.get(selectedFace).fillCounts(numGroups[selectedFace]);
                    created = true;
                }
            }

            if (created) {
                // Group index ig follows insertion order, matching the order fillCounts used for
                // the sizes.
                ArraySizeSync ag = new ArraySizeSync(numGroups);
                for (k = 0; k < subSelect.length; ++k) {
                    face = subSelect[k];
                    if (this.edgeGroups.containsKey(face)) {
                        MeshSizing.EdgeGroups egs = this.edgeGroups.get(face);
                        int ig = 0;
                        Iterator iterator = egs.groups.iterator();

                        while (iterator.hasNext()) {
                            int[] group = (int[]) iterator.next();
                            ag.set(new int[]{face, ig++}, group);
                        }
                    }
                }

                ag.writeTo(geomBuildOptions, "edgegroups");
            }
        }

        // Dimension 2 holds subdomains in 2D and faces in 3D, hence the two property names.
        if (sdim == 2) {
            geomBuildOptions.setDoubles("hmaxsub", this.maxSizes(2, (int[]) null));
        } else if (sdim == 3) {
            geomBuildOptions.setDoubles("hmaxfac", this.maxSizes(2, (int[]) null));
        }

        if (sdim >= 1) {
            this.writeDistribution("edgelem", true, geomBuildOptions);
        }

    }

    /**
     * Writes the full set of size arrays for a 3D geometry; dimensionSuffixes(3) and grid[3]
     * assume four dimensions.
     */
    public void writeSizeProperties(GeomBuildOptions geomBuildOptions, GeomSequence geomSequence) throws FlException {
        this.propagateSizes(geomSequence.getGeomAdjMesh());
        String[] entityNames = this.dimensionSuffixes(3);

        int i;
        for (i = 0; i < entityNames.length; ++i) {
            geomBuildOptions.setDoubles("hmax" + entityNames[i], this.maxSizes(i, (int[]) null));
        }

        for (i = 0; i < entityNames.length; ++i) {
            geomBuildOptions.setDoubles("hmin" + entityNames[i], this.minSizes(i, (int[]) null));
        }

        for (i = 0; i < entityNames.length; ++i) {
            geomBuildOptions.setDoubles("hgrad" + entityNames[i], this.gradSizes(i, (int[]) null));
        }

        for (i = 1; i < entityNames.length - 1; ++i) {
            geomBuildOptions.setDoubles("hcurve" + entityNames[i], this.curveSizes(i, (int[]) null));
        }

        for (i = 1; i < entityNames.length; ++i) {
            geomBuildOptions.setDoubles("hnarrow" + entityNames[i], this.narrowSizes(i, (int[]) null));
        }

        // Domain distributions and element counts are written as sweep layer positions.
        this.writeDistributionDomains("elsweeplayers", geomBuildOptions);
    }

    /**
     * Adds boundary layer arrays for entities one dimension below the top, on top of the full mesh
     * properties. Arrays are full length with zeros for entities without layers, and blbnd lists
     * the zero-based indices that have them.
     */
    public GeomBuildOptions buildBoundaryLayerData(MeshSequence sequence, MeshBuildData meshBuildData) {
        GeomBuildOptions data = this.buildMeshProperties(sequence, meshBuildData, (int[][]) null);
        int domdim = this.grid.length - 1;
        // Boundary layer settings are read from dimension domdim - 1, the boundary entities.
        int ndom = this.grid[domdim - 1].length;
        int[] blLayers = new int[ndom];
        double[] blStretch = new double[ndom];
        double[] blHMin = new double[ndom];
        double[] blHMinFact = new double[ndom];
        ArrayList<Integer> boundaryLayers = new ArrayList();
        MeshNode[] domainSizes = this.grid[domdim - 1];

        for (int i = 0; i < domainSizes.length; ++i) {
            MeshSizing.BoundaryLayerSpec bl = domainSizes[i].boundaryLayer;
            if (bl != null && bl.layerSpec.count > 0) {
                boundaryLayers.add(i);
                double scaleVal = domainSizes[i].scale.getScale();
                double[] scaleValVec = domainSizes[i].scale.values();
                // An unscaled entity keeps its settings unchanged; otherwise the same rules as
                // applyBoundaryLayers are applied numerically.
                if (scaleVal == 1.0D) {
                    blLayers[i] = bl.layerSpec.count;
                    blStretch[i] = bl.stretchSpec.value;
                } else {
                    double layerStretch = bl.stretchSpec.value;
                    int numLayers = bl.layerSpec.count;
                    // For stretch above 1 the layer count is refitted once per scale factor in the
                    // chain, not once for the product.
                    if (layerStretch > 1.0D) {
                        blLayers[i] = this.fitLayers(scaleValVec, layerStretch, numLayers);
                        blStretch[i] = bl.stretchSpec.value;
                    } else {
                        blLayers[i] = Math.max(1, (int) Math.round((double) bl.layerSpec.count / scaleVal));
                        double totalStretch = geometricSum(bl.stretchSpec.value, bl.layerSpec.count);
                        double needStretch = totalStretch / scaleVal;
                        double oldStretchLogDist = 1.0D + (bl.stretchSpec.value - 1.0D) * scaleVal;
                        blStretch[i] = solveGrowthRate(needStretch, oldStretchLogDist, blLayers[i]);
                        if (!(blStretch[i] >= 1.0D)) {
                            blStretch[i] = 1.0D;
                        }
                    }
                }

                // An absolute first-layer thickness is scaled and paired with factor 1; otherwise
                // the factor is passed and blHMin stays 0.
                if (bl.hminSpec != null) {
                    blHMin[i] = bl.hminSpec.value * scaleVal;
                    blHMinFact[i] = 1.0D;
                } else if (bl.hminFactor != null) {
                    blHMinFact[i] = bl.hminFactor.value;
                }
            }
        }

        int[] boundaryIndices = new int[boundaryLayers.size()];
        int k = 0;

        for (Iterator iterator = boundaryLayers.iterator(); iterator.hasNext(); boundaryIndices[k++] = (Integer) iterator.next()) {
        }

        // Written with put methods, while the rest of the container was written with set methods.
        data.putInts("blbnd", boundaryIndices);
        data.putDoubles("blstretch", blStretch);
        data.putInts("blnlayers", blLayers);
        data.putDoubles("blhmin", blHMin);
        data.putDoubles("blhminfact", blHMinFact);
        return data;
    }

    /**
     * Applies fitLayerCount once per chain factor, feeding each result into the next, so the order
     * matters. Example with stretch 1.2 and 5 layers: factor 2 gives 4 layers, then factor 0.5
     * gives 6, not the original 5.
     */
    private int fitLayers(double[] scaleAll, double layerStretch, int numLayers) {
        int r = numLayers;

        for (double scaleVal : scaleAll) {
            r = this.fitLayerCount(scaleVal, layerStretch, r);
        }

        return r;
    }

    // Adjusts the layer count so that the scaled total layer thickness stays close to the unscaled one.
    private int fitLayerCount(double scaleVal, double layerStretch, int numLayers) {
        // Example: stretch 1.2, 5 layers, scale 2 gives a total of 7.44; 2 times the 4-layer sum
        // of 5.37 is 10.74, too large, so one layer is dropped; 2 times the 3-layer sum of 3.64 is
        // 7.28, which fits, so 4 layers remain.
        double totalStretch = geometricSum(layerStretch, numLayers);
        int newLayers = numLayers;
        // Scaling up removes layers, never below 1; a scale of exactly 1 returns the count
        // unchanged.
        if (scaleVal > 1.0D) {
            while (newLayers > 1) {
                double newSum = scaleVal * geometricSum(layerStretch, newLayers - 1);
                if (newSum <= totalStretch) {
                    break;
                }

                --newLayers;
            }
        } else if (scaleVal < 1.0D) {
            // Scaling down adds layers until the scaled sum reaches the original, capped at ten
            // times the original count.
            while (newLayers < numLayers * 10) {
                double newSum = scaleVal * geometricSum(layerStretch, newLayers + 1);
                if (newSum >= totalStretch) {
                    break;
                }

                ++newLayers;
            }
        }

        return newLayers;
    }

    /**
     * Writes one jagged row per edge: explicit or predefined node positions, a single element
     * count when useElementCount applies, or an empty row. Nothing is written when no edge has a
     * count.
     */
    public void writeDistribution(String property, boolean useElementCount, GeomBuildOptions options) throws FlException {
        int edgeCount = this.grid[1].length;
        int[] counts = new int[edgeCount];
        int[] sizes = new int[edgeCount];

        int edge;
        for (edge = 0; edge < edgeCount; ++edge) {
            MeshSizing.MeshNode node = this.grid[1][edge];
            counts[edge] = node.distribution.countFor(node.scale.getScale());
            sizes[edge] = counts[edge];
            // A count of 1 means a single node, which cannot form an element, so it is rejected.
            if (counts[edge] == 1) {
                throw new FlException("Bad_distribution");
            }

            // Without a distribution, an element count becomes a node count of elements + 1 but a
            // one-value row holding the element count, e.g. 5 elements at scale 1 give count 6 and
            // row {5}.
            if (counts[edge] == 0 && useElementCount && node.elemGroup.count > 0) {
                counts[edge] = Math.max(1, (int) Math.round((double) node.elemGroup.count / node.scale.getScale())) + 1;
                sizes[edge] = 1;
            }
        }

        // With no distribution and no counted edge the property is omitted entirely.
        if (ArrayUtil.max(counts) > 0) {
            DoubleJaggedArray distributions = new DoubleJaggedArray(sizes);

            for (edge = 0; edge < edgeCount; ++edge) {
                double[] values = this.grid[1][edge].distribution.valuesFor(this.grid[1][edge].scale.getScale());
                // Rows with no usable node list get either nothing or the element count; explicit
                // lists of two or more nodes are written as given.
                if ((values == null || values.length <= 1) && counts[edge] >= 0) {
                    if (counts[edge] == 0) {
                        values = new double[0];
                    } else {
                        values = new double[1];
                        values[0] = (double)(counts[edge] - 1);
                    }
                }

                if (values != null) {
                    distributions.set(edge, values);
                }
            }

            distributions.writeTo(options, property, false);
        }

    }

    /**
     * Writes one row of node positions per 3D domain, using uniform positions when a domain has
     * only an element count.
     */
    private void writeDistributionDomains(String property, GeomBuildOptions options) throws FlException {
        int domainCount = this.grid[3].length;
        int[] counts = new int[domainCount];

        int domain;
        for (domain = 0; domain < domainCount; ++domain) {
            MeshSizing.MeshNode node = this.grid[3][domain];
            counts[domain] = node.distribution.countFor(node.scale.getScale());
            if (counts[domain] == 0 && node.elemGroup.count > 0) {
                // Rounded into a long so the size check happens before the int conversion below;
                // the domain number in the message is one-based.
                long rounded = Math.round((double) node.elemGroup.count / node.scale.getScale());
                if (rounded > 1000000000L) {
                    FlException exception = new FlException("Too_many_elements_X_specified#" + String.valueOf(rounded));
                    exception.addParameterPair("Domain", domain + 1);
                    throw exception;
                }

                counts[domain] = Math.max(1, (int) Math.round((double) node.elemGroup.count / node.scale.getScale())) + 1;
            }

            if (counts[domain] == 1) {
                throw new FlException("Invalid_distribution");
            }
        }

        if (ArrayUtil.max(counts) > 0) {
            DoubleJaggedArray distributions = new DoubleJaggedArray(counts);

            for (domain = 0; domain < domainCount; ++domain) {
                double[] values = this.grid[3][domain].distribution.valuesFor(this.grid[3][domain].scale.getScale());
                if ((values == null || values.length <= 1) && counts[domain] >= 0) {
                    // Uniform positions from 0 to 1: 4 elements give 5 nodes at 0, 0.25, 0.5, 0.75
                    // and 1.
                    values = new double[counts[domain]];

                    for (int k = 0; k < counts[domain]; ++k) {
                        values[k] = (double) k / (double) (counts[domain] - 1);
                    }
                }

                if (values != null) {
                    distributions.set(domain, values);
                }
            }

            distributions.writeTo(options, property, false);
        }

    }

    /**
     * One suffix per dimension index, with the top dimension always "sub"; space dimensions
     * outside 0 to 3 raise an error.
     */
    private String[] dimensionSuffixes(int sdim) throws FlException {
        String[] entityNames;
        switch (sdim) {
            case 0:
                entityNames = new String[0];
                break;
            case 1:
                entityNames = new String[]{"vtx", "sub"};
                break;
            case 2:
                entityNames = new String[]{"vtx", "edg", "sub"};
                break;
            case 3:
                entityNames = new String[]{"vtx", "edg", "fac", "sub"};
                break;
            default:
                throw new FlException("Unsupported_dimension");
        }

        return entityNames;
    }

    // Sum of the first n powers of the stretch factor, 1 + s + ... + s^(n-1).
    private static double geometricSum(double stretch, int n) {
        // Near stretch 1 the closed form would divide by almost zero, so n is returned instead;
        // e.g. stretch 2 and n 3 give (8 - 1) / 1 = 7 = 1 + 2 + 4.
        return Math.abs(stretch - 1.0D) < 1.0E-4D ? (double) n : (Math.pow(stretch, (double) n) - 1.0D) / (stretch - 1.0D);
    }

    // Newton iterations for the growth rate r whose geometric sum over n layers equals a.
    private static double solveGrowthRate(double a, double r, int n) {
        // Short cuts: one layer needs no growth, two layers solve 1 + r = a directly, and a target
        // equal to n means r = 1.
        if (n <= 1) {
            return 1.0D;
        } else if (n == 2) {
            return a - 1.0D;
        } else if (Math.abs(a - (double) n) < 1.0E-4D) {
            return 1.0D;
        } else {
            // At r = 1 the denominator 1 + (n-1) - n is zero, so a start within 0.001 of 1 is
            // replaced by n/a.
            if (Math.abs(r - 1.0D) < 0.001D) {
                r = (double) n / a;
            }

            // Exactly five correction steps run without a convergence test; callers raise any
            // result below 1, including NaN, to 1.
            for (int iteration = 0; iteration < 5; ++iteration) {
                double pow = Math.pow(r, (double) (n - 1));
                double numerator = (r - 1.0D) * (pow * r - a * (r - 1.0D) - 1.0D);
                double denominator = 1.0D + pow * ((double) (n - 1) * r - (double) n);
                r -= numerator / denominator;
            }

            return r;
        }
    }

    /**
     * Returns the feature behind the first differing value in the order hmax, hmin, hcurve,
     * hnarrow, or null when these match; hgrad, counts and distributions are not compared.
     */
    public MeshFeature differenceFeature(MeshSizing other, int i, int j) {
        return this.grid[i][j].difference(other.grid[i][j]);
    }

    /**
     * Evaluated at scale 1, so the answer does not depend on any scale features applied to the
     * edge.
     */
    public boolean hasDistribution(int i) {
        MeshSizing.MeshNode node = this.grid[1][i];
        return node.distribution.countFor(1.0D) > 0 || node.elemGroup.count > 0;
    }

    /**
     * True only when both the number of dimensions and the entity count of each dimension agree.
     */
    public boolean matchesMeshShape(GeomSequence geometrySequence) {
        int[] meshEntities = geometrySequence.getNEntitiesMesh();
        if (meshEntities.length != this.grid.length) {
            return false;
        } else {
            for (int i = 0; i < meshEntities.length; ++i) {
                if (meshEntities[i] != this.grid[i].length) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Lowers any hmin above its scaled hmax in place and flags entities where the conflict comes
     * from different features; only runs for space dimensions above 1, leaving all flags false
     * otherwise.
     */
    public boolean[][] findCustomSizes() {
        boolean[][] customSizes = new boolean[this.grid.length][];
        int sdim = customSizes.length - 1;

        MeshNode.initCache();
        SizeValue.initCache();

        try {
            for (int dim = 0; dim < customSizes.length; ++dim) {
                customSizes[dim] = new boolean[this.grid[dim].length];
                // hmin is compared unscaled against the scaled hmax; e.g. hmin 0.2, hmax 0.1 and
                // scale 1 lower hmin to 0.1.
                if (sdim > 1) {
                    for (int id = 0; id < customSizes[dim].length; ++id) {
                        MeshNode node = this.grid[dim][id];
                        double sf = node.scale.getScale();
                        double hmin = node.hmin.value;
                        double hmax = node.hmax.value;
                        if (hmin > hmax * sf) {
                            MeshNode copy = node.copy();
                            copy.hmin = SizeValue.lowerTo(copy.hmin, hmax * sf);
                            this.grid[dim][id] = MeshNode.intern(copy);
                            MeshFeature minH = copy.hmin.feature;
                            MeshFeature maxH = copy.hmax.feature;
                            // Flagged only when not refining (scale at least 1) and the two limits
                            // come from different features; an hmin from a size feature is flagged
                            // only if its custom setting is on.
                            if (sf >= 1.0D && minH != maxH) {
                                boolean custom = true;
                                if (minH != null && minH.getOperation() instanceof MeshSize) {
                                    custom = "on".equals(minH.getString("custom"));
                                }

                                customSizes[dim][id] = custom;
                            }
                        }
                    }
                }
            }

            return customSizes;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        } finally {
            MeshNode.clearCache();
            SizeValue.clearCache();
        }
    }

    /**
     * Adds a scale feature carrying the global chain expression when it is not exactly 1; a
     * non-numeric expression parses to 0 and is therefore added too.
     */
    public void applyScaleFeature(MeshFeature parentFeature, boolean isParentTemplate) {
        String scaleExpression = this.scaleChain.getExpression();
        double scaleValue = 0.0D;

        try {
            scaleValue = Double.valueOf(scaleExpression);
        } catch (NumberFormatException ignored) {
        }

        if (scaleValue != 1.0D) {
            MeshFeatureList mfl = (MeshFeatureList) parentFeature.getFeature();
            mfl.create(mfl.uniquetag(MeshOperationID.ID.SCALE.getShortName()), MeshOperationID.ID.SCALE.getName()).set("scale", scaleExpression);
        }

    }

    /**
     * Returns the feature that set the entity's hmin, which lowerTo keeps when clipping, or null
     * for the default value.
     */
    @Override
    public MeshFeature hminSource(int dim, int id) {
        return this.grid[dim][id].hmin.feature;
    }

    /**
     * Product of all factors in the global chain, not any per-entity scale.
     */
    public double getScaleFactor() {
        return this.scaleChain.getScale();
    }

    /**
     * Face numbers from the source and destination selections are offset by -1 before being stored
     * as a pair.
     */
    public void addFacePair(MeshFacePair op) {
        int[] src = ArrayUtil.add(op.feature.selection("source").entities(2), -1);
        int[] dst = ArrayUtil.add(op.feature.selection("destination").entities(2), -1);
        this.facePairs.add(NamedPrimitive.of(src, dst));
    }

    /**
     * Returns a copy made by the copy constructor, with the sharing that implies.
     */
    public FlCloneable clone() {
        return this.copy();
    }

    /**
     * Plain record of one refinement; domains may be the single entry -1 for the whole geometry.
     */
    private static class CornerRefinement {
        final int[] domains;
        final int[] boundaries;
        final double minAngle;
        final double refinement;

        CornerRefinement(int[] doms, int[] blnds, double minAngle, double refinement) {
            this.domains = doms;
            this.boundaries = blnds;
            this.minAngle = minAngle;
            this.refinement = refinement;
        }
    }

    /**
     * Exactly one of hminFactor and hminSpec is non-null as built by applyBoundaryLayerProp;
     * buildBoundaryLayerData checks hminSpec first.
     */
    private static class BoundaryLayerSpec {
        final SizeValue hminFactor;
        final SizeValue hminSpec;
        final ElementCount layerSpec;
        final SizeValue stretchSpec;

        BoundaryLayerSpec(SizeValue hminFactor, SizeValue hminSpec, ElementCount layerSpec, SizeValue stretchSpec) {
            this.hminFactor = hminFactor;
            this.hminSpec = hminSpec;
            this.layerSpec = layerSpec;
            this.stretchSpec = stretchSpec;
        }
    }

    // Size settings of one geometric entity; instances are shared between entities and interned while a cache is active.
    private static class MeshNode implements Cloneable {
        SizeValue hmax;
        SizeValue hcurve;
        SizeValue hgrad;
        SizeValue hnarrow;
        SizeValue hmin;
        ElementCount elemGroup;
        Distribution distribution;
        BoundaryLayerSpec boundaryLayer;
        SizeChain scale;
        static final SizeValue UNLIMITED;
        static final SizeValue ZERO_SIZE;
        static final ElementCount NO_GROUP;
        static final Distribution NO_DISTRIBUTION;
        static final SizeChain UNIT_SCALE;
        /**
         * Static and shared across instances; intern dereferences it directly, so it throws a
         * NullPointerException unless initCache was called first.
         */
        private static HashMap<MeshSizing.MeshNode, MeshSizing.MeshNode> cache;

        /**
         * Shallow clone: the copy points to the same value objects, and callers then replace
         * individual fields.
         */
        protected MeshNode copy() throws CloneNotSupportedException {
            return (MeshNode) super.clone();
        }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return this.copy();
        }

        /**
         * Defaults are infinite hmax, hcurve and hgrad, zero hnarrow and hmin, no count, no
         * distribution, no boundary layer and unit scale.
         */
        public MeshNode() {
            this.hmax = UNLIMITED;
            this.hcurve = UNLIMITED;
            this.hgrad = UNLIMITED;
            this.hnarrow = ZERO_SIZE;
            this.hmin = ZERO_SIZE;
            this.elemGroup = NO_GROUP;
            this.distribution = NO_DISTRIBUTION;
            this.boundaryLayer = null;
            this.scale = UNIT_SCALE;
        }

        /**
         * Compares fields by reference, so two nodes merge in the cache only when they point to
         * the very same value objects; interning the values is what makes equal settings match.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof MeshNode) {
                MeshNode mn = (MeshNode) obj;
                return this.hmax == mn.hmax && this.hcurve == mn.hcurve && this.hgrad == mn.hgrad && this.hnarrow == mn.hnarrow && this.hmin == mn.hmin && this.elemGroup == mn.elemGroup && this.distribution == mn.distribution && this.boundaryLayer == mn.boundaryLayer && this.scale == mn.scale;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            int hash = this.hmax.hashCode();
            hash = hash * 31 + this.hcurve.hashCode();
            hash = hash * 31 + this.hgrad.hashCode();
            hash = hash * 31 + this.hnarrow.hashCode();
            hash = hash * 31 + this.hmin.hashCode();
            hash = hash * 31 + this.elemGroup.hashCode();
            hash = hash * 31 + this.distribution.hashCode();
            hash = hash * 31 + this.scale.hashCode();
            if (this.boundaryLayer != null) {
                hash = hash * 31 + this.boundaryLayer.hashCode();
            }

            return hash;
        }

        static void initCache() {
            cache = new HashMap();
        }

        static void clearCache() {
            cache = null;
        }

        /**
         * Returns an existing equal node when one is cached, otherwise registers and returns this
         * one.
         */
        static MeshSizing.MeshNode intern(MeshSizing.MeshNode mn) {
            MeshSizing.MeshNode result = cache.get(mn);
            if (result != null) {
                return result;
            } else {
                cache.put(mn, mn);
                return mn;
            }
        }

        /**
         * Merges limits from a higher-dimensional neighbour; only values marked shared change.
         * hmax, hcurve and hgrad take the smaller value, hnarrow the larger, and a zero hmin
         * adopts the neighbour's hmin object while a positive one takes the smaller.
         */
        private void absorb(MeshSizing.MeshNode rn) {
            if (this.hmax.shared) {
                this.hmax = SizeValue.lowerTo(this.hmax, rn.hmax.value);
            }

            if (this.hmin.shared) {
                this.hmin = this.hmin.value > 0.0D ? SizeValue.lowerTo(this.hmin, rn.hmin.value) : rn.hmin;
            }

            if (this.hcurve.shared) {
                this.hcurve = SizeValue.lowerTo(this.hcurve, rn.hcurve.value);
            }

            if (this.hnarrow.shared) {
                this.hnarrow = SizeValue.raiseTo(this.hnarrow, rn.hnarrow.value);
            }

            if (this.hgrad.shared) {
                this.hgrad = SizeValue.lowerTo(this.hgrad, rn.hgrad.value);
            }

            // Keeps whichever chain deviates more from 1 as a ratio: a neighbour at 0.25 (ratio 4)
            // replaces a node at 2 (ratio 2).
            double aPART = Math.max(this.scale.getScale(), 1.0D / this.scale.getScale());
            double bPART = Math.max(rn.scale.getScale(), 1.0D / rn.scale.getScale());
            if (bPART > aPART) {
                this.scale = rn.scale;
            }

        }

        public MeshFeature difference(MeshSizing.MeshNode rn) {
            if (this.hmax.value != rn.hmax.value) {
                return this.hmax.feature;
            } else if (this.hmin.value != rn.hmin.value) {
                return this.hmin.feature;
            } else if (this.hcurve.value != rn.hcurve.value) {
                return this.hcurve.feature;
            } else {
                return this.hnarrow.value != rn.hnarrow.value ? this.hnarrow.feature : null;
            }
        }

        static {
            // Sentinels shared by all default nodes; NO_DISTRIBUTION has no values, so countFor
            // returns 0 for it.
            UNLIMITED = new SizeValue((MeshFeature) null, Double.POSITIVE_INFINITY, (String) null, true, true);
            ZERO_SIZE = new SizeValue((MeshFeature) null, 0.0D, (String) null, true, true);
            NO_GROUP = new ElementCount((MeshFeature) null, 0, (String) null);
            NO_DISTRIBUTION = new Distribution((MeshFeature) null, (String) null, (double[]) null);
            UNIT_SCALE = new SizeChain(1.0D);
        }
    }

    /**
     * Immutable limit value with its source feature and expression. custom marks a value set on a
     * top-level entity, and shared allows absorb to change it during propagation.
     */
    private static class SizeValue {
        final double value;
        final String expression;
        final MeshFeature feature;
        final boolean custom;
        final boolean shared;
        /**
         * Unlike the node cache, intern tolerates a null cache and then returns a fresh object.
         */
        private static HashMap<MeshSizing.SizeValue, MeshSizing.SizeValue> cache;

        public SizeValue(MeshFeature feature, double value, String expression, boolean custom, boolean shared) {
            this.value = value;
            this.expression = expression;
            this.feature = feature;
            this.custom = custom;
            this.shared = shared;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof MeshSizing.SizeValue) {
                MeshSizing.SizeValue sv = (MeshSizing.SizeValue) obj;
                return this.value == sv.value && this.feature == sv.feature && this.custom == sv.custom && this.shared == sv.shared && FlStringUtil.equals(this.expression, sv.expression);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            int hash = Double.hashCode(this.value);
            if (this.expression != null) {
                hash = hash * 31 + this.expression.hashCode();
            }

            if (this.feature != null) {
                hash = hash * 31 + this.feature.hashCode();
            }

            hash = hash * 31 + (this.shared ? 1 : 0);
            hash += this.custom ? 2 : 3;
            return hash;
        }

        static void initCache() {
            cache = new HashMap();
        }

        static void clearCache() {
            cache = null;
        }

        /**
         * Builds the candidate first and returns an equal cached instance when the cache is
         * active.
         */
        static MeshSizing.SizeValue intern(MeshFeature feature, double value, String expression, boolean custom, boolean shared) {
            MeshSizing.SizeValue result = new MeshSizing.SizeValue(feature, value, expression, custom, shared);
            if (cache == null) {
                return result;
            } else {
                MeshSizing.SizeValue curr = cache.get(result);
                if (curr != null) {
                    return curr;
                } else {
                    cache.put(result, result);
                    return result;
                }
            }
        }

        /**
         * Returns the same object when already low enough; otherwise a non-custom value with the
         * decimal string as expression, keeping the feature and shared flag, e.g. hmax 0.5 lowered
         * to 0.2 becomes "0.2".
         */
        public static MeshSizing.SizeValue lowerTo(MeshSizing.SizeValue sv, double maxLevel) {
            return sv.value <= maxLevel ? sv : intern(sv.feature, maxLevel, Double.toString(maxLevel), false, sv.shared);
        }

        public static MeshSizing.SizeValue raiseTo(MeshSizing.SizeValue sv, double minLevel) {
            return sv.value >= minLevel ? sv : intern(sv.feature, minLevel, Double.toString(minLevel), false, sv.shared);
        }

        /**
         * Keeps the old value only when it is custom, its entity is not top level and just one
         * dimension is selected; otherwise the new value gets custom = toplevel1 and shared =
         * toplevel2.
         */
        public static MeshSizing.SizeValue refresh(MeshSizing.SizeValue sv, MeshFeature hFeature, double newValue, String newExp, boolean toplevel1, boolean multiToplvlDims, boolean toplevel2) {
            return !toplevel1 && !multiToplvlDims && sv.custom ? sv : intern(hFeature, newValue, newExp, toplevel1, toplevel2);
        }

        @Override
        public String toString() {
            String val = Double.valueOf(this.value).toString();
            return this.expression == null ? val : this.expression + " (" + val + ") " + (this.feature == null ? "" : this.feature.tag());
        }
    }

    /**
     * Either an explicit node list with ratio 0, or a predefined distribution whose single value
     * is an element count, with the method name as expression and ratio as bias.
     */
    private static class Distribution {
        private final double[] values;
        private final String expression;
        private final MeshFeature feature;
        private final boolean symmetric;
        private final boolean reverse;
        private final double ratio;

        public Distribution(MeshFeature feature, String exp, double value, boolean reverse, boolean symmetric, double ratio) {
            this.values = new double[]{value};
            this.expression = exp;
            this.feature = feature;
            this.ratio = ratio;
            this.symmetric = symmetric;
            this.reverse = reverse;
        }

        public Distribution(MeshFeature feature, String exp, double[] values) {
            this.values = values;
            this.expression = exp;
            this.feature = feature;
            this.ratio = 0.0D;
            this.symmetric = false;
            this.reverse = false;
        }

        /**
         * Predefined positions are recomputed for the scaled count, e.g. 10 elements at scale 2
         * become 5; explicit positions are returned unscaled.
         */
        public double[] valuesFor(double scale) {
            if (this.values == null) {
                return null;
            } else if (this.ratio > 0.0D) {
                int proposedElemCount = Math.max(1, (int) Math.round(this.values[0] / scale));
                return PredefinedDistribution.compute(this.expression, proposedElemCount, this.ratio, this.reverse, this.symmetric);
            } else {
                return this.values;
            }
        }

        /**
         * Node count: elements + 1 for predefined, e.g. 10 elements at scale 2 give 6; the list
         * length for explicit; 0 when there are no values.
         */
        public int countFor(double scale) {
            if (this.values == null) {
                return 0;
            } else {
                return this.ratio > 0.0D ? Math.max(1, (int) Math.round(this.values[0] / scale)) + 1 : this.values.length;
            }
        }

        @Override
        public String toString() {
            String val = FlStringUtil.strValueOf(this.values);
            return this.expression == null ? val : this.expression + " (" + val + ") " + (this.feature == null ? "" : this.feature.tag());
        }
    }

    /**
     * Scale as an ordered list of factors; a null list means 1. Chains are not changed after
     * creation, since withFactor returns a new one, so the cached scale and expression stay valid.
     */
    private static class SizeChain {
        private ArrayList<MeshSizing.SizeValue> factors;
        private Double cachedScale = null;
        private String cachedExpr = null;
        private static HashMap<MeshSizing.SizeChain, MeshSizing.SizeChain> cache;

        /**
         * A factor of exactly 1 leaves the list null, so such chains equal UNIT_SCALE.
         */
        public SizeChain(double scaleFactor) {
            if (scaleFactor != 1.0) {
                this.factors = new ArrayList();
                this.factors.add(new MeshSizing.SizeValue((MeshFeature) null, scaleFactor, (String) null, true, true));
            }

        }

        /**
         * Returns a new chain with sv appended; the receiver and its list are left unchanged.
         */
        public MeshSizing.SizeChain withFactor(MeshSizing.SizeValue sv) {
            MeshSizing.SizeChain newScale = new MeshSizing.SizeChain(1.0D);
            newScale.factors = new ArrayList();
            if (this.factors != null) {
                newScale.factors.addAll(this.factors);
            }

            newScale.factors.add(sv);
            return newScale;
        }

        public double[] values() {
            if (this.factors != null && this.factors.size() != 0) {
                double[] values = new double[this.factors.size()];

                for (int i = 0; i < values.length; ++i) {
                    values[i] = this.factors.get(i).value;
                }

                return values;
            } else {
                return new double[]{1.0D};
            }
        }

        /**
         * The product is computed once and cached on first call.
         */
        public double getScale() {
            if (this.cachedScale != null) {
                return this.cachedScale.doubleValue();
            } else {
                double result = 1.0D;
                if (this.factors != null) {
                    for (int i = 0; i < this.factors.size(); ++i) {
                        result *= this.factors.get(i).value;
                    }
                }

                this.cachedScale = result;
                return result;
            }
        }

        /**
         * Joins factor expressions as (a)*(b)... and simplifies, e.g. "0.5" and "2" become
         * (0.5)*(2) before simplification.
         */
        public String getExpression() {
            if (this.cachedExpr != null) {
                return this.cachedExpr;
            } else if (this.factors == null || this.factors.isEmpty()) {
                this.cachedExpr = "1.0";
                return this.cachedExpr;
            } else {
                for (int i = 0; i < this.factors.size(); ++i) {
                    if (this.cachedExpr == null) {
                        this.cachedExpr = "";
                    } else {
                        this.cachedExpr = this.cachedExpr + "*";
                    }

                    this.cachedExpr = this.cachedExpr + "(" + this.factors.get(i).expression + ")";
                }

                this.cachedExpr = StringArrayOps.simplify(this.cachedExpr);
                return this.cachedExpr;
            }
        }

        static void initCache() {
            cache = new HashMap();
        }

        static void clearCache() {
            cache = null;
        }

        /**
         * Requires initCache first, as with the node cache.
         */
        static MeshSizing.SizeChain intern(MeshSizing.SizeChain sc) {
            MeshSizing.SizeChain cached = cache.get(sc);
            if (cached != null) {
                return cached;
            } else {
                cache.put(sc, sc);
                return sc;
            }
        }

        /**
         * Equal when both lists are null or both hold equal values in the same order.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof MeshSizing.SizeChain) {
                MeshSizing.SizeChain others = (MeshSizing.SizeChain) obj;
                if (this.factors == null) {
                    return others.factors == null;
                } else if (others.factors != null && others.factors.size() == this.factors.size()) {
                    for (int i = 0; i < this.factors.size(); ++i) {
                        if (!this.factors.get(i).equals(others.factors.get(i))) {
                            return false;
                        }
                    }

                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            if (this.factors == null) {
                return 0;
            } else {
                int rs = 0;

                MeshSizing.SizeValue sv;
                for (Iterator iterator = this.factors.iterator(); iterator.hasNext(); rs = rs * 31 + sv.hashCode()) {
                    sv = (MeshSizing.SizeValue) iterator.next();
                }

                return rs;
            }
        }

        @Override
        public String toString() {
            return this.getExpression();
        }
    }

    /**
     * A count of 0 means no element count, as in NO_GROUP; nodes compare counts by reference.
     */
    private static class ElementCount {
        final int count;
        final String expression;
        final MeshFeature feature;

        public ElementCount(MeshFeature feature, int count, String expression) {
            this.count = count;
            this.expression = expression;
            this.feature = feature;
        }

        @Override
        public String toString() {
            String val = Integer.toString(this.count);
            return this.expression == null ? val : this.expression + " (" + val + ") " + (this.feature == null ? "" : this.feature.tag());
        }
    }

    /**
     * Insertion order defines each group's index in the edgegroups output.
     */
    private static class EdgeGroups {
        private final LinkedList<int[]> groups = new LinkedList();

        public EdgeGroups() {
        }

        /**
         * A fifth group, or one sharing any edge with an existing group, raises an error and
         * leaves the groups unchanged.
         */
        public void addGroup(int[] edges) {
            if (this.groups.size() >= 4) {
                throw new FlException("Invalid_edge_group_specification_at_most_four_groups_allowed");
            } else if (this.overlaps(edges)) {
                throw new FlException("Invalid_edge_group_specification_edge_groups_must_be_disjoint");
            } else {
                this.groups.add(edges);
            }
        }

        private boolean overlaps(int[] edges) {
            for (int edge : edges) {
                if (this.containsEdge(edge)) {
                    return true;
                }
            }

            return false;
        }

        private boolean containsEdge(int e) {
            Iterator iterator = this.groups.iterator();

            int[] edges;
            do {
                if (!iterator.hasNext()) {
                    return false;
                }

                edges = (int[]) iterator.next();
            } while (!ArrayUtil.contains(edges, e));

            return true;
        }

        /**
         * Writes group lengths into the first slots of numGroups, which needs at least as many
         * slots as there are groups (at most four).
         */
        public void fillCounts(int[] numGroups) {
            int i = 0;

            for (Iterator iterator = this.groups.iterator(); iterator.hasNext(); numGroups[i++] = ((int[]) iterator.next()).length) {
            }

        }
    }
}
