// Stand-in for the Zentaria host's evaluation context of an expression array property.
package com.zentaria.nativeutil.properties;

public class EvaluationContext {
}
