/*
 * Binding provider that keeps the class loader and package list given to init and hands them to a
 * SAX-based unmarshaller, and the packages alone to a DOM-based marshaller. init has to come
 * first: until then both fields are null.
 */
package com.prilarex.xml.bind;

import com.prilarex.xml.bind.api.XmlBindException;
import com.prilarex.xml.bind.api.XmlBindProvider;
import com.prilarex.xml.bind.api.XmlMarshaller;
import com.prilarex.xml.bind.api.XmlUnmarshaller;
import com.prilarex.xml.bind.marshal.DOMMarshaller;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

public class SAXXmlBindProvider extends XmlBindProvider {
    private List<String> boundPackages;
    private ClassLoader classLoader;

    @Override
    public void init(ClassLoader classLoader, List<String> boundPackages) {
        this.classLoader = classLoader;
        this.boundPackages = boundPackages;
    }

    @Override
    public XmlUnmarshaller createUnmarshaller() throws IOException, XmlBindException, ParserConfigurationException, ClassNotFoundException {
        // A new unmarshaller per call, which rereads each package's jaxb.index and reconfigures
        // the shared parser factory.
        return new SAXXmlUnmarshaller(classLoader, boundPackages);
    }

    @Override
    public XmlMarshaller createMarshaller() {
        return new DOMMarshaller(boundPackages);
    }
}
