/*
 * Plugin lifecycle class that keeps a static reference to the started instance. While running, it
 * registers the sketch snapshot registry as the ISketchSnapshotUtil service and routes logging
 * through that instance.
 */
package com.zentaria.geommesh.internal;

import com.zentaria.geommesh.geom.SketchSnapshotRegistry;
import com.zentaria.model.util.ISketchSnapshotUtil;
import com.zentaria.util.classes.CsAbstractPlugin;
import com.zentaria.util.interfaces.ServiceRegistry;

public class CsPlugin
extends CsAbstractPlugin {
    private static CsPlugin instance;

    public static synchronized CsPlugin getInstance() {
        return instance;
    }

    protected final void internalLoadLib(String libName) throws Exception {
        // System.load expects a full path to the native library file, not a bare library name.
        System.load(libName);
    }

    protected void doStart() throws Exception {
        instance = this;
        ServiceRegistry.INSTANCE.register(ISketchSnapshotUtil.class, SketchSnapshotRegistry.getInstance());
    }

    protected void doStop() throws Exception {
        instance = null;
        ServiceRegistry.INSTANCE.unregister(ISketchSnapshotUtil.class);
    }

    public static void log(LogLevel level, String information) {
        CsPlugin.log(level, information, null);
    }

    public static void log(LogLevel level, String information, Throwable e) {
        // Before doStart or after doStop there is no instance, so log messages are silently
        // dropped.
        if (instance != null) {
            instance.internalLog(level, information, e);
        }
    }

    public static void throwError(RuntimeException e) {
        if (instance != null) {
            instance.internalLog(LogLevel.ERROR, e.getMessage(), e);
        }
        // The exception is always rethrown, whether or not it could be logged.
        throw e;
    }
}
