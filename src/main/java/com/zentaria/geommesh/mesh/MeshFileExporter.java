/*
 * Builds the property set behind a mesh-export feature and writes the sequence's current mesh to a
 * file. createPropSet builds a type choice whose child properties depend on the space dimension.
 * Side effects keep the filename extension, the type and the STL/PLY binary-or-text flags in step
 * with one another. export resolves the file path and picks a writer from the file's extension. It
 * reads its settings from the MeshExport feature and its mesh and geometry from the MeshSequence.
 * initialize stores that feature and sequence and builds the property set, so it has to run before
 * export or getPropSet.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.GEOMSEQUENCE_TYPES;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.MESH_TYPES;
import com.zentaria.model.dbimodel.MeshExport;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.dbimodel.Model;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.dbimodel.SelectionFeature;
import com.zentaria.model.dbimodel.SelectionList;
import com.zentaria.model.operations.IMeshExportOperation;
import com.zentaria.model.operations.ManyToOneEffect;
import com.zentaria.model.util.LocalModel;
import com.zentaria.model.util.ModelInternalUtil;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.GeomStlWriter;
import com.zentaria.nativemph.geom.SelectionSerializable;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.mesh.MeshImportRunner;
import com.zentaria.nativemph.mesh.NastranMeshWriter;
import com.zentaria.nativemph.mesh.PlyMeshWriter;
import com.zentaria.nativemph.mesh.SectionwiseMeshWriter;
import com.zentaria.nativemph.mesh.ThreeMfMeshWriter;
import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.SerializableData;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.GeomInfoProp;
import com.zentaria.nativeutil.properties.IAnnotation;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.PropValueContext;
import com.zentaria.nativeutil.properties.SideEffect;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.nativeutil.properties.UndoableSideEffect;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.FileManagerUtil;
import com.zentaria.util.classes.FlFileTypes;
import com.zentaria.util.classes.FlVersion;
import com.zentaria.util.classes.UndoType;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;
import com.zentaria.util.methods.ArrayUtil;
import com.zentaria.util.methods.FlStringUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Mesh-export operation. Its state comes from initialize, and export reads from that state, so one
 * instance serves one feature and sequence pair.
 */
public class MeshFileExporter implements IMeshExportOperation {
   /**
    * Set by initialize and returned by getPropSet. export takes the child set of the "type" choice
    * from it and hands that child set to the Nastran, sectionwise, PLY and 3MF writers.
    */
   private PropSet propSet;
   private final String operationId;
   /**
    * Feature whose values (type, filename, format flags, element-level flags) drive both the side
    * effects and export.
    */
   private MeshExport export;
   /**
    * Supplies the current mesh, the geometry, the tag that names the written mesh, and the import
    * association for import sequences.
    */
   private MeshSequence sequence;
   /**
    * Stays -1 until createPropSet or initialize runs. It decides which types and options are
    * offered and which element dimensions export counts.
    */
   private int spaceDim = -1;
   /**
    * Values of the "type" choice. The code below compares against string literals with the same
    * text.
    */
   static final String NATIVE_BIN = "nativebin";
   static final String NATIVE_ASCII = "nativeascii";
   static final String STL_BIN = "stlbin";
   static final String STL_ASCII = "stlascii";
   static final String NASTRAN = "nastran";
   static final String SECTIONWISE = "sectionwise";
   static final String PLY_BIN = "plybin";
   static final String PLY_ASCII = "plyascii";
   static final String THREE_MF = "3mf";

   public MeshFileExporter(String id) {
      this.operationId = id;
   }

   @Override
   public String getDescription() {
      return "#Export";
   }

