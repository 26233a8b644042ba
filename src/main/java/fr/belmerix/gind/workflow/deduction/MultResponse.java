/*
 * Holds one deduction Solution with the generic model given beside it; both are set once by the
 * constructor and only read back through getters.
 */
package fr.belmerix.gind.workflow.deduction;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Score;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Solution;

public class MultResponse {

    private Score score;
    private GJaxbGenericModel blocTaskBySolutions;

    private Solution solution;

    /**
     * Both references are stored as given, with no null check, so either getter returns null if
     * null was passed.
     */
    public MultResponse(Solution solution, GJaxbGenericModel blocTaskBySolutions) {
        this.solution = solution;        
        this.blocTaskBySolutions = blocTaskBySolutions;        
    }

    public GJaxbGenericModel getBlocTaskBySolutions() {
        return blocTaskBySolutions;
    }
    
    public Solution getSolution() {
        return solution;
    }
   

    
}
