/*
 * Base class for deduction strategies. deduceProcess fetches the knowledge space from the core
 * client, builds a UsecaseModelManager from it and then calls the subclass's doDeduceProcess. The
 * protected helpers form a pipeline: input data becomes objectives by priority, then problems,
 * then solutions grouped by pertinence, and finally a report that can be added to a campaign. The
 * use-case manager is shared instance state that is replaced on each deduceProcess call, so the
 * helpers only work during or after that call. Nothing in this class shuts the executor down.
 */
package fr.belmerix.gind.workflow.deduction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

import fr.belmerix.gind.campaign.manager.client.CampaignManagerClient;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbUpdateCampaign;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaign;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbSimplePotentialitiesManagement;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbStatusType;
import fr.belmerix.gind.core.client.CoreClient;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Pertinence;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Plan;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Priority;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Problem;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Solution;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.Objective;
import fr.belmerix.gind.workflow.report.GJaxbDeductionReport;
import fr.belmerix.gind.workflow.report.GJaxbDeductionReports;

/**
 * Deduces processes from a collaboration's knowledge space, got from the core server.
 */
public abstract class AbstractDeductionStrategy {

    /**
     * The pool has one thread per available processor, for example 8 threads on 8 cores. Its
     * threads are non-daemon, so the pool must be shut down before the JVM can exit.
     */
    protected ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

    private CoreClient coreClient;
    private CampaignManagerClient campaignClient;
    /**
     * Set only by deduceProcess. The helpers that read it throw NullPointerException before the
     * first deduction.
     */
    private UsecaseModelManager usecaseManager;

    public abstract String getName();

    protected abstract GJaxbDeductionReports doDeduceProcess(String collaborationName, String knowledgeSpaceName,
            List<GJaxbProperty> data, GJaxbNode project) throws Exception;

    public GJaxbDeductionReports deduceProcess(String collaborationName, String knowledgeSpaceName,
            List<GJaxbProperty> data, GJaxbNode project) throws Exception {
        // The core client must already be set. The knowledge space is read under the same names
        // that are later passed to doDeduceProcess.
        GJaxbGenericModel knowledgeSpace = coreClient.getKnowledgeSpace(collaborationName, knowledgeSpaceName);
        // Each deduction gets a new manager, which replaces the previous one, so the helpers see
        // only this knowledge space.
        usecaseManager = new UsecaseModelManager(collaborationName, knowledgeSpaceName, project, knowledgeSpace);
        return doDeduceProcess(collaborationName, knowledgeSpaceName, data, project);
    }

    public CoreClient getCoreClient() {
        return coreClient;
    }

    public void setCoreClient(CoreClient coreClient) {
        this.coreClient = coreClient;
    }

    public CampaignManagerClient getCampaignClient() {
        return campaignClient;
    }

    public void setCampaignClient(CampaignManagerClient campaignClient) {
        this.campaignClient = campaignClient;
    }

    public UsecaseModelManager getUsecaseManager() {
        return usecaseManager;
    }

    /**
     * Reads the "predefinedObjectivesToTreatInOrder" property, an array of arrays of objective ids:
     * the i-th array at priority i. Null when the property is absent.
     */
    protected Map<Priority, List<Objective>> getPredefinedObjectivesListToTreatInOrderFromInput(
            List<GJaxbProperty> data) throws Exception {
        GJaxbProperty property = GenericModelHelper.findProperty("predefinedObjectivesToTreatInOrder", data);
        if (property == null) {
            return null;
        }
        // Entries are kept sorted by Priority's ordering, which new TreeMap requires Priority to
        // provide.
        Map<Priority, List<Objective>> objectivesByPriority = new TreeMap<>();
        // The value is a JSON array of arrays. For example, [["o1","o2"],["o3"]] gives priority 0
        // -> o1, o2 and priority 1 -> o3; an empty inner array gives an empty list at its
        // priority.
        JSONArray priorities = new JSONArray(property.getValue());
        for (int i = 0; i < priorities.length(); i++) {
            List<Objective> objectives = new ArrayList<>();
            // Ids are converted with toString, so numeric JSON ids are also looked up. Any unknown
            // id fails the whole read instead of being skipped.
            for (Object id : priorities.getJSONArray(i)) {
                Objective objective = usecaseManager.findObjective(id.toString());
                if (objective == null) {
                    throw new Exception("Unknown objective: " + id);
                }
                objectives.add(objective);
            }
            objectivesByPriority.put(new Priority(i), objectives);
        }
        return objectivesByPriority;
    }

    /**
     * A problem per objective under its priority; without predefined objectives, every objective
     * of the knowledge space at priority 0.
     */
    protected TreeMap<Priority, List<Problem>> createProblemByPriority(String collaborationName,
            String knowledgeSpaceName, Map<Priority, List<Objective>> predefinedObjectivesToTreatInOrder,
            CoreClient coreClient) {
        // Without predefined objectives, there is a single priority 0 holding every objective in
        // knowledge-space node order.
        Map<Priority, List<Objective>> objectivesByPriority = predefinedObjectivesToTreatInOrder != null
                ? predefinedObjectivesToTreatInOrder
                : Map.of(new Priority(0), usecaseManager.getObjectives());
        TreeMap<Priority, List<Problem>> problemsByPriority = new TreeMap<>();
        // A new Problem is created per listed objective, so an objective listed under two
        // priorities yields two distinct problems.
        objectivesByPriority.forEach((priority, objectives) -> {
            List<Problem> problems = new ArrayList<>();
            for (Objective objective : objectives) {
                problems.add(new Problem(objective));
            }
            problemsByPriority.put(priority, problems);
        });
        return problemsByPriority;
    }

