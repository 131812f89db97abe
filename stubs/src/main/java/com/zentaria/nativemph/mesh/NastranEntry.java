// Stand-in for the Zentaria host's NASTRAN bulk data entry of an imported mesh (no file is parsed, so none is made).
package com.zentaria.nativemph.mesh;

public class NastranEntry {
    private String type = "";
    private int dim;
    private int featureId;
    private boolean selection;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public int getDim() { return dim; }
    public int getFeatureId() { return featureId; }
    public boolean isSelection() { return selection; }
    public void setEntityOffset(int offset) {}
}
