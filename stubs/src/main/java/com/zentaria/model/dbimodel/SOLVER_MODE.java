// Stand-in for the Zentaria host's modes of a solver sequence.
package com.zentaria.model.dbimodel;

public enum SOLVER_MODE {
    IDLE, RUNNING
}
