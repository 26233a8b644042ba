/*
 * Holds a deduction result as two final fields: the chosen solutions, one per problem, and the
 * potentialities-management setting that selects risk procedures. The constructor stores the list
 * reference as given, so later changes to that list show through getSolutions.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative;

import java.util.List;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbSimplePotentialitiesManagement;

/**
 * One solution per problem, with the risk procedures selected for their potentialities.
 */
public class Plan {

    private final List<Solution> solutions;
    private final GJaxbSimplePotentialitiesManagement simplePotentialitiesManagement;

    public Plan(List<Solution> solutions, GJaxbSimplePotentialitiesManagement simplePotentialitiesManagement) {
        this.solutions = solutions;
        this.simplePotentialitiesManagement = simplePotentialitiesManagement;
    }

    public List<Solution> getSolutions() {
        return solutions;
    }

    public GJaxbSimplePotentialitiesManagement getSimplePotentialitiesManagement() {
        return simplePotentialitiesManagement;
    }
}
