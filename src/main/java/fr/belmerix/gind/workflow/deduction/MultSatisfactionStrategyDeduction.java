/*
 * Deduces candidate processes for a collaboration by picking one possible solution for each
 * problem derived from prioritized objectives, then solving each pick as a plan. Settings come
 * from a JSON array held in the "satisfactionProperties" input property, and a small parser reads
 * each one. A producer task on the shared executor builds the Cartesian product of solutions into
 * a blocking queue. Meanwhile the calling thread turns each schedule into a nominal plan plus
 * optional risk-procedure variants and submits each one to a completion service. Reports are
 * published into a campaign as they finish, and a last background task waits for every submitted
 * plan before marking that campaign ended.
 */
package fr.belmerix.gind.workflow.deduction;

import fr.belmerix.gind.campaign.manager.client.data.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbUpdateCampaign;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaign;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbMultiplePotentialitiesManagement;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbPotentialitiesManagement;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbSimplePotentialitiesManagement;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbStatusType;
import fr.belmerix.gind.commons.utils.maths.CartesianProduct;
import fr.belmerix.gind.commons.utils.maths.CombinaisonHelper;
import fr.belmerix.gind.commons.utils.xml.XMLGregorianCalendarHelper;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.AbstractModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Pertinence;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Plan;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Priority;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Problem;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Procedures;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Solution;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.CorrectiveProcedure;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.Objective;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.Potentiality;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.solver.choco.RioChocoPlanner;
import fr.belmerix.gind.workflow.report.GJaxbDeductionReport;
import fr.belmerix.gind.workflow.report.GJaxbDeductionReports;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relies on the inherited executor, usecase manager, core client and campaign client. The executor
 * runs the schedule producer, every plan resolution and the final campaign watcher.
 */
public class MultSatisfactionStrategyDeduction extends AbstractDeductionStrategy {
    private static Logger LOG = LoggerFactory.getLogger(MultSatisfactionStrategyDeduction.class.getName());

    protected static Map<String, GJaxbNode> CACHED_ORGANIZATIONS = new HashMap<String, GJaxbNode>();

    public MultSatisfactionStrategyDeduction() throws Exception {
        System.out.println("-------- MultSatisfactionStrategyDeduction");
    }

    @Override
    public String getName() {
        return "Muliple Satisfaction Strategy Process Deduction";
    }

