/*
 * Deletes the chosen entities or whole objects from each input geometry of a sequence. The single
 * "input" selection is initialised one dimension below the space dimension, but the user may pick
 * any dimension up to the space dimension. doExecute sends each object's picked entities to the
 * native delete, together with the chosen algorithm version. Entities the native side could not
 * handle become numbered warnings on the feature, and the input objects are not kept.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomObjectSelection;
import com.zentaria.model.dbimodel.GeomProblemFeature;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.selections.GeomObjectSelectionFilter;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.GeomManager;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.util.methods.IntArrayUtil;

import java.util.ArrayList;
import java.util.List;

public class OpDelete extends GeomOpFeature {
   public OpDelete(String tag) {
      super(tag);
   }

   @Override
   public PropSet createPropSet(IGeomOperation.SequenceInfo info) {
      PropSet props = super.createPropSet(info);
      PropChoices compatChoices = new PropChoices(new String[]{"4.2a", "4.3"}, new String[]{"4.2a", "4.3"});
      // Version string that doExecute copies into the native delete options; "4.3" is the default.
      props.registerProp(new StringProp("compat", "Algorithm_version", "4.3", compatChoices));
      return props;
   }

   @Override
   public void postCreateInit() {
      // The selection starts at the boundary dimension (edges in 2D, faces in 3D) and is
      // initialised before the base-class setup runs.
      this.feature.selection("input").init(this.spatialDim - 1);
      super.postCreateInit();
   }

   @Override
   public Geom[] doExecute(Geom[] geoms, ArrayList<String> objectTags, ArrayList<Integer> inputCounts, ArrayList<String> outputTags) {
      int sDim = this.geomSequence.getSDim();
      int count = geoms.length;
      GeomObjectSelection selection = this.feature.selection("input");
      // With no dimension chosen nothing is selected, so the step yields no objects at all; a
      // selection that mixes several dimensions is rejected.
      if(selection.dimension().length == 0) {
         return new Geom[0];
      } else if(selection.dimension().length != 1) {
         throw new RuntimeException("Unexpected selection dimension");
      } else {
         int dim = selection.dimension()[0];
         Geom[] result = new Geom[count];
         int warningCount = 0;

         for(int i = 0; i < count; ++i) {
            int[] entities = selection.entities(objectTags.get(i), dim);
            GeomBuildOptions options = new GeomBuildOptions();
            // Entities below the space dimension are passed zero-based
            if(dim == 0) {
               entities = IntArrayUtil.addScalar(entities, -1);
               options.setIntArray("point", entities);
            } else if(dim == 1 && sDim > 1) {
               entities = IntArrayUtil.addScalar(entities, -1);
               options.setIntArray("edge", entities);
            } else if(dim == 2 && sDim > 2) {
               entities = IntArrayUtil.addScalar(entities, -1);
               options.setIntArray("face", entities);
            } else {
               // Subdomains keep their one-based numbers, and so does any dimension equal to the
               // space dimension, such as edges in 1D.
               options.setIntArray("subdomain", entities);
            }

            options.setString("compat", this.propSet.getString("compat"));
            GeomBuildOptions results = new GeomBuildOptions();
            result[i] = geoms[i].deleteEntities(options, results);
            // Only lower-dimension entities can report failures: points in 2D, and points or edges
            // in 3D. The native results list the failed ones under warningvertices or
            // warningedges.
            if(dim < sDim - 1) {
               int[] failed = dim == 0?results.getIntArray("warningvertices"):results.getIntArray("warningedges");
               if(failed.length > 0) {
                  // Warning tags count up from warning1 within one run, and the message carries
                  // the failed count, the selected count and the object tag after the # marks.
                  GeomProblemFeature warning = (GeomProblemFeature)this.feature.problem().create("warning" + ++warningCount, "GeomWarning");
                  warning.set("message", "Could_not_perform_operation_on_X_of_Y_entities_for_object_Z#" + failed.length + "#" + entities.length + "#" + objectTags.get(i));
               }
            }
         }

         return result;
      }
   }

   @Override
   public List<FeatureGroupInfo> getGUIGroupInfoList() {
      List<FeatureGroupInfo> groups = new ArrayList<>();
      groups.add(new FeatureGroupInfo("Entities_or_objects_to_delete", true, true, new String[]{"input"}));
      return groups;
   }

   @Override
   protected GeomObjectSelectionFilter.Type[] getSelectionTypes() {
      return new GeomObjectSelectionFilter.Type[]{GeomObjectSelectionFilter.Type.ALLOWGEOMOBJECT};
   }

   @Override
   public int[][] getAllowedSelectionEdims() {
      // One selection whose allowed dimensions run from 0 up to the space dimension; any space
      // dimension other than 1 or 2 allows 0 to 3.
      return this.spatialDim == 1?new int[][]{{0, 1}}:(this.spatialDim == 2?new int[][]{{0, 1, 2}}:new int[][]{{0, 1, 2, 3}});
   }

   @Override
   public String[] getSelectionDescriptions() {
      return new String[]{"Selection"};
   }

   @Override
   public GeometryOperation.KeepType getKeepInputObjectsType() {
      return GeometryOperation.KeepType.NO;
   }

   @Override
   protected boolean shouldWarnEmptyObjects() {
      return false;
   }

   @Override
   protected void onAssocRegistered(Geom[] inputGeoms, Geom[] outputGeoms, GeomManager manager, int[][] inputAssoc, int[][] outputAssoc) {
      this.assembleRenderCache(inputGeoms, outputGeoms, manager, inputAssoc, outputAssoc);
   }
}
