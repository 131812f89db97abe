// Stand-in for the Zentaria host's cache of built geometry and meshes: a plain map from keys to stored results.
package com.zentaria.nativemph.cache;

import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.mesh.Mesh;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CacheManager {
    private static final CacheManager instance = new CacheManager();
    private final Map<Long, CachedGeom> geoms = new HashMap<>();
    private final Map<Long, CachedMesh> meshes = new HashMap<>();

    public static CacheManager getCacheManager() {
        return instance;
    }

    // A key made from all the parts.
    public static long getKey(long tag, String name) {
        return Arrays.deepHashCode(new Object[] {tag, name});
    }

    public static long getKey(long tag, String name, Object key) {
        return Arrays.deepHashCode(new Object[] {tag, name, key});
    }

    public static long getKey(long[] tags0, long[] tags1, long[] tags2, long[] tags3, long[] tags4, long[] tags5, String name, Object key) {
        return Arrays.deepHashCode(new Object[] {tags0, tags1, tags2, tags3, tags4, tags5, name, key});
    }

    public void addGeom(long key, int time, Geom[] geoms, String[] tagSuffixes, Object info, Object warning) {
        this.geoms.put(key, new CachedGeom(geoms, tagSuffixes, info, warning));
    }

    public CachedGeom getGeom(long key) {
        return geoms.get(key);
    }

    public void addMesh(long key, int time, Mesh mesh, Object problemData) {
        meshes.put(key, new CachedMesh(mesh, problemData));
    }

    public CachedMesh getMesh(long key) {
        return meshes.get(key);
    }
}
