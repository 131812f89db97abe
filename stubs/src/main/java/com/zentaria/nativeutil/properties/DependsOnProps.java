// Stand-in for the Zentaria host's dependency check: accepts every value; it names the properties the allowed values depend on.
package com.zentaria.nativeutil.properties;

public class DependsOnProps extends PropCheck {
}
