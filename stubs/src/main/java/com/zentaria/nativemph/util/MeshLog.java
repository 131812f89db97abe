// Stand-in for the Zentaria host's mesher parameter/result log: kernel options that also hold meshes, matrices and solutions.
package com.zentaria.nativemph.util;

import com.zentaria.nativemph.geom.VirtualGeomProcess;
import com.zentaria.nativemph.mesh.InterpolationMatrix;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.mesh.MeshErrorLog;
import com.zentaria.nativemph.xmesh.Solution;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.util.exceptions.FlException;

public class MeshLog extends GeomBuildOptions {
    public MeshLog() {
    }

    public MeshLog(MeshLog other) {
        super(other);
    }

    public MeshLog setMesh(String name, Mesh mesh) { put(name, mesh); return this; }
    public MeshLog setMatrix(String name, InterpolationMatrix matrix) { put(name, matrix); return this; }
    public MeshLog setSolution(String name, Solution solution) { put(name, solution); return this; }
    public MeshLog setXmesh(String name, Xmesh xmesh) { put(name, xmesh); return this; }
    public MeshLog setObject(String name, VirtualGeomProcess process) { put(name, process); return this; }
    public MeshLog setAngle(String name, double radians) { put(name, radians); return this; }
    public MeshLog putNumber(String name, Object value) { put(name, value); return this; }

    public boolean hasEntry(String name) { return has(name); }

    // Checks that the log holds the named entry.
    public void require(String name) {
        if (!has(name)) {
            throw new FlException("Missing_entry_X#" + name);
        }
    }

    public Mesh getMesh(String name) { return get(name); }
    public int[] getArray(String name) { return getIntArray(name); }
    public String[] getStringArray(String name) { return getStrings(name); }

    public MeshErrorLog getErrorLog(String name) {
        MeshErrorLog log = get(name);
        return log == null ? new MeshErrorLog() : log;
    }

    public MeshErrorLog getMeshErrorLog(String name) { return getErrorLog(name); }

    public <T> T getEntry(String name) {
        return get(name);
    }
}