   /**
    * Also overwrites the spaceDim field with its argument. The anonymous side effects read and
    * write values on the captured export feature, not on the returned set, so they act on whatever
    * feature was passed in.
    */
   public PropSet createPropSet(int spaceDim, final MeshExport export) {
      this.spaceDim = spaceDim;
      PropSet propSet = new PropSet("exportprop", "#Export");
      final String[] exportTypes = this.availableExportTypes();
      String[] inputLabels = this.describeTypes(exportTypes);
      // "nativebin" is a valid default because availableExportTypes adds it for every dimension.
      ChoiceProp typeProp = new ChoiceProp("type", "File_type", "nativebin", exportTypes, inputLabels);
      Property filenameProp = new StringProp("filename", "Filename", "");
      // The save dialog's filter is worked out when it is requested, from the feature's current
      // "type", so it follows later type changes.
      filenameProp.annotate().setBrowseInfo(new PropAnnotationInfo.BrowseInfo("Export_mesh", PropAnnotationInfo.BrowseOperation.SAVE, null) {
         public FlFileTypes.Type[] getFileTypes() {
            return new FlFileTypes.Type[]{MeshFileExporter.this.toFileType(export.getString("type"))};
         }
      });
      // stlformat and plyformat sit at the top level of the set rather than under a type, so their
      // values survive type switches. Each gets its own PropChoices instance.
      PropChoices binTxt = new PropChoices(new String[]{"binary", "text"}, new String[]{"Binary", "Text"});
      propSet.registerProp(new StringProp("stlformat", "File format", "binary", binTxt));
      binTxt = new PropChoices(new String[]{"binary", "text"}, new String[]{"Binary", "Text"});
      propSet.registerProp(new StringProp("plyformat", "File format", "binary", binTxt));
      // With no extension, the first extension of the current type is appended. For example,
      // "part" with type stlbin becomes "part." plus the first STL-binary extension. With an
      // extension, the type is inferred from it instead.
      filenameProp.addSideEffect(new SideEffect() {
         @Override
         public void activate(Property prop) {
            if (prop.getName().equals("filename")) {
               String value = prop.getString();
               if (value.length() != 0) {
                  // The dot is searched for only after the client part is stripped, so only the
                  // remaining path can supply the extension.
                  int extStart = FileManagerUtil.removeClientPart(value, export.getModel().tag()).lastIndexOf(".");
                  if (extStart < 0) {
                     FlFileTypes exportType = new FlFileTypes(MeshFileExporter.this.toFileType(export.getString("type")));
                     export.set("filename", value + "." + exportType.getFirstExtension());
                  } else {
                     String exportType = "";
                     File file = new File(value);
                     // The checks run in order and the first matching file type wins. 3MF has no
                     // branch here, so a 3MF name leaves exportType empty.
                     if (MeshFileExporter.this.matchesFileType(file, FlFileTypes.Type.MPHBIN)) {
                        exportType = "nativebin";
                     } else if (MeshFileExporter.this.matchesFileType(file, FlFileTypes.Type.MPHTXT)) {
                        exportType = "nativeascii";
                     } else if (MeshFileExporter.this.matchesFileType(file, FlFileTypes.Type.NASTRAN)) {
                        exportType = "nastran";
                     } else if (MeshFileExporter.this.matchesFileType(file, FlFileTypes.Type.PLY)) {
                        // One PLY extension covers both variants, so the current plyformat decides
                        // between plybin and plyascii. STL below works the same way with
                        // stlformat.
                        if ("binary".equalsIgnoreCase(export.getString("plyformat"))) {
                           exportType = "plybin";
                        } else {
                           exportType = "plyascii";
                        }
                     } else if (MeshFileExporter.this.matchesFileType(file, FlFileTypes.Type.SECTIONWISE)) {
                        exportType = "sectionwise";
                     } else if (MeshFileExporter.this.matchesFileType(file, FlFileTypes.Type.STL)) {
                        if ("binary".equalsIgnoreCase(export.getString("stlformat"))) {
                           exportType = "stlbin";
                        } else {
                           exportType = "stlascii";
                        }
                     }

                     // The type changes only when the inferred type is offered for this dimension
                     // and differs from the current one. An empty or unoffered result, such as a
                     // 3D-only type in 2D, leaves the type as it is.
                     if (ArrayUtil.contains(exportTypes, exportType) && !export.getString("type").equals(exportType)) {
                        export.set("type", exportType);
                     }
                  }
               }
            }

         }
      });
      // Attaches the export action to the filename. The undoable side effect below does nothing on
      // activate or action; it only supplies the action name and declares no undo.
      filenameProp.annotate().setActionTag("mesh_doexport");
      filenameProp.addSideEffect(new UndoableSideEffect() {
         @Override
         public void activate(Property prop) {
         }

         public UndoType getUndoType(PropValueContext context) {
            return UndoType.NONE;
         }

         public String getActionName(PropValueContext context) {
            return "Export[verb]";
         }

         public void action(PropValueContext context) {
         }
      });
      // Copies a binary or text choice into stlformat or plyformat. It then swaps the filename
      // extension for the new type's first extension, e.g. "a.mphbin" switched to nastran gets the
      // first Nastran extension.
      typeProp.addSideEffect(new SideEffect() {
         @Override
         public void activate(Property prop) {
            String type = prop.getString();
            if ("stlbin".equalsIgnoreCase(type)) {
               export.set("stlformat", "binary");
            }

            if ("stlascii".equalsIgnoreCase(type)) {
               export.set("stlformat", "text");
            }

            if ("plybin".equalsIgnoreCase(type)) {
               export.set("plyformat", "binary");
            }

            if ("plyascii".equalsIgnoreCase(type)) {
               export.set("plyformat", "text");
            }

            String ext = (new FlFileTypes(MeshFileExporter.this.toFileType(type))).getFirstExtension();
            String filename = export.getString("filename");
            String newFilename = FileManagerUtil.replaceExtension(filename, ext, export.getModel().tag());
            // The filename is set only when it really changed, so an unchanged name triggers no
            // further filename update.
            if (!FlStringUtil.equals(filename, newFilename)) {
               export.set("filename", newFilename);
            }

         }
      });
      // Hidden. It is registered under the STL, 3MF and PLY types, but the writers read stlformat
      // and plyformat instead.
      ChoiceProp fileFormatProp = new ChoiceProp("filetype", "File format", "binary", new String[]{"binary", "text"}, new String[]{"Binary", "Text"});
      fileFormatProp.annotate().setWidgetType(IAnnotation.WidgetType.HIDDEN);
      Property domElemProp = new BooleanProp("domelem", "Domain_elements", true);
      domElemProp.annotate().setGroup("Data_to_export").addSeparator();
      Property bndElemProp = new BooleanProp("bndelem", "Boundary_elements", true);
      Property edgeElemProp = new BooleanProp("edgelem", "Edge_elements", true);
      Property vtxElemProp = new BooleanProp("vtxelem", "Vertex_elements", true);
      // Geometric entity information; its "on" state carries the "selection" child registered
      // below.
      GeomInfoProp geomInformation = new GeomInfoProp("geominfo", "Geometric_entity_information", "on", new ManyToOneEffect(export, "geominfo"));
      geomInformation.addSideEffect(new SideEffect() {
         @Override
         public void activate(Property prop) {
            // geominfo and geominfo_nastran copy their values into each other. The copy is wrapped
            // in mute and unmute so it does not start the reverse copy. geominfo_nastran is
            // registered only under nastran, which availableExportTypes offers only in 2D and 3D,
            // hence the guard.
            if (spaceDim >= 2) {
               Property nastranProp = export.getPropValueInternal("geominfo_nastran").getProperty();
               nastranProp.mute();
               nastranProp.set(prop.getBoolean());
               nastranProp.unmute();
            }
         }
      });
      geomInformation.registerProp("on", new BooleanProp("selection", "Selections", false));
      Property quadraticProp = new BooleanProp("quadratic", "Export_as_second_order_elements", false);
      quadraticProp.annotate().setGroup("Output_settings").addSeparator();
      Property nastGeomProp = new BooleanProp("geominfo_nastran", "Geometric_entity_information", true);
      nastGeomProp.addSideEffect(new SideEffect() {
         @Override
         public void activate(Property prop) {
            // Reverse of the geominfo mirror. This one is reachable only in 2D and 3D, where the
            // native types also carry geominfo.
            Property gi = export.getPropValueInternal("geominfo").getProperty();
            gi.mute();
            gi.set(prop.getBoolean());
            gi.unmute();
         }
      });
      Property fullrepProp = new BooleanProp("fullrep", "FullRepresentation", false);
      fullrepProp.annotate().setWidgetType(IAnnotation.WidgetType.HIDDEN);
      Property solidelemProp = new BooleanProp("solidelem", "Domain_elements", true);
      solidelemProp.annotate().setGroup("Data_to_export").addSeparator();
      Property shellelemProp = new BooleanProp("shellelem", "Boundary_elements", false);
      // Shell elements are hidden below 3D, and export also ignores shellelem unless the mesh's
      // space dimension exceeds 2.
      if (spaceDim < 3) {
         shellelemProp.annotate().setWidgetType(IAnnotation.WidgetType.HIDDEN);
      }

      Property fieldformatProp = new ChoiceProp("fieldformat", "Field_format", "small", new String[]{"small", "large", "free"}, new String[]{"Small", "Large", "Free"});
      fieldformatProp.annotate().setGroup("Output_settings");
      Property linearProp = new BooleanProp("linear", "Export_as_linear_elements", false);
      Property convertProp = new BooleanProp("convert", "Split_pyramid_elements_into_tetrahedra", false);
      convertProp.annotate().setWidgetType(IAnnotation.WidgetType.HIDDEN);
      ChoiceProp threemfdataProp = new ChoiceProp("3mfdata", "Data_to_export", "boundary", new String[]{"domain", "boundary"}, new String[]{"Domains_as_separate_3MF_model_objects", "Entire_boundary_as_a_single_3MF_surface_object"});
      // Edge level is offered only in 3D. Domain and boundary map to spaceDim and spaceDim-1 in
      // export.
      String[] levelVals = spaceDim == 3 ? new String[]{"domain", "boundary", "edge"} : new String[]{"domain", "boundary"};
      String[] levelLabels = spaceDim == 3 ? new String[]{"Domain", "Boundary", "Edge"} : new String[]{"Domain", "Boundary"};
      Property sectionwiseLevelProp = new ChoiceProp("level", "Geometric_entity_level", "domain", levelVals, levelLabels);
      sectionwiseLevelProp.annotate().setGroup("Data_to_export");

      // The same Property instances are registered under several types, e.g. nativebin and
      // nativeascii share one set of element flags. A type outside the known groups, other than
      // sectionwise, throws. availableExportTypes produces none.
      for (String type : exportTypes) {
         boolean isStl = "stlbin".equalsIgnoreCase(type) || "stlascii".equalsIgnoreCase(type);
         boolean isNative = "nativebin".equalsIgnoreCase(type) || "nativeascii".equalsIgnoreCase(type);
         boolean isNastran = "nastran".equalsIgnoreCase(type);
         boolean isPly = "plybin".equalsIgnoreCase(type) || "plyascii".equalsIgnoreCase(type);
         boolean is3mf = "3mf".equalsIgnoreCase(type);
         boolean isSectionwise = "sectionwise".equalsIgnoreCase(type);
         typeProp.registerProp(type, filenameProp);
         if (isStl) {
            typeProp.registerProp(type, fileFormatProp);
         } else if (is3mf) {
            typeProp.registerProp(type, fileFormatProp);
            typeProp.registerProp(type, threemfdataProp);
         } else if (isNative) {
            typeProp.registerProp(type, domElemProp);
            typeProp.registerProp(type, bndElemProp);
            // Edge elements only in 3D; vertex elements and second-order output only in 2D and 3D.
            if (spaceDim > 2) {
               typeProp.registerProp(type, edgeElemProp);
            }

            if (spaceDim > 1) {
               typeProp.registerProp(type, vtxElemProp);
            }

            typeProp.registerProp(type, geomInformation);
            typeProp.registerProp(type, fullrepProp);
            if (spaceDim > 1) {
               typeProp.registerProp(type, quadraticProp);
            }
         } else if (isNastran) {
            typeProp.registerProp(type, solidelemProp);
            typeProp.registerProp(type, shellelemProp);
            typeProp.registerProp(type, nastGeomProp);
            typeProp.registerProp(type, fieldformatProp);
            typeProp.registerProp(type, linearProp);
            typeProp.registerProp(type, convertProp);
         } else if (isPly) {
            typeProp.registerProp(type, fileFormatProp);
         } else {
            if (!isSectionwise) {
               throw new RuntimeException("Invalid file export type");
            }

            typeProp.registerProp(type, sectionwiseLevelProp);
         }
      }

      propSet.registerProp(typeProp);
      return propSet;
   }

