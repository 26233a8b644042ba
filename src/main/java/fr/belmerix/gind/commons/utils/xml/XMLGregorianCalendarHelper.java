/*
 * Gives the current time as an XMLGregorianCalendar through one shared instance. Each call creates
 * a new DatatypeFactory, which throws DatatypeConfigurationException if no implementation is
 * available.
 */
package fr.belmerix.gind.commons.utils.xml;

import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class XMLGregorianCalendarHelper {
    private static final XMLGregorianCalendarHelper INSTANCE = new XMLGregorianCalendarHelper();

    public static XMLGregorianCalendarHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Now.
     */
    public XMLGregorianCalendar getNewCalendar() throws DatatypeConfigurationException {
        return DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar());
    }
}
