/*
 * Process generator that passes a deduction strategy and a campaign analyzer straight to
 * AbstractProcessGenerator.
 */
package fr.belmerix.gind.workflow.deduction;

import fr.belmerix.gind.workflow.AbstractProcessGenerator;
import fr.belmerix.gind.workflow.campaign.AbstractCampaignAnalyzer;

public class MultSatisfactionProcessGenerator extends AbstractProcessGenerator {

    /**
     * The default setup uses a new MultSatisfactionStrategyDeduction and passes null as the
     * campaign analyzer.
     */
    public MultSatisfactionProcessGenerator() throws Exception {
        this(new MultSatisfactionStrategyDeduction(), null);
    }

    public MultSatisfactionProcessGenerator(AbstractDeductionStrategy deductionStrategy, AbstractCampaignAnalyzer campaignAnalyzer) {
        super(deductionStrategy, campaignAnalyzer);
    }

}
