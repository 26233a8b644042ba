/*
 * Drives MultSatisfactionProcessGenerator end to end against a knowledge space loaded from the
 * example JSON, checking each deduced schedule as a string of node ids. Each test gets a new
 * generator and strategy that read the knowledge space under collaboration/knowledge, and the
 * strategy's executor is shut down afterwards. Tests that write to a campaign set the campaign
 * client first, then wait for the executor to finish so the stored campaign is complete before it
 * is read back.
 */
package fr.belmerix.gind.workflow.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import fr.belmerix.gind.campaign.manager.client.CampaignManagerClient;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaign;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbStatusType;
import fr.belmerix.gind.core.client.CoreClient;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.report.GJaxbDeductionReport;

/**
 * Runs the strategy as a host does, on the example's knowledge space: o1 is satisfied by f1
 * (sub-functions f11 and f12, the risk p1 of f12 handled by the preventive function f4 or the
 * corrective procedure c1) or f2; o2 by f3.
 */
@Timeout(30)
class MultSatisfactionStrategyDeductionTest {

    /**
     * Loaded in the constructor; JUnit Jupiter creates a new instance per test by default, so
     * nodes one test adds do not reach the others.
     */
    private final GJaxbGenericModel knowledgeSpace;
    private MultSatisfactionProcessGenerator generator;
    private MultSatisfactionStrategyDeduction strategy;
    private CampaignManagerClient campaignClient;

    MultSatisfactionStrategyDeductionTest() throws Exception {
        knowledgeSpace = JSONJAXBContext.getInstance()
                .unmarshall(Files.readString(Path.of("example/knowledge-space.json")), GJaxbGenericModel.class);
    }

    /**
     * Also called inside tests that run a second deduction, giving a new generator, strategy and
     * campaign client, because generateInCampaign has already shut down the previous executor,
     * which then accepts no more work.
     */
    @BeforeEach
    void createGenerator() throws Exception {
        generator = new MultSatisfactionProcessGenerator();
        // The cast requires the generator's strategy to be this type; otherwise every test fails
        // here with a ClassCastException.
        strategy = (MultSatisfactionStrategyDeduction) generator.getDeductionStrategy();
        CoreClient coreClient = new CoreClient();
        coreClient.putKnowledgeSpace("collaboration", "knowledge", knowledgeSpace);
        strategy.setCoreClient(coreClient);
        campaignClient = new CampaignManagerClient();
    }

    @AfterEach
    void stopExecutor() {
        // shutdownNow stops anything a test left running; after the awaited shutdown in
        // generateInCampaign it has nothing left to stop.
        strategy.getExecutor().shutdownNow();
    }

    /** The data with the given satisfaction properties, as name, value pairs. */
    private static List<GJaxbProperty> data(Object... settings) {
        // Reads settings two at a time, so an odd count throws ArrayIndexOutOfBoundsException on
        // the last name; data("a", 1) gives one property, satisfactionProperties, whose value is
        // [{name: a, value: 1}].
        JSONArray properties = new JSONArray();
        for (int i = 0; i < settings.length; i += 2) {
            properties.put(new JSONObject().put("name", settings[i]).put("value", settings[i + 1]));
        }
        return GenericModelHelper.convertJSONArrayToPropertyList(new JSONArray()
                .put(new JSONObject().put("name", "satisfactionProperties").put("value", properties)));
    }

    private static JSONObject riskMode(String mode) {
        // For "preventivesOnly" this gives {multiplePotentialitiesManagement: {preventivesOnly:
        // true}}, which data nests as a JSON value among the settings.
        return new JSONObject().put("multiplePotentialitiesManagement", new JSONObject().put(mode, true));
    }

    private List<GJaxbDeductionReport> generate(List<GJaxbProperty> data) throws Exception {
        // Runs one deduction on the registered knowledge space and returns its reports; every test
        // passes null as the last argument.
        return generator.generate("collaboration", "knowledge", data, null).getDeductionReport();
    }

    /** Deduces into the campaign "c", waits for the executor and returns the campaign. */
    private GJaxbCampaign generateInCampaign(List<GJaxbProperty> data) throws Exception {
        strategy.setCampaignClient(campaignClient);
        List<GJaxbDeductionReport> reports = generate(data);
        // In campaign mode the first report carries this pointer in its error field instead of a
        // schedule; the schedules are stored in the campaign by the strategy's executor, hence the
        // wait below.
        assertEquals("You can follow the campaign on r-iosepe", reports.get(0).getError());
        // shutdown lets queued work finish; the assertion fails if it has not finished within 30
        // seconds, so the campaign read next is complete.
        strategy.getExecutor().shutdown();
        assertTrue(strategy.getExecutor().awaitTermination(30, TimeUnit.SECONDS));
        return campaignClient.getCampaign("collaboration", "knowledge", "c");
    }

