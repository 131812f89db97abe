// Stand-in for the Zentaria host's model helpers: the model manager, files that a feature names (found relative to the model's folder), local models and checks (size expressions may name the space coordinates).
package com.zentaria.model.util;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.Model;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.nativeutil.ICadExportImport;
import com.zentaria.nativeutil.constants.ParamEvaluator;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ModelInternalUtil {
    private static final IModelManager MANAGER = new IModelManager() {
        @Override
        public String getModelPath(String tag) {
            return new File("").getAbsolutePath();
        }

        /** No other model is open in the stand-in. */
        @Override
        public Model getModel(String tag) {
            return null;
        }

        /** A local model holding what the model tree lists (its parameters and sequences). */
        @Override
        public LocalModel createLocalModel(com.zentaria.model.data.Root root) {
            LocalModel local = new LocalModel("local");
            root.copyInto(local);
            return local;
        }
    };

    public static IModelManager getModelManager() {
        return MANAGER;
    }

    /** The manager of the outside CAD import program: a licensed product that the stand-in refuses. */
    public static ICadExportImport getCadExportManager() {
        throw new FlException("License_error_X#CAD Import Module").addParameterPair("product", "CAD Import Module");
    }

    /** A model made for a computation, closed after it. */
    public static LocalModel createLocalModel() {
        return new LocalModel("local");
    }

    /** The file with the name (absolute, or relative to the model's folder), or null when there is none. */
    public static File getExistingFile(String name, Model model) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        File f = new File(name);
        if (!f.isAbsolute() && model != null) {
            f = new File(MANAGER.getModelPath(model.tag()), name);
        }
        return f.isFile() ? f : null;
    }

    public static File getExistingFile(String name, Model model, boolean searchPath) {
        return getExistingFile(name, model);
    }

    public static File getExistingFile(String name, Model model, boolean searchPath, boolean a, boolean b) {
        return getExistingFile(name, model);
    }

    /** The file with the name; a missing file is refused as the host refuses it. */
    public static File getExistingFileOrThrow(String name, Model model) {
        File f = getExistingFile(name, model);
        if (f == null) {
            throw new FlException("File_not_found").addParameterPair("Filename", name);
        }
        return f;
    }

    public static boolean checkExistingFile(String name, Model model, boolean searchPath, boolean quiet) {
        return getExistingFile(name, model) != null;
    }

    /** The path of a file named by a model: as given, in the model's folder, or in a folder of the path list. */
    public static String resolveExternalFile(String name, String modelPath, String pathList, String tag) {
        File f = new File(name);
        if (f.isFile()) {
            return f.getAbsolutePath();
        }
        if (modelPath != null && new File(modelPath, f.getName()).isFile()) {
            return new File(modelPath, f.getName()).getAbsolutePath();
        }
        if (pathList != null) {
            for (String dir : pathList.split(File.pathSeparator)) {
                if (!dir.isEmpty() && new File(dir, f.getName()).isFile()) {
                    return new File(dir, f.getName()).getAbsolutePath();
                }
            }
        }
        return null;
    }

    /** Runs an operation that only the main process of a cluster runs (the stand-in is one process). */
    public static void clusterRootOnlyOperation(String errorKey, Runnable operation) {
        operation.run();
    }

    /**
     * A check that refuses expressions with names that are neither model parameters nor the space coordinates x, y, z
     * (up to the space dimension of the feature's mesh sequence) over which the plug-in evaluates a size.
     */
    public static PropCheck unknownVarCheck(PropFeature feature, int[] dimension, IUnitConverter converter) {
        return new PropCheck() {
            @Override
            public boolean isValid(String value) {
                Model m = feature == null ? null : feature.getModel();
                Map<String, String> names = new HashMap<>(m == null ? Map.of() : m.param().values());
                // the coordinates have no value here: NaN lets the names pass without dividing by a made-up value
                for (String c : coordinates()) {
                    names.putIfAbsent(c, "NaN");
                }
                try {
                    ParamEvaluator.evaluate(value, names, null);
                    return true;
                } catch (FlException e) {
                    return false;
                }
            }

            @Override
            public String[] describeValid() {
                return new String[] {"an expression of the model's parameters and " + String.join(", ", coordinates())};
            }

            private List<String> coordinates() {
                int sdim = feature instanceof MeshFeature ? ((MeshFeature) feature).getSequence().getSDim() : 3;
                return List.of("x", "y", "z").subList(0, Math.max(1, Math.min(3, sdim)));
            }
        };
    }
}