   /**
    * The space dimension comes from the sequence, so the offered types match the mesh being
    * exported.
    */
   public void initialize(MeshSequence seq, MeshExport export) {
      this.spaceDim = seq.getSDim();
      this.export = export;
      this.sequence = seq;
      this.propSet = this.createPropSet(this.spaceDim, this.export);
   }

   /**
    * Case-insensitive mapping from a type key to a file type; any other key throws. It serves the
    * browse filter, extension completion, describeTypes and export when the name lacks an
    * extension.
    */
   private FlFileTypes.Type toFileType(String type) {
      if ("nativebin".equalsIgnoreCase(type)) {
         return FlFileTypes.Type.MPHBIN;
      } else if ("nativeascii".equalsIgnoreCase(type)) {
         return FlFileTypes.Type.MPHTXT;
      } else if ("nastran".equalsIgnoreCase(type)) {
         return FlFileTypes.Type.NASTRAN;
      } else if ("sectionwise".equalsIgnoreCase(type)) {
         return FlFileTypes.Type.SECTIONWISE;
      } else if ("stlbin".equalsIgnoreCase(type)) {
         return FlFileTypes.Type.STL_BINARY;
      } else if ("stlascii".equalsIgnoreCase(type)) {
         return FlFileTypes.Type.STL_TEXT;
      } else if ("plybin".equalsIgnoreCase(type)) {
         return FlFileTypes.Type.PLY_BINARY;
      } else if ("plyascii".equalsIgnoreCase(type)) {
         return FlFileTypes.Type.PLY_TEXT;
      } else if ("3mf".equalsIgnoreCase(type)) {
         return FlFileTypes.Type.THREE_MF;
      } else {
         throw new RuntimeException("Invalid file export type");
      }
   }

