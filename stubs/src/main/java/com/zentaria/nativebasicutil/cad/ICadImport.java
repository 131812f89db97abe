// Stand-in for the Zentaria host's CAD importer interface.
package com.zentaria.nativebasicutil.cad;

import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.runnable.ProgressListener;
import com.zentaria.nativeutil.runnable.ProgressTask;
import com.zentaria.util.interfaces.IUnitConverter;

public interface ICadImport {
    Geom3[][] importGeometry(GeomBuildOptions options, double lengthUnit, String tag, String pathList, boolean synchronizing,
                             String fileUnit, String srcUnit, IUnitConverter unitConverter, ProgressListener listener);

    // Called from a progress task: the same import, with the task as listener.
    default Geom3[][] importGeometry(GeomBuildOptions options, double lengthUnit, String tag, String pathList, boolean synchronizing,
                                     String fileUnit, String srcUnit, IUnitConverter unitConverter, ProgressTask task) {
        return importGeometry(options, lengthUnit, tag, pathList, synchronizing, fileUnit, srcUnit, unitConverter, (ProgressListener) task);
    }

    boolean isSupported();
}
