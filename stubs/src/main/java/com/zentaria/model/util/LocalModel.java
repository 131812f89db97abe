// Stand-in for the Zentaria host's local model: a model made for a computation and closed after it.
package com.zentaria.model.util;

import com.zentaria.model.dbimodel.Model;

public class LocalModel extends Model implements AutoCloseable {
    public LocalModel(String tag) {
        super(tag);
    }

    @Override
    public void close() {
        clear();
    }

    /** Disposes the local model. */
    public void dispose() {
        close();
    }

    /** Notes the model this local model was made for. */
    public void registerOwnership(Model owner) {
    }

    private void clear() {
        geom().clear();
        mesh().clear();
    }
}
