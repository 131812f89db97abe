/*
 * Offers a two-choice property, active or specified document, whose allowed values and
 * descriptions shrink to just the active entry once the operation's feature is initialized and its
 * document string is empty. The full pair stays available through getAllPossibleAllowedValues,
 * which bypasses that narrowing.
 */
package com.zentaria.geommesh.geomimport;

import com.zentaria.geommesh.geom.GeometryOperation;
import com.zentaria.nativeutil.properties.PropChoices;

public class DocumentOptions extends PropChoices {
  private GeometryOperation operation;

  public DocumentOptions(GeometryOperation operation) {
    super(new String[] {"active", "specified"}, new String[] {"Active_document", "Specified_document"});
    this.operation = operation;
    // The overrides below read the document property, so it is registered as the property the
    // allowed values depend on.
    setAllowedValuesDependProps(new String[] {"document"});
  }
  
  /**
   * False while the feature is null or still initializing, and in that case both overrides fall
   * back to the full lists.
   */
  private boolean isFeatureReady() {
    return operation.getFeature() != null && !operation.getFeature().isInitializing();
  }

  public String[] getAllPossibleAllowedValues() {
    return super.getAllowedValues();
  }
  
  @Override
  public String[] getAllowedValues() {
    if(isFeatureReady() && operation.getFeature().getString("document").isEmpty())
      return new String[] {"active"};
    
    return super.getAllowedValues();
  }

  @Override
  public String[] getDescriptions() {
    if(isFeatureReady() && operation.getFeature().getString("document").isEmpty())
      return new String[] {"Active_document"};

    return super.getDescriptions();
  }
}
