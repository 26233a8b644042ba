/*
 * Wraps a node as a risk and links it to the objective it prevents. The constructor takes only the
 * node, so that link stays null until setPreventedObjective is called.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.objective;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.workflow.deduction.domain.AbstractModel;

/**
 * A risk of implementing a function, which prevents an objective.
 */
public class Potentiality extends AbstractModel<GJaxbNode> {

    private Objective preventedObjective;

    public Potentiality(GJaxbNode node) {
        super(node);
    }

    public Objective getPreventedObjective() {
        return preventedObjective;
    }

    public void setPreventedObjective(Objective preventedObjective) {
        this.preventedObjective = preventedObjective;
    }
}