    /**
     * Exposes the same executor that deduceProcess uses for the schedule producer, each plan
     * resolution and the final campaign watcher.
     */
    public ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Reads every setting from data and passes them to deduce. Any failure is printed and then
     * rethrown unchanged, so callers still see the original exception type.
     */
    protected GJaxbDeductionReports doDeduceProcess(String currentCollaborationName, String currentKnowledgeSpaceName,
            List<GJaxbProperty> data, GJaxbNode project) throws Exception {
        GJaxbDeductionReports reports = null;
        try {
            // Each getter below parses the satisfactionProperties JSON array again. It returns its
            // default (null, or false for the publish flag) when that array is blank or the key is
            // absent.
            String campaignName = getDeduceCampaignNameFromInput(data);
            Map<Priority, List<Objective>> predefinedObjectivesToTreatInOrder = getPredefinedObjectivesListToTreatInOrderFromInput(data);

            Integer terminationSpentLimit = getTerminationSpentLimitFromInput(data);
            Integer numberScheduleToCreateMax = getNumberScheduleToCreateMaxFromInput(data);
            AbstractPlanner.PlanningType selectedPlanningSolver = getSelectedPlanningSolver(data);
            boolean publishFirstAvailableResult = getPublishFirstAvailableResult(data);
            GJaxbPotentialitiesManagement potentialitiesManagement = getPotentialitiesManagement(data);
            // The settings are passed separately rather than as one object, so deduce can also be
            // called directly with values built in code.
            reports = deduce(campaignName, predefinedObjectivesToTreatInOrder, selectedPlanningSolver,
                    potentialitiesManagement, publishFirstAvailableResult, terminationSpentLimit, numberScheduleToCreateMax);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return reports;
    }

    /**
     * Returns true only when the publishFirstAvailableResult entry parses as "true", ignoring
     * case. Any other text, such as "yes" or "1", gives false.
     */
    private boolean getPublishFirstAvailableResult(List<GJaxbProperty> data) {
        boolean publishFirstAvailableResult = false;
        String satisfactionProperties = GenericModelHelper.findProperty("satisfactionProperties", data).getValue();
        if (satisfactionProperties != null && !satisfactionProperties.isBlank()) {
            List<GJaxbProperty> props = GenericModelHelper
                    .convertJSONArrayToPropertyList(new JSONArray(satisfactionProperties));
            if (GenericModelHelper.findProperty("publishFirstAvailableResult", props) != null) {
                publishFirstAvailableResult = Boolean.parseBoolean(
                        GenericModelHelper.findProperty("publishFirstAvailableResult", props).getValue());
            }
        }
        return publishFirstAvailableResult;
    }

    private AbstractPlanner.PlanningType getSelectedPlanningSolver(List<GJaxbProperty> data) {
        // Stays null when no solver is named. createProcess then builds no graph, so every plan
        // ends with a null report.
        AbstractPlanner.PlanningType selectedPlanningSolver = null;
        String satisfactionProperties = GenericModelHelper.findProperty("satisfactionProperties", data).getValue();
        if (satisfactionProperties != null && !satisfactionProperties.isBlank()) {
            List<GJaxbProperty> props = GenericModelHelper
                    .convertJSONArrayToPropertyList(new JSONArray(satisfactionProperties));
            if (GenericModelHelper.findProperty("selectedPlanningSolver", props) != null) {
                // The value is trimmed before the enum lookup, so " Choco " selects Choco. A name
                // matching no constant makes valueOf throw IllegalArgumentException, which aborts
                // the whole deduction.
                String value = GenericModelHelper.findProperty("selectedPlanningSolver", props).getValue().trim();
                selectedPlanningSolver = AbstractPlanner.PlanningType.valueOf(value);
            }
        }
        return selectedPlanningSolver;
    }

    private Integer getNumberScheduleToCreateMaxFromInput(List<GJaxbProperty> data) {
        Integer numberScheduleToCreateMax = null;
        String satisfactionProperties = GenericModelHelper.findProperty("satisfactionProperties", data).getValue();
        if (satisfactionProperties != null && !satisfactionProperties.isBlank()) {
            List<GJaxbProperty> props = GenericModelHelper
                    .convertJSONArrayToPropertyList(new JSONArray(satisfactionProperties));
            if (GenericModelHelper.findProperty("numberScheduleToCreateMax", props) != null) {
                // A value that is not a plain integer, such as "10.5", makes parseInt throw
                // NumberFormatException and stops the deduction. "0" or a negative number is
                // accepted here and later treated as no maximum.
                numberScheduleToCreateMax = Integer.parseInt(
                        GenericModelHelper.findProperty("numberScheduleToCreateMax", props).getValue());
            }
        }
        return numberScheduleToCreateMax;
    }

    private GJaxbPotentialitiesManagement getPotentialitiesManagement(List<GJaxbProperty> data) throws Exception {
        GJaxbPotentialitiesManagement potentialitiesManagement = null;
        String satisfactionProperties = GenericModelHelper.findProperty("satisfactionProperties", data).getValue();
        if (satisfactionProperties != null && !satisfactionProperties.isBlank()) {
            List<GJaxbProperty> props = GenericModelHelper
                    .convertJSONArrayToPropertyList(new JSONArray(satisfactionProperties));

            if (GenericModelHelper.findProperty("potentialitiesManagement", props) != null) {
                // The stored value is wrapped as the body of a "potentialitiesManagement" key, so
                // the JSON unmarshaller receives a document rooted at that element. A value that
                // is not valid JSON makes unmarshall fail, and the exception propagates to
                // doDeduceProcess.
                potentialitiesManagement = JSONJAXBContext.getInstance()
                        .unmarshall(
                                "{ \"potentialitiesManagement\": "
                                        + GenericModelHelper.findProperty("potentialitiesManagement", props).getValue()
                                        + " }",
                                GJaxbPotentialitiesManagement.class);

            }
        }
        return potentialitiesManagement;
    }

    private Integer getTerminationSpentLimitFromInput(List<GJaxbProperty> data) {
        Integer terminationSpentLimit = null;
        String satisfactionProperties = GenericModelHelper.findProperty("satisfactionProperties", data).getValue();
        if (satisfactionProperties != null && !satisfactionProperties.isBlank()) {
            List<GJaxbProperty> props = GenericModelHelper
                    .convertJSONArrayToPropertyList(new JSONArray(satisfactionProperties));
            if (GenericModelHelper.findProperty("terminationSpentLimit", props) != null) {
                // A non-integer value throws NumberFormatException here, in the same way as the
                // schedule maximum.
                terminationSpentLimit = Integer
                        .parseInt(GenericModelHelper.findProperty("terminationSpentLimit", props).getValue());
            }
        }
        return terminationSpentLimit;
    }

    private String getDeduceCampaignNameFromInput(List<GJaxbProperty> data) {
        String deductionCampaignName = null;
        String satisfactionProperties = GenericModelHelper.findProperty("satisfactionProperties", data).getValue();
        if (satisfactionProperties != null && !satisfactionProperties.isBlank()) {
            List<GJaxbProperty> props = GenericModelHelper
                    .convertJSONArrayToPropertyList(new JSONArray(satisfactionProperties));
            if (GenericModelHelper.findProperty("deductionCampaignName", props) != null) {
                // The name is returned as stored, without trimming, and becomes the campaign name
                // given to createCampaignIfNotExist.
                deductionCampaignName = GenericModelHelper.findProperty("deductionCampaignName", props).getValue();
            }
        }
        return deductionCampaignName;
    }

    /**
     * Runs three stages in order: problems grouped by priority, then each problem's solutions
     * grouped by pertinence, then plan generation and solving. The collaboration and knowledge
     * space names always come from the usecase manager, so every stage works on the same space.
     */
    public GJaxbDeductionReports deduce(String campaignName, Map<Priority, List<Objective>> predefinedObjectivesToTreatInOrder,
            AbstractPlanner.PlanningType selectedPlanningSolver, GJaxbPotentialitiesManagement potentialitiesManagement,
            boolean publishFirstAvailableResult, Integer terminationSpentLimit, Integer numberScheduleToCreateMax)
            throws Exception {
        TreeMap<Priority, List<Problem>> problemByPriority = createProblemByPriority(getUsecaseManager().getCollaborationName(),
                getUsecaseManager().getKnowledgeSpaceName(), predefinedObjectivesToTreatInOrder, getCoreClient());
        // Each problem maps to its solutions bucketed by pertinence. This nesting is what the
        // counting and product methods below flatten.
        TreeMap<Priority, Map<Problem, TreeMap<Pertinence, List<Solution>>>> solutionsByProblem = findAllPossibleSolutionsByProblem(
                getUsecaseManager().getCollaborationName(), getUsecaseManager().getKnowledgeSpaceName(), problemByPriority,
                getCoreClient());
        GJaxbDeductionReports reports = deduceProcess(campaignName, getUsecaseManager().getCollaborationName(),
                getUsecaseManager().getKnowledgeSpaceName(), solutionsByProblem, selectedPlanningSolver,
                publishFirstAvailableResult, terminationSpentLimit, numberScheduleToCreateMax, potentialitiesManagement);
        return reports;
    }

    /**
     * Drives the production and consumption of schedules and the collection of reports.
     * numberOfPlans counts submitted plans and must equal the number of futures placed in
     * completionService. Both the first-result wait and the final watcher count taken futures
     * against it, so a mismatch would leave the watcher blocked forever.
     */
    private GJaxbDeductionReports deduceProcess(String campaignName, String collaborationName, String knowledgeSpaceName,
            TreeMap<Priority, Map<Problem, TreeMap<Pertinence, List<Solution>>>> solutionsByProblemsByPriority,
            AbstractPlanner.PlanningType selectedPlanningSolver, boolean publishFirstAvailableResult,
            Integer terminationSpentLimit, Integer scheduleToCreateMax,
            GJaxbPotentialitiesManagement potentialitiesManagement) throws Exception {
        GJaxbDeductionReports reportsFound = new GJaxbDeductionReports();
        String commonReportMessage = "";
        // Counts schedules before any are built, as the product of the per-problem solution
        // counts. For problems with 2 and 3 solutions this gives 6.
        long nbPossibleSchedule = findNumberOfPossibleSchedule(solutionsByProblemsByPriority);
        LOG.info("Number of possible schedule: " + nbPossibleSchedule);
        long nbScheduleToCreate = nbPossibleSchedule;
        // A missing, zero or negative maximum keeps the full count, risk variants included. For
        // example, 24 possible schedules with a maximum of 10 gives 10.
        boolean scheduleMaxGiven = scheduleToCreateMax != null && scheduleToCreateMax > 0;
        // When no maximum is given, nbScheduleToCreate stays at the full count, and that value is
        // also handed to the producer as its cap.
        if (scheduleMaxGiven) {
            nbScheduleToCreate = scheduleToCreateMax;
        }

        // The campaign starts with the base schedule count as its scenario count. When it is null,
        // reports are not published and no campaign update is sent.
        GJaxbCampaign campaign = createCampaignIfNotExist(getCampaignClient(), campaignName, getUsecaseManager().getProject(),
                nbPossibleSchedule, collaborationName, knowledgeSpaceName);

        // Generate all possible schedules.
        LinkedBlockingQueue<List<Solution>> queue = new LinkedBlockingQueue<>();
        Future<List<List<Solution>>> tableSolutions = generateCombinatoireOfSolutionByProblem(solutionsByProblemsByPriority,
                queue, nbScheduleToCreate);

        // launch resolution
        CompletionService<GJaxbDeductionReport> completionService = new ExecutorCompletionService<>(executor);
        int numberOfPlans = 0;
        // The product runs on the executor and fills the queue while this loop consumes it, so
        // plans are submitted before every combination exists. queue.poll() waits a little for the
        // next combination, so the loop sees the producer finish even when none comes.
        while (!tableSolutions.isDone()) {
            // A null result only means nothing arrived within 100 ms. The loop then rechecks
            // whether the producer is done.
            List<Solution> schedule = queue.poll(100, TimeUnit.MILLISECONDS);
            if (schedule == null) {
                continue;
            }
            // Depends only on the settings, not on the schedule. A null management yields only the
            // nominal plan for each schedule.
            GJaxbMultiplePotentialitiesManagement multiplePotentialitiesManagement = potentialitiesManagement != null
                    ? potentialitiesManagement.getMultiplePotentialitiesManagement()
                    : null;
            List<Plan> plansWithOrWithoutRiskProcedures = generatesPlansWithOrWithoutProcedures(schedule,
                    multiplePotentialitiesManagement);
            if (plansWithOrWithoutRiskProcedures.size() > 1) {
                System.out.println("Plans with risks detected");
                // Each extra risk variant adds one scenario. A schedule yielding 3 plans raises
                // the count by 2, for example from 6 to 8, and the new total is sent to the
                // campaign client at once.
                nbPossibleSchedule = nbPossibleSchedule + (plansWithOrWithoutRiskProcedures.size() - 1);
                if (campaign != null) {
                    campaign.setNumberOfScenario((int) nbPossibleSchedule);
                    GJaxbUpdateCampaign updateCampaign = new GJaxbUpdateCampaign();
                    updateCampaign.setCampaign(campaign);
                    updateCampaign.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
                    updateCampaign.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
                    updateCampaign.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
                    getCampaignClient().updateCampaign(updateCampaign);
                }

            }
            System.out.println("New plan to analyze");
            for (Plan currentPlan : plansWithOrWithoutRiskProcedures) {
                // A given maximum counts every submitted plan, including risk variants, not just
                // base schedules. Once numberOfPlans reaches nbScheduleToCreate, further plans are
                // skipped but the queue is still drained.
                if (!scheduleMaxGiven || numberOfPlans < nbScheduleToCreate) {
                    resolvePlan(completionService, currentPlan, solutionsByProblemsByPriority, collaborationName,
                            knowledgeSpaceName, campaign, commonReportMessage, reportsFound, selectedPlanningSolver,
                            terminationSpentLimit);
                    numberOfPlans++;
                }
            }
        }
        // get() returns at once because the producer is done. If the producer failed, it rethrows
        // that failure as an ExecutionException, which ends this method while already submitted
        // plans keep running.
        LOG.info("Number of schedule created: " + tableSolutions.get().size());

        // Schedules queued between the last poll and the producer finishing would otherwise be
        // lost. take() cannot block here, because only this thread removes from the queue and the
        // queue is not empty. The same cap and campaign updates apply as in the main loop.
        while (!queue.isEmpty()) {
            GJaxbMultiplePotentialitiesManagement multiplePotentialitiesManagement = potentialitiesManagement != null
                    ? potentialitiesManagement.getMultiplePotentialitiesManagement()
                    : null;
            List<Plan> plansWithOrWithoutRiskProcedures = generatesPlansWithOrWithoutProcedures(queue.take(),
                    multiplePotentialitiesManagement);
            if (plansWithOrWithoutRiskProcedures.size() > 1) {
                System.out.println("Plans with risks detected");
                nbPossibleSchedule = nbPossibleSchedule + (plansWithOrWithoutRiskProcedures.size() - 1);
                if (campaign != null) {
                    campaign.setNumberOfScenario((int) nbPossibleSchedule);
                    GJaxbUpdateCampaign updateCampaign = new GJaxbUpdateCampaign();
                    updateCampaign.setCampaign(campaign);
                    updateCampaign.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
                    updateCampaign.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
                    updateCampaign.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
                    getCampaignClient().updateCampaign(updateCampaign);
                }

            }
            System.out.println("New plan to analyze");
            for (Plan currentPlan : plansWithOrWithoutRiskProcedures) {
                if (!scheduleMaxGiven || numberOfPlans < nbScheduleToCreate) {
                    resolvePlan(completionService, currentPlan, solutionsByProblemsByPriority, collaborationName,
                            knowledgeSpaceName, campaign, commonReportMessage, reportsFound, selectedPlanningSolver,
                            terminationSpentLimit);
                    numberOfPlans++;
                }
            }
        }

        // retrieve the first available report
        GJaxbDeductionReport firstAvailableReport = null;
        // Counts the futures taken here, so the background watcher only waits for those still
        // outstanding.
        int numberOfPlansResolved = 0;
        GJaxbDeductionReports reportsToReturn = new GJaxbDeductionReports();
        if (publishFirstAvailableResult) {
            // Stops at the first non-null report or once every submitted plan has been taken. A
            // plan whose solver gave no graph or failed completes with a null report; it is
            // counted and the wait goes on. With zero plans the loop never runs and the returned
            // list is empty.
            while (firstAvailableReport == null && (numberOfPlansResolved < numberOfPlans)) {
                Thread.sleep(300);
                // The 300 ms sleep plus the 300 ms poll timeout make each empty round last about
                // 600 ms.
                Future<GJaxbDeductionReport> resultFuture = completionService.poll(300, TimeUnit.MILLISECONDS);
                if (resultFuture != null) {
                    System.out.println("Wait first result");
                    firstAvailableReport = resultFuture.get();
                    numberOfPlansResolved++;
                }
                LOG.info("Wait the first feasible solution: (" + numberOfPlansResolved + "/" + numberOfPlans + ")");

            }
            if (firstAvailableReport != null) {
                reportsToReturn.getDeductionReport().add(firstAvailableReport);
            }
        } else {
            // Without the first-result option, no plan is awaited. A single report carrying only a
            // message in its error field is returned at once while solving continues.
            GJaxbDeductionReport multipleReport = new GJaxbDeductionReport();
            multipleReport.setError("You can follow the campaign on " + "r-iosepe");
            reportsToReturn.getDeductionReport().add(multipleReport);
        }

        // Without a campaign client, nothing waits for the remaining plans, and their futures are
        // never taken.
        if (getCampaignClient() != null) {
            // Copies to final locals because the anonymous Runnable can only capture effectively
            // final variables, and numberOfPlansResolved changed above.
            final int nbPlResolved = numberOfPlansResolved;
            final int nbPlans = numberOfPlans;
            executor.submit(new Runnable() {
                public void run() {
                    try {
                        // Starts from the futures already taken by the first-result wait, so
                        // together the two loops take each future once. take() blocks until the
                        // next plan finishes, and plan failures never reach here because
                        // resolvePlan catches them.
                        int nbOfPlansResolved = nbPlResolved;
                        // wait all plans are resolved to mark campaign as ended
                        while (nbOfPlansResolved < nbPlans) {
                            Thread.sleep(300);
                            completionService.take();
                            nbOfPlansResolved++;
                            LOG.info("Wait all plan are resolved: " + "(" + nbOfPlansResolved + "/" + nbPlans + ")");
                        }
                        // Marks the campaign ended with the current time only after all plans are
                        // done. Any exception here is printed and logged, not rethrown, because no
                        // caller is waiting on this task.
                        if (getCampaignClient() != null && campaign != null) {
                            campaign.setStatus(GJaxbStatusType.ENDED);
                            campaign.setEndedAt(XMLGregorianCalendarHelper.getInstance().getNewCalendar());
                            GJaxbUpdateCampaign updateCampaign = new GJaxbUpdateCampaign();
                            updateCampaign.setCampaign(campaign);
                            updateCampaign.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
                            updateCampaign.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
                            updateCampaign.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
                            getCampaignClient().updateCampaign(updateCampaign);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LOG.warn(e.getMessage());
                    }
                }
            });
        }
        return reportsToReturn;
    }

    /**
     * Returns the nominal plan first, followed by one plan per acceptable procedure combination of
     * the requested kind. Only the first set flag counts, checked in the order preventives-only,
     * correctives-only, then both. When no flag is set the list holds just the nominal plan.
     */
    private List<Plan> generatesPlansWithOrWithoutProcedures(List<Solution> solutionByOrderedObjective,
            GJaxbMultiplePotentialitiesManagement multiplePotentialitiesManagement) throws Exception {
        // Generate all possible combination
        List<Plan> plansWithOrWithoutRiskProcedures = new ArrayList<>();
        // The nominal plan's management lists every potentiality of the schedule with no
        // preventive or corrective item selected.
        Plan nominalPlan = new Plan(solutionByOrderedObjective,
                generateDefaultSimpleRiskManagementWithoutProcedures(solutionByOrderedObjective));
        plansWithOrWithoutRiskProcedures.add(nominalPlan);
        if (multiplePotentialitiesManagement != null) {
            if (multiplePotentialitiesManagement.isPreventivesOnly()) {
                List<GJaxbSimplePotentialitiesManagement> simpleRiskManagements = generateSimpleRiskManagementCombinatory(
                        solutionByOrderedObjective,
                        Arrays.asList(CorrectiveProcedure.ProcedureType.PREVENTIVE));
                for (GJaxbSimplePotentialitiesManagement simpleRiskManagement : simpleRiskManagements) {
                    // A management with no potentiality entry would repeat the nominal plan, so it
                    // is skipped and adds no scenario.
                    if (simpleRiskManagement.getPotentiality() == null
                            || simpleRiskManagement.getPotentiality().isEmpty()) {
                        continue;
                    } else {
                        plansWithOrWithoutRiskProcedures.add(new Plan(solutionByOrderedObjective, simpleRiskManagement));
                    }
                }
            } else if (multiplePotentialitiesManagement.isCorrectivesOnly()) {
                List<GJaxbSimplePotentialitiesManagement> simpleRiskManagements = generateSimpleRiskManagementCombinatory(
                        solutionByOrderedObjective,
                        Arrays.asList(CorrectiveProcedure.ProcedureType.CORRECTIVE));
                for (GJaxbSimplePotentialitiesManagement simpleRiskManagement : simpleRiskManagements) {
                    if (simpleRiskManagement.getPotentiality() == null
                            || simpleRiskManagement.getPotentiality().isEmpty()) {
                        continue;
                    } else {
                        plansWithOrWithoutRiskProcedures.add(new Plan(solutionByOrderedObjective, simpleRiskManagement));
                    }
                }
            } else if (multiplePotentialitiesManagement.isPreventivesAndCorrectives()) {
                // Asking for both kinds also enables the extra check in
                // generateSimpleRiskManagementCombinatory that rejects mixing kinds on one
                // potentiality.
                List<GJaxbSimplePotentialitiesManagement> simpleRiskManagements = generateSimpleRiskManagementCombinatory(
                        solutionByOrderedObjective,
                        Arrays.asList(CorrectiveProcedure.ProcedureType.PREVENTIVE,
                                CorrectiveProcedure.ProcedureType.CORRECTIVE));
                for (GJaxbSimplePotentialitiesManagement simpleRiskManagement : simpleRiskManagements) {
                    if (simpleRiskManagement.getPotentiality() == null
                            || simpleRiskManagement.getPotentiality().isEmpty()) {
                        continue;
                    } else {
                        plansWithOrWithoutRiskProcedures.add(new Plan(solutionByOrderedObjective, simpleRiskManagement));
                    }
                }
            }
        }
        return plansWithOrWithoutRiskProcedures;
    }

    /**
     * Gathers the keys of every implementation potentiality across all functions reachable from
     * each solution's main function. This way the nominal plan names every risk the schedule
     * carries.
     */
    private GJaxbSimplePotentialitiesManagement generateDefaultSimpleRiskManagementWithoutProcedures(
            List<Solution> solutionByOrderedObjective) throws Exception {
        List<Potentiality> allPotentialities = new ArrayList<Potentiality>();
        for (Solution sol : solutionByOrderedObjective) {
            for (Function function : sol.getMainFunction().getAllFunctionsRecursively()) {
                if (function.getImplementationPotentialities() != null) {
                    for (Map.Entry<Potentiality, Procedures> entry : function.getImplementationPotentialities()
                            .entrySet()) {
                        allPotentialities.add(entry.getKey());
                    }
                }
            }
        }
        GJaxbSimplePotentialitiesManagement simplePotentialitiesManagement = new GJaxbSimplePotentialitiesManagement();
        // Its result is not kept, so only its in-place effect on the list decides which
        // potentialities become entries.
        UsecaseModelManager.deleteDuplicateInstances(allPotentialities);
        for (Potentiality potentiality : allPotentialities) {
            GJaxbSimplePotentialitiesManagement.Potentiality pots = new GJaxbSimplePotentialitiesManagement.Potentiality();
            pots.setPotentialityId(potentiality.getId());
            pots.setPotentialityName(potentiality.getName());
            simplePotentialitiesManagement.getPotentiality().add(pots);
        }
        return simplePotentialitiesManagement;
    }

    /**
     * Builds one management per acceptable combination of preventive functions and corrective
     * procedures found in the schedule. globalProceduresByPotentiality merges, for each
     * potentiality, the items from every function that declares it. Later steps use it to find
     * which potentiality each chosen item treats.
     */
    private List<GJaxbSimplePotentialitiesManagement> generateSimpleRiskManagementCombinatory(
            List<Solution> solutionByOrderedObjective, List<CorrectiveProcedure.ProcedureType> proceduresTypeList)
            throws Exception {
        List<GJaxbSimplePotentialitiesManagement> simpleRiskManagements = new ArrayList<GJaxbSimplePotentialitiesManagement>();
        Map<Potentiality, Procedures> globalProceduresByPotentiality = new HashMap<>();

        // A flat pool of candidate items from all potentialities. The map below keeps the same
        // items grouped by the potentiality they treat.
        List<AbstractModel<?>> allPreventivesFunctionsAndCorrectivesProcedures = new ArrayList<>();
        for (Solution sol : solutionByOrderedObjective) {
            for (Function function : sol.getMainFunction().getAllFunctionsRecursively()) {
                if (function.getImplementationPotentialities() != null) {
                    for (Map.Entry<Potentiality, Procedures> entry : function.getImplementationPotentialities()
                            .entrySet()) {
                        if (entry.getValue().getCorrectivesProcedures() != null) {
                            allPreventivesFunctionsAndCorrectivesProcedures
                                    .addAll(entry.getValue().getCorrectivesProcedures());
                        }
                        if (entry.getValue().getPreventivesFunctions() != null) {
                            allPreventivesFunctionsAndCorrectivesProcedures
                                    .addAll(entry.getValue().getPreventivesFunctions());
                        }

                        // globalProceduresByPotentiality
                        if (globalProceduresByPotentiality.get(entry.getKey()) == null) {
                            // Creates an empty entry the first time a potentiality is met, so
                            // later functions sharing it append to the same lists. Grouping relies
                            // on Potentiality's equals and hashCode.
                            globalProceduresByPotentiality.put(entry.getKey(),
                                    new Procedures(entry.getKey(), new ArrayList<>(), new ArrayList<>()));
                        }
                        if (entry.getValue().getPreventivesFunctions() != null) {
                            globalProceduresByPotentiality.get(entry.getKey()).getPreventivesFunctions()
                                    .addAll(entry.getValue().getPreventivesFunctions());
                        }
                        if (entry.getValue().getCorrectivesProcedures() != null) {
                            globalProceduresByPotentiality.get(entry.getKey()).getCorrectivesProcedures()
                                    .addAll(entry.getValue().getCorrectivesProcedures());
                        }
                    }
                }
            }
        }
        // The pool is reduced before combining, so the same item declared by two functions does
        // not appear twice in one combination.
        UsecaseModelManager.deleteDuplicateInstances(allPreventivesFunctionsAndCorrectivesProcedures);

        List<AbstractModel<?>> proceduresSelected = new ArrayList<>();
        // Filters the pool by requested kind: PREVENTIVE keeps Function instances and CORRECTIVE
        // keeps CorrectiveProcedure instances. Selected items come out grouped by kind, in the
        // order of proceduresTypeList.
        for (CorrectiveProcedure.ProcedureType procedureType : proceduresTypeList) {
            for (AbstractModel prevFunctionOrCorrProcedure : allPreventivesFunctionsAndCorrectivesProcedures) {
                if (procedureType.equals(CorrectiveProcedure.ProcedureType.PREVENTIVE)
                        && (prevFunctionOrCorrProcedure instanceof Function)) {
                    proceduresSelected.add(prevFunctionOrCorrProcedure);
                } else if (procedureType.equals(CorrectiveProcedure.ProcedureType.CORRECTIVE)
                        && (prevFunctionOrCorrProcedure instanceof CorrectiveProcedure)) {
                    proceduresSelected.add(prevFunctionOrCorrProcedure);
                }
            }
        }

        // Generate all possible risk-procedures combinations.
        List<List<AbstractModel<?>>> combinedProceduresList = CombinaisonHelper.combinations(proceduresSelected);

        // On doit verifier chaque plans qu'on a generé avant de l'envoyer au solveur
        // si dans un plan il y a une potentialité dont il y a plusieurs procédures qui
        // la traite
        // on genere un plan bancale alors qu'on sait deja qu'il ne peut pas être
        // accepté par le solveur
        List<List<AbstractModel<?>>> combinedProceduresToRemove = new ArrayList<>();
        // For each combination, assigns every item to each potentiality whose merged lists contain
        // it, so an item listed under two potentialities counts for both. An item found among a
        // potentiality's preventives is not checked again among its correctives.
        for (List<AbstractModel<?>> combinedProcedures : combinedProceduresList) {
            Map<Potentiality, List<Function>> prevProceduresByPotentiality = new HashMap<>();
            Map<Potentiality, List<CorrectiveProcedure>> corrProceduresByPotentiality = new HashMap<>();
            for (AbstractModel prevFunctionOrCorrProc : combinedProcedures) {
                globalProceduresByPotentiality.forEach((k, v) -> {
                    if (v.getPreventivesFunctions().contains(prevFunctionOrCorrProc)) {
                        if (prevProceduresByPotentiality.get(k) == null) {
                            prevProceduresByPotentiality.put(k, new ArrayList<>());
                        }
                        prevProceduresByPotentiality.get(k).add((Function) prevFunctionOrCorrProc);
                    } else if (v.getCorrectivesProcedures().contains(prevFunctionOrCorrProc)) {
                        if (corrProceduresByPotentiality.get(k) == null) {
                            corrProceduresByPotentiality.put(k, new ArrayList<>());
                        }
                        corrProceduresByPotentiality.get(k).add((CorrectiveProcedure) prevFunctionOrCorrProc);
                    }
                });
            }
            // verifier que les listes a l'interieur de la tables
            // prevProceduresByPotentiality et corrProceduresByPotentiality ne contient que
            // des elements differents
            prevProceduresByPotentiality.forEach((k, v) -> {
                UsecaseModelManager.deleteDuplicateInstances(v);
                // After duplicates are dropped, two or more distinct preventive functions on one
                // potentiality mark the combination. For example, {F1, F2} both preventing P is
                // removed, while {F1, G1} with G1 on another potentiality is kept.
                if (v.size() >= 2) {
                    combinedProceduresToRemove.add(combinedProcedures);
                }
            });

            // comme du code de prevProceduresByPotentiality ci-dessus
            corrProceduresByPotentiality.forEach((k, v) -> {
                UsecaseModelManager.deleteDuplicateInstances(v);
                if (v.size() >= 2) {
                    combinedProceduresToRemove.add(combinedProcedures);
                }
            });
            // verifier que les listes a l'interieur de la tables
            // prevProceduresByPotentiality et corrProceduresByPotentiality ne contient
            // aucune tuple avec la meme potentialité
            if (proceduresTypeList.size() > 1) {
                prevProceduresByPotentiality.forEach((kp, vp) -> {
                    corrProceduresByPotentiality.forEach((kc, vc) -> {
                        if (kp.getId().equals(kc.getId())
                                && (vp.size() != 1 || vc.size() != 1 || vp.size() != 0 || vc.size() != 0)) {
                            combinedProceduresToRemove.add(combinedProcedures);
                        }
                    });
                });
            }
        } // end foreach combinedProceduresList
        // Removal matches by list equality, element by element in order, so a marked combination
        // is removed by its contents.
        combinedProceduresToRemove.forEach(list -> {
            combinedProceduresList.remove(list);
        });

        // Each surviving combination becomes one management. Those with no potentiality entry are
        // later skipped by generatesPlansWithOrWithoutProcedures.
        for (List<AbstractModel<?>> validCombinedProcedures : combinedProceduresList) {
            GJaxbSimplePotentialitiesManagement simplePotentialitiesManagement = generateSimplePotentialitiesManagement(
                    validCombinedProcedures, globalProceduresByPotentiality);
            simpleRiskManagements.add(simplePotentialitiesManagement);
        }
        return simpleRiskManagements;
    }

    /**
     * Regroups the chosen items by the potentiality they treat, using the merged map, and copies
     * ids and names into the output. Unlike the nominal management, only potentialities with at
     * least one chosen item appear.
     */
    private GJaxbSimplePotentialitiesManagement generateSimplePotentialitiesManagement(
            List<AbstractModel<?>> validCombinedProcedures, Map<Potentiality, Procedures> globalProceduresByPotentiality)
            throws Exception {
        Map<Potentiality, Procedures> proceduresByPotentiality = new HashMap<>();
        for (AbstractModel<?> prevFunctionOrCorrProc : validCombinedProcedures) {
            globalProceduresByPotentiality.forEach((k, v) -> {
                // An item found in a potentiality's preventives is never also added to its
                // correctives, which mirrors the classification used when filtering combinations.
                if (v.getPreventivesFunctions().contains(prevFunctionOrCorrProc)) {
                    if (proceduresByPotentiality.get(k) == null) {
                        proceduresByPotentiality.put(k, new Procedures(k, new ArrayList<>(), new ArrayList<>()));
                    }
                    proceduresByPotentiality.get(k).getPreventivesFunctions().add((Function) prevFunctionOrCorrProc);
                } else if (v.getCorrectivesProcedures().contains(prevFunctionOrCorrProc)) {
                    if (proceduresByPotentiality.get(k) == null) {
                        proceduresByPotentiality.put(k, new Procedures(k, new ArrayList<>(), new ArrayList<>()));
                    }
                    proceduresByPotentiality.get(k).getCorrectivesProcedures()
                            .add((CorrectiveProcedure) prevFunctionOrCorrProc);
                }
            });
        }

        GJaxbSimplePotentialitiesManagement simplePotentialityManagement = new GJaxbSimplePotentialitiesManagement();
        for (Map.Entry<Potentiality, Procedures> entry : proceduresByPotentiality.entrySet()) {
            Potentiality potentiality = entry.getKey();
            Procedures procedures = entry.getValue();
            findObjectiveForPotentiality(potentiality);
            GJaxbSimplePotentialitiesManagement.Potentiality pots = new GJaxbSimplePotentialitiesManagement.Potentiality();
            pots.setPotentialityId(potentiality.getId());
            pots.setPotentialityName(potentiality.getName());
            for (Function prevFunction : procedures.getPreventivesFunctions()) {
                GJaxbSimplePotentialitiesManagement.Potentiality.PreventivesFunctionsSelected pst = new GJaxbSimplePotentialitiesManagement.Potentiality.PreventivesFunctionsSelected();
                pst.setFunctionId(prevFunction.getId());
                pst.setFunctionName(prevFunction.getName());
                // Each selected entry repeats its parent potentiality's id and name, so it can be
                // read without its parent.
                pst.setPotentialityId(pots.getPotentialityId());
                pst.setPotentialityName(pots.getPotentialityName());
                pots.getPreventivesFunctionsSelected().add(pst);
            }
            for (CorrectiveProcedure proc : procedures.getCorrectivesProcedures()) {
                GJaxbSimplePotentialitiesManagement.Potentiality.CorrectivesProceduresSelected cst = new GJaxbSimplePotentialitiesManagement.Potentiality.CorrectivesProceduresSelected();
                cst.setProcedureId(proc.getId());
                cst.setProcedureName(proc.getName());
                cst.setPotentialityId(pots.getPotentialityId());
                cst.setPotentialityName(pots.getPotentialityName());
                pots.getCorrectivesProceduresSelected().add(cst);
            }
            simplePotentialityManagement.getPotentiality().add(pots);
        }
        return simplePotentialityManagement;
    }

    /**
     * Reads the objective stored on the potentiality; no lookup or search takes place.
     */
    private Objective findObjectiveForPotentiality(Potentiality potentiality) throws Exception {
        // chercher l'objectif qui previent cette potentialité
        return potentiality.getPreventedObjective();
    }

    /**
     * Submits the solving of one plan. The task catches every exception and returns null instead,
     * so a failing plan still completes its future and keeps the counts in deduceProcess
     * consistent. A report is built only when a graph is produced, and it is published only when a
     * campaign exists.
     */
    private void resolvePlan(CompletionService<GJaxbDeductionReport> completionService, Plan currentPlan,
            TreeMap<Priority, Map<Problem, TreeMap<Pertinence, List<Solution>>>> solutionsByProblemsByPriority,
            String collaborationName, String knowledgeSpaceName, GJaxbCampaign campaign, String commonReportMessage,
            GJaxbDeductionReports reports, AbstractPlanner.PlanningType selectedPlanningSolver,
            Integer terminationSpentLimit) throws Exception {
        completionService.submit(new Callable<GJaxbDeductionReport>() {
            @Override
            public GJaxbDeductionReport call() throws Exception {
                GJaxbDeductionReport report = null;
                try {
                    GJaxbGenericModel processGraph = createProcess(currentPlan, selectedPlanningSolver,
                            terminationSpentLimit);
                    if (processGraph != null) {
                        // The report is built from the plan together with the full solution tree,
                        // not just the plan's own solutions.
                        report = createReport(processGraph, currentPlan, solutionsByProblemsByPriority);
                        if (campaign != null) {
                            publishReportInCampaign(collaborationName, knowledgeSpaceName, report, campaign);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LOG.warn(e.getMessage());
                }
                return report;
            }
        });
    }

    /**
     * Builds the process graph of a plan with the selected planning solver.
     *
     * @param plan the plan to solve
     * @param selectedPlanningSolver the solver to use
     * @param terminationSpentLimit the termination limit
     * @return the process graph, or null if no known solver is selected
     * @throws Exception
     */
    private GJaxbGenericModel createProcess(Plan plan, AbstractPlanner.PlanningType selectedPlanningSolver,
            Integer terminationSpentLimit) throws Exception {
        GJaxbGenericModel processGraph = null;
        if (selectedPlanningSolver == AbstractPlanner.PlanningType.Default) {
            // A new planner is created for each plan, so concurrent tasks never share a planner
            // instance.
            RioDefaultPlanner planner = new RioDefaultPlanner(plan);
            processGraph = planner.solve();
        } else if (selectedPlanningSolver == AbstractPlanner.PlanningType.Choco) {
            RioChocoPlanner planner = new RioChocoPlanner(plan);
            processGraph = planner.solve();
        }
        return processGraph;
    }

    /**
     * Runs on the executor and returns at once; the Future completes when the product is done.
     * Each problem's pertinence buckets are flattened in the TreeMap's key order into one
     * candidate list. For example, 2 solutions of one pertinence plus 1 of another give 3
     * candidates.
     */
    private Future<List<List<Solution>>> generateCombinatoireOfSolutionByProblem(
            TreeMap<Priority, Map<Problem, TreeMap<Pertinence, List<Solution>>>> solutionsByProblemsByPriority,
            LinkedBlockingQueue<List<Solution>> queue, long nbScheduleToCreate) {
        return executor.submit(() -> {
            List<List<Solution>> input = new ArrayList<>();
            for (Map.Entry<Priority, Map<Problem, TreeMap<Pertinence, List<Solution>>>> priorityEntry : solutionsByProblemsByPriority
                    .entrySet()) {
                for (Map.Entry<Problem, TreeMap<Pertinence, List<Solution>>> problemEntry : priorityEntry.getValue().entrySet()) {
                    List<Solution> solutionsByProblem = new ArrayList<>();
                    for (Map.Entry<Pertinence, List<Solution>> pertinenceEntry : problemEntry.getValue().entrySet()) {
                        solutionsByProblem.addAll(pertinenceEntry.getValue());
                    }
                    // Problems with no solution are left out instead of making the product empty.
                    // Counts of 2, 0 and 3 give 6 schedules, not 0.
                    if (!solutionsByProblem.isEmpty()) {
                        input.add(solutionsByProblem);
                    }
                }
            }
            System.out.println("########### input size: " + input.size());
            CartesianProduct<Solution> cartesianProduct = new CartesianProduct<>();
            // The cap is cast to int, and the same queue that deduceProcess polls is passed in.
            // Schedules can therefore be consumed before the returned list is complete.
            List<List<Solution>> tableSolutions = cartesianProduct.product(input, (int) nbScheduleToCreate, queue);
            System.out.println(tableSolutions);
            System.out.println("########### tableSolutions size: " + tableSolutions.size());
            return tableSolutions;
        });
    }

    /**
     * Must flatten and filter exactly as generateCombinatoireOfSolutionByProblem does, so the
     * count matches the schedules produced. For example, problems with 4 and 5 solutions give 20.
     */
    private long findNumberOfPossibleSchedule(
            TreeMap<Priority, Map<Problem, TreeMap<Pertinence, List<Solution>>>> solutionsByProblemsByPriority) {
        long nbPossibleSchedule = 0;
        List<List<Solution>> input = new ArrayList<>();
        for (Map.Entry<Priority, Map<Problem, TreeMap<Pertinence, List<Solution>>>> priorityEntry : solutionsByProblemsByPriority
                .entrySet()) {
            for (Map.Entry<Problem, TreeMap<Pertinence, List<Solution>>> problemEntry : priorityEntry.getValue().entrySet()) {
                List<Solution> solutionsByProblem = new ArrayList<>();
                for (Map.Entry<Pertinence, List<Solution>> pertinenceEntry : problemEntry.getValue().entrySet()) {
                    solutionsByProblem.addAll(pertinenceEntry.getValue());
                }
                if (!solutionsByProblem.isEmpty()) {
                    input.add(solutionsByProblem);
                }
            }
        }
        // Count all possible schedules.
        CartesianProduct<Solution> cartesianProduct = new CartesianProduct<>();
        // A long is returned because the product of solution counts grows quickly with the number
        // of problems.
        nbPossibleSchedule = cartesianProduct.productNumber(input);
        return nbPossibleSchedule;
    }

    public String getDescription() {
        return "This strategy generate several process";
    }

    public String getFavoriteDomains() {
        return "collaborative";
    }

    public String getJavascriptFunction() {
        return "createMultipleSatisfactionStrategyDialog";
    }

    /**
     * Options for the client-side dialog named by getJavascriptFunction. Here the dialog's
     * publishFirstAvailableResult option starts as true, while the server-side parser above
     * defaults to false when the key is absent.
     */
    public JSONObject getJavascriptFunctionParameters() {
        JSONObject params = new JSONObject();
        params.put("showInputs", true);
        params.put("showReport", true);
        params.put("deploy", false);
        params.put("publishFirstAvailableResult", true);
        return params;
    }

}
