// Stand-in for the Zentaria host's chain of property checks: a value is valid when every check in the chain accepts it.
package com.zentaria.nativeutil.properties;

public class CheckChain extends CheckList {
    public CheckChain() {
    }

    public CheckChain(PropCheck... checks) {
        super(checks);
    }
}
