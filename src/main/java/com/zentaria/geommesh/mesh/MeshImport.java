package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.DatasetFeature;
import com.zentaria.model.dbimodel.FEATURE_STATUS;
import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.MeshProblemFeature;
import com.zentaria.model.dbimodel.MeshSelectionFeature;
import com.zentaria.model.dbimodel.MeshSelectionFeatureList;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.dbimodel.Model;
import com.zentaria.model.dbimodel.PrimitiveModelEntity;
import com.zentaria.model.history.MethodCall;
import com.zentaria.model.operations.MeshBuildData;
import com.zentaria.model.util.EventManagerWrapper;
import com.zentaria.model.util.EventWrapper;
import com.zentaria.model.util.MetaModelUtil;
import com.zentaria.model.util.ModelInternalUtil;
import com.zentaria.nativemph.cache.CacheManager;
import com.zentaria.nativemph.geom.SelectionSerializable;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.mesh.MeshImportResult;
import com.zentaria.nativemph.mesh.MeshImportRunner;
import com.zentaria.nativemph.mesh.NastranEntry;
import com.zentaria.nativemph.mesh.NastranMeshImporter;
import com.zentaria.nativemph.mesh.PlyMeshImporter;
import com.zentaria.nativemph.mesh.SectionwiseMeshImporter;
import com.zentaria.nativemph.mesh.StlMeshImporter;
import com.zentaria.nativemph.mesh.ThreeMfMeshImporter;
import com.zentaria.nativemph.mesh.VrmlMeshImporter;
import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.IntArrayProperty;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.PropValueContext;
import com.zentaria.nativeutil.properties.PropertyAction;
import com.zentaria.nativeutil.runnable.GeomRunnable;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.FlFileTypes;
import com.zentaria.util.classes.NamedPrimitive;
import com.zentaria.util.classes.UndoType;
import com.zentaria.util.cluster.ClusterUtil;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;
import com.zentaria.util.methods.ArrayUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MeshImport extends MeshOperation implements PropertyAction {
    static final String SOURCE_KEY = "source";
    static final String FILE_SOURCE = "file";
    static final String SEQUENCE_SOURCE = "sequence";
    static final String FILTER_DATASET_SOURCE = "filterdataset";
    static final String NATIVE_SOURCE = "native";
    static final String NASTRAN_SOURCE = "nastran";
    static final String SECTIONWISE_SOURCE = "sectionwise";
    static final String STL_SOURCE = "stl";
    static final String PLY_SOURCE = "ply";
    static final String VRML_SOURCE = "vrml";
    static final String THREE_MF_SOURCE = "3mf";
    static final SelectionSpec sharedOperationData;
    private ProblemRecord[] problems = null;
    String[] allowedSources = null;
    private String lastZoomKey = "";
    private Mesh importedMeshCache = null;
    
    static {
        sharedOperationData = new SelectionSpec();
    }
    
    public MeshImport(final MeshOperationID.ID operationID) {
        super(operationID);
    }
    
    @Override
    public String getDescription() {
        return "Import";
    }
    
    String[] getAvailableSources(final int n) {
        final ArrayList<String> list = new ArrayList<String>();
        list.add("file");
        list.add("sequence");
        list.add("filterdataset");
        list.add("native");
        if (n == 3) {
            list.add("3mf");
            list.add("nastran");
            list.add("ply");
            list.add("sectionwise");
            list.add("stl");
            list.add("vrml");
        }
        if (n == 2) {
            list.add("nastran");
            list.add("sectionwise");
        }
        return list.toArray(new String[list.size()]);
    }
    
    String[] toFeatureNames(final String[] array) {
        final String[] array2 = new String[array.length];
        for (int i = 0; i < array2.length; ++i) {
            if (array[i].equals("file")) {
                array2[i] = "Any_importable_file";
            }
            else if (array[i].equals("sequence")) {
                array2[i] = "Meshing_sequence";
            }
            else if (array[i].equals("filterdataset")) {
                array2[i] = "Filter_dataset";
            }
            else if (array[i].equals("native")) {
                array2[i] = "ZENTARIA_Multiphysics_file";
            }
            else if (array[i].equals("nastran")) {
                array2[i] = "NASTRAN_file";
            }
            else if (array[i].equals("ply")) {
                array2[i] = "PLY_file";
            }
            else if (array[i].equals("sectionwise")) {
                array2[i] = "Sectionwise_file";
            }
            else if (array[i].equals("stl")) {
                array2[i] = "STL_file";
            }
            else if (array[i].equals("vrml")) {
                array2[i] = "VRML_file";
            }
            else if (array[i].equals("3mf")) {
                array2[i] = "3MF_file";
            }
        }
        return array2;
    }
    
    String getSource() {
        if (this.propSet != null && this.feature.hasPropValue("source") && this.feature.hasProperty("source")) {
            return this.feature.getString("source");
        }
        return "";
    }
    
    @Override
    public void initialize(final MeshSequence meshSequence, final MeshFeature meshFeature) {
        this.allowedSources = this.getAvailableSources(meshSequence.getSDim());
        super.initialize(meshSequence, meshFeature);
    }
    
    @Override
    public PropSet createPropSet(final MeshFeature meshFeature, final IUnitConverter unitConverter, final int n) {
        this.allowedSources = this.getAvailableSources(n);
        final PropSet propSet = new PropSet("meshimportprop", "Mesh_import_properties");
        propSet.setUnitConverter(unitConverter);
        propSet.registerProp(MeshPropertyFactory.createImportProperty("source", meshFeature, this, n));
        if (n == 3) {
            propSet.registerProp(MeshPropertyFactory.createDetectFacesGroup(meshFeature, false));
            propSet.registerProp(MeshPropertyFactory.createDetectEdgesGroup(meshFeature, false));
        }
        for (final Property property : MeshPropertyFactory.createSelectionTables(meshFeature, n)) {
            propSet.registerProp(property);
        }
        final Property property2 = new IntArrayProperty("entityoffset", "Entity Offset", new int[0]);
        property2.annotate().markInternal();
        property2.annotate().markHidden();
        propSet.registerProp(property2);
        return propSet;
    }
    
    @Override
    public void postCreateInit(final MeshFeature meshFeature) {
        super.postCreateInit(meshFeature);
        meshFeature.set("source", "file");
    }
    
    @Override
    public boolean hasSelection() {
        return false;
    }
    
    @Override
    protected Mesh doBuild(final MeshBuildData meshBuildData, final MeshSizing meshSizing, final boolean b) {
        Mesh mesh = meshBuildData.mesh;
        final int[] array = new int[this.sDim + 1];
        for (int i = 0; i <= this.sDim; ++i) {
            array[i] = mesh.getNumEntities(i);
        }
        final Mesh importedMesh = this.feature.getImportedMesh();
        if (this.feature.getStatus() == FEATURE_STATUS.EDITED) {
            this.feature.setImportedMesh(null);
        }
        final boolean equals = this.feature.getString("source").equals("sequence");
        Mesh imported = this.feature.getImportedMesh();
        final NastranEntry[][] array2 = { new NastranEntry[0] };
        final long cacheTagImported = this.feature.getCacheTagImported();
        final boolean b2 = imported != null;
        if (imported != null) {
            array2[0] = this.feature.getNastranEntries();
        }
        else {
            final Model model = this.sequence.getModel();
            if (equals) {
                final String string = this.feature.getString("sequence");
                if (string.equals("none") && model.mesh().index("none") == -1) {
                    throw new FlException("No_sequence_specified");
                }
                final MeshSequence sourceSequence = model.mesh(string);
                double n = 1.0;
                if (sourceSequence.isMeshPart()) {
                    sourceSequence.run();
                    n = this.getLengthUnitScale(this.sequence, sourceSequence);
                }
                final GeomBuildOptions set = new GeomBuildOptions();
                set.setString("compactnumberonly", "on");
                set.setInt("operationid", this.feature.getId());
                final Mesh mesh2 = sourceSequence.getMesh();
                if (mesh2 == null) {
                    throw new FlException("A_mesh_has_been_lost_Try_to_rebuild_all_meshing_sequences");
                }
                imported = mesh2.copyWithOptions(set, new GeomBuildOptions(), (GeomRunnable) null);
                final long sequenceCacheKey = this.getSequenceCacheKey(sourceSequence);
                if (n != 1.0) {
                    imported.scale(n, n, n);
                }
                this.feature.setCacheTagImported(sequenceCacheKey);
                this.feature.saveStateKey();
                if (sequenceCacheKey != cacheTagImported) {
                    this.feature.setMessages(this.describeSequenceMesh(sourceSequence.label(), imported));
                }
                this.sequence.setZoomExtentsOnBuild(this.requestsZoomExtents());
            }
            else if (this.feature.getString("source").equals("filterdataset")) {
                this.feature.set("importupdatenum", this.feature.getInt("importupdatenum") + 1);
                final String string2 = this.feature.getString("filterdataset");
                if ("none".equals(string2)) {
                    throw new FlException("No_dataset_specified");
                }
                final DatasetFeature dataset = model.result().dataset(string2);
                if (this.sequence.geom().equals(dataset.getMeshPartSourceGeometry())) {
                    throw new FlException("Filter_dataset_X_cannot_be_imported_into_component_Y#" + string2 + "#" + this.sequence.getParentModel().tag());
                }
                imported = dataset.createMesh(1);
                final SelectionSerializable[] selections = dataset.getSelections();
                imported.addSelections(selections, "", true);
                if (this.sDim == 3 && imported.getSDim() == 2) {
                    MeshImportRunner.embedIn3D(imported, selections);
                }
                else if (this.sDim != imported.getSDim()) {
                    throw new FlException("Cannot_import_a_X_D_mesh_into_a_X_D_sequence#" + imported.getSDim() + "#" + this.sDim);
                }
                final MeshLog meshLog = new MeshLog();
                if (this.propSet.getFromAllProperty("enrich").getBoolean()) {
                    MeshImportResult.initOptions(this.sequence.getGeom().getRadians(1.0), false, this.sDim, this.feature.getId(), this.propSet, meshLog);
                    final GeomBuildOptions set2 = new GeomBuildOptions();
                    imported = MeshImportRunner.enrich(imported, meshLog, set2, selections, null);
                    if (this.sDim == 3) {
                        this.applyDetectedFaceLengths(set2);
                    }
                    this.feature.getMeshSelections().createFromNative(selections, this.sDim);
                    if (this.sDim == 3 && !this.feature.getBoolean("domelemdataset")) {
                        final int domainCount;
                        if ((domainCount = imported.getEntityCounts()[3]) > 0) {
                            final GeomBuildOptions set3 = new GeomBuildOptions();
                            set3.setString("operation", "CreateDomains");
                            set3.setInt("edim", 3);
                            final int[] array3 = new int[domainCount];
                            for (int j = 0; j < domainCount; ++j) {
                                array3[j] = j + 1;
                            }
                            set3.setIntArray("selection", array3);
                            set3.setNumber("operationid", this.feature.getId());
                            set3.setNumber("replacedomains", 1);
                            imported = imported.runOperation(set3, new GeomBuildOptions(), null);
                        }
                    }
                }
                final long hashKey = imported.getHashKey();
                this.feature.setCacheTagImported(hashKey);
                this.feature.saveStateKey();
                if (hashKey != cacheTagImported) {
                    this.feature.setMessages(this.describeDatasetMesh(dataset.tag(), imported));
                }
                this.sequence.setZoomExtentsOnBuild(this.requestsZoomExtents());
            }
            else {
                final String string3 = this.propSet.getPropSet("source").getString("filename");
                final String string4 = this.feature.getString("source");
                if ("native".equals(string4) || "nastran".equals(string4) || "stl".equals(string4)) {
                    this.feature.set("importupdatenum", this.feature.getInt("importupdatenum") + 1);
                }
                String resolveExternalFile = ModelInternalUtil.resolveExternalFile(string3, ModelInternalUtil.getModelManager().getModelPath(model.tag()), model.modelPath(), model.tag());
                if (SystemUtil.isCluster()) {
                    resolveExternalFile = (String) ClusterUtil.resolveFile(resolveExternalFile, 0);
                }
                if (resolveExternalFile == null) {
                    if (importedMesh == null) {
                        final FlException ex = new FlException("File_not_found");
                        ex.addParameterPair("Filename", string3);
                        throw ex;
                    }
                    imported = importedMesh;
                    this.addWarning(this.feature, "missingfile", "File_not_found");
                    final long missingFileTag = this.feature.getCacheTagImported() + 7L;
                    this.feature.setCacheTagImported(missingFileTag);
                }
                else {
                    final String string5 = this.feature.getString("source");
                    final File existingFileOrThrow2 = ModelInternalUtil.getExistingFileOrThrow(resolveExternalFile, model);
                    if (string5.equals("file")) {
                        this.setSourceFromFile(existingFileOrThrow2.getAbsolutePath());
                        this.feature.saveStateKey();
                    }
                    if (this.feature.getString("source").equals("file")) {
                        this.feature.set("source", string5);
                        throw new FlException("Unrecognized_file_type").addParameterPair("File", resolveExternalFile);
                    }
                    final MeshImportResult importMesh = this.importMesh(existingFileOrThrow2, this.feature.getString("source"), this.propSet, array2, this.sequence.getMasterSequence() == this.sequence);
                    imported = importMesh.getMeshes()[0];
                    this.feature.set("entityoffset", mesh.getEntityOffsets());
                    this.restoreErrorLog(meshBuildData, b, importMesh.getErrorLog(), meshSizing);
                    if (imported.getSDim() != this.sDim) {
                        throw new FlException("Cannot_import_a_X_D_mesh_into_a_X_D_sequence#" + imported.getSDim() + "#" + this.sDim);
                    }
                    final long importTag = CacheManager.getKey(imported.getHashKey(), this.feature.tag() + this.feature.generateKey());
                    this.feature.setCacheTagImported(importTag);
                    if (importTag != cacheTagImported) {
                        this.feature.setMessages(this.describeFileMesh(resolveExternalFile, imported));
                    }
                }
            }
            this.feature.setImportedMesh(imported);
        }
        if (imported != null) {
            Mesh previousMesh = null;
            if (importedMesh != null) {
                previousMesh = importedMesh;
            }
            else if (this.importedMeshCache != null) {
                previousMesh = this.importedMeshCache;
            }
            if (previousMesh != null) {
                this.sequence.getImportAssoc().updateOriginIndices(previousMesh, imported);
            }
            mesh = mesh.merge(imported);
            this.feature.set("entityoffset", mesh.getEntityOffsets());
            if (b2 && this.problems != null) {
                this.restoreProblems(meshBuildData, b, this.problems);
            }
        }
        // Entity counts of the mesh before the import, used as offsets
        final int[] previousCounts = meshBuildData.mesh.getEntityCounts();
        for (final MeshSelectionFeature meshSelectionFeature : this.feature.getMeshSelections()) {
            meshSelectionFeature.incrementEntitiesTmp(previousCounts);
        }
        if (array2[0] != null) {
            if (this.feature.getNastranEntries() != null && this.feature.getNastranEntries() != array2[0]) {
                for (final NastranEntry nastranEntry : this.feature.getNastranEntries()) {
                    if (nastranEntry.getFeatureId() > 0) {
                        this.sequence.getImportAssoc().disposeFeature(nastranEntry.getFeatureId());
                    }
                }
            }
            for (int k = 0; k < array2[0].length; ++k) {
                array2[0][k].setEntityOffset(previousCounts[array2[0][k].getDim()]);
            }
            this.feature.setNastranEntries(array2[0]);
        }
        final int[][] setChangedDomains = new int[this.sDim + 1][];
        final int[] entityCounts = mesh.getEntityCounts();
        for (int l = 0; l <= this.sDim; ++l) {
            setChangedDomains[l] = new int[entityCounts[l]];
            for (int n2 = 0; n2 < entityCounts[l]; ++n2) {
                if (n2 < array[l]) {
                    setChangedDomains[l][n2] = 0;
                }
                else {
                    setChangedDomains[l][n2] = 1;
                }
            }
        }
        this.setChangedDomains(setChangedDomains);
        final String string6 = this.feature.getString("source");
        if ("native".equals(string6) || "nastran".equals(string6) || "stl".equals(string6) || "filterdataset".equals(string6)) {
            this.updateSelections(true);
        }
        else {
            this.feature.getMeshSelections().clear();
        }
        return mesh;
    }
    
    public void updateSelections(final boolean b) {
        final MeshSelectionImporter meshSelectionImporter;
        final String string = this.feature.getString("source");
        if ("native".equals(string)) {
            meshSelectionImporter = new GenericSelectionImporter(this.feature, "Name_in_file");
        }
        else if ("filterdataset".equals(string)) {
            meshSelectionImporter = new GenericSelectionImporter(this.feature, "Name_in_source");
        }
        else if ("nastran".equals(string)) {
            meshSelectionImporter = new NastranSelectionImporter(this.feature);
        }
        else {
            if (!"stl".equals(string)) {
                return;
            }
            meshSelectionImporter = new StlSelectionImporter(this.feature);
        }
        meshSelectionImporter.updateSelections(b);
    }
    
    @Override
    public void clearOutputSelections(final boolean b) {
        if (b) {
            this.feature.getMeshSelections().clearLight();
        }
        else {
            this.feature.getMeshSelections().clear();
        }
        this.updateSelections(false);
    }
    
    private String getSourceKey() {
        String s = this.feature.getString("source");
        if (s.equals("sequence")) {
            s += this.feature.getString("sequence");
        }
        else {
            s += this.feature.getString("filename");
        }
        return s;
    }
    
    @Override
    public boolean requestsZoomExtents() {
        if (this.sequence.getFeature().size() > 2) {
            return false;
        }
        final String sourceKey = this.getSourceKey();
        if (this.lastZoomKey.equals(sourceKey)) {
            return false;
        }
        this.lastZoomKey = sourceKey;
        return true;
    }
    
    private MeshImportResult importMesh(final File file, final String s, final PropSet set, final NastranEntry[][] array, final boolean b) {
        final String absolutePath = file.getAbsolutePath();
        final double radians = this.sequence.getGeom().getRadians(1.0);
        final IUnitConverter converter = this.sequence.getConverter();
        final int sDim = this.sequence.getSDim();
        final int id = this.feature.getId();
        final MeshLog meshLog = new MeshLog();
        MeshImportResult meshImportResult = null;
        if ("nastran".equals(s)) {
            meshImportResult = new NastranMeshImporter(absolutePath, radians, set, meshLog, b, sDim, id);
        }
        else if ("native".equals(s)) {
            meshImportResult = new MeshImportRunner(absolutePath, radians, sDim, set, meshLog, id);
        }
        else if ("ply".equals(s)) {
            meshImportResult = new PlyMeshImporter(absolutePath, radians, sDim, id, set, meshLog);
        }
        else if ("sectionwise".equals(s)) {
            meshImportResult = new SectionwiseMeshImporter(absolutePath, converter, radians, sDim, id, set, meshLog);
        }
        else if ("stl".equals(s)) {
            meshImportResult = new StlMeshImporter(absolutePath, radians, sDim, id, set, meshLog);
        }
        else if ("vrml".equals(s)) {
            meshImportResult = new VrmlMeshImporter(absolutePath, radians, sDim, id, set, meshLog);
        }
        else {
            if (!"3mf".equals(s)) {
                throw new FlException("Unrecognized_file_type");
            }
            meshImportResult = new ThreeMfMeshImporter(absolutePath, converter, radians, sDim, id, set, meshLog);
        }
        meshImportResult.run();
        if (sDim == 3) {
            this.applyDetectedFaceLengths(meshLog);
        }
        final Mesh[] meshes = meshImportResult.getMeshes();
        if (meshes.length == 0) {
            throw new FlException("The_file_does_not_contain_a_mesh");
        }
        final MeshSelectionFeatureList meshSelections = this.feature.getMeshSelections();
        if ("native".equals(s)) {
            meshSelections.createFromNative(((MeshImportRunner)meshImportResult).getSelections(), this.sequence.getSDim());
        }
        if ("stl".equals(s)) {
            meshSelections.createFromSTL(((StlMeshImporter)meshImportResult).getSelections(), ((StlMeshImporter)meshImportResult).getSelectionNames());
        }
        if ("nastran".equals(s) && b) {
            if (meshes[0].isEmpty()) {
                throw new FlException("The_file_does_not_contain_a_mesh");
            }
            final NastranEntry[] entries = ((NastranMeshImporter)meshImportResult).getNastranEntries();
            final List<NastranEntry> list = new ArrayList<NastranEntry>();
            final List<NastranEntry> list2 = new ArrayList<NastranEntry>();
            for (final NastranEntry nastranEntry : entries) {
                if (nastranEntry.isSelection()) {
                    list.add(nastranEntry);
                }
                else {
                    list2.add(nastranEntry);
                }
            }
            meshSelections.createFromNastran(this.sortNastranEntries(list.toArray(new NastranEntry[list.size()])));
            array[0] = list2.toArray(new NastranEntry[list2.size()]);
        }
        if (meshLog.has("warning")) {
            this.addWarning(this.feature, "import", meshLog.getString("warning"));
        }
        this.sequence.setZoomExtentsOnBuild(this.requestsZoomExtents());
        return meshImportResult;
    }
    
    @Override
    SelectionSpec getSelectionSpec() {
        return MeshImport.sharedOperationData;
    }
    
    @Override
    protected boolean usesCache() {
        return false;
    }
    
    public boolean isCacheCriticalOperation() {
        return this.sequence.getImportAssoc().getAssoc().isCacheCritical();
    }
    
    @Override
    public void importData(final MeshSequence meshSequence, final MeshFeature meshFeature) {
        final Mesh importedMesh = meshFeature.getImportedMesh();
        if (importedMesh != null) {
            this.importedMeshCache = importedMesh.copy();
        }
        final String string = meshFeature.getString("source");
        if (string.equals("sequence") || string.equals("filterdataset")) {
            meshFeature.setImportedMesh(null);
        }
        else {
            if (!ModelInternalUtil.checkExistingFile(meshFeature.getString("filename"), meshFeature.getModel(), true, false)) {
                meshFeature.setMessages(null);
                throw new FlException("File_not_found");
            }
            meshFeature.setImportedMesh(null);
            meshFeature.resetProblems();
            if (meshFeature.getNastranEntries() != null) {
                for (final NastranEntry nastranEntry : meshFeature.getNastranEntries()) {
                    nastranEntry.setType("");
                }
            }
        }
        meshFeature.setBuildStatus(FEATURE_STATUS.NEEDS_REBUILD);
        try {
            meshSequence.run(meshFeature.tag());
        }
        finally {
            if (this.importedMeshCache != null) {
                this.importedMeshCache.dispose();
                this.importedMeshCache = null;
            }
        }
    }
    
    @Override
    public void activate(final Property property) {
        if (!property.getName().equals("filename")) {
            return;
        }
        this.setSourceFromFile(property.getString());
    }
    
    private void setSourceFromFile(final String s) {
        final File file = new File(s);
        if (this.hasFileType(file, FlFileTypes.NATIVE_TYPES) && ArrayUtil.contains(this.allowedSources, "native")) {
            this.feature.set("source", "native");
        }
        else if (this.hasFileType(file, FlFileTypes.Type.STL) && ArrayUtil.contains(this.allowedSources, "stl")) {
            this.feature.set("source", "stl");
        }
        else if (this.hasFileType(file, FlFileTypes.Type.VRML) && ArrayUtil.contains(this.allowedSources, "vrml")) {
            this.feature.set("source", "vrml");
        }
        else if (this.hasFileType(file, FlFileTypes.Type.NASTRAN) && ArrayUtil.contains(this.allowedSources, "nastran")) {
            this.feature.set("source", "nastran");
        }
        else if (this.hasFileType(file, FlFileTypes.Type.PLY) && ArrayUtil.contains(this.allowedSources, "ply")) {
            this.feature.set("source", "ply");
        }
        else if (this.hasFileType(file, FlFileTypes.Type.SECTIONWISE) && ArrayUtil.contains(this.allowedSources, "sectionwise")) {
            this.feature.set("source", "sectionwise");
        }
        else if (this.hasFileType(file, FlFileTypes.Type.THREE_MF) && ArrayUtil.contains(this.allowedSources, "3mf")) {
            this.feature.set("source", "3mf");
        }
        else {
            this.feature.set("source", "file");
        }
    }
    
    private boolean hasFileType(final File file, final FlFileTypes.Type... array) {
        return FlFileTypes.getFilter(file, array) != null;
    }
    
    public void action(final PropValueContext propValueContext) {
    }
    
    public UndoType getUndoType(final PropValueContext propValueContext) {
        return UndoType.NONE;
    }
    
    public String getActionName(final PropValueContext propValueContext) {
        return "Import";
    }
    
    public static String getActionID() {
        return "Mesh_import";
    }
    
    static FlFileTypes.Type[] getFileTypes(final int n, final String... array) {
        final ArrayList<FlFileTypes.Type> list = new ArrayList<FlFileTypes.Type>();
        if (ArrayUtil.contains(array, "file")) {
            if (n == 3) {
                list.add(FlFileTypes.Type.ANY_MESH_3D);
            }
            else if (n == 2) {
                list.add(FlFileTypes.Type.ANY_MESH_2D);
            }
            else if (n == 1) {
                list.add(FlFileTypes.Type.ZENTARIA_MESH);
            }
        }
        for (int i = 0; i < array.length; ++i) {
            if (array[i].equals("native")) {
                list.add(FlFileTypes.Type.ZENTARIA_MESH);
            }
            else if (array[i].equals("nastran")) {
                list.add(FlFileTypes.Type.NASTRAN);
            }
            else if (array[i].equals("ply")) {
                list.add(FlFileTypes.Type.PLY);
            }
            else if (array[i].equals("sectionwise")) {
                list.add(FlFileTypes.Type.SECTIONWISE);
            }
            else if (array[i].equals("stl")) {
                list.add(FlFileTypes.Type.STL);
            }
            else if (array[i].equals("vrml")) {
                list.add(FlFileTypes.Type.VRML);
            }
            else if (array[i].equals("3mf")) {
                list.add(FlFileTypes.Type.THREE_MF);
            }
        }
        return list.toArray(new FlFileTypes.Type[list.size()]);
    }
    
    @Override
    public double getWorkEstimate() {
        return 7.0;
    }
    
    private String[] describeDatasetMesh(final String str, final Mesh mesh) {
        return this.describeMesh("dataset", str, mesh);
    }
    
    private String[] describeSequenceMesh(final String str, final Mesh mesh) {
        return this.describeMesh("sequence", str, mesh);
    }
    
    private String[] describeFileMesh(final String str, final Mesh mesh) {
        return this.describeMesh("file", str, mesh);
    }
    
    private String[] describeMesh(final String s, final String s2, final Mesh mesh) {
        String s3 = "Imported_mesh_";
        final int j = mesh.getSDim();
        int h;
        if ((h = mesh.getNumElements(j)) > 0) {
            s3 += "with_X_domain_elements_";
        }
        else if (j >= 2 && (h = mesh.getNumElements(j - 1)) > 0) {
            s3 += "with_X_boundary_elements_";
        }
        String s4 = s3 + "from_" + s;
        if (h > 0) {
            s4 = s4 + "_Y#" + h + "#";
        }
        else {
            s4 += "_X#";
        }
        final String s5 = s4 + s2;
        if (mesh.hasSecondOrderElements()) {
            return new String[] { s5, "Mesh_contains_second_order_elements" };
        }
        return new String[] { s5 };
    }
    
    @Override
    public void addEventHandlers(final EventManagerWrapper eventManagerWrapper, final MeshSequence meshSequence, final MeshFeature meshFeature) {
        super.addEventHandlers(eventManagerWrapper, meshSequence, meshFeature);
        eventManagerWrapper.addPropertyEventHandler(meshFeature, "sourceTypeChanged", meshFeature, MetaModelUtil.META_EVENT_INFO.MODIFY_PERMANENT, new String[] { "source" });
        eventManagerWrapper.addPropertyEventHandler(meshFeature, "sourceSequenceChanged", meshFeature, MetaModelUtil.META_EVENT_INFO.MODIFY_PERMANENT, new String[] { "sequence" });
        if (meshFeature.getString("source").equals("sequence")) {
            this.addSequenceHandler((MeshSequence)meshFeature.getPropertyReference("sequence"));
        }
    }
    
    @Override
    public void handleEvent(final EventWrapper eventWrapper) {
        super.handleEvent(eventWrapper);
        final String tag = eventWrapper.getTag();
        if ("sourceTypeChanged".equals(tag)) {
            final MeshSequence meshSequence = (MeshSequence)this.feature.getPropertyReference("sequence");
            if (((String)eventWrapper.getOldPropertyValue()).equals("sequence")) {
                this.removeSequenceHandler(meshSequence);
            }
            if (((String)eventWrapper.getNewPropertyValue()).equals("sequence")) {
                this.addSequenceHandler(meshSequence);
            }
        }
        if ("sourceSequenceChanged".equals(tag)) {
            this.removeSequenceHandler((MeshSequence)eventWrapper.getOldPropertyValue());
            this.addSequenceHandler((MeshSequence)eventWrapper.getNewPropertyValue());
        }
        if ("meshpart_key_changed".equals(tag)) {
            if (this.getSequenceCacheKey(this.sequence.getModel().mesh(this.feature.getString("sequence"))) != this.feature.getCacheTagImported()) {
                this.feature.setStatus(FEATURE_STATUS.NEEDS_REBUILD);
            }
            else {
                this.feature.setStatus(this.feature.getBuildStatus());
            }
        }
    }
    
    private long getSequenceCacheKey(final MeshSequence meshSequence) {
        if (meshSequence == null) {
            return 0L;
        }
        return CacheManager.getKey(meshSequence.isMeshPart() ? meshSequence.getHashKey() : meshSequence.getCacheTagCurrent(), this.feature.tag());
    }
    
    private void addSequenceHandler(final MeshSequence meshSequence) {
        if (meshSequence != null && meshSequence.isMeshPart()) {
            new EventManagerWrapper(this.feature).addAttributeEventHandler(meshSequence, "meshpart_key_changed", this.feature, "hashKey", MetaModelUtil.META_EVENT_INFO.MODIFY_VOLATILE);
        }
    }
    
    private void removeSequenceHandler(final MeshSequence meshSequence) {
        if (meshSequence != null && meshSequence.isMeshPart()) {
            new EventManagerWrapper(this.feature).removeAttributeEventHandler(meshSequence, "meshpart_key_changed", this.feature, "hashKey", MetaModelUtil.META_EVENT_INFO.MODIFY_VOLATILE);
        }
    }
    
    @Override
    public long calcExtraInputHash() {
        long n = 99713L * this.feature.getId();
        if (this.feature.getString("source").equals("sequence")) {
            final MeshSequence meshSequence = (MeshSequence)this.feature.getPropertyReference("sequence");
            if (meshSequence != null && meshSequence.isMeshPart()) {
                n = n + Double.doubleToLongBits(this.getLengthUnitScale(this.sequence, meshSequence)) * 73L + meshSequence.getHashKey();
            }
        }
        return n;
    }
    
    private double getLengthUnitScale(final MeshSequence meshSequence, final MeshSequence meshSequence2) {
        double n = 1.0;
        final boolean b = meshSequence2.getGeom().hasAnyUnit() && meshSequence.getGeom().hasAnyUnit();
        final String lengthUnit = meshSequence2.getGeom().getLengthUnit();
        final String lengthUnit2 = meshSequence.getGeom().getLengthUnit();
        if (!lengthUnit.equals(lengthUnit2) && b) {
            n = meshSequence.getModel().getConverter().getSIFactor(lengthUnit) / this.sequence.getGeom().getConverter().getSIFactor(lengthUnit2);
        }
        return n;
    }
    
    @Override
    public MeshSequence getReferredSequence(final MeshFeature meshFeature) {
        if (meshFeature.getString("source").equals("sequence")) {
            final String string = meshFeature.getString("sequence");
            if (string.equals("none")) {
                return null;
            }
            return meshFeature.getModel().mesh(string);
        }
        return null;
    }

    @Override
    public void clearReferredSequence(final MeshFeature meshFeature) {
        this.feature.set("sequence", "none");
    }
    
    @Override
    public int[] offset(final int[] array, final int n) {
        final int[] intArray = this.feature.getIntArray("entityoffset");
        if (intArray == null || intArray.length == 0) {
            return array;
        }
        return ArrayUtil.addOffset(array, intArray[n]);
    }
    
    @Override
    public int[] deOffset(final int[] array, final int n) {
        final int[] intArray = this.feature.getIntArray("entityoffset");
        if (intArray == null || intArray.length == 0) {
            return array;
        }
        return ArrayUtil.addOffset(array, -intArray[n]);
    }
    
    @Override
    protected void propagateProblems(final MeshBuildData meshBuildData, final boolean b) {
        this.problems = extractProblems(this.feature);
        super.propagateProblems(meshBuildData, b);
    }
    
    public boolean showDetectEdgesFaces() {
        boolean b = false;
        boolean b2 = false;
        final String string = this.feature.getString("source");
        if (string.equals("native") || string.equals("nastran") || string.equals("ply") || string.equals("sectionwise") || string.equals("stl") || string.equals("vrml") || string.equals("filterdataset") || string.equals("3mf")) {
            b = true;
            if (this.feature.getString("facepartition").equals("detectfaces")) {
                b2 = true;
            }
        }
        return b & b2;
    }
    
    public boolean showSelectionFeatureGroup(final int n, final String str) {
        if (!this.feature.hasProperty(str)) {
            return false;
        }
        if (this.feature.getStringArray(str).length == 0) {
            return false;
        }
        final String string = this.feature.getString("source");
        if ("native".equals(string) || "filterdataset".equals(string)) {
            if (this.feature.getBoolean("selection")) {
                return true;
            }
        }
        else if ("nastran".equals(string)) {
            if (!this.feature.getBoolean("materialsplit")) {
                return false;
            }
            if (this.feature.getBoolean("selcreation")) {
                if (this.sequence.getSDim() < n + 2) {
                    return true;
                }
                return false;
            }
        }
        else if ("stl".equals(string) && this.feature.getBoolean("selectionstl")) {
            return true;
        }
        return false;
    }
    
    void applyDetectedFaceLengths(final GeomBuildOptions geomBuildOptions) {
        if (this.feature.getString("facepartition").equals("detectfaces")) {
            final Property fromAllProperty = this.propSet.getFromAllProperty("minrellength");
            final Property fromAllProperty2 = this.propSet.getFromAllProperty("minabslength");
            fromAllProperty.mute();
            fromAllProperty2.mute();
            try {
                final double relLength = geomBuildOptions.has("minrellength") ? geomBuildOptions.getDouble("minrellength") : MeshImportResult.getDefault("minrellength", false);
                this.feature.set("minrellength", relLength);
                final double absLength = geomBuildOptions.has("minabslength") ? geomBuildOptions.getDouble("minabslength") : MeshImportResult.getDefault("minabslength", false);
                this.feature.set("minabslength", absLength);
            }
            finally {
                fromAllProperty.unmute();
                fromAllProperty2.unmute();
            }
        }
    }
    
    @Override
    public boolean preCreateReset(final MeshFeature meshFeature, final boolean b) {
        super.preCreateReset(meshFeature, b);
        if (!b) {
            final MeshSequence referredSequence = this.getReferredSequence(this.feature);
            if (referredSequence != null) {
                final Model model = meshFeature.getModel();
                final MeshSequence mesh = model.mesh(referredSequence.tag());
                this.feature.getModel().geom(mesh.geom()).createReset(model.geom(mesh.geom()));
                referredSequence.createReset(mesh, true);
                referredSequence.createReset(mesh, false);
                if (!model.hasBeenRun(mesh.tag())) {
                    model.hist().log(new MethodCall((PrimitiveModelEntity) mesh, "run", new Object[0]));
                }
            }
            else if (this.feature.getString("source").equals("filterdataset") && !"none".equals(this.feature.getString("filterdataset"))) {
                throw new FlException("Compact_history_is_not_supported_for_imported_meshes_defined_by_filter_datasets");
            }
        }
        return false;
    }
    
    MeshSequence getImportedCacheTag() {
        if (this.feature.getString("source").equals("sequence")) {
            return (MeshSequence) this.feature.getPropertyReference("sequence");
        }
        return null;
    }
    
    public void postLoadUpdateBuiltOperation() {
        final MeshSequence importedCacheTag = this.getImportedCacheTag();
        if (importedCacheTag != null) {
            final long sequenceCacheKey = this.getSequenceCacheKey(importedCacheTag);
            this.feature.setCacheTagImported(sequenceCacheKey);
        }
    }
    
    private NastranEntry[] sortNastranEntries(final NastranEntry[] array) {
        final NastranEntry[] array2 = new NastranEntry[array.length];
        int n = 0;
        for (final NastranEntry nastranEntry : array) {
            if (nastranEntry.getType().equals("SEL_PSHELL")) {
                array2[n++] = nastranEntry;
            }
        }
        for (final NastranEntry nastranEntry2 : array) {
            if (!nastranEntry2.getType().equals("SEL_PSHELL")) {
                array2[n++] = nastranEntry2;
            }
        }
        assert n == array.length;
        return array2;
    }
    
    void isEntityType(final String s) {
        final String[] allowedValues = this.feature.getPropValueInternal(s).getProperty().getCheck().getAllowedValues();
        String s2 = null;
        for (final String s3 : allowedValues) {
            if (!"none".equals(s3)) {
                s2 = s3;
                break;
            }
        }
        if (s2 != null) {
            this.feature.set(s, s2);
        }
    }
    
    @Override
    NamedPrimitive<MeshOperation.ValidFaceTopology, MeshProblemFeature> getFaceTopology(final Set<Integer> set) {
        final MeshProblemFeature selectionIntersects = MeshImportOperation.selectionIntersects(this.feature, set);
        if (selectionIntersects != null) {
            return new NamedPrimitive(MeshOperation.ValidFaceTopology.NO, selectionIntersects);
        }
        return new NamedPrimitive(MeshOperation.ValidFaceTopology.UNSURE, null);
    }
}
