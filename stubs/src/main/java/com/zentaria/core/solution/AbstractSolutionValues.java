// Stand-in for the Zentaria host's base of the value lists (solution numbers or times) of a referred solution.
package com.zentaria.core.solution;

public abstract class AbstractSolutionValues {
    protected AbstractSolutionValues(boolean forTime) {
    }

    /** The names of the referred solution's solutions, or null. */
    protected abstract String[] getSolutionNames();
}
