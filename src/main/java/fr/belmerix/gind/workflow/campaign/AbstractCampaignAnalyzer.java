/*
 * An empty base type, held by process generators as their campaign analyzer.
 */
package fr.belmerix.gind.workflow.campaign;

public abstract class AbstractCampaignAnalyzer {
}
