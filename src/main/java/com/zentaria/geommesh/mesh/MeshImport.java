/*
 * Imports a mesh into a meshing sequence and merges it into the mesh built so far. The mesh can
 * come from a file (auto-detected, or native, NASTRAN, PLY, sectionwise, STL, VRML or 3MF), from
 * another meshing sequence, or from a filter dataset. The feature's "source" value drives every
 * branch: createPropSet and setSourceFromFile define and resolve it, and doBuild either reuses the
 * mesh stored on the feature or loads a new one. doBuild then merges it, records per-dimension
 * entity offsets, flags the new entities as changed, and has updateSelections rebuild named
 * selections for that source. Cache tags stored on the feature decide when info messages are
 * replaced, and attribute handlers on a referenced mesh-part sequence mark the feature for rebuild
 * when that part's key changes.
 */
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
    /**
     * Values of the "source" property. The methods below compare against identical string literals
     * rather than these constants, so changing a value here also means changing those literals.
     */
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
    /**
     * One SelectionSpec instance is shared by every MeshImport, and getSelectionSpec always
     * returns it.
     */
    static final SelectionSpec sharedOperationData;
    /**
     * Filled by propagateProblems from the feature's problems. doBuild replays them only when it
     * reused a stored imported mesh instead of importing again.
     */
    private ProblemRecord[] problems = null;
    /**
     * Set from the space dimension by initialize and by createPropSet. setSourceFromFile only
     * picks a format that appears in this list, so a format missing for the current dimension
     * falls through to "file".
     */
    String[] allowedSources = null;
    /**
     * Source key of the last build that asked for zoom-extents. It starts empty, so the first
     * eligible request returns true.
     */
    private String lastZoomKey = "";
    /**
     * Copy of the previously stored imported mesh, kept only while importData reruns the sequence.
     * doBuild uses it to map origin indices, and importData's finally block disposes it and resets
     * it to null.
     */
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
    
    /**
     * Every dimension gets the four generic sources. 3D adds six file formats and 2D adds only
     * nastran and sectionwise. For example, sDim 2 gives file, sequence, filterdataset, native,
     * nastran, sectionwise, while sDim 1 gives only the first four.
     */
    String[] getAvailableSources(final int sDim) {
        final ArrayList<String> list = new ArrayList<String>();
        list.add("file");
        list.add("sequence");
        list.add("filterdataset");
        list.add("native");
        if (sDim == 3) {
            list.add("3mf");
            list.add("nastran");
            list.add("ply");
            list.add("sectionwise");
            list.add("stl");
            list.add("vrml");
        }
        if (sDim == 2) {
            list.add("nastran");
            list.add("sectionwise");
        }
        return list.toArray(new String[list.size()]);
    }
    
    /**
     * Maps each source key to a display-name key at the same index. A key not listed here leaves a
     * null entry in the result.
     */
    String[] toFeatureNames(final String[] sources) {
        final String[] names = new String[sources.length];
        for (int i = 0; i < names.length; ++i) {
            if (sources[i].equals("file")) {
                names[i] = "Any_importable_file";
            }
            else if (sources[i].equals("sequence")) {
                names[i] = "Meshing_sequence";
            }
            else if (sources[i].equals("filterdataset")) {
                names[i] = "Filter_dataset";
            }
            else if (sources[i].equals("native")) {
                names[i] = "ZENTARIA_Multiphysics_file";
            }
            else if (sources[i].equals("nastran")) {
                names[i] = "NASTRAN_file";
            }
            else if (sources[i].equals("ply")) {
                names[i] = "PLY_file";
            }
            else if (sources[i].equals("sectionwise")) {
                names[i] = "Sectionwise_file";
            }
            else if (sources[i].equals("stl")) {
                names[i] = "STL_file";
            }
            else if (sources[i].equals("vrml")) {
                names[i] = "VRML_file";
            }
            else if (sources[i].equals("3mf")) {
                names[i] = "3MF_file";
            }
        }
        return names;
    }
    
    /**
     * Returns "" when the prop set is not built yet or the feature lacks the source property or
     * value, so callers can compare the result without a null check.
     */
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
    public PropSet createPropSet(final MeshFeature meshFeature, final IUnitConverter unitConverter, final int sDim) {
        this.allowedSources = this.getAvailableSources(sDim);
        final PropSet propSet = new PropSet("meshimportprop", "Mesh_import_properties");
        propSet.setUnitConverter(unitConverter);
        propSet.registerProp(MeshPropertyFactory.createImportProperty("source", meshFeature, this, sDim));
        if (sDim == 3) {
            propSet.registerProp(MeshPropertyFactory.createDetectFacesGroup(meshFeature, false));
            propSet.registerProp(MeshPropertyFactory.createDetectEdgesGroup(meshFeature, false));
        }
        for (final Property property : MeshPropertyFactory.createSelectionTables(meshFeature, sDim)) {
            propSet.registerProp(property);
        }
        final Property offsetProp = new IntArrayProperty("entityoffset", "Entity Offset", new int[0]);
        offsetProp.annotate().markInternal();
        offsetProp.annotate().markHidden();
        propSet.registerProp(offsetProp);
        return propSet;
    }
    
    @Override
    public void postCreateInit(final MeshFeature meshFeature) {
        super.postCreateInit(meshFeature);
        // New features default to "file", so the concrete format is detected from the file name at
        // build time.
        meshFeature.set("source", "file");
    }
    
    @Override
    public boolean hasSelection() {
        return false;
    }
    
    @Override
    protected Mesh doBuild(final MeshBuildData meshBuildData, final MeshSizing meshSizing, final boolean forErrorLog) {
        Mesh mesh = meshBuildData.mesh;
        // Entity counts per dimension (0..sDim) before anything is merged; the changed-flags array
        // at the end marks everything at or beyond these counts as new.
        final int[] entitiesBefore = new int[this.sDim + 1];
        for (int i = 0; i <= this.sDim; ++i) {
            entitiesBefore[i] = mesh.getNumEntities(i);
        }
        // Read before the edited check can clear it. It serves as the fallback when the source
        // file has disappeared and as the old mesh for origin-index mapping.
        final Mesh importedMesh = this.feature.getImportedMesh();
        // An edited feature drops its stored mesh, which forces the import branch below to run
        // again.
        if (this.feature.getStatus() == FEATURE_STATUS.EDITED) {
            this.feature.setImportedMesh(null);
        }
        final boolean fromSequence = this.feature.getString("source").equals("sequence");
        Mesh imported = this.feature.getImportedMesh();
        // One-element array used as an out-parameter. importMesh may replace element 0 with the
        // non-selection NASTRAN entries found in the file.
        final NastranEntry[][] nastranEntries = { new NastranEntry[0] };
        // Tag from the previous build. Each import branch compares its new tag with it and
        // replaces the feature messages only when they differ, so rebuilding an unchanged source
        // keeps the existing messages.
        final long cacheTagImported = this.feature.getCacheTagImported();
        final boolean hadImportedMesh = imported != null;
        if (imported != null) {
            nastranEntries[0] = this.feature.getNastranEntries();
        }
        else {
            final Model model = this.sequence.getModel();
            if (fromSequence) {
                final String sequenceTag = this.feature.getString("sequence");
                // Throws only when no sequence is chosen ("none") and no sequence is actually
                // tagged "none".
                if (sequenceTag.equals("none") && model.mesh().index("none") == -1) {
                    throw new FlException("No_sequence_specified");
                }
                final MeshSequence sourceSequence = model.mesh(sequenceTag);
                double scale = 1.0;
                // A mesh-part sequence is run first and its mesh scaled from its length unit into
                // this sequence's unit. Other sequences are copied as they are, at scale 1.0.
                if (sourceSequence.isMeshPart()) {
                    sourceSequence.run();
                    scale = this.getLengthUnitScale(this.sequence, sourceSequence);
                }
                // The copy is made with compact numbering and is tagged with this feature's id as
                // its operation.
                final GeomBuildOptions copyOptions = new GeomBuildOptions();
                copyOptions.setString("compactnumberonly", "on");
                copyOptions.setInt("operationid", this.feature.getId());
                final Mesh sourceMesh = sourceSequence.getMesh();
                if (sourceMesh == null) {
                    throw new FlException("A_mesh_has_been_lost_Try_to_rebuild_all_meshing_sequences");
                }
                imported = sourceMesh.copyWithOptions(copyOptions, new GeomBuildOptions(), (GeomRunnable) null);
                final long sequenceCacheKey = this.getSequenceCacheKey(sourceSequence);
                if (scale != 1.0) {
                    imported.scale(scale, scale, scale);
                }
                // For sequence sources the stored tag comes from getSequenceCacheKey, the same key
                // handleEvent later compares when the mesh part changes.
                this.feature.setCacheTagImported(sequenceCacheKey);
                this.feature.saveStateKey();
                if (sequenceCacheKey != cacheTagImported) {
                    this.feature.setMessages(this.describeSequenceMesh(sourceSequence.label(), imported));
                }
                this.sequence.setZoomExtentsOnBuild(this.requestsZoomExtents());
            }
            else if (this.feature.getString("source").equals("filterdataset")) {
                // Counter bumped on every dataset import, before any validation below.
                this.feature.set("importupdatenum", this.feature.getInt("importupdatenum") + 1);
                final String datasetTag = this.feature.getString("filterdataset");
                if ("none".equals(datasetTag)) {
                    throw new FlException("No_dataset_specified");
                }
                final DatasetFeature dataset = model.result().dataset(datasetTag);
                // Refuses a dataset whose mesh-part source geometry is this sequence's own
                // geometry.
                if (this.sequence.geom().equals(dataset.getMeshPartSourceGeometry())) {
                    throw new FlException("Filter_dataset_X_cannot_be_imported_into_component_Y#" + datasetTag + "#" + this.sequence.getParentModel().tag());
                }
                imported = dataset.createMesh(1);
                final SelectionSerializable[] selections = dataset.getSelections();
                imported.addSelections(selections, "", true);
                // A 2D dataset mesh is embedded when importing into a 3D sequence. Any other
                // dimension mismatch throws, e.g. a 3D mesh into a 2D sequence gives "...#3#2".
                if (this.sDim == 3 && imported.getSDim() == 2) {
                    MeshImportRunner.embedIn3D(imported, selections);
                }
                else if (this.sDim != imported.getSDim()) {
                    throw new FlException("Cannot_import_a_X_D_mesh_into_a_X_D_sequence#" + imported.getSDim() + "#" + this.sDim);
                }
                final MeshLog meshLog = new MeshLog();
                // With enrich on, the options are initialized from the prop set, and the mesh is
                // enriched (which may detect faces and edges). Detected face lengths are copied
                // back in 3D, and selections are rebuilt from the dataset's selections.
                if (this.propSet.getFromAllProperty("enrich").getBoolean()) {
                    MeshImportResult.initOptions(this.sequence.getGeom().getRadians(1.0), false, this.sDim, this.feature.getId(), this.propSet, meshLog);
                    final GeomBuildOptions enrichOptions = new GeomBuildOptions();
                    imported = MeshImportRunner.enrich(imported, meshLog, enrichOptions, selections, null);
                    if (this.sDim == 3) {
                        this.applyDetectedFaceLengths(enrichOptions);
                    }
                    this.feature.getMeshSelections().createFromNative(selections, this.sDim);
                    // Unless "domelemdataset" is set, the enriched 3D mesh gets new domains over
                    // all its N existing domains. For example, N = 3 runs CreateDomains on
                    // selection {1, 2, 3} with replacedomains on; N = 0 skips this step.
                    if (this.sDim == 3 && !this.feature.getBoolean("domelemdataset")) {
                        final int domainCount;
                        if ((domainCount = imported.getEntityCounts()[3]) > 0) {
                            final GeomBuildOptions domainOptions = new GeomBuildOptions();
                            domainOptions.setString("operation", "CreateDomains");
                            domainOptions.setInt("edim", 3);
                            final int[] domains = new int[domainCount];
                            for (int j = 0; j < domainCount; ++j) {
                                domains[j] = j + 1;
                            }
                            domainOptions.setIntArray("selection", domains);
                            domainOptions.setNumber("operationid", this.feature.getId());
                            domainOptions.setNumber("replacedomains", 1);
                            imported = imported.runOperation(domainOptions, new GeomBuildOptions(), null);
                        }
                    }
                }
                // For datasets the cache tag is the imported mesh's hash key.
                final long hashKey = imported.getHashKey();
                this.feature.setCacheTagImported(hashKey);
                this.feature.saveStateKey();
                if (hashKey != cacheTagImported) {
                    this.feature.setMessages(this.describeDatasetMesh(dataset.tag(), imported));
                }
                this.sequence.setZoomExtentsOnBuild(this.requestsZoomExtents());
            }
            else {
                // The file name is read from the source property's sub-property set, not from the
                // feature.
                final String filename = this.propSet.getPropSet("source").getString("filename");
                final String source = this.feature.getString("source");
                // The update counter is bumped only for native, NASTRAN and STL sources.
                if ("native".equals(source) || "nastran".equals(source) || "stl".equals(source)) {
                    this.feature.set("importupdatenum", this.feature.getInt("importupdatenum") + 1);
                }
                // Resolves the name against the model's paths; on a cluster it is resolved again.
                // A null result means the file was not found.
                String resolvedFile = ModelInternalUtil.resolveExternalFile(filename, ModelInternalUtil.getModelManager().getModelPath(model.tag()), model.modelPath(), model.tag());
                if (SystemUtil.isCluster()) {
                    resolvedFile = (String) ClusterUtil.resolveFile(resolvedFile, 0);
                }
                // When the file is missing, a mesh stored from an earlier build is reused with a
                // "missingfile" warning. With no stored mesh, the build fails with the file name
                // as a parameter.
                if (resolvedFile == null) {
                    if (importedMesh == null) {
                        final FlException ex = new FlException("File_not_found");
                        ex.addParameterPair("Filename", filename);
                        throw ex;
                    }
                    imported = importedMesh;
                    this.addWarning(this.feature, "missingfile", "File_not_found");
                    // Changes the stored cache tag by a fixed amount, so it no longer equals the
                    // tag recorded before this build.
                    final long missingFileTag = this.feature.getCacheTagImported() + 7L;
                    this.feature.setCacheTagImported(missingFileTag);
                }
                else {
                    // For "file", the concrete format is detected from the name and the state key
                    // is saved. If detection still yields "file", the value is restored and the
                    // build fails with the resolved path.
                    final String originalSource = this.feature.getString("source");
                    final File file = ModelInternalUtil.getExistingFileOrThrow(resolvedFile, model);
                    if (originalSource.equals("file")) {
                        this.setSourceFromFile(file.getAbsolutePath());
                        this.feature.saveStateKey();
                    }
                    if (this.feature.getString("source").equals("file")) {
                        this.feature.set("source", originalSource);
                        throw new FlException("Unrecognized_file_type").addParameterPair("File", resolvedFile);
                    }
                    // The master-sequence flag matters only for NASTRAN, where selections and
                    // entries are built only for the master sequence.
                    final MeshImportResult importResult = this.importMesh(file, this.feature.getString("source"), this.propSet, nastranEntries, this.sequence.getMasterSequence() == this.sequence);
                    // Only the first mesh of the import result is used.
                    imported = importResult.getMeshes()[0];
                    this.feature.set("entityoffset", mesh.getEntityOffsets());
                    this.restoreErrorLog(meshBuildData, forErrorLog, importResult.getErrorLog(), meshSizing);
                    // File imports need an exact dimension match; unlike filter datasets, a 2D
                    // file mesh is not embedded into a 3D sequence.
                    if (imported.getSDim() != this.sDim) {
                        throw new FlException("Cannot_import_a_X_D_mesh_into_a_X_D_sequence#" + imported.getSDim() + "#" + this.sDim);
                    }
                    // Combines the mesh hash with the feature tag and its generated key, so a
                    // change in either the file contents or the import settings gives a new tag.
                    final long importTag = CacheManager.getKey(imported.getHashKey(), this.feature.tag() + this.feature.generateKey());
                    this.feature.setCacheTagImported(importTag);
                    if (importTag != cacheTagImported) {
                        this.feature.setMessages(this.describeFileMesh(resolvedFile, imported));
                    }
                }
            }
            // Stored on the feature so that later builds reuse it instead of reading the source
            // again.
            this.feature.setImportedMesh(imported);
        }
        if (imported != null) {
            Mesh previousMesh = null;
            // The old mesh for origin mapping is the stored mesh read at the start of this build
            // or, failing that, the copy kept by importData. With neither, no mapping is done.
            if (importedMesh != null) {
                previousMesh = importedMesh;
            }
            else if (this.importedMeshCache != null) {
                previousMesh = this.importedMeshCache;
            }
            if (previousMesh != null) {
                this.sequence.getImportAssoc().updateOriginIndices(previousMesh, imported);
            }
            // Merging appends the imported entities after the existing ones, and the offsets are
            // then taken from the merged mesh.
            mesh = mesh.merge(imported);
            this.feature.set("entityoffset", mesh.getEntityOffsets());
            // Problems are replayed only on the reuse path, where no new import produced fresh
            // ones.
            if (hadImportedMesh && this.problems != null) {
                this.restoreProblems(meshBuildData, forErrorLog, this.problems);
            }
        }
        // Entity counts of the mesh before the import, used as offsets
        final int[] previousCounts = meshBuildData.mesh.getEntityCounts();
        // Each selection's entity numbers are shifted by the pre-import counts of each dimension,
        // so they refer to the merged numbering.
        for (final MeshSelectionFeature meshSelectionFeature : this.feature.getMeshSelections()) {
            meshSelectionFeature.incrementEntitiesTmp(previousCounts);
        }
        // When the NASTRAN entries were replaced, the features created for the old entries (ids >
        // 0) are disposed first. Each new entry is then offset by the pre-import count of its
        // dimension; for example, 10 faces before the import give a face entry an offset of 10.
        if (nastranEntries[0] != null) {
            if (this.feature.getNastranEntries() != null && this.feature.getNastranEntries() != nastranEntries[0]) {
                for (final NastranEntry nastranEntry : this.feature.getNastranEntries()) {
                    if (nastranEntry.getFeatureId() > 0) {
                        this.sequence.getImportAssoc().disposeFeature(nastranEntry.getFeatureId());
                    }
                }
            }
            for (int k = 0; k < nastranEntries[0].length; ++k) {
                nastranEntries[0][k].setEntityOffset(previousCounts[nastranEntries[0][k].getDim()]);
            }
            this.feature.setNastranEntries(nastranEntries[0]);
        }
        // Marks entities existing before the import with 0 and new ones with 1. For example, 4
        // domains before and 6 after give [0, 0, 0, 0, 1, 1].
        final int[][] changed = new int[this.sDim + 1][];
        final int[] entityCounts = mesh.getEntityCounts();
        for (int dim = 0; dim <= this.sDim; ++dim) {
            changed[dim] = new int[entityCounts[dim]];
            for (int entity = 0; entity < entityCounts[dim]; ++entity) {
                if (entity < entitiesBefore[dim]) {
                    changed[dim][entity] = 0;
                }
                else {
                    changed[dim][entity] = 1;
                }
            }
        }
        this.setChangedDomains(changed);
        final String source = this.feature.getString("source");
        // Only these sources have a selection importer; for every other source the feature's
        // selections are cleared.
        if ("native".equals(source) || "nastran".equals(source) || "stl".equals(source) || "filterdataset".equals(source)) {
            this.updateSelections(true);
        }
        else {
            this.feature.getMeshSelections().clear();
        }
        return mesh;
    }
    
    /**
     * Picks a selection importer for the current source. For ply, vrml, sectionwise, 3mf, sequence
     * and file it returns without touching the selections.
     */
    public void updateSelections(final boolean inProblemUpdate) {
        final MeshSelectionImporter meshSelectionImporter;
        final String source = this.feature.getString("source");
        if ("native".equals(source)) {
            meshSelectionImporter = new GenericSelectionImporter(this.feature, "Name_in_file");
        }
        else if ("filterdataset".equals(source)) {
            meshSelectionImporter = new GenericSelectionImporter(this.feature, "Name_in_source");
        }
        else if ("nastran".equals(source)) {
            meshSelectionImporter = new NastranSelectionImporter(this.feature);
        }
        else {
            if (!"stl".equals(source)) {
                return;
            }
            meshSelectionImporter = new StlSelectionImporter(this.feature);
        }
        meshSelectionImporter.updateSelections(inProblemUpdate);
    }
    
    @Override
    public void clearOutputSelections(final boolean beforeBuild) {
        if (beforeBuild) {
            this.feature.getMeshSelections().clearLight();
        }
        else {
            this.feature.getMeshSelections().clear();
        }
        this.updateSelections(false);
    }
    
    /**
     * Key that identifies the import source: the source value followed by the sequence tag or the
     * file name, e.g. "stl" + "part.stl".
     */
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
    
    /**
     * Chooses the importer class from the source value and runs it. It then copies detected face
     * lengths in 3D, fails when no mesh was produced, and builds selections for native, STL and
     * (master sequence only) NASTRAN sources. Any log warning is added to the feature. For NASTRAN
     * the entries are split: selection entries become mesh selections, and the rest are handed
     * back through nastranEntries[0].
     */
    private MeshImportResult importMesh(final File file, final String source, final PropSet props, final NastranEntry[][] nastranEntries, final boolean isMasterSequence) {
        final String absolutePath = file.getAbsolutePath();
        final double radians = this.sequence.getGeom().getRadians(1.0);
        final IUnitConverter converter = this.sequence.getConverter();
        final int sDim = this.sequence.getSDim();
        final int id = this.feature.getId();
        final MeshLog meshLog = new MeshLog();
        MeshImportResult meshImportResult = null;
        if ("nastran".equals(source)) {
            meshImportResult = new NastranMeshImporter(absolutePath, radians, props, meshLog, isMasterSequence, sDim, id);
        }
        else if ("native".equals(source)) {
            meshImportResult = new MeshImportRunner(absolutePath, radians, sDim, props, meshLog, id);
        }
        else if ("ply".equals(source)) {
            meshImportResult = new PlyMeshImporter(absolutePath, radians, sDim, id, props, meshLog);
        }
        else if ("sectionwise".equals(source)) {
            meshImportResult = new SectionwiseMeshImporter(absolutePath, converter, radians, sDim, id, props, meshLog);
        }
        else if ("stl".equals(source)) {
            meshImportResult = new StlMeshImporter(absolutePath, radians, sDim, id, props, meshLog);
        }
        else if ("vrml".equals(source)) {
            meshImportResult = new VrmlMeshImporter(absolutePath, radians, sDim, id, props, meshLog);
        }
        else {
            // Any source value other than the seven formats, including "file" and "sequence",
            // fails here.
            if (!"3mf".equals(source)) {
                throw new FlException("Unrecognized_file_type");
            }
            meshImportResult = new ThreeMfMeshImporter(absolutePath, converter, radians, sDim, id, props, meshLog);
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
        if ("native".equals(source)) {
            meshSelections.createFromNative(((MeshImportRunner)meshImportResult).getSelections(), this.sequence.getSDim());
        }
        if ("stl".equals(source)) {
            meshSelections.createFromSTL(((StlMeshImporter)meshImportResult).getSelections(), ((StlMeshImporter)meshImportResult).getSelectionNames());
        }
        // An empty first mesh is rejected only for NASTRAN in the master sequence; other formats
        // only check that at least one mesh exists.
        if ("nastran".equals(source) && isMasterSequence) {
            if (meshes[0].isEmpty()) {
                throw new FlException("The_file_does_not_contain_a_mesh");
            }
            final NastranEntry[] entries = ((NastranMeshImporter)meshImportResult).getNastranEntries();
            final List<NastranEntry> selectionEntries = new ArrayList<NastranEntry>();
            final List<NastranEntry> otherEntries = new ArrayList<NastranEntry>();
            for (final NastranEntry nastranEntry : entries) {
                if (nastranEntry.isSelection()) {
                    selectionEntries.add(nastranEntry);
                }
                else {
                    otherEntries.add(nastranEntry);
                }
            }
            // Selection entries are ordered with SEL_PSHELL entries first before selections are
            // created from them.
            meshSelections.createFromNastran(this.sortNastranEntries(selectionEntries.toArray(new NastranEntry[selectionEntries.size()])));
            nastranEntries[0] = otherEntries.toArray(new NastranEntry[otherEntries.size()]);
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
    
    /**
     * Delegates to the sequence's import association.
     */
    public boolean isCacheCriticalOperation() {
        return this.sequence.getImportAssoc().getAssoc().isCacheCritical();
    }
    
    @Override
    public void importData(final MeshSequence meshSequence, final MeshFeature meshFeature) {
        final Mesh importedMesh = meshFeature.getImportedMesh();
        if (importedMesh != null) {
            this.importedMeshCache = importedMesh.copy();
        }
        final String source = meshFeature.getString("source");
        if (source.equals("sequence") || source.equals("filterdataset")) {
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
            // Runs even if the rerun throws, so the copied mesh never outlives this call.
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
    
    /**
     * The first match in the fixed order native, stl, vrml, nastran, ply, sectionwise, 3mf wins,
     * provided that source is allowed for the dimension. For example, an STL file in a 2D sequence
     * falls back to "file", which doBuild then reports as unrecognized.
     */
    private void setSourceFromFile(final String filename) {
        final File file = new File(filename);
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
    
    /**
     * True when FlFileTypes finds a filter for the file among the given types.
     */
    private boolean hasFileType(final File file, final FlFileTypes.Type... types) {
        return FlFileTypes.getFilter(file, types) != null;
    }
    
    /**
     * No action is performed, and getUndoType reports no undo step.
     */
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
    
    /**
     * "file" contributes the dimension-wide catch-all type (any 3D mesh, any 2D mesh, or only the
     * native mesh type in 1D). Each source then adds its own type, so duplicates are possible:
     * sDim 1 with "file" and "native" lists ZENTARIA_MESH twice.
     */
    static FlFileTypes.Type[] getFileTypes(final int sDim, final String... sources) {
        final ArrayList<FlFileTypes.Type> list = new ArrayList<FlFileTypes.Type>();
        if (ArrayUtil.contains(sources, "file")) {
            if (sDim == 3) {
                list.add(FlFileTypes.Type.ANY_MESH_3D);
            }
            else if (sDim == 2) {
                list.add(FlFileTypes.Type.ANY_MESH_2D);
            }
            else if (sDim == 1) {
                list.add(FlFileTypes.Type.ZENTARIA_MESH);
            }
        }
        for (int i = 0; i < sources.length; ++i) {
            if (sources[i].equals("native")) {
                list.add(FlFileTypes.Type.ZENTARIA_MESH);
            }
            else if (sources[i].equals("nastran")) {
                list.add(FlFileTypes.Type.NASTRAN);
            }
            else if (sources[i].equals("ply")) {
                list.add(FlFileTypes.Type.PLY);
            }
            else if (sources[i].equals("sectionwise")) {
                list.add(FlFileTypes.Type.SECTIONWISE);
            }
            else if (sources[i].equals("stl")) {
                list.add(FlFileTypes.Type.STL);
            }
            else if (sources[i].equals("vrml")) {
                list.add(FlFileTypes.Type.VRML);
            }
            else if (sources[i].equals("3mf")) {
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
    
    /**
     * Builds a message key with #-separated parameters. For example, a 3D mesh with 1200 domain
     * elements from "a.stl" gives "Imported_mesh_with_X_domain_elements_from_file_Y#1200#a.stl".
     * With no domain or boundary elements it gives "Imported_mesh_from_file_X#a.stl". A second
     * message is added for second-order elements.
     */
    private String[] describeMesh(final String sourceKind, final String sourceName, final Mesh mesh) {
        String key = "Imported_mesh_";
        final int meshDim = mesh.getSDim();
        int elementCount;
        if ((elementCount = mesh.getNumElements(meshDim)) > 0) {
            key += "with_X_domain_elements_";
        }
        else if (meshDim >= 2 && (elementCount = mesh.getNumElements(meshDim - 1)) > 0) {
            key += "with_X_boundary_elements_";
        }
        String keyWithSource = key + "from_" + sourceKind;
        if (elementCount > 0) {
            keyWithSource = keyWithSource + "_Y#" + elementCount + "#";
        }
        else {
            keyWithSource += "_X#";
        }
        final String message = keyWithSource + sourceName;
        if (mesh.hasSecondOrderElements()) {
            return new String[] { message, "Mesh_contains_second_order_elements" };
        }
        return new String[] { message };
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
    
    /**
     * Null gives 0. A mesh part contributes its hash key and any other sequence its current cache
     * tag, combined with this feature's tag.
     */
    private long getSequenceCacheKey(final MeshSequence meshSequence) {
        if (meshSequence == null) {
            return 0L;
        }
        return CacheManager.getKey(meshSequence.isMeshPart() ? meshSequence.getHashKey() : meshSequence.getCacheTagCurrent(), this.feature.tag());
    }
    
    /**
     * Handlers are attached only to mesh-part sequences; removeSequenceHandler below mirrors the
     * same condition, so ordinary sequences never get one.
     */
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
        long hash = 99713L * this.feature.getId();
        if (this.feature.getString("source").equals("sequence")) {
            final MeshSequence meshSequence = (MeshSequence)this.feature.getPropertyReference("sequence");
            if (meshSequence != null && meshSequence.isMeshPart()) {
                hash = hash + Double.doubleToLongBits(this.getLengthUnitScale(this.sequence, meshSequence)) * 73L + meshSequence.getHashKey();
            }
        }
        return hash;
    }
    
    /**
     * Stays 1.0 unless both geometries have units and the length units differ. The scale is then
     * the ratio of SI factors from source to target, e.g. a mesh part in mm imported into a
     * sequence in m gives 0.001 / 1 = 0.001.
     */
    private double getLengthUnitScale(final MeshSequence target, final MeshSequence source) {
        double scale = 1.0;
        final boolean bothHaveUnits = source.getGeom().hasAnyUnit() && target.getGeom().hasAnyUnit();
        final String sourceUnit = source.getGeom().getLengthUnit();
        final String targetUnit = target.getGeom().getLengthUnit();
        if (!sourceUnit.equals(targetUnit) && bothHaveUnits) {
            scale = target.getModel().getConverter().getSIFactor(sourceUnit) / this.sequence.getGeom().getConverter().getSIFactor(targetUnit);
        }
        return scale;
    }
    
    @Override
    public MeshSequence getReferredSequence(final MeshFeature meshFeature) {
        if (meshFeature.getString("source").equals("sequence")) {
            final String tag = meshFeature.getString("sequence");
            if (tag.equals("none")) {
                return null;
            }
            return meshFeature.getModel().mesh(tag);
        }
        return null;
    }

    @Override
    public void clearReferredSequence(final MeshFeature meshFeature) {
        this.feature.set("sequence", "none");
    }
    
    @Override
    public int[] offset(final int[] entities, final int dim) {
        final int[] offsets = this.feature.getIntArray("entityoffset");
        if (offsets == null || offsets.length == 0) {
            return entities;
        }
        return ArrayUtil.addOffset(entities, offsets[dim]);
    }
    
    @Override
    public int[] deOffset(final int[] entities, final int dim) {
        final int[] offsets = this.feature.getIntArray("entityoffset");
        if (offsets == null || offsets.length == 0) {
            return entities;
        }
        return ArrayUtil.addOffset(entities, -offsets[dim]);
    }
    
    @Override
    protected void propagateProblems(final MeshBuildData meshBuildData, final boolean forErrorLog) {
        this.problems = extractProblems(this.feature);
        super.propagateProblems(meshBuildData, forErrorLog);
    }
    
    /**
     * True only for a mesh source (every source except "file" and "sequence") whose face partition
     * is "detectfaces".
     */
    public boolean showDetectEdgesFaces() {
        boolean meshSource = false;
        boolean detectFaces = false;
        final String source = this.feature.getString("source");
        if (source.equals("native") || source.equals("nastran") || source.equals("ply") || source.equals("sectionwise") || source.equals("stl") || source.equals("vrml") || source.equals("filterdataset") || source.equals("3mf")) {
            meshSource = true;
            if (this.feature.getString("facepartition").equals("detectfaces")) {
                detectFaces = true;
            }
        }
        return meshSource & detectFaces;
    }
    
    /**
     * The named property must exist and hold at least one entry. Native and dataset sources then
     * need "selection", and STL needs "selectionstl". NASTRAN needs both "materialsplit" and
     * "selcreation" plus sDim < n + 2, so a 3D sequence shows groups for n of 2 and above.
     */
    public boolean showSelectionFeatureGroup(final int n, final String propName) {
        if (!this.feature.hasProperty(propName)) {
            return false;
        }
        if (this.feature.getStringArray(propName).length == 0) {
            return false;
        }
        final String source = this.feature.getString("source");
        if ("native".equals(source) || "filterdataset".equals(source)) {
            if (this.feature.getBoolean("selection")) {
                return true;
            }
        }
        else if ("nastran".equals(source)) {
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
        else if ("stl".equals(source) && this.feature.getBoolean("selectionstl")) {
            return true;
        }
        return false;
    }
    
    /**
     * Copies the minimum relative and absolute face lengths from the options, or the import
     * defaults when absent, into the feature. The properties are muted while doing so and unmuted
     * even if setting fails.
     */
    void applyDetectedFaceLengths(final GeomBuildOptions options) {
        if (this.feature.getString("facepartition").equals("detectfaces")) {
            final Property relLengthProp = this.propSet.getFromAllProperty("minrellength");
            final Property absLengthProp = this.propSet.getFromAllProperty("minabslength");
            relLengthProp.mute();
            absLengthProp.mute();
            try {
                final double relLength = options.has("minrellength") ? options.getDouble("minrellength") : MeshImportResult.getDefault("minrellength", false);
                this.feature.set("minrellength", relLength);
                final double absLength = options.has("minabslength") ? options.getDouble("minabslength") : MeshImportResult.getDefault("minabslength", false);
                this.feature.set("minabslength", absLength);
            }
            finally {
                relLengthProp.unmute();
                absLengthProp.unmute();
            }
        }
    }
    
    @Override
    public boolean preCreateReset(final MeshFeature meshFeature, final boolean skip) {
        super.preCreateReset(meshFeature, skip);
        if (!skip) {
            final MeshSequence referredSequence = this.getReferredSequence(this.feature);
            if (referredSequence != null) {
                final Model model = meshFeature.getModel();
                final MeshSequence targetSequence = model.mesh(referredSequence.tag());
                this.feature.getModel().geom(targetSequence.geom()).createReset(model.geom(targetSequence.geom()));
                referredSequence.createReset(targetSequence, true);
                referredSequence.createReset(targetSequence, false);
                if (!model.hasBeenRun(targetSequence.tag())) {
                    model.hist().log(new MethodCall((PrimitiveModelEntity) targetSequence, "run", new Object[0]));
                }
            }
            else if (this.feature.getString("source").equals("filterdataset") && !"none".equals(this.feature.getString("filterdataset"))) {
                throw new FlException("Compact_history_is_not_supported_for_imported_meshes_defined_by_filter_datasets");
            }
        }
        return false;
    }
    
    /**
     * Returns the referenced sequence for sequence sources and null for all others.
     */
    MeshSequence getImportedCacheTag() {
        if (this.feature.getString("source").equals("sequence")) {
            return (MeshSequence) this.feature.getPropertyReference("sequence");
        }
        return null;
    }
    
    /**
     * After loading, stores the current key of the source sequence so that handleEvent's key
     * comparison starts from an up-to-date tag.
     */
    public void postLoadUpdateBuiltOperation() {
        final MeshSequence sourceSequence = this.getImportedCacheTag();
        if (sourceSequence != null) {
            final long sequenceCacheKey = this.getSequenceCacheKey(sourceSequence);
            this.feature.setCacheTagImported(sequenceCacheKey);
        }
    }
    
    /**
     * Stable two-pass partition: SEL_PSHELL entries first, then the rest, each group in input
     * order. For example, [a, b(SEL_PSHELL), c] becomes [b, a, c]. Each entry lands in exactly one
     * pass, so next ends equal to the length.
     */
    private NastranEntry[] sortNastranEntries(final NastranEntry[] entries) {
        final NastranEntry[] sorted = new NastranEntry[entries.length];
        int next = 0;
        for (final NastranEntry nastranEntry : entries) {
            if (nastranEntry.getType().equals("SEL_PSHELL")) {
                sorted[next++] = nastranEntry;
            }
        }
        for (final NastranEntry nastranEntry : entries) {
            if (!nastranEntry.getType().equals("SEL_PSHELL")) {
                sorted[next++] = nastranEntry;
            }
        }
        assert next == entries.length;
        return sorted;
    }
    
    /**
     * Sets the property to its first allowed value other than "none". It leaves the property
     * unchanged when no such value exists.
     */
    void isEntityType(final String propName) {
        final String[] allowedValues = this.feature.getPropValueInternal(propName).getProperty().getCheck().getAllowedValues();
        String firstValue = null;
        for (final String value : allowedValues) {
            if (!"none".equals(value)) {
                firstValue = value;
                break;
            }
        }
        if (firstValue != null) {
            this.feature.set(propName, firstValue);
        }
    }
    
    @Override
    NamedPrimitive<MeshOperation.ValidFaceTopology, MeshProblemFeature> getFaceTopology(final Set<Integer> faces) {
        final MeshProblemFeature problem = MeshImportOperation.selectionIntersects(this.feature, faces);
        if (problem != null) {
            return new NamedPrimitive(MeshOperation.ValidFaceTopology.NO, problem);
        }
        return new NamedPrimitive(MeshOperation.ValidFaceTopology.UNSURE, null);
    }
}