    /**
     * Each function that satisfies a problem's objective is a solution of it, grouped by
     * pertinence; problems keep their order.
     */
    protected TreeMap<Priority, Map<Problem, TreeMap<Pertinence, List<Solution>>>> findAllPossibleSolutionsByProblem(
            String collaborationName, String knowledgeSpaceName, TreeMap<Priority, List<Problem>> problemsByPriority,
            CoreClient coreClient) {
        TreeMap<Priority, Map<Problem, TreeMap<Pertinence, List<Solution>>>> solutions = new TreeMap<>();
        problemsByPriority.forEach((priority, problems) -> {
            // A LinkedHashMap keeps problems in list order, which fixes the order of the lines in
            // createReport's message.
            Map<Problem, TreeMap<Pertinence, List<Solution>>> solutionsByProblem = new LinkedHashMap<>();
            for (Problem problem : problems) {
                TreeMap<Pertinence, List<Solution>> solutionsByPertinence = new TreeMap<>();
                // The manager has a satisfying-function map for each of its objectives, so an
                // objective that no function satisfies yields an empty pertinence map.
                usecaseManager.findFunctionsSatisfying(problem.getObjective())
                        .forEach((function, pertinence) -> solutionsByPertinence
                                .computeIfAbsent(pertinence, p -> new ArrayList<>()).add(new Solution(problem, function)));
                solutionsByProblem.put(problem, solutionsByPertinence);
            }
            solutions.put(priority, solutionsByProblem);
        });
        return solutions;
    }

    /**
     * The knowledge space's campaign of that name, or a new one started for the given number of
     * scenarios; null without a campaign client or a name.
     */
    protected GJaxbCampaign createCampaignIfNotExist(CampaignManagerClient campaignClient, String campaignName,
            GJaxbNode project, long numberOfScenario, String collaborationName, String knowledgeSpaceName)
            throws Exception {
        // Without a client or a name the result is null, and callers have no campaign to publish
        // to.
        if (campaignClient == null || campaignName == null) {
            return null;
        }
        // An existing campaign is returned as it is; its status and scenario count are not
        // updated.
        GJaxbCampaign campaign = campaignClient.getCampaign(collaborationName, knowledgeSpaceName, campaignName);
        if (campaign == null) {
            campaign = new GJaxbCampaign();
            campaign.setName(campaignName);
            campaign.setStatus(GJaxbStatusType.STARTED);
            // The long is narrowed to int, so any count above Integer.MAX_VALUE keeps only its low
            // 32 bits.
            campaign.setNumberOfScenario((int) numberOfScenario);
            // A new campaign is sent to the campaign manager right away with status STARTED.
            updateCampaign(campaignClient, campaign, collaborationName, knowledgeSpaceName);
        }
        return campaign;
    }

    /**
     * The process graph, with a message that gives each problem's chosen function and the selected
     * risk procedures.
     */
    protected GJaxbDeductionReport createReport(GJaxbGenericModel processGraph, Plan plan,
            TreeMap<Priority, Map<Problem, TreeMap<Pertinence, List<Solution>>>> solutionsByProblemsByPriority) {
        StringBuilder message = new StringBuilder();
        solutionsByProblemsByPriority.values().forEach(solutionsByProblem -> solutionsByProblem.keySet().forEach(problem -> {
            // A problem stays "no solution" when the plan has no solution for it.
            String function = "no solution";
            for (Solution solution : plan.getSolutions()) {
                // Problems are compared by identity, so the plan must hold the same Problem
                // objects built here. If several solutions match, the last one's function is used.
                if (solution.getProblem() == problem) {
                    function = solution.getMainFunction().getName();
                }
            }
            message.append(problem.getObjective().getName()).append(": ").append(function).append('\n');
        }));
        // The plan's potentialities management must be non-null. Each selection adds one line, for
        // example "preventive function F1 against P1".
        for (GJaxbSimplePotentialitiesManagement.Potentiality potentiality : plan.getSimplePotentialitiesManagement()
                .getPotentiality()) {
            potentiality.getPreventivesFunctionsSelected().forEach(selected -> message.append("preventive function ")
                    .append(selected.getFunctionName()).append(" against ").append(potentiality.getPotentialityName())
                    .append('\n'));
            potentiality.getCorrectivesProceduresSelected().forEach(selected -> message
                    .append("corrective procedure ").append(selected.getProcedureName()).append(" against ")
                    .append(potentiality.getPotentialityName()).append('\n'));
        }
        GJaxbDeductionReport report = new GJaxbDeductionReport();
        report.setGenericModel(processGraph);
        report.setMessage(message.toString());
        return report;
    }

    /**
     * Adds the report to the campaign and updates it; plans finish together, so one at a time.
     */
    protected synchronized void publishReportInCampaign(String collaborationName, String knowledgeSpaceName,
            GJaxbDeductionReport report, GJaxbCampaign campaign) throws Exception {
        campaign.getDeductionReport().add(report);
        updateCampaign(campaignClient, campaign, collaborationName, knowledgeSpaceName);
    }

    private void updateCampaign(CampaignManagerClient campaignClient, GJaxbCampaign campaign,
            String collaborationName, String knowledgeSpaceName) throws Exception {
        // The update carries the campaign together with the collaboration and knowledge-space
        // names it belongs to.
        GJaxbUpdateCampaign updateCampaign = new GJaxbUpdateCampaign();
        updateCampaign.setCampaign(campaign);
        updateCampaign.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
        updateCampaign.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
        updateCampaign.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
        campaignClient.updateCampaign(updateCampaign);
    }
}
