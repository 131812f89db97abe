// Stand-in for the Zentaria host's evaluation context in which a property's value is evaluated.
package com.zentaria.nativeutil.properties;

public class EvalContext {
}