   /**
    * The order of the list is the order of the choice. For example, spaceDim 1 gives 2 types, 2
    * gives 4 and 3 gives 9.
    */
   private String[] availableExportTypes() {
      ArrayList<String> exports = new ArrayList<>();
      exports.add("nativebin");
      exports.add("nativeascii");
      if (this.spaceDim == 2) {
         exports.add("nastran");
         exports.add("sectionwise");
      }

      if (this.spaceDim == 3) {
         exports.add("3mf");
         exports.add("nastran");
         exports.add("plybin");
         exports.add("plyascii");
         exports.add("sectionwise");
         exports.add("stlbin");
         exports.add("stlascii");
      }

      return exports.toArray(new String[exports.size()]);
   }

   /**
    * Labels line up index for index with the given types and come from each file type's
    * description.
    */
   private String[] describeTypes(String[] types) {
      String[] descriptions = new String[types.length];

      for(int i = 0; i < descriptions.length; ++i) {
         descriptions[i] = (new FlFileTypes(this.toFileType(types[i]))).getDescription(false);
      }

      return descriptions;
   }

   /**
    * A file matches when a filter for one of the given types is found for it.
    */
   private boolean matchesFileType(File file, FlFileTypes.Type... types) {
      return FlFileTypes.getFilter(file, types) != null;
   }

