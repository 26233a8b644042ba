/*
 * Turns one knowledge space into linked domain models. A first pass over the nodes builds a model
 * per known node type, indexed by id. A second pass over the edges links them: satisfies edges
 * give each objective its functions with a pertinence, and other edges add sub-functions,
 * potentialities, prevented objectives and preventive or corrective procedures. Because all nodes
 * are indexed before any edge is read, edge order relative to nodes does not matter.
 */
package fr.belmerix.gind.workflow.deduction.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Pertinence;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Procedures;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.CorrectiveProcedure;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.Objective;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.Potentiality;

/**
 * The domain of one knowledge space: one instance per node, linked by its edges.
 */
public class UsecaseModelManager {

    private final String collaborationName;
    private final String knowledgeSpaceName;
    private final GJaxbNode project;
    /**
     * Node order is kept. A repeated id replaces the earlier model, but the objectives list keeps
     * both.
     */
    private final Map<String, AbstractModel<?>> modelsById = new LinkedHashMap<>();
    private final List<Objective> objectives = new ArrayList<>();
    /**
     * Every objective gets an entry, possibly empty, so lookups for this manager's objectives are
     * never null.
     */
    private final Map<Objective, Map<Function, Pertinence>> functionsByObjective = new HashMap<>();
    /**
     * There is one Procedures per potentiality, shared by the potentiality edges and the
     * preventive and corrective edges, whichever of them comes first.
     */
    private final Map<Potentiality, Procedures> proceduresByPotentiality = new HashMap<>();

    public UsecaseModelManager(String collaborationName, String knowledgeSpaceName, GJaxbNode project,
            GJaxbGenericModel knowledgeSpace) {
        this.collaborationName = collaborationName;
        this.knowledgeSpaceName = knowledgeSpaceName;
        this.project = project;
        for (GJaxbNode node : knowledgeSpace.getNode()) {
            // Node types other than these four are skipped; a null type makes the switch throw
            // NullPointerException.
            switch (node.getType()) {
            case "objective" -> {
                Objective objective = new Objective(node);
                objectives.add(objective);
                functionsByObjective.put(objective, new LinkedHashMap<>());
                modelsById.put(node.getId(), objective);
            }
            case "function" -> modelsById.put(node.getId(), new Function(node));
            case "potentiality" -> modelsById.put(node.getId(), new Potentiality(node));
            case "correctiveProcedure" -> modelsById.put(node.getId(), new CorrectiveProcedure(node));
            default -> {
            }
            }
        }
        for (GJaxbEdge edge : knowledgeSpace.getEdge()) {
            // Source and target are null for ids not indexed above. The casts below need the node
            // types the edge type expects, or they throw ClassCastException.
            AbstractModel<?> source = modelsById.get(edge.getSource());
            AbstractModel<?> target = modelsById.get(edge.getTarget());
            switch (edge.getType()) {
            case "satisfies" -> {
                GJaxbProperty pertinence = GenericModelHelper.findProperty("pertinence", edge.getProperty());
                // Pertinence defaults to 0 when the property is absent. A value such as "3" gives
                // Pertinence(3), while a non-numeric value makes parseInt throw
                // NumberFormatException.
                functionsByObjective.get(target).put((Function) source,
                        new Pertinence(pertinence == null ? 0 : Integer.parseInt(pertinence.getValue())));
            }
            case "subFunction" -> ((Function) source).getSubFunctions().add((Function) target);
            // The shared Procedures is stored, so preventive and corrective edges read before or
            // after this one fill the same object.
            case "potentiality" -> ((Function) source).getImplementationPotentialities().put((Potentiality) target,
                    procedures((Potentiality) target));
            case "prevents" -> ((Potentiality) source).setPreventedObjective((Objective) target);
            case "preventiveFunction" -> procedures((Potentiality) source).getPreventivesFunctions().add((Function) target);
            case "correctiveProcedure" -> procedures((Potentiality) source).getCorrectivesProcedures()
                    .add((CorrectiveProcedure) target);
            default -> {
            }
            }
        }
    }

    /**
     * Creates the potentiality's Procedures with empty preventive and corrective lists on first
     * use.
     */
    private Procedures procedures(Potentiality potentiality) {
        return proceduresByPotentiality.computeIfAbsent(potentiality,
                p -> new Procedures(p, new ArrayList<>(), new ArrayList<>()));
    }

    public String getCollaborationName() {
        return collaborationName;
    }

    public String getKnowledgeSpaceName() {
        return knowledgeSpaceName;
    }

    public GJaxbNode getProject() {
        return project;
    }

    public List<Objective> getObjectives() {
        return objectives;
    }

    /**
     * The objective of that id, or null.
     */
    public Objective findObjective(String id) {
        // Returns null for an unknown id or for an id that belongs to a non-objective node.
        return modelsById.get(id) instanceof Objective objective ? objective : null;
    }

    /**
     * The functions that satisfy the objective, each with its pertinence, in the order of the edges.
     */
    public Map<Function, Pertinence> findFunctionsSatisfying(Objective objective) {
        // Returns null for an objective not built by this manager.
        return functionsByObjective.get(objective);
    }

    /**
     * Drops the repeated instances of the list, the first kept.
     */
    public static <T> void deleteDuplicateInstances(List<T> list) {
        // Keeps the first of each set of equal elements, compared by equals and hashCode; for
        // example, [a, b, a, c, b] becomes [a, b, c]. The list must be modifiable.
        Set<T> seen = new HashSet<>();
        list.removeIf(element -> !seen.add(element));
    }
}
