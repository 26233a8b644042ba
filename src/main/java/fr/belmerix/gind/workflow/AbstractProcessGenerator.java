/*
 * Holds a deduction strategy and a campaign analyzer, both fixed by the subclass constructor.
 * generate passes its arguments straight to the strategy's deduceProcess. The strategy's clients
 * must therefore be set through getDeductionStrategy before generate is called.
 */
package fr.belmerix.gind.workflow;

import java.util.List;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.workflow.campaign.AbstractCampaignAnalyzer;
import fr.belmerix.gind.workflow.deduction.AbstractDeductionStrategy;
import fr.belmerix.gind.workflow.report.GJaxbDeductionReports;

/**
 * Generates processes with its deduction strategy.
 */
public abstract class AbstractProcessGenerator {

    private final AbstractDeductionStrategy deductionStrategy;
    private final AbstractCampaignAnalyzer campaignAnalyzer;

    protected AbstractProcessGenerator(AbstractDeductionStrategy deductionStrategy,
            AbstractCampaignAnalyzer campaignAnalyzer) {
        this.deductionStrategy = deductionStrategy;
        this.campaignAnalyzer = campaignAnalyzer;
    }

    public AbstractDeductionStrategy getDeductionStrategy() {
        return deductionStrategy;
    }

    public GJaxbDeductionReports generate(String collaborationName, String knowledgeSpaceName,
            List<GJaxbProperty> data, GJaxbNode project) throws Exception {
        return deductionStrategy.deduceProcess(collaborationName, knowledgeSpaceName, data, project);
    }
}
