/*
 * Wraps a knowledge-space node as a corrective procedure; the nested enum names the two kinds
 * PREVENTIVE and CORRECTIVE and holds no state.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.objective;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.workflow.deduction.domain.AbstractModel;

public class CorrectiveProcedure extends AbstractModel<GJaxbNode> {

    public enum ProcedureType {
        PREVENTIVE, CORRECTIVE
    }

    public CorrectiveProcedure(GJaxbNode node) {
        super(node);
    }
}
