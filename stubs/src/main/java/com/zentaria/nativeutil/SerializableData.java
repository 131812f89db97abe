// Stand-in for the Zentaria host's serializable data: kernel data (meshes) that the mesh writers take.
package com.zentaria.nativeutil;

public interface SerializableData {
}
