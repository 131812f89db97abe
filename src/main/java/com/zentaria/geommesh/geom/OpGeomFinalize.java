/*
 * Joins all earlier geometry objects of a sequence into one result, either as a union or as an
 * assembly of separate parts. collectInputGeoms gathers every active object of the features before
 * this one. doExecute runs the native union or assembly inside a build task and, for axisymmetric
 * sequences, cuts away geometry on the negative side of the axis. afterExecute turns the result
 * into feature messages and pair selections. The pair matrices and the axis-limit geometry are
 * kept in fields shared by doExecute, afterExecute and createOutputAssoc, and are saved to and
 * restored from the operation cache.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GEOM_OBJECT_STATUS;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.dbimodel.GeomObject;
import com.zentaria.model.dbimodel.GeomObjectSelectionFeature;
import com.zentaria.model.dbimodel.GeomProblemFeature;
import com.zentaria.model.dbimodel.Pair;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom1;
import com.zentaria.nativemph.geom.Geom2;
import com.zentaria.nativemph.geom.GeomManager;
import com.zentaria.nativemph.util.GeomMessageUtil;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.data.RenderDraw;
import com.zentaria.nativeutil.data.RenderLevel;
import com.zentaria.nativeutil.preferences.Preferences;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.OnOffChoiceProp;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.SideEffect;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.FlLocale;
import com.zentaria.util.methods.IntArrayUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public class OpGeomFinalize extends GeometryOperation implements SideEffect {
   /**
    * Pair data per dimension from the last assembly run, of which only index sDim-1 is filled. It
    * is null after a union, when pairs were not requested, or when the result was empty.
    */
   private int[][][] pairs = null;
   /**
    * Limit region used to clip geometry at r < 0. When it is set, addMessages reports the clipping
    * and createOutputAssoc adds an assoc entry for it.
    */
   private Geom axisGeom = null;

   public OpGeomFinalize(String tag) {
      super(tag);
   }

   @Override
   protected void restoreCacheInfo(Object cacheInfo) {
      // Both fields are restored from a cached OperationState, so later steps see the same pairs
      // and limit region as the run that produced the cache.
      OpGeomFinalize.OperationState state = (OpGeomFinalize.OperationState)cacheInfo;
      this.pairs = state.pairs;
      this.axisGeom = state.geom;
   }

   @Override
   protected Object getCacheInfo() {
      return new OpGeomFinalize.OperationState(this.pairs, this.axisGeom);
   }

   @Override
   public PropSet createPropSet(IGeomOperation.SequenceInfo info) {
      PropSet props = super.createPropSet(info);
      // Changing the action triggers activate through the side effect, which relabels the feature.
      // Imprint and the pair settings exist only under the assembly choice.
      ChoiceProp actionProp = new ChoiceProp("action", "Action", "union", new String[]{"union", "assembly"}, new String[]{"Form_a_union", "Form_an_assembly"});
      actionProp.addSideEffect(this);
      actionProp.registerProp("assembly", new BooleanProp("imprint", "Create_imprints", false));
      // Pair options are offered only for a positive space dimension; doExecute turns createpairs
      // into a dimension bit mask.
      if(info.sdim > 0) {
         ChoiceProp pairsProp = new OnOffChoiceProp("createpairs", "Create_pairs", "on");
         actionProp.registerProp("assembly", pairsProp);
         pairsProp.registerProp("on", new BooleanProp("splitpairs", "Split_disconnected_pairs", false));
         pairsProp.registerProp("on", new ChoiceProp("pairtype", "Pair_type", "identity", new String[]{"identity", "contact"}, new String[]{"Identity_pair", "Contact_pair"}));
      }

      props.registerProp(actionProp);
      props.registerProp(this.createRepairTolProp(info));
      PropChoices repChoices = new PropChoices(new String[]{"zentaria", "cadps"}, new String[]{"ZENTARIA geometry", "CAD Import Module geometry"});
      // Hidden representation choice that defaults to the sequence's representation. doExecute
      // passes it on unless some input comes from a conversion feature.
      StringProp repProp = new StringProp("geomrep", "#Representation", info.geomRep, repChoices);
      repProp.annotate().hide();
      props.registerProp(repProp);
      return props;
   }

   @Override
   public void postCreateInit() {
      this.updateLabel();
      super.postCreateInit();
   }

   @Override
   public void activate(Property property) {
      if("action".equals(property.getName())) {
         this.updateLabel();
      }

   }

   private void updateLabel() {
      // The label follows the action: Form_union for "union" and Form_assembly for any other
      // value.
      String labelKey = this.feature.getString("action").equals("union")?"Form_union":"Form_assembly";
      this.feature.label(FlLocale.getString(labelKey, true));
   }

   @Override
   protected final Geom[] collectInputGeoms(ArrayList<String> objectTags, ArrayList<Integer> inputCounts, ArrayList<int[]> assocIds) throws FlException {
      ArrayList<Geom> inputs = new ArrayList<>();
      // Features are visited in sequence order, and the walk stops at this feature, so only
      // earlier features feed the finalize step.
      Iterator featureIterator = this.geomSequence.feature().iterator();

      while(featureIterator.hasNext()) {
         PropFeature propFeature = (PropFeature)featureIterator.next();
         if(this.feature == propFeature) {
            break;
         }

         GeomFeature geomFeature = (GeomFeature)propFeature;
         Iterator objectIterator = geomFeature.getGeom().iterator();

         while(objectIterator.hasNext()) {
            GeomObject object = (GeomObject)objectIterator.next();
            // Inactive objects, objects marked USED_INCLUDE_NOT, and missing or empty geometries
            // are skipped. The three output lists stay aligned index by index.
            if(object.isActiveFlag() && object.objectStatus() != GEOM_OBJECT_STATUS.USED_INCLUDE_NOT) {
               Geom geom = object.getGeom();
               if(geom != null && !geom.isEmpty()) {
                  inputs.add(geom);
                  objectTags.add(object.tag());
                  assocIds.add(object.getAssocID());
               }
            }
         }
      }

      // All gathered objects count as one input group for the single output.
      inputCounts.add(Integer.valueOf(inputs.size()));
      return inputs.toArray(new Geom[inputs.size()]);
   }

   // Region covering r >= 0, used to cut away the part of the geometry at r < 0
   static Geom createAxisLimitGeom(Geom[] geoms) {
      List<Double> coords = new ArrayList<>();
      boolean allNonNegative = true;

      for (Geom geom : geoms) {
         double[] box = geom.getBoundingBox(false);
         if(box[0] < 0.0D) {
            allNonNegative = false;
         }

         coords.addAll(Arrays.stream(box).boxed().collect(Collectors.toList()));
      }

      // Returns null when no input's first bounding-box value is below zero, so no clipping is
      // needed; an empty input array also ends here.
      if(allNonNegative) {
         return null;
      } else {
         // The size is the largest absolute bounding-box value over all inputs, grown by 20%, so a
         // largest value of 5 gives an extent of 6.
         double extent = coords.stream().mapToDouble(value -> {
            return Math.abs(value.doubleValue());
         }).max().getAsDouble();
         if(extent == 0.0D) {
            return null;
         } else {
            extent *= 1.2D;
            switch(geoms[0].getSDim()) {
            case 1:
               return new Geom1(1, new double[]{0.0D, extent});
            case 2:
               GeomBuildOptions rectOptions = new GeomBuildOptions();
               // In 2D the rectangle spans 0 to extent in the first coordinate and -extent to
               // extent in the second; with extent 6 it covers [0,6] x [-6,6].
               rectOptions.setDoubleArray("size", new double[]{extent, 2.0D * extent});
               rectOptions.setString("base", "corner");
               rectOptions.setDoubleArray("pos", new double[]{0.0D, -extent});
               return Geom2.createRectangle(2, rectOptions, null);
            // Space dimensions other than 1 and 2 get no limit region.
            default:
               return null;
            }
         }
      }
   }

   @Override
   protected final Geom[] doExecute(Geom[] geoms, ArrayList<String> objectTags, ArrayList<Integer> inputCounts, ArrayList<String> outputTags) {
      String action = this.feature.getString("action");
      GeomBuildOptions buildOptions = new GeomBuildOptions();
      this.writeRepairTolerance(buildOptions);
      boolean hasConvertedInput = false;

      // If any input object was produced by a CadOpConvertToZENTARIA feature, the geomrep option
      // is left out of the build options.
      for (String tag : objectTags) {
         if(this.geomSequence.getFeatureOfObject(tag).getOperation() instanceof CadOpConvertToZENTARIA) {
            hasConvertedInput = true;
            break;
         }
      }

      if(!hasConvertedInput) {
         buildOptions.setString("geomrep", this.feature.getString("geomrep"));
      }

      // Cleared on each run, so a union, or an assembly without pairs, leaves no earlier pair data
      // for afterExecute.
      this.pairs = null;
      int sDim = this.geomSequence.getSDim();
      Geom geom;
      GeometryOperation.BuildTask task;
      if(action.equals("union")) {
         task = new GeometryOperation.BuildTask(geoms, sDim, buildOptions) {
            @Override
            protected void doRun() throws FlException {
               resultGeom = Geom.union(inputGeoms, spaceDim, options, results, this);
               // For axisymmetric sequences the limit region is built from the union result and
               // intersected with it through the formula in1*in2, with cleanlefthalfplane and
               // composeassoc set on that compose.
               if(OpGeomFinalize.this.geomSequence.isAxisymmetric()) {
                  OpGeomFinalize.this.axisGeom = OpGeomFinalize.createAxisLimitGeom(new Geom[]{resultGeom});
                  if(OpGeomFinalize.this.axisGeom != null) {
                     Geom[] composeInputs = new Geom[]{resultGeom, OpGeomFinalize.this.axisGeom};
                     GeomBuildOptions composeOptions = new GeomBuildOptions();
                     OpGeomFinalize.this.writeRepairTolerance(composeOptions);
                     composeOptions.setInt("cleanlefthalfplane", 1);
                     composeOptions.setInt("composeassoc", 1);
                     String[] names = new String[]{"in1", "in2"};
                     composeOptions.set("ns", names);
                     composeOptions.set("sf", names[0] + "*" + names[1]);
                     resultGeom = Geom.compose(composeInputs, spaceDim, composeOptions, new GeomBuildOptions());
                  }
               }

            }
         };
         task.run();
         geom = task.getGeomResult();
         task.addWarnings(this.feature);
         this.buildOutputAssocIds(task.getResults());
      } else {
         buildOptions.set("imprint", this.feature.getString("imprint"));
         // Pairs are requested as one bit for the boundary dimension, 1 << (sDim - 1): 4 in 3D, 2
         // in 2D, and 0 when off.
         buildOptions.set("createpairs", this.feature.getBoolean("createpairs")?1 << sDim - 1:0);
         buildOptions.set("splitpairs", this.feature.getString("splitpairs"));
         task = new GeometryOperation.BuildTask(geoms, sDim, buildOptions) {
            @Override
            protected void doRun() throws FlException {
               if(OpGeomFinalize.this.geomSequence.isAxisymmetric()) {
                  // In an assembly, one limit region computed from all inputs clips each input on
                  // its own, replacing the entries of inputGeoms in place. composeassoc is then
                  // set on the assembly options rather than on each compose.
                  OpGeomFinalize.this.axisGeom = OpGeomFinalize.createAxisLimitGeom(inputGeoms);
                  if(OpGeomFinalize.this.axisGeom != null) {
                     for(int i = 0; i < inputGeoms.length; ++i) {
                        Geom[] composeInputs = new Geom[]{inputGeoms[i], OpGeomFinalize.this.axisGeom};
                        GeomBuildOptions composeOptions = new GeomBuildOptions();
                        OpGeomFinalize.this.writeRepairTolerance(composeOptions);
                        composeOptions.setInt("cleanlefthalfplane", 1);
                        String[] names = new String[]{"in1", "in2"};
                        composeOptions.set("ns", names);
                        composeOptions.set("sf", names[0] + "*" + names[1]);
                        inputGeoms[i] = Geom.compose(composeInputs, spaceDim, composeOptions, new GeomBuildOptions());
                     }

                     options.setInt("composeassoc", 1);
                  }
               }

               resultGeom = Geom.assembly(inputGeoms, spaceDim, options, results, this);
            }
         };
         task.run();
         geom = task.getGeomResult();
         task.addWarnings(this.feature);
         GeomBuildOptions results = task.getResults();
         String key;
         int dim;
         // Pair matrices are read only for the boundary dimension. A missing key gets a
         // placeholder with offset arrays {0} and empty entity lists, which createPairSelections
         // reads as zero pairs.
         if(this.feature.getBoolean("createpairs") && !geom.isEmpty()) {
            this.pairs = new int[sDim][][];

            for(dim = sDim - 1; dim < sDim; ++dim) {
               key = "pairs" + dim;
               if(results.contains(key)) {
                  this.pairs[dim] = results.getIntMatrix(key);
               } else {
                  this.pairs[dim] = new int[][]{new int[1], new int[0], new int[1], new int[0]};
               }
            }
         }

         // Output assoc ids come from the native results in both branches.
         this.buildOutputAssocIds(results);
      }

      return new Geom[]{geom};
   }

   private void addMessages(Geom[] geoms, Geom geom) {
      int sDim = this.geomSequence.getSDim();
      boolean isAssembly = this.feature.getString("action").equals("assembly");
      ArrayList<String> messages = new ArrayList<>();
      // Slot maxDim+1 counts the non-empty input objects whose highest dimension is maxDim, so
      // slot 0 stands for dimension -1.
      int[] countsByDim = new int[sDim + 2];

      for(int i = 0; i < geoms.length; ++i) {
         if(IntArrayUtil.sum(geoms[i].getEntityCounts()) > 0) {
            ++countsByDim[geoms[i].getMaxDim() + 1];
         }
      }

      StringBuilder countText = new StringBuilder();
      int dimCount = 0;
      int objectCount = 0;

      // Counts are appended from the highest dimension down, each after a # mark, and dimCount
      // records how many dimensions occur. Two solids and one surface in 3D give dimCount 2,
      // objectCount 3 and the X_and_Y template.
      for(int dim = sDim; dim >= -1; --dim) {
         if(countsByDim[dim + 1] > 0) {
            countText.append("#").append(GeomMessageUtil.entityCountText(sDim, dim, countsByDim[dim + 1]));
            ++dimCount;
            objectCount += countsByDim[dim + 1];
         }
      }

      String text;
      // A summary is written for more than one object, or for a single object in an assembly; the
      // templates cover one to five dimensions, as many as the sDim+2 slots allow.
      if(objectCount > 1 || objectCount == 1 && isAssembly) {
         text = isAssembly?"Formed_assembly_of_":"Formed_union_of_";
         switch(dimCount) {
         case 1:
            text = text + "X";
            break;
         case 2:
            text = text + "X_and_Y";
            break;
         case 3:
            text = text + "X_Y_and_Z";
            break;
         case 4:
            text = text + "X_Y_Z_and_U";
            break;
         case 5:
            text = text + "X_Y_Z_U_and_V";
            break;
         }

         messages.add(text + countText.toString());
      }

      // After clipping, an empty result from non-empty input is reported as an error that all
      // geometry lay at r<0; otherwise a warning says that part was removed. The name of
      // coordinate 0 is appended to either message.
      if(this.axisGeom != null) {
         if(geom.isEmpty() && geoms.length > 0) {
            text = this.feature.problem().uniquetag("error");
            GeomProblemFeature error = (GeomProblemFeature)this.feature.problem().create(text, "GeomError");
            error.set("message", "Entire_geometry_lies_in_the_region_r<0" + this.getCoordName(0));
         } else {
            text = this.feature.problem().uniquetag("warning");
            GeomProblemFeature warning = (GeomProblemFeature)this.feature.problem().create(text, "GeomWarning");
            warning.set("message", "Removed_the_part_of_the_geometry_that_lies_in_the_region_r<0" + this.getCoordName(0));
         }
      }

      boolean describeResult;
      // The last enabled non-selection feature always describes its result as the finalized
      // geometry; any other finalize feature adds a description only when more than one object was
      // joined.
      if(this.feature.isLastEnabledNonSel()) {
         describeResult = true;
         text = "Finalized_geometry_";
      } else {
         describeResult = objectCount > 1;
         text = isAssembly?"Assembly_":"Union_";
      }

      if(describeResult) {
         String[] lines = GeomMessageUtil.describeGeometry(text, geom, !isAssembly, false);

         for(int i = 0; i < lines.length; ++i) {
            messages.add(lines[i]);
         }
      }

      // Messages are set only when there is something to report.
      if(messages.size() > 0) {
         this.feature.setMessages(messages.toArray(new String[messages.size()]));
      }

   }

   @Override
   protected void afterExecute(Geom[] inputGeoms, Geom[] outputGeoms, ArrayList<String> objectTags) {
      this.addMessages(inputGeoms, outputGeoms[0]);
      // Without pairs an empty placeholder is still passed, so earlier pair selections are dropped
      // and model pairs lose their references to them.
      if(this.pairs != null) {
         int sDim = this.geomSequence.getSDim();
         this.createPairSelections(this.pairs[sDim - 1]);
      } else {
         this.createPairSelections(new int[][]{new int[1], new int[0], new int[1], new int[0]});
      }

   }

   /**
    * Rebuilds the _pcN_src and _pcN_dst output selections from pairData, whose rows 0 and 2 are
    * offset arrays into the source and destination entity lists in rows 1 and 3. Where
    * findMatchingPair matches an existing selection pair, its index is reused.
    */
   private void createPairSelections(int[][] pairData) {
      ArrayList selections = new ArrayList();
      int sDim = this.geomSequence.getSDim();
      int boundaryDim = sDim - 1;
      GeomObject object = this.feature.getGeom().get(0);
      IGeomOperation operation = this.feature.getOperation();
      HashMap srcEntities = new HashMap();
      HashMap dstEntities = new HashMap();
      int nextIndex = 1;
      Iterator iterator = this.feature.getOutputSelection().iterator();

      while(iterator.hasNext()) {
         GeomObjectSelectionFeature selection = (GeomObjectSelectionFeature)iterator.next();
         String tag = selection.tag();
         boolean isSource = tag.endsWith("_src");
         int pcIndex = tag.lastIndexOf("_pc");
         if(pcIndex >= 0) {
            // The index is the text between _pc and the four-character suffix, so a tag ending in
            // _pc3_src yields 3. Any tag not ending in _src counts as a destination.
            int index = Integer.parseInt(tag.substring(pcIndex + 3, tag.length() - 4));
            int[] entities = selection.entities(object.tag(), boundaryDim);
            if(isSource) {
               srcEntities.put(index, entities);
            } else {
               dstEntities.put(index, entities);
            }

            // New indices start after the largest existing one, and never below 1.
            nextIndex = Math.max(nextIndex, index + 1);
         }
      }

      HashMap matchedSrc = new HashMap();
      HashMap matchedDst = new HashMap();
      HashSet usedIndices = new HashSet();
      // The offset arrays hold one entry more than there are pairs, so the placeholder {0} gives
      // zero pairs.
      int pairCount = pairData[0].length - 1;
      RenderDraw draw = null;
      // Side measures are compared only above 1D, when pairs exist and imprint is off; the
      // AUTOMATIC render level is mapped to NORMAL.
      if(sDim > 1 && pairCount > 0 && this.feature.getString("imprint").equals("off")) {
         RenderLevel renderLevel = Preferences.getRenderLevel();
         if(renderLevel.equals(RenderLevel.AUTOMATIC)) {
            renderLevel = RenderLevel.NORMAL;
         }

         draw = object.getRenderDraw(renderLevel.level);
      }

      HashSet reusedIndices = new HashSet();

      for(int i = 0; i < pairCount; ++i) {
         // Pair i uses native entries offsets[i] up to offsets[i+1], shifted from zero-based to
         // one-based; offsets {0,2,3} give pair 0 the first two entries.
         int[] src = IntArrayUtil.addScalar(IntArrayUtil.subArray(pairData[1], pairData[0][i], pairData[0][i + 1]), 1);
         int[] dst = IntArrayUtil.addScalar(IntArrayUtil.subArray(pairData[3], pairData[2][i], pairData[2][i + 1]), 1);
         // Make the clearly smaller side the source
         if(draw != null && draw.measure(boundaryDim, src) * 1.05D < draw.measure(boundaryDim, dst)) {
            // The sides swap when the source measure times 1.05 is below the destination measure.
            // Measures 1.0 and 1.2 swap, so the source becomes the side measuring 1.2, while 1.0
            // and 1.04 stay as they are.
            int[] swap = src;
            src = dst;
            dst = swap;
         }

         // The first returned value is the index of a matching existing selection pair, or
         // negative when there is none. The maps and sets passed in are shared across all loop
         // iterations.
         int index = operation.findMatchingPair(src, dst, srcEntities, dstEntities, matchedSrc, matchedDst, reusedIndices, usedIndices)[0];
         // An unmatched pair takes the next free index, and both of its selections are created.
         if(index < 0) {
            index = nextIndex++;
            String newTag = this.geomSequence.getTag() + "_" + this.feature.getTag() + "_pc" + index;

            for(int side = 0; side < 2; ++side) {
               String selectionTag = newTag + (side == 0?"_src":"_dst");
               this.feature.getCreateObjectSelection(selectionTag);
            }
         } else {
            reusedIndices.add(index);
         }

         String baseTag = this.geomSequence.getTag() + "_" + this.feature.getTag() + "_pc" + index;

         for(int side = 0; side < 2; ++side) {
            String selectionTag = baseTag + (side == 0?"_src":"_dst");
            GeomObjectSelectionFeature selection = this.feature.getCreateObjectSelection(selectionTag);
            selections.add(selection);
            // Each selection is initialised at the boundary dimension and then given this pair's
            // entities on the single output object.
            selection.init(boundaryDim);
            selection.add(object.tag(), side == 0?src:dst);
         }
      }

      this.feature.updateOutputSelections(selections);
      HashSet keptSelections = new HashSet(selections);
      // Model pairs that belong to this sequence drop any auto selection not among those just
      // built. The loop ends by updating visibility flags and returning.
      iterator = this.feature.getModel().pair().iterator();

      while(true) {
         Pair pair;
         do {
            if(!iterator.hasNext()) {
               this.updateVisibilityFlags();
               return;
            }

            pair = (Pair)iterator.next();
         } while(pair.getParentModel().getGeom() != this.feature.getSequence());

         if(!keptSelections.contains(pair.getSourceAutoSelection())) {
            pair.setSourceAutoSelection(null);
         }

         if(!keptSelections.contains(pair.getDestAutoSelection())) {
            pair.setDestAutoSelection(null);
         }
      }
   }

   @Override
   public int[][] createOutputAssoc(Geom[] geoms, int[][] inputAssoc, List<GeomFeatureList> featureLists) {
      // Finalize always produces exactly one geometry and takes no feature lists.
      assert geoms.length == 1;
      assert featureLists.size() == 0;
      int[][] outputAssoc = this.buildOutputAssocIds(geoms);
      GeomManager manager = this.geomSequence.geomManagerNative().getGeomManagerNewVersion();
      // With clipping, one extra input assoc entry {feature id, 1} is appended after the real
      // inputs and stands for the limit region, which entered the compose as the last input.
      if(this.axisGeom != null) {
         int[][] extendedAssoc = new int[inputAssoc.length + 1][];
         int next = 0;

         for (int[] entry : inputAssoc) {
            extendedAssoc[next++] = entry;
         }

         extendedAssoc[next] = new int[]{this.feature.getId(), 1};
         manager.setAssoc(geoms, outputAssoc, extendedAssoc, 0);
      } else {
         manager.setAssoc(geoms, outputAssoc, inputAssoc, 0);
      }

      return outputAssoc;
   }

   @Override
   public boolean isSingleton() {
      return true;
   }

   @Override
   public int maxEDimFeatureSelections(IGeomOperation.SequenceInfo info) {
      return -1;
   }

   @Override
   public void updateVisibleFlag(GeomObjectSelectionFeature selection) {
      selection.setVisible(false);
   }

   @Override
   public String getSelShowProperty(GeomObjectSelectionFeature selection) {
      return null;
   }

   @Override
   public boolean isShowSelection(GeomObjectSelectionFeature selection) {
      return false;
   }

   @Override
   public boolean hasCGHData() {
      return false;
   }

   @Override
   protected boolean shouldWarnEmptyObjects() {
      return false;
   }

   @Override
   public GeometryOperation.KeepType getKeepInputObjectsType() {
      return GeometryOperation.KeepType.YES;
   }

   @Override
   public double getWorkEstimate() {
      // A union is weighted as twice the work of an assembly.
      return this.feature.getString("action").equals("union")?10.0D:5.0D;
   }

   @Override
   protected void onAssocRegistered(Geom[] inputGeoms, Geom[] outputGeoms, GeomManager manager, int[][] inputAssoc, int[][] outputAssoc) {
      this.assembleRenderCache(inputGeoms, outputGeoms, manager, inputAssoc, outputAssoc);
   }

   /**
    * Snapshot of the pairs and the limit region stored in the operation cache; it holds the same
    * array and geometry references as the fields.
    */
   static class OperationState {
      public int[][][] pairs = null;
      public Geom geom = null;

      public OperationState(int[][][] pairs, Geom geom) {
         this.pairs = pairs;
         this.geom = geom;
      }
   }
}
