/*
 * Turns XML into objects of the classes listed in each bound package's jaxb.index file. The
 * constructor loads those classes into rootElementClasses and sets up the parser factory; each
 * unmarshal call then builds a fresh XmlBinderSAXHandler, runs the thread's cached parser over the
 * input and returns the handler's result, wrapping parser, SAX and I/O failures in
 * XmlBindException. The handler calls back here for the class set and for a per-thread
 * DatatypeFactory.
 */
package com.prilarex.xml.bind;

import com.prilarex.utils.StandardCharsets;
import com.prilarex.xml.bind.api.XmlBindException;
import com.prilarex.xml.bind.api.XmlUnmarshaller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SAXXmlUnmarshaller implements XmlUnmarshaller {
    /**
     * Static and volatile: the factory from the latest constructor serves every instance, and the
     * volatile write makes it visible to createParser on other threads.
     */
    private static volatile SAXParserFactory parserFactory;
    private static ThreadLocal<DatatypeFactory> dataTypeFactory = new ThreadLocal<DatatypeFactory>();
    private Set<Class<?>> rootElementClasses = new HashSet<Class<?>>();
    /**
     * Per instance and per thread, since a SAXParser must not be used by two threads at once;
     * later calls on the same thread reuse its parser.
     */
    private ThreadLocal<SAXParser> parser = new ThreadLocal<SAXParser>();
    private final ClassLoader dtoClassLoader;

    public SAXXmlUnmarshaller(ClassLoader dtoClassLoader, List<String> packageNames) throws IOException, ClassNotFoundException, ParserConfigurationException, XmlBindException {
        this.dtoClassLoader = dtoClassLoader;
        for (String packageName : packageNames) {
            bind(packageName);
        }
        // Namespace awareness lets xsi:type be matched by namespace URI and local name. The
        // factory is configured in full before it is shared, so no thread sees it half set.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        // Turns off external entity loading; a parser that can't fails the constructor.
        try {
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException ex) {
            throw new XmlBindException(ex);
        }
        // Refuses any DOCTYPE where the parser offers that; Android's doesn't, and expands no
        // external entity.
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (SAXException ex) {
            // the parser has no such feature
        }
        parserFactory = factory;
    }

    /**
     * Synchronized because SAXParserFactory is not guaranteed thread-safe, and getParser may reach
     * this from several threads.
     */
    private synchronized static SAXParser createParser() throws ParserConfigurationException, SAXException {
        return parserFactory.newSAXParser();
    }

    private SAXParser getParser() throws ParserConfigurationException, SAXException {
        SAXParser p = parser.get();
        if (p == null) {
            p = createParser();
            parser.set(p);
        }
        return p;
    }

    private void bind(String packageName) throws IOException, ClassNotFoundException, XmlBindException {
        // Package a.b maps to resource a/b/jaxb.index, read through the DTO class loader; a
        // missing index fails the whole constructor.
        InputStream is = dtoClassLoader.getResourceAsStream(packageName.replaceAll("\\.", "/") + "/jaxb.index");
        if (is == null) {
            throw new XmlBindException("No jaxb.index in package " + packageName);
        }
        try {
            Reader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
            BufferedReader br = new BufferedReader(isr);
            for (;;) {
                String line = br.readLine();
                if (line == null) {
                    break;
                }
                // Each trimmed line is a simple name within the package, so the line "Order" under
                // a.b loads class a.b.Order.
                String className = packageName + "." + line.trim();
                rootElementClasses.add(dtoClassLoader.loadClass(className));
            }
            isr.close();
            br.close();
        } finally {
            is.close();
        }
    }

    @Override
    public <T> T unmarshal(InputStream is) throws XmlBindException {
        // A null declared type makes the handler pick the root class from the root element's name.
        return unmarshal(is, null);
    }

    @Override
    public <T> T unmarshal(InputStream is, Class<T> declaredType) throws XmlBindException {
        return unmarshal(new InputSource(is), declaredType);
    }

    @Override
    public <T> T unmarshal(Reader r) throws XmlBindException {
        return unmarshal(new InputSource(r), null);
    }

    private <T> T unmarshal(InputSource is, Class<T> declaredType) throws XmlBindException {
        try {
            XmlBinderSAXHandler handler = new XmlBinderSAXHandler(this, declaredType);
            getParser().parse(is, handler);
            // Unchecked: the result is whatever the handler built, and a mismatch with T surfaces
            // only as ClassCastException where the caller assigns it.
            return (T) handler.getResult();
        } catch (ParserConfigurationException ex) {
            throw new XmlBindException(ex);
        } catch (SAXException ex) {
            throw new XmlBindException(ex);
        } catch (IOException ex) {
            throw new XmlBindException(ex);
        }
    }

    Set<Class<?>> getRootElementClasses() {
        return rootElementClasses;
    }

    DatatypeFactory getDatatypeFactory() throws DatatypeConfigurationException {
        DatatypeFactory factory = dataTypeFactory.get();
        if (factory == null) {
            // Static ThreadLocal, so all instances on one thread share one factory;
            // DatatypeFactory is not guaranteed thread-safe.
            dataTypeFactory.set(DatatypeFactory.newInstance());
            factory = dataTypeFactory.get();
        }
        return factory;
    }
}
