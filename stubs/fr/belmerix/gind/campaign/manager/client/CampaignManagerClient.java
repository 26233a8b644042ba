// Stand-in for the campaign manager's client, which can't be had here: it keeps the campaigns in
// memory instead of sending them to the server.
package fr.belmerix.gind.campaign.manager.client;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import fr.belmerix.gind.campaign.manager.client.data.GJaxbUpdateCampaign;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaign;

public class CampaignManagerClient {

    private final Map<List<String>, GJaxbCampaign> campaigns = new ConcurrentHashMap<>();

    /**
     * Stores the campaign under its name in the selected knowledge space, new or not.
     */
    public void updateCampaign(GJaxbUpdateCampaign update) {
        campaigns.put(List.of(update.getSelectedKnowledgeSpace().getCollaborationName(),
                update.getSelectedKnowledgeSpace().getKnowledgeName(), update.getCampaign().getName()),
                update.getCampaign());
    }

    public GJaxbCampaign getCampaign(String collaborationName, String knowledgeSpaceName, String campaignName) {
        return campaigns.get(List.of(collaborationName, knowledgeSpaceName, campaignName));
    }
}
