/*
 * Wraps a knowledge-space node as an objective, adding no state beyond what AbstractModel keeps.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.objective;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.workflow.deduction.domain.AbstractModel;

public class Objective extends AbstractModel<GJaxbNode> {

    public Objective(GJaxbNode node) {
        super(node);
    }
}
