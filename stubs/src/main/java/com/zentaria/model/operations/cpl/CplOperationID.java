// Stand-in for the Zentaria host's coupling operation identifiers: the map operations that a coupling operator can hold.
package com.zentaria.model.operations.cpl;

public class CplOperationID {
    public enum ID {
        SIMILARITY_EXTRUSION("BoundarySimilarity", "bsim", "Boundary_similarity"),
        EDGEMAP("EdgeMap", "em", "Edge_map"),
        POINTMAP1("OnePointMap", "pm", "One_point_map"),
        POINTMAP2("TwoPointMap", "ppm", "Two_point_map");

        private final String name;
        private final String shortName;
        private final String description;

        ID(String name, String shortName, String description) {
            this.name = name;
            this.shortName = shortName;
            this.description = description;
        }

        public String getName() {
            return name;
        }

        public String getShortName() {
            return shortName;
        }

        public String getDescription() {
            return description;
        }

        /** The identifier of an operation name, or null. */
        public static ID get(String name) {
            for (ID id : values()) {
                if (id.name.equals(name)) {
                    return id;
                }
            }
            return null;
        }

        /** The operations that a boundary similarity can hold. */
        public static String[] getSubOperations() {
            return new String[]{EDGEMAP.name, POINTMAP1.name, POINTMAP2.name};
        }
    }
}