   /**
    * Returns the final path, which may have an appended extension or a directory prefix. The
    * writer is chosen from the file's extension, not from the "type" value, which is used only
    * when an extension has to be added.
    */
   public String export(String filename) {
      if (filename.trim().length() == 0) {
         throw new FlException("Empty_filename");
      } else {
         Model model = this.export.getModel();
         String modelTag = model.tag();
         String fileNoClientPart = FileManagerUtil.removeClientPart(filename, modelTag);
         // The extension is taken after the client part is removed, the same way the filename side
         // effect does it.
         int dotIndex = fileNoClientPart.lastIndexOf(".");
         String ext;
         if (dotIndex == -1) {
            FlFileTypes fileType = new FlFileTypes(this.toFileType(this.export.getString("type")));
            ext = "." + fileType.getFirstExtension();
            // ext keeps its leading dot, e.g. ".stl", and is compared case-insensitively below.
            filename = filename + ext;
         } else {
            ext = fileNoClientPart.substring(dotIndex);
         }

         // A relative name is placed in the model's save directory when one is set; otherwise it
         // goes through resolvePath.
         if (!FileManagerUtil.isAbsolute(filename, modelTag)) {
            String directory = model.getSaveLocation().getDirectory();
            if (directory.length() > 0) {
               filename = FileManagerUtil.toClientPath(directory, modelTag) + SystemUtil.getClientFileSeparator() + filename;
            } else {
               filename = FileManagerUtil.resolvePath(filename, modelTag);
            }
         }

         if (!FileManagerUtil.canCreateFile(filename, modelTag)) {
            FlException fe = new FlException("Failed_to_create_file");
            fe.addParameterPair("File", filename);
            throw fe;
         } else {
            File file = FileManagerUtil.getFile(filename, modelTag);
            GeomBuildOptions gb;
            // Dispatch order: .mphbin/.mphtxt go native, then .stl, then the four Nastran
            // extensions, .txt (sectionwise), .ply and .3mf. Any other extension fails with
            // Unknown_file_format.
            if (!ext.equalsIgnoreCase(".mphbin") && !ext.equalsIgnoreCase(".mphtxt")) {
               if (ext.equalsIgnoreCase(".stl")) {
                  if (this.spaceDim != 3) {
                     throw new FlException("STL_export_is_only_available_for_3D_geometries");
                  }

                  // STL needs surface elements, so the check counts elements of dimension 2.
                  if (this.sequence.getMeshCurrent().getNumElem(2) == 0) {
                     throw new FlException("Nothing_to_export");
                  }

                  SerializableData[] meshes = new SerializableData[]{this.sequence.getMeshCurrent()};
                  String[] tags = new String[]{this.sequence.tag()};
                  gb = new GeomBuildOptions();
                  gb.setString("stlformat", this.export.getString("stlformat"));
                  // Empty entdim and entlist options go with the single current mesh tagged with
                  // the sequence tag.
                  gb.setInts("entdim", new int[0]);
                  gb.setIntArrays("entlist", new int[0][]);
                  GeomStlWriter writer = new GeomStlWriter(file.getAbsolutePath(), gb);
                  writer.write(meshes, tags);
               } else if (!ext.equalsIgnoreCase(".bdf") && !ext.equalsIgnoreCase(".dat") && !ext.equalsIgnoreCase(".nas") && !ext.equalsIgnoreCase(".nastran")) {
                  Mesh mesh;
                  if (ext.equalsIgnoreCase(".txt")) {
                     if (this.spaceDim < 2) {
                        throw new FlException("Sectionwise_export_is_only_available_in_2D_and_3D");
                     }

                     gb = new GeomBuildOptions();
                     mesh = this.sequence.getMeshCurrent();
                     // The mesh is updated before its element counts are read.
                     mesh.update();
                     int exportedDim;
                     // In 3D, domain, boundary and edge give 3, 2 and 1. In 2D, domain and
                     // boundary give 2 and 1, and edge throws.
                     switch(this.export.getString("level")) {
                     case "domain":
                        exportedDim = this.spaceDim;
                        break;
                     case "boundary":
                        exportedDim = this.spaceDim - 1;
                        break;
                     case "edge":
                        if (this.spaceDim != 3) {
                           throw new FlException("Invalid_element_type_for_this_dimension");
                        }

                        exportedDim = 1;
                        break;
                     default:
                        throw new FlException("Invalid_property_value");
                     }

                     if (mesh.getNumElem(exportedDim) == 0) {
                        throw new FlException("Nothing_to_export");
                     }

                     // Nine header fields: model label, version, timestamp, dimension, three fixed
                     // blank or "0" slots, and the length unit. The unit falls back to "m" when
                     // the geometry has none.
                     String[] header = new String[9];
                     header[0] = this.export.getModel().label();
                     header[1] = FlVersion.currentVersionString();
                     header[2] = (new SimpleDateFormat("MMM d yyyy, HH:mm", Locale.US)).format(new Date());
                     header[3] = Integer.toString(this.spaceDim);
                     header[4] = "";
                     header[5] = "";
                     header[6] = "0";
                     header[7] = "";
                     header[8] = this.sequence.getGeom().hasAnyUnit() ? this.sequence.getGeom().lengthUnit() : "m";
                     gb.setStrings("header", header);
                     gb.setPath("filename", file.getAbsolutePath());
                     gb.setInt("edim", exportedDim);
                     // The writer gets the child property set of the type choice, where this
                     // type's options live.
                     PropSet exportPropSet = this.propSet.getProperty("type").getPropSet();
                     double scaleFactor = this.sequence.getGeom().getRadians(1.0);
                     SectionwiseMeshWriter writer = new SectionwiseMeshWriter(file.getAbsolutePath(), null, scaleFactor, this.spaceDim, 0, exportPropSet, new MeshLog());
                     writer.write(gb, mesh);
                  } else if (ext.equalsIgnoreCase(".ply")) {
                     if (this.spaceDim != 3) {
                        throw new FlException("X_export_is_only_available_for_3D_geometries#PLY");
                     }

                     mesh = this.sequence.getMeshCurrent();
                     // Like STL, PLY output needs at least one element of dimension 2.
                     if (this.sequence.getMeshCurrent().getNumElem(2) == 0) {
                        throw new FlException("Nothing_to_export");
                     }

                     gb = new GeomBuildOptions();
                     gb.setString("plyformat", this.export.getString("plyformat"));
                     gb.setPath("filename", file.getAbsolutePath());
                     PropSet exportPropSet = this.propSet.getProperty("type").getPropSet();
                     PlyMeshWriter writer = new PlyMeshWriter(file.getAbsolutePath(), this.sequence.getGeom().getRadians(1.0), this.spaceDim, 0, exportPropSet, new MeshLog());
                     writer.write(gb, mesh);
                  } else {
                     if (!ext.equalsIgnoreCase(".3mf")) {
                        throw new FlException("Unknown_file_format");
                     }

                     gb = new GeomBuildOptions();
                     // The unit falls back to "m" as in the sectionwise header. No empty-mesh
                     // check precedes this writer.
                     gb.setValue("lengthUnit", this.sequence.getGeom().hasAnyUnit() ? this.sequence.getGeom().getLengthUnit() : "m");
                     gb.setValue("3mfdata", this.export.getString("3mfdata"));
                     gb.setValue("version", FlVersion.currentVersionString());
                     gb.setValue("date", (new SimpleDateFormat("MMM d yyyy, HH:mm", Locale.US)).format(new Date()));
                     PropSet export3mfPropSet = this.propSet.getProperty("type").getPropSet();
                     mesh = this.sequence.getMeshCurrent();
                     double scaleFactor = this.sequence.getGeom().getRadians(1.0);
                     IUnitConverter unitConverter = this.sequence.getGeom().getUnitConverter();
                     ThreeMfMeshWriter writer = new ThreeMfMeshWriter(file.getAbsolutePath(), unitConverter, scaleFactor, this.spaceDim, 0, export3mfPropSet, new MeshLog());

                     try {
                        writer.write(gb, file.getAbsolutePath(), mesh);
                     } catch (IOException e) {
                        // A write IOException is rethrown wrapped in an FlException.
                        throw new FlException(e);
                     }
                  }
               } else {
                  gb = new GeomBuildOptions();
                  // Stays true until a requested level holds elements. Solids are counted at
                  // spaceDim and shells at spaceDim-1, and shells count only when the mesh is 3D.
                  boolean shellelemZero = true;
                  Mesh mesh = this.sequence.getMeshCurrent();
                  mesh.update();
                  boolean solidelem = this.export.getBoolean("solidelem");
                  gb.setString("solidelem", solidelem ? "true" : "false");
                  if (solidelem && this.sequence.getMeshCurrent().getNumElem(this.spaceDim) > 0) {
                     shellelemZero = false;
                  }

                  // Shell output needs a mesh space dimension above 2, whatever the property says.
                  boolean shellelem = this.export.getBoolean("shellelem") && mesh.getSDim() > 2;
                  gb.setString("shellelem", shellelem ? "true" : "false");
                  if (shellelem && this.sequence.getMeshCurrent().getNumElem(this.spaceDim - 1) > 0) {
                     shellelemZero = false;
                  }

                  if (shellelemZero) {
                     throw new FlException("Nothing_to_export");
                  }

                  boolean geominfo = this.export.getBoolean("geominfo_nastran");
                  gb.setString("geominfo", geominfo ? "true" : "false");
                  boolean linear = this.export.getBoolean("linear");
                  gb.setString("linear", linear ? "true" : "false");
                  gb.setString("fieldformat", this.export.getString("fieldformat"));
                  gb.setString("convert", this.export.getBoolean("convert") ? "true" : "false");
                  gb.setPath("filename", file.getAbsolutePath());
                  ArrayList<String> headerStrings = new ArrayList<>();
                  headerStrings.add("Generated by " + FlVersion.currentVersion().getFullName());
                  headerStrings.add((new SimpleDateFormat("MMM d yyyy, HH:mm", Locale.US)).format(new Date()));
                  gb.setStrings("header", headerStrings.toArray(new String[0]));
                  double scaleFactor = this.sequence.getGeom().getRadians(1.0);
                  PropSet exportPropSet = this.propSet.getProperty("type").getPropSet();
                  NastranMeshWriter writer = new NastranMeshWriter(file.getAbsolutePath(), scaleFactor, exportPropSet, new MeshLog(), true, this.spaceDim, 0);
                  // Exported first-order elements are converted to second order unless linear output is requested
                  boolean needSecondOrder = false;
                  // The scan stops at the first element type of an exported dimension with order
                  // below 2. For example, first-order tetrahedra in 3D with solidelem on set
                  // needSecondOrder.
                  if (!linear) {
                     for(int i = 0; i < mesh.getElemTypes().length && !needSecondOrder; ++i) {
                        int order = mesh.getElemOrder(i);
                        int dim = mesh.getElemDim(i);
                        if (dim == this.spaceDim && solidelem && order < 2) {
                           needSecondOrder = true;
                        }

                        if (dim == this.spaceDim - 1 && shellelem && order < 2) {
                           needSecondOrder = true;
                        }
                     }
                  }

                  if (needSecondOrder) {
                     writer.write(gb, this.createSecondOrderMesh(mesh));
                  } else {
                     writer.write(gb, mesh);
                  }
               }
            } else {
               gb = new GeomBuildOptions();
               // With fullrep on, the exportmesh flag, the per-level flags and the empty check
               // below are all skipped.
               boolean fullRep = this.export.getBoolean("fullrep");
               boolean exportDom = this.export.getBoolean("domelem");
               boolean exportBnd = this.export.getBoolean("bndelem");
               // Edge levels count only in 3D and vertex levels only in 2D and 3D, matching which
               // flags createPropSet registered.
               boolean exportEdge = this.spaceDim > 2 && this.export.getBoolean("edgelem");
               boolean exportVtx = this.spaceDim > 1 && this.export.getBoolean("vtxelem");
               if (!fullRep) {
                  gb.setInt("exportmesh", 1);
                  boolean exportedMeshZero = true;
                  gb.setString("domelem", exportDom ? "true" : "false");
                  if (exportDom && this.sequence.getMeshCurrent().getNumElem(this.spaceDim) > 0) {
                     exportedMeshZero = false;
                  }

                  gb.setString("bndelem", exportBnd ? "true" : "false");
                  if (exportBnd && this.sequence.getMeshCurrent().getNumElem(this.spaceDim - 1) > 0) {
                     exportedMeshZero = false;
                  }

                  gb.setString("edgelem", exportEdge ? "true" : "false");
                  if (exportEdge && this.sequence.getMeshCurrent().getNumElem(1) > 0) {
                     exportedMeshZero = false;
                  }

                  gb.setString("vtxelem", exportVtx ? "true" : "false");
                  if (exportVtx && this.sequence.getMeshCurrent().getNumElem(0) > 0) {
                     exportedMeshZero = false;
                  }

                  // An empty mesh is still exported when every element level is selected
                  boolean allTypes = exportDom && exportBnd;
                  // For example, in 2D with domain, boundary and vertex flags on, allTypes stays
                  // true and an empty mesh is written without an error.
                  if (this.spaceDim > 2 && !exportEdge) {
                     allTypes = false;
                  }

                  if (this.spaceDim > 1 && !exportVtx) {
                     allTypes = false;
                  }

                  // geominfo is passed to the writer only in this non-fullrep branch. The
                  // selection step below reads it in both cases.
                  gb.setString("geominfo", this.export.getBoolean("geominfo") ? "true" : "false");
                  if (exportedMeshZero && !allTypes) {
                     throw new FlException("Nothing_to_export");
                  }
               }

               Mesh mesh;
               // Second-order conversion is offered and applied only in 2D and 3D.
               if (this.spaceDim > 1 ? this.export.getBoolean("quadratic") : false) {
                  mesh = this.createSecondOrderMesh(this.sequence.getMeshCurrent());
               } else {
                  mesh = this.sequence.getMeshCurrent();
               }

               // The mesh is updated only when domain elements are exported.
               if (exportDom) {
                  mesh.update();
               }

               // Parallel lists: the mesh under the sequence tag comes first, then one item per
               // included selection named tag_sel1, tag_sel2 and so on, in iteration order.
               ArrayList<SerializableData> meshes = new ArrayList<>();
               ArrayList<String> meshNames = new ArrayList<>();
               meshes.add(mesh);
               meshNames.add(this.sequence.tag());
               boolean geomInfo = this.export.getBoolean("geominfo");
               // Selections are written only when geometric entity information and its "selection"
               // child are both on.
               if (geomInfo && this.export.getBoolean("selection")) {
                  int nSel = 1;
                  GeomSequence exportGeomSeq = this.sequence.getGeom();
                  SelectionList selections = this.sequence.getModel().selection();
                  Iterator selectionIt = selections.iterator();

                  while (selectionIt.hasNext()) {
                     SelectionFeature selection = (SelectionFeature)selectionIt.next();
                     // Only selections on this sequence's own geometry are included; they are
                     // compared by identity.
                     if (exportGeomSeq != selection.getGeomSequence()) {
                        continue;
                     }

                     // Only the first reported dimension of a selection is used.
                     int dim = selection.dimension()[0];
                     // Skip selections on entity levels that are not exported
                     if (dim == this.spaceDim && !exportDom || dim == this.spaceDim - 1 && !exportBnd
                           || dim == 0 && this.spaceDim != 1 && !exportVtx || dim == 1 && this.spaceDim == 3 && !exportEdge) {
                        continue;
                     }

                     int[] selcEnt;
                     int nEnt;
                     // For an import sequence, the selected entity numbers are mapped through the
                     // import association onto the current mesh, and the entity count comes from
                     // the current info. Otherwise the geometry's count is used.
                     if (this.sequence.isImportSequence()) {
                        selcEnt = selection.entities(dim);
                        selcEnt = this.sequence.getImportAssoc().getAssoc().mapEntities(this.sequence.getMeshCurrent(), this.sequence.getMesh(), dim, selcEnt);
                        nEnt = this.sequence.infoCurrent().getNEntities()[dim];
                     } else {
                        selcEnt = selection.entities(dim);
                        nEnt = this.sequence.getGeom().getNEntities()[dim];
                     }

                     List<Integer> entList = new ArrayList<>();
                     if (selcEnt.length > 0) {
                        // Entity numbers are 1-based, and maxEnt covers the largest selected
                        // number so entNElem[index-1] stays in range. For example, selection {2,5}
                        // with nEnt 4 gives maxEnt 5. Entities with no elements are dropped, and
                        // an empty selection is still written with an empty list.
                        int maxEnt = Math.max(nEnt, ArrayUtil.max(selcEnt));
                        int[] entNElem = this.sequence.getMeshCurrent().getEntityNumElem(dim, maxEnt);

                        for (int index : selcEnt) {
                           if (entNElem[index - 1] > 0) {
                              entList.add(index);
                           }
                        }
                     }

                     meshes.add(new SelectionSerializable(selection.label(), this.sequence.tag(), dim, this.spaceDim, ArrayUtil.toIntArray(entList.toArray(new Integer[entList.size()]))));
                     meshNames.add(this.sequence.tag() + "_sel" + nSel++);
                  }
               }

               // All collected items, the mesh and any selections, go into one native file.
               MeshImportRunner writer = new MeshImportRunner(file.getAbsolutePath());
               writer.write(gb, meshes.toArray(new SerializableData[meshes.size()]), meshNames.toArray(new String[meshNames.size()]));
            }

            // finishFile runs only after a writer has succeeded; the returned name is the resolved
            // one.
            FileManagerUtil.finishFile(file, filename, modelTag);
            return filename;
         }
      }
   }

