package com.prilarex.xml.bind.api;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Makes marshallers and unmarshallers for the classes of the bound packages.
 */
public abstract class XmlBindProvider {
    public abstract void init(ClassLoader classLoader, List<String> boundPackages);

    public abstract XmlUnmarshaller createUnmarshaller() throws IOException, XmlBindException, ParserConfigurationException, ClassNotFoundException;

    public abstract XmlMarshaller createMarshaller();
}
