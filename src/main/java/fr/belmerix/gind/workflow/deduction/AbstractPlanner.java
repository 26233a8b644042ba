/*
 * Turns a plan into ordering data for a process. The constructor walks each solution's main
 * function and the functions it yields, collecting tasks by index without duplicates, along with
 * precedence pairs. Selected preventive functions are placed before their function, and selected
 * corrective procedures after it. Consecutive functions are chained, even across solutions.
 * Subclasses implement solve to pick an order, then call createProcess to render it as a linear
 * chain of task nodes.
 */
package fr.belmerix.gind.workflow.deduction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbSimplePotentialitiesManagement;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.workflow.deduction.domain.AbstractModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Plan;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Procedures;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Solution;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.CorrectiveProcedure;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.Potentiality;

/**
 * Turns a plan into a process graph. The tasks are the functions of each solution in order, each
 * preceded by the preventive functions and followed by the corrective procedures that the plan
 * selects for its potentialities; a task stands once.
 */
public abstract class AbstractPlanner {

    public enum PlanningType {
        Default, Choco
    }

    protected final Plan plan;
    /**
     * A task appears once, checked with equals, and keeps its index because tasks are only
     * appended.
     */
    protected final List<AbstractModel<?>> tasks = new ArrayList<>();
    /** Pairs of task indexes: the first must come before the second. */
    protected final List<int[]> precedences = new ArrayList<>();

    protected AbstractPlanner(Plan plan) {
        this.plan = plan;
        // Carried across all solutions, so the last function of one solution precedes the first
        // function of the next.
        Function previous = null;
        for (Solution solution : plan.getSolutions()) {
            for (Function function : solution.getMainFunction().getAllFunctionsRecursively()) {
                List<CorrectiveProcedure> correctives = new ArrayList<>();
                // A plan selection matches a potentiality by id, not by object; only the selected
                // preventives and correctives are used.
                for (Map.Entry<Potentiality, Procedures> entry : function.getImplementationPotentialities().entrySet()) {
                    for (GJaxbSimplePotentialitiesManagement.Potentiality selection : plan
                            .getSimplePotentialitiesManagement().getPotentiality()) {
                        if (selection.getPotentialityId().equals(entry.getKey().getId())) {
                            for (Function preventive : entry.getValue().getPreventivesFunctions()) {
                                if (selection.getPreventivesFunctionsSelected().stream()
                                        .anyMatch(selected -> selected.getFunctionId().equals(preventive.getId()))) {
                                    // precede adds the preventive before the function, so a
                                    // preventive seen first gets the lower task index.
                                    precede(preventive, function);
                                }
                            }
                            for (CorrectiveProcedure corrective : entry.getValue().getCorrectivesProcedures()) {
                                if (selection.getCorrectivesProceduresSelected().stream()
                                        .anyMatch(selected -> selected.getProcedureId().equals(corrective.getId()))) {
                                    // Correctives are only gathered here; they are added after the
                                    // function so that they follow it in the tasks list.
                                    correctives.add(corrective);
                                }
                            }
                        }
                    }
                }
                if (previous != null) {
                    precede(previous, function);
                }
                // Adds the function here when no preceding link has added it already.
                addTask(function);
                for (CorrectiveProcedure corrective : correctives) {
                    precede(function, corrective);
                }
                previous = function;
            }
        }
    }

    public abstract GJaxbGenericModel solve() throws Exception;

    private int addTask(AbstractModel<?> task) {
        if (!tasks.contains(task)) {
            tasks.add(task);
        }
        // For a task that is already present, indexOf gives its existing index.
        return tasks.indexOf(task);
    }

    private void precede(AbstractModel<?> before, AbstractModel<?> after) {
        // Operands are evaluated left to right, so the earlier task is added first. For example,
        // with no tasks, precede(P, F) gives P index 0, F index 1 and the pair {0, 1}.
        precedences.add(new int[] { addTask(before), addTask(after) });
    }

    /**
     * One task node per model, linked in order by sequence flows.
     */
    protected GJaxbGenericModel createProcess(List<AbstractModel<?>> orderedTasks) {
        GJaxbGenericModel process = new GJaxbGenericModel();
        for (AbstractModel<?> task : orderedTasks) {
            GJaxbNode node = new GJaxbNode();
            node.setId(task.getId());
            node.setType("task");
            node.setName(task.getName());
            // The first node gets no incoming edge, and each later node is linked from the
            // previous one, so three tasks give two sequence flows.
            if (!process.getNode().isEmpty()) {
                GJaxbEdge edge = new GJaxbEdge();
                edge.setType("sequenceFlow");
                edge.setSource(process.getNode().get(process.getNode().size() - 1).getId());
                edge.setTarget(node.getId());
                process.getEdge().add(edge);
            }
            process.getNode().add(node);
        }
        return process;
    }
}
