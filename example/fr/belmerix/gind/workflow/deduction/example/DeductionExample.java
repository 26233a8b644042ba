/*
 * Runs one deduction from the command line, taking a knowledge-space JSON file and a data JSON
 * file. The knowledge space is stored through the core client under fixed names, and deduceProcess
 * later reads it back under those same names. The core and campaign clients are wired into the
 * generator's strategy before generate is called. The strategy's executor is shut down and awaited
 * before the campaign named in the data is fetched and printed with its reports.
 */
package fr.belmerix.gind.workflow.deduction.example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONArray;

import fr.belmerix.gind.campaign.manager.client.CampaignManagerClient;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaign;
import fr.belmerix.gind.core.client.CoreClient;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.MultSatisfactionProcessGenerator;
import fr.belmerix.gind.workflow.deduction.MultSatisfactionStrategyDeduction;
import fr.belmerix.gind.workflow.report.GJaxbDeductionReport;

/**
 * Does the host's part: deduces the processes of a knowledge-space JSON file with the input of a
 * data JSON file, and prints the reports and the campaign.
 */
public class DeductionExample {
    /**
     * The same pair of names is used to store the knowledge space, to deduce and to look up the
     * campaign, so all three steps must use matching values.
     */
    private static final String COLLABORATION = "example-collaboration";
    private static final String KNOWLEDGE_SPACE = "example-knowledge-space";

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: DeductionExample <knowledge-space.json> <data.json>");
            System.exit(2);
        }
        GJaxbGenericModel knowledgeSpace = JSONJAXBContext.getInstance()
                .unmarshall(Files.readString(Path.of(args[0])), GJaxbGenericModel.class);
        List<GJaxbProperty> data = GenericModelHelper
                .convertJSONArrayToPropertyList(new JSONArray(Files.readString(Path.of(args[1]))));

        MultSatisfactionProcessGenerator generator = new MultSatisfactionProcessGenerator();
        // The cast succeeds only if the generator's strategy has this type; otherwise it throws
        // ClassCastException.
        MultSatisfactionStrategyDeduction strategy = (MultSatisfactionStrategyDeduction) generator
                .getDeductionStrategy();
        CoreClient coreClient = new CoreClient();
        // This must run before generate, because deduceProcess fetches the knowledge space from
        // the core client by these names.
        coreClient.putKnowledgeSpace(COLLABORATION, KNOWLEDGE_SPACE, knowledgeSpace);
        CampaignManagerClient campaignClient = new CampaignManagerClient();
        // Both clients must be set before generate: deduceProcess calls the core client directly,
        // and campaign publishing reads the strategy's campaign client field.
        strategy.setCoreClient(coreClient);
        strategy.setCampaignClient(campaignClient);

        System.out.println("Strategy: " + strategy.getName());
        System.out.println("Description: " + strategy.getDescription());
        System.out.println("Favourite domains: " + strategy.getFavoriteDomains());
        System.out.println("JavaScript function: " + strategy.getJavascriptFunction() + " "
                + strategy.getJavascriptFunctionParameters());
        try {
            for (GJaxbDeductionReport report : generator.generate(COLLABORATION, KNOWLEDGE_SPACE, data, null)
                    .getDeductionReport()) {
                print("Report", report);
            }
        } finally {
            // The shutdown runs in finally so the pool's non-daemon threads do not keep the JVM
            // alive if generate throws. The wait, of up to an hour, lets submitted tasks finish
            // before the campaign is read.
            strategy.getExecutor().shutdown();
            strategy.getExecutor().awaitTermination(1, TimeUnit.HOURS);
        }

        // The campaign name is nested: "satisfactionProperties" holds a JSON array of name/value
        // objects, and one of them is "deductionCampaignName". The data must contain
        // satisfactionProperties, or getValue is called on null.
        GJaxbProperty campaignName = GenericModelHelper.findProperty("deductionCampaignName",
                GenericModelHelper.convertJSONArrayToPropertyList(
                        new JSONArray(GenericModelHelper.findProperty("satisfactionProperties", data).getValue())));
        // When there is no campaign name, nothing is fetched and the campaign section is skipped.
        GJaxbCampaign campaign = campaignName == null ? null
                : campaignClient.getCampaign(COLLABORATION, KNOWLEDGE_SPACE, campaignName.getValue());
        if (campaign != null) {
            System.out.println("Campaign " + campaign.getName() + ": " + campaign.getStatus() + " at "
                    + campaign.getEndedAt() + ", " + campaign.getNumberOfScenario() + " scenarios");
            for (GJaxbDeductionReport report : campaign.getDeductionReport()) {
                print("Campaign report", report);
            }
        }
    }

    private static void print(String title, GJaxbDeductionReport report) {
        // The report's error is printed only when it has no message.
        System.out.println("== " + title + "\n" + (report.getMessage() != null ? report.getMessage() : report.getError()));
        if (report.getGenericModel() != null) {
            // Task names are joined in node order, for example "A -> B -> C".
            System.out.println("Tasks: " + report.getGenericModel().getNode().stream().map(GJaxbNode::getName)
                    .collect(Collectors.joining(" -> ")));
        }
    }
}
