// Stand-in for the Zentaria host's list of features: features in order, made by the plug-in's operation providers.
package com.zentaria.model.dbimodel;

import com.zentaria.model.operations.IOperation;
import com.zentaria.model.operations.IOperationProvider;
import com.zentaria.model.operations.OperationType;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public class PropFeatureList<T extends PropFeature> extends ModelEntityList<T> {
    private static List<IOperationProvider> providers;

    public PropFeatureList(String tag, ModelEntity container) {
        super(tag, container);
    }

    /** The plug-ins' operation providers (java.util.ServiceLoader). */
    public static synchronized List<IOperationProvider> providers() {
        if (providers == null) {
            providers = new ArrayList<>();
            for (IOperationProvider p : ServiceLoader.load(IOperationProvider.class)) {
                providers.add(p);
            }
        }
        return providers;
    }

    /** The operation that the first provider making one of this kind and id gives, or an error. */
    public static IOperation createOperation(OperationType type, String operationId) {
        for (IOperationProvider p : providers()) {
            IOperation op = p.create(type, operationId);
            if (op != null) {
                return op;
            }
        }
        throw new FlException("Unknown_operation_X#" + operationId).addParameterPair("operation", operationId);
    }

    /** The operations that the providers allow in this list. */
    public String[] allowedOperations(OperationType type) {
        List<String> ops = new ArrayList<>();
        for (IOperationProvider p : providers()) {
            String[] a = p.getAllowedSequenceOperations(type, this);
            if (a != null) {
                ops.addAll(List.of(a));
            }
        }
        return ops.toArray(new String[0]);
    }

    /** Makes a feature with the operation of the id, adds it and lets the operation initialise it. */
    public T create(String tag, String operationId) {
        return createAfter(tag, operationId, size() == 0 ? null : tags()[size() - 1]);
    }

    /** Makes a feature as create() does and puts it right after the feature afterTag (first when null). */
    public T createAfter(String tag, String operationId, String afterTag) {
        T f = newFeature(tag, operationId);
        addAfter(f, afterTag);
        f.setInitializing(true);
        try {
            initFeature(f);
        } catch (RuntimeException e) {
            f.setInitializing(false);
            super.remove(tag);
            throw e;
        }
        f.setInitializing(false);
        return f;
    }

    /** Makes the feature object; each kind of list makes its own kind. */
    protected T newFeature(String tag, String operationId) {
        throw new FlException("Unknown_operation_X#" + operationId).addParameterPair("operation", operationId);
    }

    /** Lets the feature's operation initialise the feature (after the feature is in the list). */
    protected void initFeature(T feature) {
    }
}
