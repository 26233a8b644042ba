/*
 * solve keeps the tasks in the order they were collected and renders them as one linear sequence;
 * it does not read the precedences.
 */
package fr.belmerix.gind.workflow.deduction;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Plan;

/**
 * Orders the tasks as they are collected.
 */
public class RioDefaultPlanner extends AbstractPlanner {

    public RioDefaultPlanner(Plan plan) {
        super(plan);
    }

    @Override
    public GJaxbGenericModel solve() {
        return createProcess(tasks);
    }
}
