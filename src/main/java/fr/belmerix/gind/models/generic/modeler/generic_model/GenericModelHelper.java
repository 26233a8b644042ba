package fr.belmerix.gind.models.generic.modeler.generic_model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;

public class GenericModelHelper {

    /**
     * The first property of that name, or null.
     */
    public static GJaxbProperty findProperty(String name, List<GJaxbProperty> properties) {
        for (GJaxbProperty property : properties) {
            if (name.equals(property.getName())) {
                return property;
            }
        }
        return null;
    }

    /**
     * One property per {"name", "value"} object; a value that is not a string keeps its JSON text.
     */
    public static List<GJaxbProperty> convertJSONArrayToPropertyList(JSONArray array) {
        List<GJaxbProperty> properties = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            GJaxbProperty property = new GJaxbProperty();
            property.setName(object.getString("name"));
            property.setValue(object.has("value") ? object.get("value").toString() : null);
            properties.add(property);
        }
        return properties;
    }
}
