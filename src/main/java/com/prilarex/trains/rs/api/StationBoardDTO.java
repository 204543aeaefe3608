/*
 * Data holder for a station board, marked as an XML root element so a JAXB marshaller can write it
 * whole; each field has a plain getter and setter.
 */
package com.prilarex.trains.rs.api;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The departure board of a station. A new board has no services and no messages.
 */
@XmlRootElement
public class StationBoardDTO {
    /**
     * Starts empty rather than null, so a reader that fetches the list through the getter can add
     * services to it; the setter swaps in the caller's list itself.
     */
    private List<ServiceItemDTO> trainServices = new ArrayList<ServiceItemDTO>();
    /**
     * Service messages, each an HTML fragment.
     */
    private List<String> nrccMessages = new ArrayList<String>();
    /**
     * Stays null until set.
     */
    private XMLGregorianCalendar generatedAt;

    public List<ServiceItemDTO> getTrainServices() {
        return trainServices;
    }

    public void setTrainServices(List<ServiceItemDTO> trainServices) {
        this.trainServices = trainServices;
    }

    public List<String> getNrccMessages() {
        return nrccMessages;
    }

    public void setNrccMessages(List<String> nrccMessages) {
        this.nrccMessages = nrccMessages;
    }

    public XMLGregorianCalendar getGeneratedAt() {
        return generatedAt;
    }

    public void setGeneratedAt(XMLGregorianCalendar generatedAt) {
        this.generatedAt = generatedAt;
    }
}
