// Stand-in for the core server's client, which can't be had here: it keeps the knowledge spaces
// in memory instead of asking the server.
package fr.belmerix.gind.core.client;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;

public class CoreClient {

    private final Map<List<String>, GJaxbGenericModel> knowledgeSpaces = new ConcurrentHashMap<>();

    public void putKnowledgeSpace(String collaborationName, String knowledgeSpaceName, GJaxbGenericModel model) {
        knowledgeSpaces.put(List.of(collaborationName, knowledgeSpaceName), model);
    }

    public GJaxbGenericModel getKnowledgeSpace(String collaborationName, String knowledgeSpaceName) {
        return knowledgeSpaces.get(List.of(collaborationName, knowledgeSpaceName));
    }
}