    private static String tasks(GJaxbDeductionReport report) {
        // Joins node ids with spaces in node order, e.g. "f1 f11 f12 f3", so the string captures
        // the schedule's order.
        return report.getGenericModel().getNode().stream().map(GJaxbNode::getId).collect(Collectors.joining(" "));
    }

    private static Set<String> tasks(GJaxbCampaign campaign) {
        // Collected into a set, so comparisons ignore report order and identical schedules count
        // once.
        return campaign.getDeductionReport().stream().map(MultSatisfactionStrategyDeductionTest::tasks)
                .collect(Collectors.toSet());
    }

    @Test
    void publishesTheFirstAvailableResult() throws Exception {
        List<GJaxbDeductionReport> reports = generate(
                data("selectedPlanningSolver", "Default", "publishFirstAvailableResult", true));

        assertEquals(1, reports.size());
        GJaxbDeductionReport report = reports.get(0);
        // Either alternative for o1 may be published first, so the expected order follows the one
        // the message names.
        boolean truck = report.getMessage().contains("Deliver the goods: Transport by truck");
        assertEquals(truck ? "f1 f11 f12 f3" : "f2 f3", tasks(report));
        // The first edge must point at the second task of the schedule: f11 after f1, or f3 after
        // f2.
        assertEquals(truck ? "f11" : "f3", report.getGenericModel().getEdge().get(0).getTarget());
    }

    @Test
    void publishesEverySolvedPlanInTheCampaign() throws Exception {
        GJaxbCampaign campaign = generateInCampaign(data("deductionCampaignName", "c", "selectedPlanningSolver",
                "Default", "publishFirstAvailableResult", false));

        assertEquals(GJaxbStatusType.ENDED, campaign.getStatus());
        assertNotNull(campaign.getEndedAt());
        // Two scenarios: o1 satisfied by f1 or by f2, each followed by f3 for o2.
        assertEquals(2, campaign.getNumberOfScenario());
        assertEquals(Set.of("f1 f11 f12 f3", "f2 f3"), tasks(campaign));
    }

    @Test
    void addsOneVariantPerRiskProcedure() throws Exception {
        GJaxbCampaign campaign = generateInCampaign(data("deductionCampaignName", "c", "selectedPlanningSolver",
                "Default", "potentialitiesManagement", riskMode("preventivesAndCorrectives")));

        // Four scenarios: f1 bare, f1 with preventive f4 before f12, f1 with corrective c1 after
        // f12, and f2, which has no risk here.
        assertEquals(4, campaign.getNumberOfScenario());
        assertEquals(4, campaign.getDeductionReport().size());
        assertEquals(Set.of("f1 f11 f12 f3", "f1 f11 f4 f12 f3", "f1 f11 f12 c1 f3", "f2 f3"), tasks(campaign));
        assertTrue(campaign.getDeductionReport().stream().anyMatch(report -> report.getMessage()
                .contains("corrective procedure Call a tow truck against Truck breakdown")));
    }

    @Test
    void risksModesSelectTheirProcedures() throws Exception {
        // Each mode keeps the bare f1 plan and f2, adding only its own kind of variant.
        assertEquals(Set.of("f1 f11 f12 f3", "f1 f11 f4 f12 f3", "f2 f3"), tasks(generateInCampaign(data(
                "deductionCampaignName", "c", "selectedPlanningSolver", "Default", "potentialitiesManagement",
                riskMode("preventivesOnly")))));
        // A new generator is needed because the first generateInCampaign call shut the executor
        // down.
        createGenerator();
        assertEquals(Set.of("f1 f11 f12 f3", "f1 f11 f12 c1 f3", "f2 f3"), tasks(generateInCampaign(data(
                "deductionCampaignName", "c", "selectedPlanningSolver", "Default", "potentialitiesManagement",
                riskMode("correctivesOnly")))));
    }

