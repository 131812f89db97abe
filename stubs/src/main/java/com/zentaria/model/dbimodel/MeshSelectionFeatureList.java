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

    // The selections that a reader returned, by label and dimension: those the list has of the same label and dimension
    // are valid again, the others are added; the list's other selections are no longer defined by the mesh.
    private void read(List<String> labels, List<Integer> dims) {
        List<MeshSelectionFeature> read = new ArrayList<>();
        for (int i = 0; i < labels.size(); i++) {
            MeshSelectionFeature found = null;
            for (MeshSelectionFeature ms : items) {
                found = found == null && !read.contains(ms) && ms.getLabel().equals(labels.get(i)) && ms.getDimTmp() == dims.get(i) ? ms : found;
            }
            if (found == null) {
                found = new MeshSelectionFeature("sel" + (items.size() + 1), labels.get(i), dims.get(i), feature.getId() * 1000 + items.size() + 1);
                items.add(found);
            }
            read.add(found);
        }
        for (MeshSelectionFeature ms : items) {
            ms.valid = read.contains(ms);
        }
    }

    /** Makes the selections that a native mesh file holds. */
    public void createFromNative(SelectionSerializable[] selections, int sDim) {
        List<String> labels = new ArrayList<>();
        List<Integer> dims = new ArrayList<>();
        for (int i = 0; selections != null && i < selections.length; i++) {
            labels.add(selections[i].getLabel());
            dims.add(selections[i].getDim());
        }
        read(labels, dims);
    }

    /** Makes the selections (face groups) that an STL file holds, by their names. */
    public void createFromSTL(int[][] selections, String[] names) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; selections != null && i < selections.length; i++) {
            labels.add(names != null && i < names.length ? names[i] : "sel" + (i + 1));
        }
        read(labels, java.util.Collections.nCopies(labels.size(), 2));
    }

    /** Makes the selections that the selection entries of a NASTRAN file define. */
    public void createFromNastran(NastranEntry[] entries) {
        List<String> labels = new ArrayList<>();
        List<Integer> dims = new ArrayList<>();
        for (int i = 0; entries != null && i < entries.length; i++) {
            labels.add(entries[i].getLabel());
            dims.add(entries[i].getDim());
        }
        read(labels, dims);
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
