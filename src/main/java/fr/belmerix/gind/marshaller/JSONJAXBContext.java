/*
 * Unmarshals JSON into the JAXB types of two ObjectFactory packages through EclipseLink MOXy. One
 * context is built lazily and shared by all callers. Each unmarshall call creates its own
 * Unmarshaller set to the JSON media type. It returns the bound value without its JAXBElement
 * wrapper.
 */
package fr.belmerix.gind.marshaller;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import org.eclipse.persistence.jaxb.JAXBContextFactory;
import org.eclipse.persistence.jaxb.UnmarshallerProperties;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

/**
 * Reads the GJaxb types from JSON whose one key is the root element's name, through MOXy.
 */
public class JSONJAXBContext {
    /**
     * This field is set in the synchronized getInstance, so only one context is ever built.
     */
    private static JSONJAXBContext instance;

    private final JAXBContext context;

    private JSONJAXBContext() throws JAXBException {
        context = JAXBContextFactory.createContext(new Class<?>[] {
                fr.belmerix.gind.modeler.genericmodel.ObjectFactory.class,
                fr.belmerix.gind.campaign.manager.data.model.ObjectFactory.class }, null);
    }

    public static synchronized JSONJAXBContext getInstance() throws JAXBException {
        if (instance == null) {
            instance = new JSONJAXBContext();
        }
        return instance;
    }

    public <T> T unmarshall(String json, Class<T> type) throws JAXBException {
        // A new Unmarshaller is created per call because Unmarshaller is not thread-safe, while
        // the context is shared.
        Unmarshaller unmarshaller = context.createUnmarshaller();
        unmarshaller.setProperty(UnmarshallerProperties.MEDIA_TYPE, "application/json");
        return unmarshaller.unmarshal(new StreamSource(new StringReader(json)), type).getValue();
    }
}
