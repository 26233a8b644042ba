/*
 * Wraps one objective as a problem to solve; Solution points back to it to say which objective its
 * function satisfies.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative;

import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.Objective;

/**
 * An objective to satisfy.
 */
public class Problem {

    private final Objective objective;

    public Problem(Objective objective) {
        this.objective = objective;
    }

    public Objective getObjective() {
        return objective;
    }
}
