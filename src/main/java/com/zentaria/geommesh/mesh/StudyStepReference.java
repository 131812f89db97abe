/*
 * Checks a mesh feature property that must refer to a study step, written as "studyTag/stepTag",
 * and offers as choices only steps that contribute physics and are not one of the excluded step
 * types. Allowed values and descriptions come from the same ordered scan over every study and its
 * steps, so entries at the same index describe the same step. When the referenced step is removed,
 * the property is reset to the tag given at construction.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.analysis.IAnalysisOperation;
import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.Model;
import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.PrimitiveModelEntity;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.dbimodel.Study;
import com.zentaria.model.dbimodel.StudyFeature;
import com.zentaria.model.operations.ReferencePropCheck;
import com.zentaria.util.exceptions.UnknownEntityException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class StudyStepReference extends ReferencePropCheck {
   private final Model model;
   // Study step types that cannot be referenced
   private static final String[] studyTypes = new String[]{"MaterialSweep", "FunctionSweep", "Parametric", "DesignofExperiments", "StudyReference", "CombineSolution", "Optimization", "ParameterEstimation"};
   /**
    * Value written back into the property by handleRemove.
    */
   private final String tag;

   public StudyStepReference(Model model, MeshFeature feature, String tag) {
      super(feature, (String)null);
      this.model = model;
      this.tag = tag;
   }

   /**
    * Exactly two parts are required, so "std1/stat" is looked up while "std1" or "a/b/c" throws; a
    * step that is not a physics step also throws.
    */
   public ModelEntity resolveEntity(String reference) {
      String[] parts = reference.split("/");
      if (parts.length == 2) {
         if (this.isPhysicsStudyStep(this.model.study(parts[0]).feature(parts[1]))) {
            return this.model.study(parts[0]).feature(parts[1]);
         } else {
            throw new UnknownEntityException("Unresolved_reference_X#" + reference);
         }
      } else {
         throw new UnknownEntityException("Unresolved_reference_X#" + reference);
      }
   }

   private boolean isPhysicsStudyStep(StudyFeature feature) {
      // The excluded-type test runs first, so contributesPhysics is only asked of other types, and
      // their operation must implement IAnalysisOperation for the cast to succeed.
      return !Arrays.asList(studyTypes).contains(feature.type()) && ((IAnalysisOperation)feature.getOperation()).contributesPhysics();
   }

   private List<StudyFeature> listPhysicsSteps() {
      List<StudyFeature> steps = new ArrayList<>();
      Iterator studies = this.model.study().iterator();

      while(studies.hasNext()) {
         Study study = (Study)studies.next();
         Iterator features = study.feature().iterator();

         while(features.hasNext()) {
            PropFeature feature = (PropFeature)features.next();
            if (this.isPhysicsStudyStep((StudyFeature)feature)) {
               steps.add((StudyFeature)feature);
            }
         }
      }

      return steps;
   }

   @Override
   public String[] getAllowedValues() {
      List steps = this.listPhysicsSteps();
      String[] values = new String[steps.size()];
      int index = 0;

      StudyFeature step;
      // The reference is stored in the loop's update clause, after the step has been read in the
      // body.
      for(Iterator it = steps.iterator(); it.hasNext(); values[index++] = stepReference(step)) {
         step = (StudyFeature)it.next();
      }

      return values;
   }

   public String[] getDescriptions() {
      List steps = this.listPhysicsSteps();
      String[] descriptions = new String[steps.size()];
      int index = 0;

      StudyFeature step;
      // Each description is prefixed with "#" and lines up by index with getAllowedValues.
      for(Iterator it = steps.iterator(); it.hasNext(); descriptions[index++] = "#" + describeStep(step)) {
         step = (StudyFeature)it.next();
      }

      return descriptions;
   }

   public String[] describeValid() {
      return new String[]{"A_reference_to_a_study_step"};
   }

   public void handleRemove(PropFeature feature, String property) {
      feature.set(property, this.tag);
   }

   public boolean includeSequenceInTag() {
      return true;
   }

   public static String stepReference(StudyFeature feature) {
      return getStudy(feature).getTag() + "/" + feature.tag();
   }

   private static PrimitiveModelEntity getStudy(StudyFeature feature) {
      // The study is two container levels above the step.
      return feature.getContainer().getContainer();
   }

   public static String describeStep(StudyFeature feature) {
      return getStudy(feature).getDisplayString() + ": " + feature.getDisplayString();
   }
}
