/*
 * Pairs a problem with the main function chosen for its objective; Plan keeps one per problem, and
 * that function's sub-functions and risks are reached from it.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative;

import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.Function;

/**
 * A function that satisfies the objective of a problem.
 */
public class Solution {

    private final Problem problem;
    private final Function mainFunction;

    public Solution(Problem problem, Function mainFunction) {
        this.problem = problem;
        this.mainFunction = mainFunction;
    }

    public Problem getProblem() {
        return problem;
    }

    public Function getMainFunction() {
        return mainFunction;
    }
}
