// Stand-in for the Zentaria host's NASTRAN bulk data entry of an imported mesh: a selection entry that the reader made from a group of elements (its type, dimension and label).
package com.zentaria.nativemph.mesh;

public class NastranEntry {
    private String type;
    private final int dim;
    private int featureId;
    private final boolean selection = true;
    private final String label;

    NastranEntry(String type, int dim, String label) {
        this.type = type;
        this.dim = dim;
        this.label = label;
    }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public int getDim() { return dim; }
    public int getFeatureId() { return featureId; }
    public boolean isSelection() { return selection; }
    public void setEntityOffset(int offset) {}
    /** The label that the entry's selection has in the file. */
    public String getLabel() { return label; }
}
