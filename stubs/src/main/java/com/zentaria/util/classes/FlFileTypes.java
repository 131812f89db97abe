// Stand-in for the Zentaria host's file types: description keys and file name extensions, and matching a file against them.
package com.zentaria.util.classes;

import com.zentaria.util.methods.FlLocale;

import java.io.File;
import java.util.Locale;

public class FlFileTypes {
    public enum Type {
        MPHBIN("Zentaria_binary_file", "mphbin"),
        MPHTXT("Zentaria_text_file", "mphtxt"),
        ZENTARIA_MESH("Zentaria_mesh_file", "mphbin", "mphtxt"),
        ZENTARIA_NATIVE("Zentaria_file", "mphbin", "mphtxt"),
        NASTRAN("NASTRAN_file", "nas", "bdf", "nastran"),
        PLY("PLY_file", "ply"),
        PLY_BINARY("PLY_binary_file", "ply"),
        PLY_TEXT("PLY_text_file", "ply"),
        SECTIONWISE("Sectionwise_file", "txt"),
        STL("STL_file", "stl"),
        STL_BINARY("STL_binary_file", "stl"),
        STL_TEXT("STL_text_file", "stl"),
        VRML("VRML_file", "wrl", "vrml"),
        THREE_MF("3MF_file", "3mf"),
        TXT("Text_file", "txt"),
        CSV("CSV_file", "csv"),
        DAT("Data_file", "dat"),
        XLSX("Excel_file", "xlsx"),
        DXF("DXF_file", "dxf"),
        STEP("STEP_file", "step", "stp"),
        IGES("IGES_file", "iges", "igs"),
        ACIS("ACIS_file", "sat", "sab"),
        PARASOLID("Parasolid_file", "x_t", "x_b"),
        SOLIDWORKS("SolidWorks_file", "sldprt", "sldasm"),
        INVENTOR("Inventor_file", "ipt", "iam"),
        CATIA4_MODEL("CATIA_V4_model_file", "model"),
        CATIA4("CATIA_V4_file", "exp"),
        CATIA_CGR("CATIA_CGR_file", "cgr"),
        CATIA5("CATIA_V5_file", "catpart", "catproduct"),
        // files that a linked CAD program hands over (no file name extension of their own)
        ASSOC_FILE("Associative_file"),
        ASSOC_FILE2("Associative_file"),
        ASSOC_FILE_ATTRIBUTES("Associative_file"),
        GDS("GDSII_file", "gds"),
        ODBPP_X("ODBpp_file", "tgz", "zip"),
        NETEX("NETEX_G_file", "xml"),
        MESH_3D("All_3D_mesh_files", "mphbin", "mphtxt", "nas", "bdf", "nastran", "ply", "txt", "stl", "wrl", "vrml", "3mf"),
        MESH_2D("All_2D_mesh_files", "mphbin", "mphtxt", "nas", "bdf", "nastran", "txt"),
        ANY_MESH_3D("All_3D_mesh_files", "mphbin", "mphtxt", "nas", "bdf", "nastran", "ply", "txt", "stl", "wrl", "vrml", "3mf"),
        ANY_MESH_2D("All_2D_mesh_files", "mphbin", "mphtxt", "nas", "bdf", "nastran", "txt"),
        ALL_3D_CAD("All_3D_CAD_files", "step", "stp", "iges", "igs", "sat", "sab", "x_t", "x_b"),
        ALL_ECAD("All_ECAD_files", "gds", "tgz", "zip", "xml"),
        ALL_3D_IMPORT("All_3D_import_files", "mphbin", "mphtxt", "nas", "bdf", "nastran", "ply", "txt", "stl", "wrl", "vrml",
                "3mf", "step", "stp", "iges", "igs", "sat", "sab", "x_t", "x_b", "gds", "tgz", "zip", "xml", "dxf"),
        ALL_2D_IMPORT("All_2D_import_files", "mphbin", "mphtxt", "nas", "bdf", "nastran", "txt", "dxf", "gds", "tgz", "zip", "xml");

        private final String key;
        private final String[] extensions;

        Type(String key, String... extensions) {
            this.key = key;
            this.extensions = extensions;
        }
    }

    public static final Type[] NATIVE_TYPES = {Type.MPHBIN, Type.MPHTXT};
    public static final Type[] ALL3DMESH_TYPES = {Type.ZENTARIA_MESH, Type.NASTRAN, Type.PLY, Type.SECTIONWISE, Type.STL, Type.VRML, Type.THREE_MF};
    public static final Type[] ALL2DMESH_TYPES = {Type.ZENTARIA_MESH, Type.NASTRAN, Type.SECTIONWISE};
    public static final Type[] ALL3DCAD_TYPES = {Type.STEP, Type.IGES, Type.ACIS, Type.PARASOLID, Type.SOLIDWORKS,
            Type.INVENTOR, Type.CATIA4_MODEL, Type.CATIA4, Type.CATIA_CGR, Type.CATIA5};
    public static final Type[] STLVRML_TYPES = {Type.STL, Type.VRML};
    public static final Type[] ALL_ECAD_TYPES = {Type.GDS, Type.ODBPP_X, Type.NETEX};

    private final Type type;

    public FlFileTypes(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public String getFirstExtension() {
        return type.extensions[0];
    }

    public String getUnlocalizedDescription() {
        return type.key;
    }

    public String getDescription() {
        return getDescription(true);
    }

    /** The localized description, with the extensions ("(*.stl)") if withExtensions. */
    public String getDescription(boolean withExtensions) {
        String text = FlLocale.getString(type.key);
        if (withExtensions) {
            StringBuilder sb = new StringBuilder(text).append(" (");
            for (int i = 0; i < type.extensions.length; i++) {
                sb.append(i > 0 ? ";" : "").append("*.").append(type.extensions[i]);
            }
            text = sb.append(")").toString();
        }
        return text;
    }

    /** The first of types whose extensions the file name has, or null. */
    public static FlFileTypes getFilter(String fileName, Type... types) {
        String name = new File(fileName).getName().toLowerCase(Locale.ROOT);
        for (Type t : types) {
            for (String ext : t.extensions) {
                if (name.endsWith("." + ext)) {
                    return new FlFileTypes(t);
                }
            }
        }
        return null;
    }

    public static FlFileTypes getFilter(File file, Type... types) {
        return getFilter(file.getPath(), types);
    }
}
