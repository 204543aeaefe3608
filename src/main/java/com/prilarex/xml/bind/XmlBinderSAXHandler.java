/*
 * Drives unmarshalling through a stack of value handlers, each paired with a callback that
 * receives its finished value. The root element picks the first handler and pushes it with a
 * callback that stores the result; each later start and text event goes to the handler on top, and
 * each end event goes to that handler, which is then popped and its value passed to its callback.
 * Class handlers are cached by class name for one parse, while simple types get a new handler each
 * time.
 */
package com.prilarex.xml.bind;

import com.google.common.primitives.Primitives;
import com.prilarex.utils.ThrowingCallback;
import com.prilarex.xml.bind.api.XmlBindException;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.XMLGregorianCalendar;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler for populating an object graph from recursive parsing of XML.
 */
class XmlBinderSAXHandler extends DefaultHandler {
    /**
     * One open element: the handler building its value and where that value goes when the element
     * ends.
     */
    private static class StackElement {
        final ValueHandler handler;
        final ThrowingCallback<Object, SAXException> callback;

        StackElement(ValueHandler handler, ThrowingCallback<Object, SAXException> callback) {
            this.handler = handler;
            this.callback = callback;
        }
    }

    private final SAXXmlUnmarshaller binder;
    private final Class<?> returnValueClass;
    private Object rootObject;
    private Stack<StackElement> stack = new Stack<StackElement>();
    /**
     * Keyed by class name; it lives as long as this handler, which the unmarshaller makes anew for
     * each parse.
     */
    private final Map<String, ValueHandler> classHandlers = new HashMap<String, ValueHandler>();

    public XmlBinderSAXHandler(SAXXmlUnmarshaller binder, Class<?> returnValueClass) {
        this.binder = binder;
        this.returnValueClass = returnValueClass;
    }

    public Object getResult() {
        return rootObject;
    }

    private ValueHandler classHandlerFor(Class<?> concreteClass, Attributes attributes) throws SAXException {
        ValueHandler ch = classHandlers.get(concreteClass.getName());

        // First use builds a ClassHandler; a class it cannot instantiate falls back to a
        // ToStringHandler around a public fromString(String) method, and with neither the parse
        // fails. Later uses re-init the cached handler with the new element's attributes.
        if (ch == null) {
            try {
                ch = new ClassHandler(this, concreteClass, attributes);
            } catch (InstantiationException e) {
                try {
                    ch = new ToStringHandler(concreteClass.getMethod("fromString", String.class));
                } catch (NoSuchMethodException ex) {
                    throw new SAXException(ex);
                }
            }
            classHandlers.put(concreteClass.getName(), ch);
        } else {
            try {
                ch.init(attributes);
            } catch (InstantiationException e) {
                throw new SAXException(e);
            }
        }
        return ch;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (stack.isEmpty()) {
            // top level element
            ValueHandler valueHandler;
            if (returnValueClass != null) {
                // A declared List wins over the element name; any other declared class is used as
                // is, and with none the name is mapped to a bound class.
                if (List.class.equals(returnValueClass)) {
                    valueHandler = new ListHandler<Object>(this);
                } else {
                    valueHandler = classHandlerFor(returnValueClass, attributes);
                }
            } else {
                Class<?> clazz = resolveClass(qName);
                valueHandler = classHandlerFor(clazz, attributes);
            }
            push(valueHandler, new ThrowingCallback<Object, SAXException>() {
                @Override
                public void call(Object value) {
                    rootObject = value;
                }
            });
        } else {
            stack.peek().handler.startElement(uri, localName, qName, attributes);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        stack.peek().handler.characters(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        stack.peek().handler.endElement(uri, localName, qName);
        // Each end event pops exactly one entry, so deeper elements must have been pushed through
        // push for the stack to stay in step with nesting.
        pop();
    }

    SAXXmlUnmarshaller getBinder() {
        return binder;
    }

    void push(ValueHandler handler, ThrowingCallback<Object, SAXException> callback) {
        stack.push(new StackElement(handler, callback));
    }

    ValueHandler pop() throws SAXException {
        try {
            final StackElement element = stack.pop();
            // The value is taken only after the element ends and handed to the callback; an
            // XmlBindException from value becomes a SAXException so it can leave the SAX
            // callbacks.
            element.callback.call(element.handler.value());
            return element.handler;
        } catch (XmlBindException ex) {
            throw new SAXException(ex.getMessage(), ex);
        }
    }

    Class<?> resolveClass(String qName) throws SAXException {
        // Upper-cases the first letter and matches simple class names, so element purchaseOrder
        // resolves to a bound class named PurchaseOrder.
        String unqualifiedClassName = qName.substring(0, 1).toUpperCase() + qName.substring(1);

        for (Class<?> clazz : getBinder().getRootElementClasses()) {
            if (clazz.getSimpleName().equals(unqualifiedClassName)) {
                return clazz;
            }
        }
        throw new SAXException("Cannot resolve element " + qName);
    }

    private static String getXsiType(Attributes attributes) {
        for (int i = 0; i < attributes.getLength(); i++) {
            // Matched by namespace URI and local name, so any prefix bound to the schema-instance
            // namespace works; null when the attribute is absent.
            if ("http://www.w3.org/2001/XMLSchema-instance".equals(attributes.getURI(i)) && "type".equals(attributes.getLocalName(i))) {
                return attributes.getValue(i);
            }
        }
        return null;
    }

    ValueHandler resolveHandler(Class<?> targetClass, Attributes attributes) throws SAXException {
        ValueHandler handler;
        // The checks run in this order, so String, enums, primitives and wrappers, URI, byte[] and
        // XMLGregorianCalendar are all caught before the general class case.
        if (String.class.equals(targetClass)) {
            handler = new StringHandler();
        } else if (targetClass.isEnum()) {
            handler = new EnumHandler(targetClass);
        } else if (targetClass.isPrimitive() || Primitives.isWrapperType(targetClass)) {
            handler = new PrimitiveHandler(targetClass);
        } else if (URI.class.equals(targetClass)) {
            handler = new URIHandler();
        } else if (targetClass.isArray() && byte.class.equals(targetClass.getComponentType())) {
            handler = new ByteArrayHandler();
        } else if (XMLGregorianCalendar.class.equals(targetClass)) {
            try {
                handler = new XmlGregorianCalendarHandler(binder.getDatatypeFactory());
            } catch (DatatypeConfigurationException ex) {
                throw new SAXException("Unable to create DatatypeFactory.", ex);
            }
        } else {
            // A prefixed xsi:type value, "ns:order", names its class by the part after the colon.
            String xsiType = getXsiType(attributes);
            // Without a colon indexOf gives -1, so the whole value is used; a type found this way
            // overrides the declared target class.
            handler = classHandlerFor(xsiType != null ? resolveClass(xsiType.substring(xsiType.indexOf(':') + 1)) : targetClass, attributes);

        }
        return handler;
    }
}
