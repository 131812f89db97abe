// Stand-in for the Zentaria host's list of property checks: a value is valid when every check accepts it.
package com.zentaria.nativeutil.properties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CheckList extends PropCheck {
    private final List<PropCheck> checks = new ArrayList<>();

    public CheckList() {
    }

    public CheckList(PropCheck... checks) {
        for (PropCheck c : checks) {
            add(c);
        }
    }

    public void add(PropCheck check) {
        if (check != null) {
            checks.add(check);
        }
    }

    public PropCheck[] getChecks() {
        return checks.toArray(new PropCheck[0]);
    }

    @Override
    public boolean isValid(String value) {
        return checks.stream().allMatch(c -> c.isValid(value));
    }

    @Override
    public boolean isValid(String[] values) {
        return checks.stream().allMatch(c -> c.isValid(values));
    }

    @Override
    public boolean isValid(double value) {
        return checks.stream().allMatch(c -> c.isValid(value));
    }

    @Override
    boolean isValidSingle(double value) {
        return checks.stream().allMatch(c -> c.isValidSingle(value));
    }

    @Override
    boolean isValidMatrix(String[][] value) {
        return checks.stream().allMatch(c -> c.isValidMatrix(value));
    }

    @Override
    public String[] describeValid() {
        List<String> d = new ArrayList<>();
        for (PropCheck c : checks) {
            d.addAll(Arrays.asList(c.describeValid()));
        }
        return d.toArray(new String[0]);
    }

    /** The allowed values of the first check in the list that has a list of them. */
    @Override
    public String[] getAllowedValues() {
        for (PropCheck c : checks) {
            if (c.getAllowedValues() != null) {
                return c.getAllowedValues();
            }
        }
        return null;
    }

    @Override
    public void setAllowedValuesDependProps(String[] props) {
        super.setAllowedValuesDependProps(props);
        for (PropCheck c : checks) {
            c.setAllowedValuesDependProps(props);
        }
    }

    @Override
    UnitCheck unitCheck() {
        for (PropCheck c : checks) {
            if (c.unitCheck() != null) {
                return c.unitCheck();
            }
        }
        return null;
    }
}
