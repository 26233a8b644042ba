/*
 * Models a knowledge-space function as a node-backed tree: each function owns a list of
 * sub-functions and a map from its implementation risks to their procedures. Both collections
 * start empty, and callers fill them through the getters, which return the collections themselves.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.workflow.deduction.domain.AbstractModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Procedures;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.Potentiality;

public class Function extends AbstractModel<GJaxbNode> {

    private final List<Function> subFunctions = new ArrayList<>();
    /**
     * LinkedHashMap keeps the potentialities in the order they were put, so iterating them gives a
     * repeatable order.
     */
    private final Map<Potentiality, Procedures> implementationPotentialities = new LinkedHashMap<>();

    public Function(GJaxbNode node) {
        super(node);
    }

    public List<Function> getSubFunctions() {
        return subFunctions;
    }

    /**
     * This function, then its sub-functions depth first.
     */
    public List<Function> getAllFunctionsRecursively() {
        // Pre-order traversal: for f1 with sub-functions f11 and f12 this returns f1, f11, f12; a
        // cycle among sub-functions would recurse without end.
        List<Function> functions = new ArrayList<>();
        functions.add(this);
        for (Function subFunction : subFunctions) {
            functions.addAll(subFunction.getAllFunctionsRecursively());
        }
        return functions;
    }

    /**
     * The risks of implementing this function, each with the procedures against it.
     */
    public Map<Potentiality, Procedures> getImplementationPotentialities() {
        return implementationPotentialities;
    }
}
