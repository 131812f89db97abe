// Stand-in for the Zentaria host's list of the selections that an imported mesh defines (made from what the mesh reader returned).
package com.zentaria.model.dbimodel;

import com.zentaria.nativemph.geom.SelectionSerializable;
import com.zentaria.nativemph.mesh.NastranEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MeshSelectionFeatureList implements Iterable<MeshSelectionFeature> {
    private final MeshFeature feature;
    private final List<MeshSelectionFeature> items = new ArrayList<>();

    MeshSelectionFeatureList(MeshFeature feature) {
        this.feature = feature;
    }

    private void add(String label, int dim) {
        String tag = "sel" + (items.size() + 1);
        items.add(new MeshSelectionFeature(tag, label, dim, feature.getId() * 1000 + items.size() + 1));
    }

    /** Makes the selections that a native mesh file holds. */
    public void createFromNative(SelectionSerializable[] selections, int sDim) {
        if (selections != null) {
            for (SelectionSerializable s : selections) {
                add(s.getLabel(), s.getDim());
            }
        }
    }

    /** Makes the selections (face groups) that an STL file holds, by their names. */
    public void createFromSTL(int[][] selections, String[] names) {
        if (selections != null) {
            for (int i = 0; i < selections.length; i++) {
                add(names != null && i < names.length ? names[i] : "sel" + (i + 1), 2);
            }
        }
    }

    /** Makes the selections that the selection entries of a NASTRAN file define. */
    public void createFromNastran(NastranEntry[] entries) {
        if (entries != null) {
            for (NastranEntry e : entries) {
                add(e.getType() + " " + e.getFeatureId(), e.getDim());
            }
        }
    }

    /** Removes the selections. */
    public void clear() {
        items.clear();
    }

    /** Marks the selections as not (yet) defined by the mesh; a build makes them again. */
    public void clearLight() {
        for (MeshSelectionFeature ms : items) {
            ms.valid = false;
        }
    }

    public int getNValid() {
        int n = 0;
        for (MeshSelectionFeature ms : items) {
            if (ms.isValid()) {
                n++;
            }
        }
        return n;
    }

    /** The labels made unique among themselves and against the labels already in use (a number is appended). */
    public String[] getUniqueLabels(String[] labels, int[] dims, Map<String, Integer> taken) {
        Set<String> used = new HashSet<>(taken.keySet());
        String[] out = new String[labels.length];
        for (int i = 0; i < labels.length; i++) {
            String l = labels[i];
            int k = 1;
            while (used.contains(l)) {
                l = labels[i] + " " + k++;
            }
            used.add(l);
            out[i] = l;
        }
        return out;
    }

    @Override
    public Iterator<MeshSelectionFeature> iterator() {
        return items.iterator();
    }
}
