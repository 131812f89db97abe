/*
 * One operation class serves the If, ElseIf and EndIf features of a geometry sequence, telling
 * them apart with GeomOperationID.ID.fromId on its id. It registers hidden internal properties: an
 * "active" flag on all but EndIf, a condition expression on If and ElseIf, a "branches" reference
 * array on If and an "if" back-reference on every variant. It builds no geometry; instead its
 * rebuild hooks report changed extra input from the active state and from the status of the
 * branches listed on the referenced If. The reset hooks copy the "active" flag and, for an If with
 * an Import before its matching EndIf, create a new EndIf in the target list.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.FEATURE_STATUS;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.ReferenceArrayProperty;
import com.zentaria.model.operations.ReferenceProperty;
import com.zentaria.model.properties.GeomFeatureReferenceCheck;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.SideEffect;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GeomIf extends GeometryOperation {
   public GeomIf(String id) {
      super(id);
   }

   public PropSet createPropSet(IGeomOperation.SequenceInfo info) {
      PropSet propSet = super.createPropSet(info);
      GeomOperationID.ID id = GeomOperationID.ID.fromId(this.getID());
      if (id != GeomOperationID.ID.ENDIF) {
         // "active" starts true only for If; ElseIf and other non-EndIf ids start false.
         BooleanProp activeProp = new BooleanProp("active", "Active", id == GeomOperationID.ID.IF);
         activeProp.annotate().internal().hidden();
         propSet.registerProp(activeProp);
      }

      if (id == GeomOperationID.ID.IF || id == GeomOperationID.ID.ELSEIF) {
         propSet.setCurrentGroupDescription("Condition");
         DoubleProp conditionProp = new DoubleProp("condition", "Condition", 1.0D);
         conditionProp.annotate().conditionExpression();
         propSet.registerProp(conditionProp);
         // Editing the condition refreshes the feature's status through the extra-input path that
         // hasExtraInput enables.
         conditionProp.addSideEffect(new SideEffect() {
            public void activate(Property property) {
               GeomIf.this.feature.updateStatusDueToExtraInput();
            }
         });
      }

      // The list stays null when no feature is attached, and both reference checks below receive
      // it.
      GeomFeatureList featureList = this.feature == null ? null : this.geomSequence.feature();
      if (id == GeomOperationID.ID.IF) {
         ReferenceArrayProperty branchesProp = new ReferenceArrayProperty("branches", "Branches", new FeatureArrayPropCheck(this.feature, featureList));
         branchesProp.annotate().internal().hidden();
         propSet.registerProp(branchesProp);
      }

      // Every variant, EndIf included, gets the "if" reference; usesImportedCache and
      // createResetPost follow it to link an EndIf with its If.
      ReferenceProperty ifProp = new ReferenceProperty("if", "If", new GeomFeatureReferenceCheck(this.feature, featureList, "A reference to an If feature", null, new String[0]));
      ifProp.annotate().internal().hidden();
      propSet.registerProp(ifProp);
      return propSet;
   }

   @Override
   protected Geom[] collectInputGeoms(ArrayList<String> inputTags, ArrayList<Integer> inputDims, ArrayList<int[]> inputEntities) throws FlException {
      // Empty arrays are returned rather than null.
      return new Geom[0];
   }

   protected Geom[] doExecute(Geom[] geoms, ArrayList<String> inputTags, ArrayList<Integer> inputDims, ArrayList<String> outputTags) {
      return new Geom[0];
   }

   public int[][] createOutputAssoc(Geom[] geoms, int[][] inputAssoc, List<GeomFeatureList> featureLists) {
      return new int[0][];
   }

   public int maxEDimFeatureSelections(IGeomOperation.SequenceInfo info) {
      return -1;
   }

   public boolean hasCGHData() {
      return false;
   }

   public boolean hasExtraInput() {
      return true;
   }

   public boolean willSwitchActiveState(boolean strict) {
      // EndIf uses the base rule, since it has no "active" flag; If and ElseIf use
      // switchesActiveState on their feature.
      return GeomOperationID.ID.fromId(this.getID()) == GeomOperationID.ID.ENDIF ? super.willSwitchActiveState(strict) : switchesActiveState(this.feature, strict);
   }

   public boolean extraInputHasChanged() {
      // An EndIf reports changed input whenever usesImportedCache holds, even if its active state
      // will not switch.
      if (GeomOperationID.ID.fromId(this.getID()) == GeomOperationID.ID.ENDIF && this.usesImportedCache()) {
         return true;
      } else {
         return this.willSwitchActiveState();
      }
   }

   // True if this feature or any branch of the referenced If is in error, or a branch is edited or needs rebuild
   private boolean usesImportedCache() {
      // The feature's own error counts only when the referenced If exists and has "branches";
      // without them the result is false even if this feature is in error.
      boolean anyBranchChanged = false;
      boolean hasError = this.feature.getStatus() == FEATURE_STATUS.ERROR;
      GeomFeature ifFeature = (GeomFeature)this.feature.getPropertyReference("if");
      if (ifFeature != null && ifFeature.hasProperty("branches")) {
         List branches = ifFeature.getReferenceArray("branches");
         Iterator iterator = branches.iterator();

         while(iterator.hasNext()) {
            GeomFeature branch = (GeomFeature)iterator.next();
            // EDITED or NEEDS_REBUILD marks a change, ERROR marks an error, and any other status
            // is ignored; for example, branches in states EDITED and ERROR set both flags.
            if (branch.getStatus() != FEATURE_STATUS.EDITED && branch.getStatus() != FEATURE_STATUS.NEEDS_REBUILD) {
               if (branch.getStatus() == FEATURE_STATUS.ERROR) {
                  hasError = true;
               }
            } else {
               anyBranchChanged = true;
            }
         }

         if (anyBranchChanged || hasError) {
            return true;
         }
      }

      return false;
   }

   public GeometryOperation.KeepType getKeepInputObjectsType() {
      return GeometryOperation.KeepType.YES;
   }

   public boolean neverHasOutputObjects() {
      return true;
   }

   public boolean isBuiltVariant() {
      // A feature that needs rebuilding counts as built for If and ElseIf always, and for EndIf
      // only when it is off the active branch; everything else goes to the base rule.
      if (this.feature.getStatus() == FEATURE_STATUS.NEEDS_REBUILD && (GeomOperationID.ID.fromId(this.getID()) != GeomOperationID.ID.ENDIF || !this.feature.isOnActiveBranch())) {
         return true;
      } else {
         return super.isBuiltVariant();
      }
   }

   public boolean isIfOperation() {
      return true;
   }

   public boolean isProgramming() {
      return true;
   }

   public FEATURE_STATUS getDisplayStatus() {
      FEATURE_STATUS buildStatus = this.feature.getBuildStatus();
      // A build error overrides the stored status; otherwise the stored status is shown.
      return buildStatus == FEATURE_STATUS.ERROR ? FEATURE_STATUS.ERROR : this.feature.getStatus();
   }

   public void createResetPre(GeomFeature target) {
      // Copies the "active" flag into the reset target; EndIf is skipped because it never
      // registers that property.
      if (GeomOperationID.ID.fromId(this.getID()) != GeomOperationID.ID.ENDIF) {
         target.setWithoutLogging("active", this.feature.getBoolean("active"));
      }

   }

   public void createResetPost(GeomFeature target) {
      // Only If does the post step, since only it can own an EndIf to copy.
      if (GeomOperationID.ID.fromId(this.getID()) == GeomOperationID.ID.IF) {
         GeomFeatureList featureList = (GeomFeatureList)this.feature.getContainer();
         GeomFeature endIf = null;
         boolean hasImport = false;

         // Look for the matching EndIf, noting any Import in between
         for(int i = featureList.index(this.feature.tag()) + 1; i < featureList.size(); ++i) {
            GeomFeature current = (GeomFeature)featureList.get(i);
            String operationId = current.getOperation().getTrueOperationId();
            if (operationId.equals("Import")) {
               hasImport = true;
            }

            if (operationId.equals("EndIf") && current.getPropertyReference("if") == this.feature) {
               endIf = current;
               break;
            }
         }

         // The new EndIf is placed after the old EndIf's tag in the target's list, then the old
         // EndIf runs both createReset passes on it, true first and then false.
         if (endIf != null && hasImport) {
            GeomFeatureList targetList = (GeomFeatureList)target.getContainer();
            GeomFeature newEndIf = targetList.createAfter(endIf.tag(), "EndIf", this.feature.tag());
            endIf.createReset(newEndIf, true);
            endIf.createReset(newEndIf, false);
         }
      }

   }
}
