/*
 * Sets up and runs a mesh copy step: it copies the mesh of a chosen source sequence onto
 * destination geometry entities, or takes the whole source mesh. createPropSet builds the property
 * set and wires side effects and disable checks to the source mesh reference, the buildsource
 * flag, the entity level and the two selections. Those side effects, handleEvent and
 * applyDimensionChange call into one another, so three boolean guards (updatingDimension,
 * settingMeshFromDimension, togglingBuildSource) stop them from re-entering each other. doBuild
 * reads the settings, imports the source mesh when it is needed, maps the one-based selections to
 * zero-based index arrays and hands them to MeshCopyOperation. Event handlers watch the source
 * mesh's hash key so that the feature is marked for rebuild when an imported or automatically
 * built source changes.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.geommesh.EntityReferenceCheck;
import com.zentaria.model.dbimodel.FEATURE_STATUS;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.LocalSelection;
import com.zentaria.model.dbimodel.MESH_TYPES;
import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.MeshSelection;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.ModelEntityList;
import com.zentaria.model.dbimodel.PrimitiveModelEntity;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.history.MethodCall;
import com.zentaria.model.operations.MeshBuildData;
import com.zentaria.model.operations.ReferenceProperty;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.model.selections.GeometrySelectionFilter;
import com.zentaria.model.selections.ISelectionFilter;
import com.zentaria.model.selections.SelectionFilterAdapter;
import com.zentaria.model.util.EventManagerWrapper;
import com.zentaria.model.util.EventWrapper;
import com.zentaria.model.util.MetaModelUtil;
import com.zentaria.nativemph.cache.CacheManager;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.mesh.MeshCopyOperation;
import com.zentaria.nativemph.mesh.MeshErrorLog;
import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.ActionHandler;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.EntityLevelCheck;
import com.zentaria.nativeutil.properties.IntProp;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.PropValue;
import com.zentaria.nativeutil.properties.PropValueContext;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.ReferencePropWrapper;
import com.zentaria.nativeutil.properties.SideEffect;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.util.classes.UndoType;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.exceptions.UnknownEntityException;
import com.zentaria.util.interfaces.IUnitConverter;
import com.zentaria.util.methods.ArrayUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MeshCopyGeneral extends MeshOperation implements ActionHandler, EntityLevelCheck.MaxDimensionProvider
{
  /**
   * Property names used as keys into the feature and the property set, and also as option names
   * passed to the native copy.
   */
  public static final String SRCMESH = "mesh";
  public static final String SRCSEL = "source";
  public static final String DESTSEL = "destination";
  public static final String COPYMETHOD = "copymethod";
  public static final String SMOOTH = "smoothcontrol";

  // custom properties
  public static final String DIMENSION = "dimension";

  /**
   * Also set as the action annotation on the mesh property, which ties that property to action()
   * below.
   */
  static public String getActionID()
  {
    return "Mesh_copy";
  }

