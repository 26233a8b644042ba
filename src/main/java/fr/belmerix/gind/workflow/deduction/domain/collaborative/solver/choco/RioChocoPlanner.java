/*
 * Turns the inherited task list and index-pair precedences into a Choco constraint model, reads
 * one ordering back from the solver and hands it to createProcess.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.solver.choco;

import java.util.Arrays;

import org.chocosolver.solver.Model;
import org.chocosolver.solver.Solution;
import org.chocosolver.solver.variables.IntVar;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.workflow.deduction.AbstractPlanner;
import fr.belmerix.gind.workflow.deduction.domain.AbstractModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Plan;

/**
 * Orders the tasks with Choco: one position per task, all different, each precedence kept.
 */
public class RioChocoPlanner extends AbstractPlanner {

    public RioChocoPlanner(Plan plan) {
        super(plan);
    }

    /**
     * The process of the first solution found, or null when the precedences allow none.
     */
    @Override
    public GJaxbGenericModel solve() {
        int n = tasks.size();
        Model model = new Model("plan");
        // Each task gets a position in 0..n-1; with allDifferent the n positions form a
        // permutation, so every slot of orderedTasks is filled exactly once.
        IntVar[] positions = model.intVarArray("position", n, 0, n - 1);
        model.allDifferent(positions).post();
        for (int[] precedence : precedences) {
            // A precedence holds two task indices, earlier first: for {2, 3}, task 2 must sit
            // strictly before task 3.
            model.arithm(positions[precedence[0]], "<", positions[precedence[1]]).post();
        }
        Solution solution = model.getSolver().findSolution();
        if (solution == null) {
            return null;
        }
        AbstractModel<?>[] orderedTasks = new AbstractModel<?>[n];
        for (int i = 0; i < n; i++) {
            // Inverts the assignment: if task 0 is given position 2, it goes into slot 2 of the
            // ordered list.
            orderedTasks[solution.getIntVal(positions[i])] = tasks.get(i);
        }
        return createProcess(Arrays.asList(orderedTasks));
    }
}
