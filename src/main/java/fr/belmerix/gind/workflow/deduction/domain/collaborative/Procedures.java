/*
 * Groups the two kinds of answer to a single potentiality: preventive functions and corrective
 * procedures. Function's map keys each potentiality to one such instance. The constructor stores
 * both list references rather than copying them, so a caller that adds to a list after
 * construction changes what the getters return.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative;

import java.util.List;

import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.CorrectiveProcedure;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.Potentiality;

/**
 * The preventive functions and corrective procedures against one potentiality.
 */
public class Procedures {

    private final Potentiality potentiality;
    private final List<Function> preventivesFunctions;
    private final List<CorrectiveProcedure> correctivesProcedures;

    public Procedures(Potentiality potentiality, List<Function> preventivesFunctions,
            List<CorrectiveProcedure> correctivesProcedures) {
        this.potentiality = potentiality;
        this.preventivesFunctions = preventivesFunctions;
        this.correctivesProcedures = correctivesProcedures;
    }

    public List<Function> getPreventivesFunctions() {
        return preventivesFunctions;
    }

    public List<CorrectiveProcedure> getCorrectivesProcedures() {
        return correctivesProcedures;
    }
}