   /**
    * Works in a temporary local model that try-with-resources closes. History is turned off there.
    * The mesh is imported into "m" on geometry "g" first; for a sequence not defined by mesh, a
    * copy of the original Geom is then attached as a standard sequence. The extended mesh is
    * rebuilt with forcesecondorder set, and the new Mesh is returned.
    */
   private Mesh createSecondOrderMesh(Mesh mesh) {
      try (LocalModel sub = ModelInternalUtil.createLocalModel()) {
         Model subModel = sub.getModel();
         subModel.hist().disable();
         subModel.geom().create("g", mesh.getSDim());
         if (!this.sequence.getGeom().isDefinedByMesh()) {
            Geom cmGeom = this.sequence.getGeom().getGeom().copy();
            subModel.mesh().create("m", "g").initialize(mesh, MESH_TYPES.IMPORTED);
            subModel.geom("g").setGeom(this.sequence.getGeom().getGeomTag(), new Geom[]{cmGeom}, 0);
            subModel.geom("g").setSequenceType(GEOMSEQUENCE_TYPES.STANDARD);
         } else {
            subModel.mesh().create("m", "g").initialize(mesh, MESH_TYPES.IMPORTED);
         }

         subModel.geom("g").setXmeshIndex(1);
         Xmesh xmesh = subModel.meshextendLocal("Creating_second_order_elements", false, true).getXmesh();
         MeshLog meshLog = new MeshLog();
         meshLog.setOption("forcesecondorder", 1);
         meshLog.setInt("geomnum", 1);
         return xmesh.createMesh(meshLog);
      }
   }

   /**
    * This operation has no selection and allows no sub-operations.
    */
   public boolean hasSelection() {
      return false;
   }

   public String[] getAllowedSubOperations() {
      return new String[0];
   }

   public String getID() {
      return this.operationId;
   }

   @Override
   public PropSet getPropSet() {
      return this.propSet;
   }

   /**
    * Marks the operation as an attribute operation and not a singleton. The two reinitialize hooks
    * below do nothing.
    */
   public boolean isAttributeOperation() {
      return true;
   }

   public boolean isSingleton() {
      return false;
   }

   public void reInitializeThis(PropFeature post) {
   }

   public void postLoadInitializeThis() {
   }
}