    @Test
    void chocoKeepsEveryPrecedenceAndNoSolverGivesNoReport() throws Exception {
        GJaxbCampaign campaign = generateInCampaign(data("deductionCampaignName", "c", "selectedPlanningSolver",
                "Choco", "potentialitiesManagement", riskMode("preventivesAndCorrectives")));

        // Choco may place independent tasks anywhere, so the functions are compared with f4 and c1
        // removed, then f4 must come before f12 and c1 after it.
        assertEquals(4, campaign.getDeductionReport().size());
        for (GJaxbDeductionReport report : campaign.getDeductionReport()) {
            List<String> tasks = List.of(tasks(report).split(" "));
            List<String> functions = new ArrayList<>(tasks);
            functions.removeAll(List.of("f4", "c1"));
            assertTrue(List.of("f1", "f11", "f12", "f3").equals(functions) || List.of("f2", "f3").equals(functions),
                    tasks.toString());
            assertTrue(!tasks.contains("f4") || tasks.indexOf("f4") < tasks.indexOf("f12"), tasks.toString());
            assertTrue(!tasks.contains("c1") || tasks.indexOf("f12") < tasks.indexOf("c1"), tasks.toString());
        }

        // Without selectedPlanningSolver no schedule is produced, so no report comes back.
        createGenerator();
        assertEquals(0, generate(data("publishFirstAvailableResult", true)).size());
    }

    @Test
    void numberScheduleToCreateMaxCapsThePlansVariantsIncluded() throws Exception {
        GJaxbCampaign campaign = generateInCampaign(data("deductionCampaignName", "c", "selectedPlanningSolver",
                "Default", "potentialitiesManagement", riskMode("preventivesAndCorrectives"),
                "numberScheduleToCreateMax", 3));

        // A cap of 3 counts variants as plans, so of the four plans above only the three f1 plans
        // remain and f2 f3 is left out.
        assertEquals(Set.of("f1 f11 f12 f3", "f1 f11 f4 f12 f3", "f1 f11 f12 c1 f3"), tasks(campaign));
    }

    @Test
    void predefinedObjectivesAreTreatedInOrder() throws Exception {
        List<GJaxbProperty> data = data("selectedPlanningSolver", "Default", "publishFirstAvailableResult", true);
        GJaxbProperty order = new GJaxbProperty();
        order.setName("predefinedObjectivesToTreatInOrder");
        // A JSON array of groups of objective ids; listing o2 first makes its function f3 lead the
        // schedule.
        order.setValue("[[\"o2\"], [\"o1\"]]");
        data.add(order);
        assertTrue(tasks(generate(data).get(0)).startsWith("f3 f"));

        // The same property object is still in data, so changing its value is enough; an id
        // missing from the knowledge space must fail with this exact message.
        order.setValue("[[\"o2\"], [\"o9\"]]");
        assertEquals("Unknown objective: o9", assertThrows(Exception.class, () -> generate(data)).getMessage());
    }

    @Test
    void badSettingsFail() {
        // Gecode is not an accepted solver name, so generate throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> generate(data("selectedPlanningSolver", "Gecode", "publishFirstAvailableResult", true)));
        // numberScheduleToCreateMax must parse as an integer, so "ten" raises
        // NumberFormatException.
        assertThrows(NumberFormatException.class, () -> generate(
                data("selectedPlanningSolver", "Default", "numberScheduleToCreateMax", "ten")));
    }

    @Test
    void anObjectiveWithoutSolutionLeavesTheOthersSchedules() throws Exception {
        // Adds objective o3 with no edge to any function, so nothing can satisfy it.
        GJaxbNode lonely = new GJaxbNode();
        lonely.setId("o3");
        lonely.setType("objective");
        lonely.setName("Lonely");
        knowledgeSpace.getNode().add(lonely);
        GJaxbCampaign campaign = generateInCampaign(
                data("deductionCampaignName", "c", "selectedPlanningSolver", "Default"));

        // The o1 and o2 schedules are unchanged, and the first report names o3 as unsolved.
        assertEquals(Set.of("f1 f11 f12 f3", "f2 f3"), tasks(campaign));
        assertTrue(campaign.getDeductionReport().get(0).getMessage().contains("Lonely: no solution"));

        // Keeping only o3 and no edges leaves nothing solvable, so the campaign is still stored
        // but holds zero scenarios.
        knowledgeSpace.getNode().removeIf(node -> !node.getId().equals("o3"));
        knowledgeSpace.getEdge().clear();
        createGenerator();
        assertEquals(0, generateInCampaign(data("deductionCampaignName", "c", "selectedPlanningSolver", "Default"))
                .getNumberOfScenario());
    }
}
