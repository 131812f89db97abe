// Stand-in for the Zentaria host's mapped selection data: the selected objects and, for each, its entities.
package com.zentaria.model.selections;

import java.util.ArrayList;
import java.util.List;

public class GeomObjectSelectionData {
    public final List<Object> obj = new ArrayList<>();
    public final List<int[]> ent = new ArrayList<>();
}