/*
 ******************************************************************************
 *   Operation constructor.
 ******************************************************************************
 */
  public MeshCopyGeneral(MeshOperationID.ID id)
  {
    super(id);
  }

  /**
   * Static, so one selection spec object is shared by every instance of this operation.
   */
  private static final MeshOperation.SelectionSpec defaultConfig = new MeshOperation.SelectionSpec(new int[]{1, 2, 3}, null, new int[1], false, false);

  @Override
  MeshOperation.SelectionSpec getSelectionSpec()
  {
    return defaultConfig;
  }

  /**
   *  Get a meaningful description.
   */
  @Override
  public String getDescription()
  {
    return "Copy";
  }

  // the referenced sequence should either be this mesh or be a mesh part
  private boolean isValidSequence(MeshSequence sequence)
  {
    // Accepts a reference to this operation's own sequence or to any mesh part. A non-null
    // argument is required, since tag() is called on it straight away.
    if (!sequence.tag().equals(this.sequence.getTag()) && !sequence.isMeshPart()) {
      return false;
    }
    return true;
  }

  private boolean isMeshNoneOrValid()
  {
    // The value "none" counts as valid, so callers treat "none", this sequence and mesh parts
    // alike as needing no separate build.
    String meshTag = feature.getString(SRCMESH);
    if ("none".equals(meshTag)) {
      return true;
    } else {
      MeshSequence meshSequence = feature.getModel().mesh(meshTag);
      return isValidSequence(meshSequence);
    }
  }

  @Override
  public PropSet createPropSet(final MeshFeature feature, IUnitConverter localConv, int meshDim)
  {
    // The feature argument may be null, in which case the properties are built without
    // feature-bound checks.
    PropSet propSet = new PropSet("meshcopygenprop", "Copy_general_properties");

    // Internal counter that importSourceMesh increments to change the saved state key on each
    // re-import.
    IntProp intProp = new IntProp("counter", "Internal copy counter", 0);
    intProp.annotate().setInternal();
    propSet.registerProp(intProp);

    EntityReferenceCheck refCheck = null;
    final String seqTag;
    if (feature != null) {
      final MeshSequence meshSeq = feature.getSequence();
      seqTag = meshSeq.getTag();
      // Reference check for the source mesh, tailored so that its allowed tags depend on the
      // entity level held in DIMENSION.
      refCheck = new EntityReferenceCheck(feature, meshSeq, true, meshDim)
      {
        @Override
        public void handleRemove(PropFeature feature, String prop)
        {
          // When the referenced sequence is removed, a positive level falls back to this feature's
          // own sequence, while level -1 ("all") or a missing DIMENSION (1D) falls back to "none".
          int dim = feature.hasProperty(DIMENSION) ? feature.getInt(DIMENSION) : -1;
          if (dim > 0) {
            feature.set(prop, seqTag);
          } else {
            feature.set(prop, "none");
          }
        }

        @Override
        public String[] getAllowedValues()
        {
          // A missing DIMENSION property, as in 1D, is read as -1 and takes the whole-mesh branch.
          int dim = owner.hasProperty(DIMENSION) ? owner.getInt(DIMENSION) : -1;
          String[] sequenceTags = null;

          if (dim > 0) {
            // For a positive level, the base list gets this sequence's tag appended; for example
            // {"mesh2"} becomes {"mesh2", seqTag}.
            sequenceTags = super.getAllowedValues();
            sequenceTags = Arrays.copyOf(sequenceTags, sequenceTags.length + 1);
            sequenceTags[sequenceTags.length - 1] = seqTag;
          } else {
            // find all other meshes of the same space dimension and geometry
            MeshSequence sequence = MeshCopyGeneral.this.sequence;
            String seqTag = sequence.getTag();
            String seqGeom = sequence.geom();
            int sdim = sequence.getSDim();
            ModelEntityList<MeshSequence> seqs = (ModelEntityList<MeshSequence>) sequence.getModel().mesh();
            List<String> allowedSeqs = new ArrayList<String>();
            // For level -1, only other active meshes with the same space dimension and the same
            // geometry tag are offered, and never this sequence itself.
            for (MeshSequence s : seqs.getActiveList()) {
              if (s.getSDim() != sdim) {
                continue;
              }
              if (s.geom().equals(seqGeom) && !s.getTag().equals(seqTag)) {
                MeshSequence[] deps = s.getDependencySequence();
                // skip meshes that depend on this sequence
                if (deps != null && ArrayUtil.contains(deps, sequence)) {
                  continue;
                }
                allowedSeqs.add(s.getTag());
              }
            }
            sequenceTags = allowedSeqs.toArray(new String[allowedSeqs.size()]);
          }
          return sequenceTags;
        }

        @Override
        public ModelEntity resolveEntity(String key)
        {
          // Rejects any key that resolves to a sequence outside getAllowedValues, so the reference
          // cannot be set past the filter above.
          ModelEntity sequence = resolveEntityList().get(key);
          if (!ArrayUtil.contains(getAllowedValues(), sequence.tag())) {
            throw new UnknownEntityException("Invalid_sequence_reference");
          }
          return sequence;
        }

      };
    } else {
      seqTag = null;
      // With no feature, a plain check with no owner or sequence is used.
      refCheck = new EntityReferenceCheck(null, null, true, meshDim);
    }
    // create mesh property
    settingMeshFromDimension = false;
    // The string form defaults to "none", shown as "None", so a new feature starts with no source.
    PropChoices src = new PropChoices(new String[] {"none"}, new String[] {"None"});
    StringProp srcMeshProp = new StringProp(SRCMESH, "Mesh", "none", src);
    ReferenceProperty meshRef = new ReferenceProperty(SRCMESH, "Mesh", refCheck);
    // Only when DIMENSION exists (meshDim above 1) are the allowed values declared to depend on
    // it.
    if (meshDim != 1) {
      refCheck.setAllowedValuesDependProps(new String[] {DIMENSION });
    }

    // Wraps the reference with its string form; registering this as a side effect makes activate()
    // run on each mesh change.
    ReferencePropWrapper mesh = new ReferencePropWrapper(meshRef);
    mesh.setStringProp(srcMeshProp);
    mesh.addSideEffect(this);
    mesh.annotate().setAction(MeshCopyGeneral.getActionID());
    if (feature != null) {
      mesh.annotate().setContextDisabledCheck(new PropAnnotationInfo.ContextDisabledCheck()
      {
        public boolean isDisabled(int meshDim, PropValueContext ctx)
        {
          // Disables the import action when the source is "none", this sequence or a mesh part, or
          // when buildsource is on, because doBuild then imports the source itself.
          boolean bValidSequence = isMeshNoneOrValid();
          boolean bBuildSource = feature.getBoolean("buildsource");
          return bValidSequence || bBuildSource;
        }

      });
    }
    propSet.registerProp(mesh);

    // build source
    togglingBuildSource = false;
    BooleanProp buildsource = new BooleanProp("buildsource", "Build_source_mesh_automatically", false);
    buildsource.annotate().setDisabledCheck(new PropAnnotationInfo.DisabledCheck() {
      public boolean isDisabled()
      {
        // Build source only makes sense for another full mesh sequence, so the flag is disabled
        // for "none", this sequence and mesh parts.
        boolean bValidSequence = isMeshNoneOrValid();
        return bValidSequence;
      }});
    buildsource.addSideEffect(new SideEffect()
    {

      @Override
      public void activate(Property prop)
      {
        // Reapplies the current level unchanged: applyDimensionChange(d, d) leaves the selections
        // alone but cycles DIMENSION through -1 and back. activate() relies on this by flipping
        // buildsource twice.
        if (MeshCopyGeneral.this.feature.hasProperty(DIMENSION)) {
          int dim = MeshCopyGeneral.this.feature.getInt(DIMENSION);
          applyDimensionChange(dim, dim);
        }
      }
    });
    propSet.registerProp(buildsource);

    // A 1D mesh gets no level, selections, copy method or smoothing, so doBuild and
    // getWorkEstimate treat sDim 1 as a whole-mesh copy.
    if (meshDim == 1)
    {
      return propSet;
    }

    // This instance acts as the max-dimension provider, so the level is capped by the source
    // mesh's space dimension.
    levelHelper = new EntityLevelCheck(meshDim, this);

    //property for the mesh dimension
    Property prop = new IntProp(DIMENSION, "Geometric_entity_level", meshDim, levelHelper)
    {
      @Override
      protected void setFromString(PropValue iv, String value, boolean checkEnabled) {
        // "all" is stored as -1 and getString turns -1 back into "all", so a value set from the
        // string "all" reads back as "all".
        if ("all".equals(value)) {
          value = "-1";
        }
        super.setFromString(iv, value, checkEnabled);
      }

      @Override
      public String getString() throws FlException {
        if (getInt() == -1) {
          return "all";
        }
        return super.getString();
      }

    };
    updatingDimension = false;
    prop.addSideEffect(new SideEffect()
    {
      @Override
      public void activate(Property dimProp)
      {
        // Skipped while applyDimensionChange is running, because that method sets the selections
        // itself.
        if (updatingDimension) {
          return;
        }
        // A positive level that differs from the source selection's first dimension moves the
        // source selection to that level.
        if (MeshCopyGeneral.this.feature.selection(SRCSEL).dimension()[0] != dimProp.getInt() && dimProp.getInt() > 0) {
          MeshCopyGeneral.this.feature.selection(SRCSEL).geom(dimProp.getInt());
        }
        // Level -1 shrinks the allowed list to other meshes only, so the current source is set
        // again if it is still allowed and reset to "none" if not.
        if (MeshCopyGeneral.this.feature.getInt(DIMENSION) == -1) {
          // Keeps activate() from reacting to the mesh set below as if it were a user change;
          // finally clears the flag even when set throws.
          settingMeshFromDimension = true;
          try
          {
            String[] src = null;
            Property propMesh = MeshCopyGeneral.this.feature.getOperation().getPropSet().getProperty(SRCMESH);
            if (propMesh != null) {
              src = propMesh.getCheck().getAllowedValues();
            }

            String mesh = MeshCopyGeneral.this.feature.getString(SRCMESH);
            if (src != null && Arrays.asList(src).contains(mesh)) {
              MeshCopyGeneral.this.feature.set(SRCMESH, mesh);
            } else {
              MeshCopyGeneral.this.feature.set(SRCMESH, "none");
            }
          } finally {
            settingMeshFromDimension = false;
          }
        }
      }
    });
    propSet.registerProp(prop);

    // Destination levels run from 1 up to the mesh dimension, for example {1, 2} in 2D.
    int[] dims = getDimensionIndices(meshDim);

    // source selection property
    SourceSelectionFilter srcSelFilter = new SourceSelectionFilter();
    // Registered as a mesh side effect as well, so changing the source mesh re-targets the source
    // selection to that mesh's geometry.
    mesh.addSideEffect(srcSelFilter);
    propSet.registerProp(new SelectionProperty(SRCSEL, "Source_entities", srcSelFilter));

    // destination selection property
    GeometrySelectionFilter destSelFilter = new GeometrySelectionFilter((feature != null ? feature.getSequence().getGeom() : null), dims);
    // The destination always selects on this feature's own geometry.
    SelectionProperty destSelProp = new SelectionProperty(DESTSEL, "Destination_entities", destSelFilter);
    propSet.registerProp(destSelProp);

    // copy method property
    Property prop1 = MeshPropertyFactory.createSourceTargetProperty(COPYMETHOD, feature, -1, -1);
    propSet.registerProp(prop1);

    // smoothing property
    prop1 = MeshPropertyFactory.createSmoothingProperty(feature, meshDim, SMOOTH);
    propSet.registerProp(prop1);

    return propSet;
  }

  @Override
  protected Mesh doBuild(MeshBuildData meshData, MeshSizing sizing, boolean fixCheck)
  {
    // The steps below first decide which Mesh is the source: an imported one, this sequence's
    // current mesh, or the referenced sequence's mesh.
    String srcMesh = feature.getString(SRCMESH);

    if (srcMesh.equals("none")) {
      throw new FlException("No_sequence_specified");
    }

    // In 1D there is no DIMENSION property, so -1 selects the whole-mesh branch.
    int mdim = (sDim == 1 ? -1 : feature.getInt(DIMENSION));

    // the source is this sequence, so no imported mesh is used
    if (srcMesh.equals(sequence.getTag())) {
      // A self-copy must not reuse a mesh imported earlier from another sequence.
      feature.setImportedMesh(null);
    }

    MeshSequence srcSequence = feature.getModel().mesh(srcMesh);
    // Only another full mesh sequence reaches here; with buildsource on it is run first, then its
    // mesh is imported.
    if (!isMeshNoneOrValid()) {
      if (feature.getBoolean("buildsource")) {
        srcSequence.run();
        importSourceMesh(sequence, feature, fixCheck);
      }
    }

    Mesh result = null;

    Mesh srcMphMesh = feature.getImportedMesh();

    if (mdim == -1) {
      // A whole-mesh copy returns the source mesh itself as the result, so the current mesh must
      // be empty. Result stays null when the source has no mesh.
      if (!meshData.mesh.isEmpty()) {
        throw new FlException("Entire_geometry_is_only_supported_for_an_empty_current_mesh");
      }

      if (srcMphMesh == null) {
        // With nothing imported, the referenced sequence's mesh is used and made exclusive before
        // it is returned.
        srcMphMesh = ((MeshSequence) feature.getPropertyReference(SRCMESH)).getMesh();
        if (srcMphMesh != null) {
          srcMphMesh.makeExclusive();
        }
      }
      result = srcMphMesh;

    } else {
      if (srcMphMesh == null) {        
        // A self-copy copies within the mesh being built; any other source is imported into the
        // feature and picked up in the fallback below.
        if (srcMesh.equals(sequence.getTag())) {
          // use the current mesh of this sequence
          srcMphMesh = meshData.mesh;
        } else {
          importSourceMesh(sequence, feature, fixCheck);
        }
      }

      if (srcMphMesh == null) {
        srcMphMesh = feature.getImportedMesh();
      }
      if (srcMphMesh == null) {
        throw new FlException("Source_mesh_is_empty");
      }
  
      Mesh dstMesh = meshData.mesh;
      if (dstMesh == null) {
        throw new NullPointerException("Internal mesh error");
      }
  
      MeshSelection srcSel = (MeshSelection) feature.selection(SRCSEL);
      LocalSelection destSel = feature.selection(DESTSEL);

      // The source selection's level drives the copy, and the destination must match it, for
      // example both faces.
      int emin = srcSel.getDim();

      GeomSequence destGeom;
      // Although named destGeom, this holds the source sequence's geometry, which is passed as the
      // first geometry to MeshCopyOperation.
      destGeom = srcSequence.getGeom();

      if (destSel.getDim() != emin) {
        throw new FlException("Source_and_destination_dimensions_must_be_equal");
      }

      int[] srcEnt;
      if (srcSequence.getType() != MESH_TYPES.IMPORTED) {
        // For a source that was not imported, the selection is cut down to entities that exist in
        // the source mesh at level emin.
        srcEnt = srcSel.entitiesExisting(emin, srcMphMesh.getGeomEntities(destGeom.getGeom())[emin]);
      } else {
        // An imported source takes the selection as it is, and a copy at full space dimension
        // makes the source mesh exclusive.
        srcEnt = srcSel.entities(emin);
        if (emin == sDim) {
          srcMphMesh.makeExclusive();
        }
      }
      // the indices from the selection are one-based, while the native library expects zero-based
      for (int i = 0; i < srcEnt.length; i++) {
        // For example, source entities {1, 3} become {0, 2}.
        srcEnt[i]--;
      }

      int[] destEnt = destSel.entities(emin);
      // the indices from the selection are one-based, while the native library expects zero-based
      for (int i = 0; i < destEnt.length; i++) {
        destEnt[i]--;
      }

      GeomBuildOptions opt = new GeomBuildOptions();
      opt.setIntArray("target", destEnt);
      opt.setIntArray("source", srcEnt);
      opt.setInt("copydimension", emin);

      // The copy method comes from this operation's property set, unlike the other settings, which
      // are read from the feature.
      opt.setString("copymethod", propSet.getString("copymethod"));

      // smoothing options
      String smooth = feature.getString(SMOOTH);
      opt.setString(SMOOTH, smooth);
      // Iteration and depth limits are sent only when smoothing is "on"; any other value passes
      // just the SMOOTH string.
      if (smooth.equals("on")) {
        opt.setInt("smoothmaxiter", feature.getInt("smoothmaxiter"));
        opt.setInt("smoothmaxdepth", feature.getInt("smoothmaxdepth"));
      }

      opt.setInt("showmappinghint", 0);
  
      MeshLog log = new MeshLog();
      MeshCopyOperation meshCopy = null;
      try
      {
        // A source geometry defined by a mesh is passed as null, so only the meshes and this
        // sequence's geometry go to the native copy.
        if (!destGeom.isDefinedByMesh()) {
          meshCopy = new MeshCopyOperation(destGeom.getGeom(), dstMesh, sequence.getGeom().getGeom(), srcMphMesh, opt, log);
        } else {
          meshCopy = new MeshCopyOperation(null, dstMesh, sequence.getGeom().getGeom(), srcMphMesh, opt, log);
        }
        meshCopy.run();
        result = meshCopy.getResult();
      }
      catch (FlException ex)
      {
        // On failure, any mesh error log is restored into the build data and the exception is
        // recorded only when the log has entries. The imported mesh is then cleared so the next
        // build imports again, and the exception is rethrown.
        if (log.hasEntry("mesherrorlog")) {
          MeshErrorLog errorLog = log.getErrorLog("mesherrorlog");
          this.restoreErrorLog(meshData, fixCheck, errorLog, sizing);
          if (errorLog.getCount() > 0) {
            setLastException(ex);
          }
        }
        feature.setImportedMesh(null);
        throw ex;
      }
      // A successful copy may still carry an error log, which is restored the same way, and the
      // meshed domains reported in the log are marked as changed.
      if (log.hasEntry("mesherrorlog")) {
        restoreErrorLog(meshData, fixCheck, log.getErrorLog("mesherrorlog"), sizing);
      }
      setChangedDomains(log.getEntry("mesheddom"));
    }

    return result;
  }

  @Override
  public void importData(MeshSequence sequence, MeshFeature feature)
  {
    // Imports without fixCheck, so the counter advances, then runs the sequence up to this
    // feature.
    this.importSourceMesh(sequence, feature, false);
    sequence.run(feature.tag());
  }

  @Override
  public boolean hasSelection()
  {
    // The fixed false here stands alongside isSelectionDependent returning true; this operation's
    // selections are its own SRCSEL and DESTSEL properties.
    return false;
  }

  /** Property change side-effect for checking whether the mesh dimension is still OK.
   * @param source Property
   */
  @Override
  public void activate(Property source)
  {
    // -1 means no source is referenced, which leaves the level uncapped.
    int maxdim = getMaximumEntityDimension();

    if (maxdim != -1) {
      if (feature.hasProperty(DIMENSION)) {
	      int entmeshDim = feature.getInt(DIMENSION);
  	    // For example, level 3 with a 2D source gives min(3, 2) = 2, and applyDimensionChange(3,
  	    // 2) moves both selections to level 2.
  	    int newMeshDim = Math.min(entmeshDim, maxdim);

  	    // Skipped while the mesh is being set from the DIMENSION side effect or during the
  	    // buildsource flip, which would otherwise loop.
  	    if (!settingMeshFromDimension && !togglingBuildSource) {
          // change the mesh dimension and update the selections
          applyDimensionChange(entmeshDim, newMeshDim);
  	    }
      }
    }

    if (!togglingBuildSource && !settingMeshFromDimension) {
      // flip the value of buildsource and flip it back
      togglingBuildSource = true;
      // The two sets leave buildsource unchanged but run its side effect, which reapplies the
      // level; togglingBuildSource stops this method from re-entering.
      try
      {
        BooleanProp buildsource = (BooleanProp) feature.getPropValueInternal("buildsource").getProperty();
        buildsource.set(! buildsource.getBoolean());
        buildsource.set(! buildsource.getBoolean());
      } finally {
        togglingBuildSource = false;
      }
    }

    // Without levelHelper (1D) the method stops here, so the imported mesh is not cleared in 1D.
    if (levelHelper == null) {
      return;
    }
    if ("mesh".equals(source.getName())) {
      MeshSequence refSequence = (MeshSequence) feature.getPropertyReference("mesh");
      // A newly chosen other sequence is brought up to date so its geometry and mesh are ready for
      // selection. Nothing is done during a model create-reset.
      if (refSequence != null && refSequence != sequence && !refSequence.getModel().isCreateReset()) {
        try
        {
          if (refSequence.getGeom().isDefinedByMesh() && !refSequence.isGeneratedUsingAPI()) {
            // A mesh-defined geometry not made through the API needs its sequence run when the
            // finalize feature is not the last built one or has not been built; any other geometry
            // only needs its own final build.
            if (refSequence.getLastBuiltFeature() != refSequence.getFinalizeFeature() || !refSequence.getFinalizeFeature().isBuilt()) {
              refSequence.run();
            }
          } else if (refSequence.getGeom().needsBuildFinal(false)) {
              refSequence.getGeom().run();
          }
        } catch (FlException ex) {
          // ignored
        }
      }
    }

    // Forces doBuild or the import action to fetch the mesh again from the new settings.
    feature.setImportedMesh(null);
  }

  public void action(PropValueContext actionContext)
  {
    // Run by the Copy action annotated on the mesh property.
    this.feature.importData();
  }

  public String getActionName(PropValueContext actionContext)
  {
    return "Copy";
  }

  public UndoType getUndoType(PropValueContext actionContext)
  {
    return UndoType.DEFAULT;
  }

  /**
   * Imports the mesh of the referenced source sequence into the feature.
   * @param sequence the sequence of the feature
   * @param feature the copy feature
   * @param fixCheck when true, the copy counter is not incremented
   */
  private void importSourceMesh(MeshSequence sequence, MeshFeature feature, boolean fixCheck)
  {
    // "none" is rejected, and the tag is asserted to exist in the model's mesh list.
    String mesh = feature.getString(SRCMESH);
    assert mesh != null;
    if (mesh.equals("none")) {
      throw new FlException("No_sequence_specified");
    }
    assert feature.getModel().mesh().index(mesh) != -1;
    // A self-copy imports nothing, since doBuild uses the current mesh instead.
    if (!mesh.equals(sequence.getTag())) {
      // increment the counter so that the saved state key changes
      if (!fixCheck) {
        // The counter is bumped only when fixCheck is false, so a fix check leaves the saved state
        // key unchanged.
        int counter = feature.getInt("counter");
        counter++;
        feature.set("counter", counter);
        feature.saveStateKey();
      }
      
      MeshSequence meshSequence = sequence.getModel().mesh(mesh);
      Mesh srcMesh = meshSequence.getMesh(); 
      // A source with no mesh leaves nothing imported, so doBuild then fails with
      // "Source_mesh_is_empty" or, for a whole-mesh copy, returns null.
      if (srcMesh == null) {
        feature.setImportedMesh(null);
        return;
      }
      // The mesh's own identifying tag is preferred, and a zero tag falls back to the computed
      // cache key.
      long cacheTag = srcMesh.getIdentifyingTag();
      if (cacheTag == 0L) cacheTag = getCacheKey(meshSequence);
      feature.setCacheTagImported(cacheTag);
      feature.setImportedMesh(srcMesh);
      // The feature is flagged for rebuild because it now holds a freshly imported source.
      feature.setBuildStatus(FEATURE_STATUS.NEEDS_REBUILD);
    }
  }

  /**
   * A null sequence gives 0. A mesh part is keyed by its hash key and any other sequence by its
   * current cache tag, each combined with this feature's tag.
   */
  private long getCacheKey(MeshSequence sequence) {
    if (sequence == null) return 0;
    return CacheManager.getKey(sequence.isMeshPart() ? sequence.getHashKey() : sequence.getCacheTagCurrent(), feature.tag());
  }

  /**
   * Maps a space dimension to the levels it allows: 3 gives {1, 2, 3}, 2 gives {1, 2} and 1 gives
   * {1}; any other value gives an empty array and trips the assertion.
   */
  private static int[] getDimensionIndices(int dim)
  {
    if (dim == 3) {
      return new int[] {1, 2, 3};
    } else if (dim == 2) {
      return new int[] {1, 2};
    } else if (dim == 1) {
      return new int[] {1};
    } else {
      assert false;
      return new int[0];
    }
  }

  /**
   * Supplies the cap used by levelHelper and activate(). It is the referenced source's space
   * dimension, or -1 without a feature or reference.
   */
  public int getMaximumEntityDimension()
  {
    if (feature == null) {
      return -1;
    }

    MeshSequence meshSequence = (MeshSequence) feature.getPropertyReference(SRCMESH);
    if (meshSequence == null) {
      return -1;
    }
    return meshSequence.getSDim();
  }

  /**
   * True only inside applyDimensionChange; the DIMENSION side effect and the selectionChanged
   * handler skip their work while it is set.
   */
  private boolean updatingDimension;

  /**
   * Restricts the source selection to geometric entities of the source mesh's geometry at levels
   * up to that geometry's space dimension. Several entities may be chosen, inheritance is not
   * allowed and mesh interiors are.
   */
  public class SourceSelectionFilter extends SelectionFilterAdapter implements SideEffect
  {

    @Override
    public final ISelectionFilter.SelectionType[] getAllowedTypes()
    {
      return new ISelectionFilter.SelectionType[] {ISelectionFilter.SelectionType.GEOMDIM};
    }

    @Override
    public final String[] getAllowedGeometries()
    {
      return new String[] {getSourceGeom().tag()};
    }

    @Override
    public final int[] getAllowedEDims()
    {
      return getDimensionIndices(getSourceGeom().getSDim());      
    }

    public final boolean allowInherit()
    {
      return false;
    }

    public final boolean allowMeshInterior()
    {
      return true;
    }

    @Override
    public final boolean singleSelection()
    {
      return false;
    }

    @Override
    public void activate(Property prop)
    {
      // On a mesh change, the selection is pointed at the new source mesh and its geometry while
      // keeping its current level.
      MeshSequence source = (MeshSequence) feature.getPropertyReference(SRCMESH);        
      MeshSelection sel = ((MeshSelection) feature.selection(SRCSEL));
      sel.setSourceMesh(source);
      GeomSequence g = getSourceGeom();  // get the source geometry
      int dim = sel.getDim();
      // set the geometry and dimension
      sel.geom(g.tag(), dim);
    }  

    private GeomSequence getSourceGeom() {
      String srcMesh = feature.getString(SRCMESH);
      // With no source, selection falls back to this feature's own geometry.
      if ("none".equals(srcMesh)) {
        return feature.getSequence().getGeom();
      } else {
        return feature.getModel().mesh(srcMesh).getGeom();
      }
    }
    
  }

  @Override
  public double getWorkEstimate()
  {
      // Weights by how close the source level is to the space dimension: in 3D, level 3 gives 10,
      // level 2 gives 5, level 1 gives 2, and a 1D mesh always gives 1.
      if (sDim == 1) {
        return 1;
      }
      
      int dim = feature.selection("source").getDim();
      if (dim == sDim) {
        return 10.0;
    } else if (dim == sDim-1) {
        return 5.0;
    } else if (dim == sDim-2) {
        return 2.0;
    } else {
        return 1.0;
    }
  }

  @Override
  public void addEventHandlers(EventManagerWrapper eventManager, MeshSequence sequence, MeshFeature feature) {
    super.addEventHandlers(eventManager, sequence, feature);

    // listen to changes of the mesh property
    eventManager.addPropertyEventHandler(feature, "sourceMeshChanged", feature, MetaModelUtil.META_EVENT_INFO.MODIFY_PERMANENT, new String[] {SRCMESH});

    // Selection and hash-key events are only needed when selections exist, which means above 1D.
    if (sDim > 1) {
      // listen to the geometry entity selection
      eventManager.addPropertyEventHandler(feature, "selectionChanged", feature, MetaModelUtil.META_EVENT_INFO.MODIFY_PERMANENT, new String[] {SRCSEL, DESTSEL});

      addMeshKeyHandler((MeshSequence) feature.getPropertyReference(SRCMESH));
    }
  }

  @Override
  public void handleEvent(EventWrapper evt) {
    super.handleEvent(evt);

    // An empty dimension array on either selection means there is no level to sync, so all
    // handling stops.
    if (sDim > 1 && (feature.selection(SRCSEL).dimension().length == 0 || feature.selection(DESTSEL).dimension().length == 0)) {
      return;
    }

    String name = evt.getTag();
    if ("selectionChanged".equals(name) && !updatingDimension) {
      int dim = feature.selection(DESTSEL).dimension()[0];
      int dim2 = feature.selection(SRCSEL).dimension()[0];
      int uplevel = dim2;

      // The selection that changed drives the other one: a source change at level 2 moves a level
      // 1 destination to 2, and a destination change moves the source.
      if (dim != dim2) {
        if (SRCSEL.equals(evt.getPropName())) {
          feature.selection(DESTSEL).geom(dim2);
        } else {
          feature.selection(SRCSEL).geom(dim);
        }
      }
      // A positive DIMENSION is set to the source level read before syncing; "all" (-1) is left
      // alone.
      if (uplevel != feature.getInt(DIMENSION) && feature.getInt(DIMENSION) > 0) {
        feature.set(DIMENSION, uplevel);
      }
    }

    if ("sourceMeshChanged".equals(name)) {
      // The hash-key listener follows the reference from the old source to the new one.
      removeMeshKeyHandler((MeshSequence) evt.getOldPropertyValue());
      addMeshKeyHandler((MeshSequence) evt.getNewPropertyValue());
    }

    if ("sourceMeshKeyChanged".equals(name)) {
      String mesh = feature.getString(SRCMESH);
      // The current key is compared with the tag stored at import: a mismatch forces a rebuild and
      // a match restores the stored build status.
      long tag = getCacheKey(sequence.getModel().mesh(mesh));
      if (tag != feature.getCacheTagImported()) {
        feature.setStatus(FEATURE_STATUS.NEEDS_REBUILD);
      } else {
        feature.setStatus(feature.getBuildStatus());
      }
    }
    if (name.equals("mesh_feature_prop") && evt.getPropName().equals("buildsource")) {
      String mesh = feature.getString(SRCMESH);
      // Keeps the source's use of its hash key in step with buildsource, then adds or removes the
      // key listener to match.
      if (sequence.getModel().mesh().hasTag(mesh)) {
        sequence.getModel().mesh(mesh).setForceUsingHashKey(feature.getBoolean("buildsource"));
        this.getImportedCacheTag(); // updates the source mesh key handler
      }
    }
  }

  private void addMeshKeyHandler(MeshSequence sequence) {
    if (sequence == null) {
      return;
    }

    // event is needed for both mesh reference is mesh part and is dependent on source mesh
    // via build source mesh option
    if (sequence.isMeshPart() || (!isValidSequence(sequence) && feature.getBoolean("buildsource"))) {
      // A listener on hashKey is attached for mesh parts and, with buildsource on, for other full
      // mesh sequences.
      EventManagerWrapper eventManager = new EventManagerWrapper(feature);
      eventManager.addAttributeEventHandler(sequence, "sourceMeshKeyChanged", feature, "hashKey", MetaModelUtil.META_EVENT_INFO.MODIFY_VOLATILE);
    }
  }

  private void removeMeshKeyHandler(MeshSequence sequence) {
    if (sequence == null) {
      return;
    }

    EventManagerWrapper eventManager = new EventManagerWrapper(feature);
    eventManager.removeAttributeEventHandler(sequence, "sourceMeshKeyChanged", feature, "hashKey", MetaModelUtil.META_EVENT_INFO.MODIFY_VOLATILE);      
  }

  private void getImportedCacheTag() {
    // listen to hash key changes of the source mesh only when it is built automatically
    MeshSequence sequence = (MeshSequence) feature.getPropertyReference(SRCMESH);
    if (sequence == null) {
      return;
    }

    // "none", this sequence and mesh parts, or buildsource off, all remove the listener; otherwise
    // it is added.
    if (isMeshNoneOrValid() || !feature.getBoolean("buildsource")) {
      removeMeshKeyHandler(sequence);
    } else {
      addMeshKeyHandler(sequence);
    }
  }

  @Override
  public long calcExtraInputHash() {
    long hash = 0;
    MeshSequence srcSequence = (MeshSequence) feature.getPropertyReference(SRCMESH);
    if (srcSequence != null) {
      // The source's hash key joins this feature's input hash only for mesh parts or automatically
      // built sources; in every other case 0 is returned.
      if (srcSequence.isMeshPart() || (!isMeshNoneOrValid() && feature.getBoolean("buildsource"))) {
        hash = srcSequence.getHashKey();
      }
    }
    return hash;
  }

  @Override
  public MeshSequence getReferredSequence(MeshFeature feature) {
    MeshSequence sequence = (MeshSequence) feature.getPropertyReference(SRCMESH);
    // A self-reference counts as no referred sequence and gives null.
    if (sequence != feature.getSequence()) return sequence;
    return null;
  }

  @Override
  public void clearReferredSequence(MeshFeature feature) {
    // Clears the reference by pointing it back at the feature's own sequence, not at "none".
    feature.set(SRCMESH, feature.getSequence().tag());
  }

  public void postDuplicate(MeshFeature newFeature) {
    // Only a self-referencing copy is remapped: the duplicate points at its own sequence and gets
    // a duplicate of the source selection method.
    if (feature.getSequence() == feature.getPropertyReference(SRCMESH)) {
      newFeature.set(SRCMESH, newFeature.getSequence().getTag());
      MeshSelection src = (MeshSelection) feature.selection(SRCSEL);
      MeshSelection otherSrc = (MeshSelection) newFeature.selection(SRCSEL);
      src.selectionMethod().createDuplicate(otherSrc);  
    }
  }

  @Override
  public boolean preCreateReset(MeshFeature perModelFeature, boolean fixCheck) {
    super.preCreateReset(perModelFeature, fixCheck);

    // Unless this is a fix check, an automatic referred sequence not yet run in that model gets a
    // run call logged into history. The method always returns false.
    if (!fixCheck) {
      MeshSequence sequence = getReferredSequence(feature);
      if (sequence != null && sequence.isAutomatic() && !perModelFeature.getModel().hasBeenRun(sequence.tag())) {
        perModelFeature.getModel().hist().log(new MethodCall((PrimitiveModelEntity) sequence, "run", new Object[0]));
      }
    }

    return false;
  }

  public static boolean isCopyOperationWithSelection(String operationName, int sdim) {
    // Operator precedence ties sdim > 1 only to COPYGEN, so the edge, face and domain copy names
    // return true for any sdim.
    if (operationName.equals(MeshOperationID.ID.COPYGEN.getName()) && sdim > 1 
      || operationName.equals(MeshOperationID.ID.COPYEDGE.getName())
      || operationName.equals(MeshOperationID.ID.COPYFACE.getName())
      || operationName.equals(MeshOperationID.ID.COPYDOMAIN.getName()))
      {

      return true;
    }

    return false;
  }

  @Override
  boolean isSelectionDependent() {
    return true;
  }

  private boolean settingMeshFromDimension;
  private boolean togglingBuildSource;
  private EntityLevelCheck levelHelper;

  private void applyDimensionChange(int oldmdim, int newmdim)
  {
    // Set for the whole update so the DIMENSION side effect and selectionChanged handling do not
    // re-sync the selections.
    updatingDimension = true;
    try {
      // selections are onto the source geometry
      if (newmdim != oldmdim) {
        // Both selections move only when the level actually changes.
        feature.selection(SRCSEL).geom(newmdim);
        feature.selection(DESTSEL).geom(newmdim);
      }
      // get around the check on the value
      levelHelper.setCheckSuspended(true);
      // Cycling through -1 makes the final value register as a change even when newmdim equals the
      // old level.
      feature.set(DIMENSION, -1);
      levelHelper.setCheckSuspended(false);
      feature.set(DIMENSION, newmdim);
    } finally {
      updatingDimension = false;
    }
    // Set once more after the guard is cleared, so this last set is not skipped by the DIMENSION
    // side effect's updatingDimension check.
    feature.set(DIMENSION, newmdim);
  }

  @Override
  public void reInitializeThis(PropFeature feature) {
    super.reInitializeThis(feature);

    // Applies the buildsource setting to the source's hash-key use again, as handleEvent does when
    // buildsource changes, provided the tag exists.
    String mesh = feature.getString(SRCMESH);
    if (sequence.getModel().mesh().hasTag(mesh)) {
      sequence.getModel().mesh(mesh).setForceUsingHashKey(feature.getBoolean("buildsource"));      
    }
  }
}
