/*
 * Abstract base for mesh operations that hand the current mesh to one native mesh operation.
 * doBuild checks the mesh and the space dimension and packs the operation id, feature id and
 * resolved selection into build options. Subclasses add their own options through addOptions, and
 * MeshBuildTask then runs synchronously. Any error log is restored and afterBuild is called before
 * the result is stored back in the build data. The class also supplies axis names and checks face
 * topology against problem features.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.Frame;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.MeshProblemFeature;
import com.zentaria.model.operations.MeshBuildData;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.runnable.GeomRunnable;
import com.zentaria.util.classes.NamedPrimitive;
import com.zentaria.util.exceptions.FlException;

import java.util.Iterator;
import java.util.Set;

public abstract class MeshImportOperation extends MeshOperation {
   /**
    * The description and selection spec are fixed at construction and returned unchanged by the
    * getters.
    */
   private final String description;
   private final MeshOperation.SelectionSpec operationInfo;

   public MeshImportOperation(MeshOperationID.ID id, String description, MeshOperation.SelectionSpec operationInfo) {
      super(id);
      this.description = description;
      this.operationInfo = operationInfo;
   }

   @Override
   MeshOperation.SelectionSpec getSelectionSpec() {
      return this.operationInfo;
   }

   @Override
   public String getDescription() {
      return this.description;
   }

   @Override
   public boolean hasImportSelection() {
      // An import selection exists exactly when the feature has a selection.
      return this.hasSelection();
   }

   /**
    * Returns one name per space dimension, so 2D gives two names.
    */
   String[] getAxisNames() {
      String[] axisNames = new String[this.sDim];

      for(int i = 0; i < axisNames.length; ++i) {
         axisNames[i] = this.getAxisName(i);
      }

      return axisNames;
   }

   String getAxisName(int index) {
      Frame frame = null;
      if(this.feature != null) {
         // In axisymmetric geometries index 1 becomes 2 and index 2 becomes 1, while index 0
         // stays.
         GeomSequence geom = this.feature.getSequence().getGeom();
         if(geom.isAxisymmetric()) {
            // axisymmetric geometries swap the second and third axis
            index = new int[]{0, 2, 1}[index];
         }

         frame = geom.getSpatialFrame();
      }

      // With no feature or no spatial frame the names fall back to x, y and z, indexed after any
      // axisymmetric swap.
      return frame == null?new String[]{"x", "y", "z"}[index]:frame.coord()[index];
   }

   @Override
   protected Mesh doBuild(MeshBuildData buildData, MeshSizing sizing, boolean incremental) {
      Mesh mesh = buildData.mesh;
      if(mesh == null) {
         throw new FlException("Empty_mesh");
      } else if(this.sDim < 2 || this.sDim > 3) {
         throw new FlException("Method_is_not_supported_for_sdim<2");
      } else {
         GeomBuildOptions options = new GeomBuildOptions();
         options.putString("operation", this.getID());
         options.putInt("operationid", this.feature.getId());
         if(this.hasSelection()) {
            int[] dimensions = this.feature.selection().dimension();
            // The selection is resolved before the element check, so an empty selection is
            // reported first, and a mesh with no elements then gives Invalid_selection.
            int[] selection = this.resolveSelection(dimensions, mesh.getEntityCounts(), this.operationInfo.allowEntireGeometry);
            if(mesh.getNumElements() == 0) {
               throw new FlException("Invalid_selection");
            }

            // edim is the last dimension listed in the selection.
            options.putInt("edim", dimensions[dimensions.length - 1]);
            options.putIntArray("selection", selection);
         }

         this.addOptions(options);
         MeshLog log = new MeshLog();
         // The log doubles as the options argument of the task, so the native operation writes its
         // log entries there.
         MeshImportOperation.MeshBuildTask task = new MeshImportOperation.MeshBuildTask(mesh, options, log);
         task.run();
         Mesh result = task.getResult();
         // The error log is restored only when the native operation wrote a mesherrorlog entry.
         if(log.hasEntry("mesherrorlog")) {
            this.restoreErrorLog(buildData, incremental, log.getEntry("mesherrorlog"), sizing);
         }

         this.afterBuild(log);
         // The result both replaces the mesh in buildData and is returned.
         buildData.mesh = result;
         return result;
      }
   }

   /**
    * Hook for subclasses to add their own options before the task runs; it does nothing by
    * default.
    */
   protected void addOptions(GeomBuildOptions options) {
   }

   /**
    * Hook that receives the build log after the task runs; it does nothing by default.
    */
   protected void afterBuild(GeomBuildOptions log) {
   }

   /**
    * A single selected dimension yields its entity list, or 1..count for an all-geometry
    * selection. Entities of a dimension below sDim are shifted to 0-based, while full-dimension
    * ones stay 1-based; in 3D a face selection {4,7} becomes {3,6}. Several dimensions yield an
    * empty array when the whole geometry is allowed and an internal error otherwise.
    */
   protected int[] resolveSelection(int[] dimensions, int[] entityCounts, boolean allowEntireGeometry) {
      int[] entities = null;
      switch(dimensions.length) {
      case 0:
         throw new FlException("Empty_selection");
      case 1:
         int dim = dimensions[0];
         if(this.feature.selection().isAllgeom()) {
            entities = new int[entityCounts[dim]];

            for(int i = 1; i <= entityCounts[dim]; ++i) {
               entities[i - 1] = i;
            }
         } else {
            entities = this.feature.selection().entities(dim);
         }

         if(entities == null || entities.length == 0) {
            throw (new FlException("Empty_selection")).addParameterPair("Mesh_feature", this.feature.tag());
         }

         if(dim != this.sDim) {
            for(int i = 0; i < entities.length; ++i) {
               --entities[i];
            }
         }
         break;
      default:
         if(!allowEntireGeometry) {
            throw new FlException("Internal_error_in_meshing_sequence");
         }

         entities = new int[0];
      }

      return entities;
   }

   @Override
   public double getWorkEstimate() {
      return 5.0D;
   }

   @Override
   public long calcExtraInputHash() {
      // The extra hash depends only on the feature id.
      return (long)this.feature.getId() * 99713L;
   }

   @Override
   NamedPrimitive<MeshOperation.ValidFaceTopology, MeshProblemFeature> getFaceTopology(Set<Integer> faces) {
      MeshProblemFeature problem;
      // Topology is NO with the problem feature when the selection hits one, otherwise YES with no
      // problem.
      return (problem = selectionIntersects(this.feature, faces)) != null?new NamedPrimitive(MeshOperation.ValidFaceTopology.NO, problem):new NamedPrimitive(MeshOperation.ValidFaceTopology.YES, null);
   }

   /**
    * A self-intersecting problem is dropped when the highest selection dimension among its
    * children is 0, meaning they select only points. If no child has a selection, maxDim stays -1
    * and the problem is kept. Only when no self-intersection remains is the nonorientable check
    * made, and the first problem found or null is returned.
    */
   static MeshProblemFeature selectionIntersects(MeshFeature feature, Set<Integer> faces) {
      MeshProblemFeature problem;
      label51: {
         if((problem = findProblemFeature(feature, "selfintersecting", "The_face_is_selfintersecting_Try_to_partition_it", faces)) != null && problem.getFeatureGen() != null) {
            int maxDim = -1;
            Iterator iterator = problem.feature().iterator();

            while(iterator.hasNext()) {
               MeshFeature child;
               if((child = (MeshFeature)iterator.next()).hasSelection()) {
                  maxDim = Integer.max(maxDim, child.selection().getDim());
               }
            }

            if(maxDim == 0) {
               problem = null;
            }
         }

         if(problem == null && (problem = findProblemFeature(feature, "nonorientable", "The_face_is_nonorientable_Try_to_partition_it", faces)) == null) {
            break label51;
         }

         return problem;
      }

      problem = null;
      return problem;
   }

   /**
    * A synchronous, non-cancelable runnable that runs runOperation on its input mesh with both
    * option sets and passes itself as the runnable.
    */
   static class MeshBuildTask extends GeomRunnable {
      final Mesh inputMesh;
      final GeomBuildOptions params;
      final GeomBuildOptions options;
      Mesh resultMesh;

      public MeshBuildTask(Mesh inputMesh, GeomBuildOptions params, GeomBuildOptions options) throws FlException {
         this.inputMesh = inputMesh;
         this.params = params;
         this.options = options;
      }

      public Mesh getResult() {
         return this.resultMesh;
      }

      public void execute() throws FlException {
         this.resultMesh = this.inputMesh.runOperation(this.params, this.options, this);
      }

      public boolean isCancelable() {
         return false;
      }

      public boolean isSynchronous() {
         return true;
      }
   }
}
