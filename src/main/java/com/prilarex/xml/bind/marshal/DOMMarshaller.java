/*
 * Turns an object graph into XML text by building a DOM document through reflection and writing it
 * to a Writer with a JAXP Transformer. marshal creates or resets the instance's DocumentBuilder,
 * and createElement adds a root element named after the declared or runtime type. Below it,
 * collections give one child per non-null member, values with a text form give text, and other
 * objects are expanded by createPropertyElementsOrAttributes. Properties come from non-static,
 * non-transient fields, inherited ones included, when the class carries an accessor-type
 * annotation other than PUBLIC_MEMBER. Otherwise they come from public getters that have a
 * matching setter. Getter lists and collection element classes are cached in static concurrent
 * maps shared by all instances, while the builder and transformer are per-instance fields reused
 * across calls without synchronization.
 */
package com.prilarex.xml.bind.marshal;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Primitives;
import com.prilarex.platform.Platform;
import com.prilarex.utils.CaseConverter;
import com.prilarex.utils.Reflection;
import com.prilarex.xml.bind.api.XmlBindException;
import com.prilarex.xml.bind.api.XmlMarshaller;
import com.prilarex.xml.bind.api.annotation.XmlBindAccessType;
import com.prilarex.xml.bind.api.annotation.XmlBindAccessorType;
import com.prilarex.xml.bind.api.annotation.XmlBindAttribute;

import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMMarshaller implements XmlMarshaller {
    /**
     * The first Platform service provider found; in this class it is used only to base64-encode
     * byte[] values.
     */
    private static final Platform platform;
    static {
        try {
            // With no provider registered, it.next() throws NoSuchElementException; the catch logs
            // and rethrows it, so class initialization fails.
            Iterator<Platform> it = ServiceLoader.load(Platform.class).iterator();
            platform = it.next();
        } catch (Error | RuntimeException e) {
            Logger.getLogger(DOMMarshaller.class.getName()).log(Level.SEVERE, "Unable to load Platform", e);
            throw e;
        }
    }
    /**
     * Per-class list of marshalled getters, filled lazily by propertyGetters; concurrent first
     * calls may both compute an entry, and the later put replaces the earlier.
     */
    private static Map<Class, List<Method>> getterMap = new ConcurrentHashMap<>();
    private static Map<ParameterizedType, Class> collectionParameterMap = new ConcurrentHashMap<>();
    
    /**
     * Appends "es" after a trailing "o" or "i" and "s" otherwise: "potato" gives "potatoes" and
     * "orderLine" gives "orderLines".
     */
    private static String pluralise(String singular) {
        return singular.endsWith("o") || singular.endsWith("i") ? singular + "es" : singular + "s";
    }
    /**
     * Method names never treated as properties during getter collection.
     */
    private static final Set<String> ignoredProperties = Sets.newHashSet("getClass");
    
    /**
     * Both are created on first use and kept for later calls on this instance, with no
     * synchronization between calls.
     */
    private DocumentBuilder documentBuilder;
    private Transformer transformer;
    /**
     * Exact package names; a runtime subclass from one of them gets an xsi:type attribute, and
     * subpackages do not match.
     */
    private final List<String> boundPackages;

    public DOMMarshaller(List<String> boundPackages) {
        this.boundPackages = boundPackages;
    }
    
    @Override
    public void marshal(Object object, Writer writer) throws XmlBindException {
        // A null generic type makes the root element name come from the object's runtime class.
        marshal(object, null, writer);
    }

    @Override
    public void marshal(Object object, Type genericType, Writer writer) throws XmlBindException {
        DocumentBuilder builder = documentBuilder;
        
        if (builder == null) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                builder = factory.newDocumentBuilder();
                documentBuilder = builder;
            } catch (ParserConfigurationException ex) {
                throw new XmlBindException(ex);
            }
        } else {
            // A cached builder is reset before reuse so nothing from a previous use carries over
            // into the new document.
            builder.reset();
        }
        
        Document document = builder.newDocument();
        document.setXmlStandalone(true);
        // Passing the document as parent makes the first appended element the document element.
        createElement(document, document, object, genericType);
        if (transformer == null) {
            try {
                // A transformer built without a stylesheet copies the DOM to the output unchanged.
                transformer = TransformerFactory.newInstance().newTransformer();
            } catch (TransformerConfigurationException ex) {
                throw new XmlBindException(ex);
            }
        }
        Source source = new DOMSource(document);
        Result result = new StreamResult(writer);
        try {
            transformer.transform(source, result);
        } catch (TransformerException ex) {
            throw new XmlBindException(ex);
        }
    }
    
    /**
     * o must be non-null, since getClass is called on it. genericType must be a Class or
     * ParameterizedType, because elementNameForType casts anything else. Collection members get
     * null as their type, so each is named after its own runtime class.
     */
    private void createElement(Document doc, Node parent, Object o, Type genericType) throws XmlBindException {
        Class<?> objectClass = o.getClass();
        Type type;
        if (genericType != null)
            type = genericType;
        else
            type = objectClass;
        String elementName = elementNameForType(type);
        Element el = doc.createElement(elementName);
        parent.appendChild(el);

        Node content;
        if (Collection.class.isAssignableFrom(objectClass)) {
            // A null member produces no element.
            for (Object element : (Collection)o) {
                if (element != null) {
                    createElement(doc, el, element, null);
                }
            }
        } else if ((content = createElementContent(doc, objectClass, o)) != null) {
            // A value with a text form, such as a string, number or enum in a root collection.
            el.appendChild(content);
        } else {
            // Any value that is neither a collection nor text-convertible is expanded as a bean
            // under this element.
            createPropertyElementsOrAttributes(doc, el, objectClass, o);
        }
    }

    /**
     * Declared fields of the class first, then of each superclass up to Object, so subclass fields
     * come first; static, transient and private ones are all included and filtered by the caller.
     */
    private List<Field> getFields(Class<?> objectClass) {
        List<Field> fields = Lists.newArrayList(objectClass.getDeclaredFields());
        Class<?> superclass = objectClass.getSuperclass();
        if (superclass != null) {
            fields.addAll(getFields(superclass));
        }
        return fields;
    }
    
    /**
     * One property read from a field or getter. isAttribute is set only on the field path, so
     * getter-based properties always become elements.
     */
    private static class PropertyInfo {
        public String name;
        public Type returnType;
        public Class<?> returnClass;
        public Object value;
        public boolean isAttribute;
    }
    
    /**
     * When o's runtime class is a strict subclass whose package is bound, that class replaces the
     * declared one for reading properties. el also gets xsi:type set to the name
     * elementNameForType gives it, and the xsi prefix is declared on the document element if
     * missing.
     */
    private void createPropertyElementsOrAttributes(Document doc, Element el, Class<?> objectClass, Object o) throws XmlBindException {
        Class<?> concreteClass = o.getClass();
        if (!concreteClass.equals(objectClass)&&boundPackages.contains(concreteClass.getPackage().getName())) {
            objectClass = concreteClass;
            String xsiAttribute = doc.getDocumentElement().getAttributeNS("xmlns", "xsi");
            if (Strings.isNullOrEmpty(xsiAttribute))
                doc.getDocumentElement().setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xsi", XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI);
            
            el.setAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "xsi:type", elementNameForType(concreteClass));
        }
        
        List<PropertyInfo> propInfos = Lists.newArrayList();
        try {
            XmlBindAccessorType accessorType = objectClass.getAnnotation(XmlBindAccessorType.class);
            // Field access is used only with the annotation present and not PUBLIC_MEMBER; no
            // annotation, or PUBLIC_MEMBER, selects getters.
            if (accessorType != null && accessorType.value() != XmlBindAccessType.PUBLIC_MEMBER) {
                for (Field field : getFields(objectClass)) {
                    if ((field.getModifiers() & (Modifier.STATIC|Modifier.TRANSIENT)) == 0) {
                        PropertyInfo propInfo = new PropertyInfo();
                        propInfo.returnType = field.getGenericType();
                        propInfo.returnClass = field.getType();
                        // Lets private fields be read; field.get would otherwise throw
                        // IllegalAccessException.
                        field.setAccessible(true);
                        propInfo.value = field.get(o);
                        propInfo.name = field.getName();
                        propInfo.isAttribute = field.getAnnotation(XmlBindAttribute.class) != null;
                        propInfos.add(propInfo);
                    }
                }
            } else {
                // Only public no-argument getters with a matching setter are read; the element
                // name is the getter name without its get or is prefix, passed through
                // CaseConverter.
                for (Method getter : propertyGetters(objectClass)) {
                    PropertyInfo propInfo = new PropertyInfo();
                    propInfo.returnType = getter.getGenericReturnType();
                    propInfo.returnClass = getter.getReturnType();
                    propInfo.value = getter.invoke(o);
                    propInfo.name = elementNameForMethod(getter);
                    propInfos.add(propInfo);
                }
            }
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            // Reflection failures reach callers only as XmlBindException.
            throw new XmlBindException(e);
        }
        for (PropertyInfo propInfo : propInfos) {
            // A null property produces neither an attribute nor an element.
            if (propInfo.value != null) {
                if (propInfo.isAttribute) {
                    String attributeValue = createAttributeValue(propInfo.returnClass, propInfo.value);
                    // An attribute whose declared class has no text form is dropped without error.
                    if (attributeValue != null) {
                        el.setAttribute(propInfo.name, attributeValue);
                    }
                } else {
                    Node valueNode = createElementContent(doc, propInfo.returnClass, propInfo.value);
                    // Null means the declared class has no text form, so the value is a collection
                    // or a nested object.
                    if (valueNode == null) {
                        // Each collection member becomes its own element named after the property,
                        // with no wrapper element; a null member produces none. Member conversion
                        // uses the declared type argument, not each member's runtime class.
                        if (Collection.class.isAssignableFrom(propInfo.returnClass)&&propInfo.returnType instanceof ParameterizedType) {
                            // The declared element class, for example String for List<String>. A
                            // raw collection type fails the ParameterizedType test and takes the
                            // nested-object branch instead.
                            Class<?> genericParameter = getCollectionGenericArgument((ParameterizedType)propInfo.returnType);
                            for (Object element : (Collection)propInfo.value) {
                                if (element == null) {
                                    continue;
                                }
                                Element valueElement = doc.createElement(propInfo.name);
                                el.appendChild(valueElement);
                                Node content = createElementContent(doc, genericParameter, element);
                                if (content != null) {
                                    valueElement.appendChild(content);
                                } else {
                                    // A member without a text form is expanded as a bean, gaining
                                    // xsi:type if its runtime class is a bound subclass of the
                                    // type argument.
                                    createPropertyElementsOrAttributes(doc, valueElement, genericParameter, element);
                                }
                            }
                        } else if (Object.class.isAssignableFrom(propInfo.returnClass)) {
                            // Reached for any reference-typed value without a text form: a child
                            // element named after the property, filled recursively with the
                            // declared class as the starting point.
                            Element valueElement = doc.createElement(propInfo.name);
                            el.appendChild(valueElement);
                            createPropertyElementsOrAttributes(doc, valueElement, propInfo.returnClass, propInfo.value);
                        } else
                            throw new UnsupportedOperationException("Unsupported property type "+propInfo.returnClass.getName());
                    } else {
                        // A text-form value becomes a child element named after the property,
                        // holding a single text node.
                        Node valueElement = doc.createElement(propInfo.name);
                        el.appendChild(valueElement);
                        valueElement.appendChild(valueNode);
                    }
                }
            }
        }
    }

    /**
     * Checks run in order: String, primitive, UUID, URI, enum, byte array, wrapper,
     * XMLGregorianCalendar. An enum gives its constant name rather than toString, and a byte array
     * becomes base64 text through the platform.
     */
    private String createAttributeValue(Class<?> returnClass, Object value) {
        // The choice follows the declared class, not the runtime one. A property declared as
        // Object holding a String yields null here. Null means the value has no text form.
        return String.class.equals(returnClass) ? (String)value :
            returnClass.isPrimitive() ? String.valueOf(value) : 
            UUID.class.equals(returnClass) ? value.toString() : 
            URI.class.equals(returnClass) ? value.toString() :
            Enum.class.isAssignableFrom(returnClass) ? ((Enum<?>)value).name() :
            byte[].class.isAssignableFrom(returnClass) ? platform.util().base64().printBase64Binary((byte[])value) :
            Primitives.isWrapperType(returnClass) ? String.valueOf(value) :
            XMLGregorianCalendar.class.isAssignableFrom(returnClass) ? ((XMLGregorianCalendar)value).toXMLFormat() :
            null;
    }

    /**
     * Returns a text node for a class with a text form and null otherwise; callers use null to
     * choose the collection or nested-object paths.
     */
    private Node createElementContent(Document doc, Class<?> returnClass, Object value) {
        Node valueNode = null;
        String textValue;
        if ((textValue = createAttributeValue(returnClass, value)) != null)
            valueNode = doc.createTextNode(textValue);
        return valueNode;
    }

    /**
     * A class is named by passing its simple name to CaseConverter. Any other type is cast to
     * ParameterizedType and named as the plural of its collection element: List<OrderLine> goes
     * through Guava's UPPER_CAMEL to LOWER_CAMEL to give "orderLine", and then pluralise gives
     * "orderLines".
     */
    private static String elementNameForType(Type t) {
        String name;
        if (t instanceof Class<?>) {
            name = CaseConverter.classNameToCamelCase(((Class<?>)t).getSimpleName());
        } else {
            ParameterizedType parameterizedType = (ParameterizedType)t;
            Class<?> argumentType = getCollectionGenericArgument(parameterizedType);
            name = pluralise(CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_CAMEL, argumentType.getSimpleName()));
        }
        return name;
    }

    /**
     * Computes the element class once per type through Reflection and caches it; the get-then-put
     * is not atomic, so concurrent callers may each compute it.
     */
    private static Class<?> getCollectionGenericArgument(ParameterizedType pt) {
        Class genericArgument = collectionParameterMap.get(pt);
        if (genericArgument == null)
        {
            genericArgument = Reflection.getGenericInterfaceArgument(pt, Collection.class);
            collectionParameterMap.put(pt, genericArgument);
        }
        return genericArgument;
    }

    /**
     * Strips "get" from any name starting with it, or "is" when the return type is primitive
     * boolean; otherwise null. getTotal gives "Total", isActive returning boolean gives "Active",
     * and isActive returning Boolean gives null.
     */
    private static String propertyNameForGetter(Method m) {
        String propertyName = m.getName();
        return propertyName.startsWith("get") ? propertyName.substring(3) :
            propertyName.startsWith("is") && boolean.class.equals(m.getReturnType()) ? propertyName.substring(2) : null;
    }

    /**
     * Callers pass only methods already accepted as getters, so propertyNameForGetter is non-null
     * here.
     */
    private static String elementNameForMethod(Method m) {
        String propName = propertyNameForGetter(m);
        return CaseConverter.propertyNameToCamelCase(propName);
    }

    /**
     * Scans public methods, inherited ones included, into getters and one-argument set methods,
     * each keyed by the text after its prefix. Only getters whose key also has a setter are kept:
     * isActive pairs with setActive, since both keys are "Active". A repeated key keeps the last
     * method seen. Element order follows HashMap iteration, not declaration order.
     */
    private static Iterable<Method> propertyGetters(Class<?> objectClass) {
        List<Method> methods = getterMap.get(objectClass);
        if (methods == null) {
            Map<String, Method> setters = Maps.newHashMap();
            Map<String, Method> getters = Maps.newHashMap();
            for (Method m : objectClass.getMethods()) {
                String methodName = m.getName();
                Class<?> returnType = m.getReturnType();
                if (!ignoredProperties.contains(methodName)) {
                    String propName;
                    if ((returnType != null && !Void.class.equals(returnType)) && (propName = propertyNameForGetter(m)) != null && m.getParameterTypes().length == 0) {
                        getters.put(propName, m);
                    } else if (methodName.startsWith("set") && m.getParameterTypes().length == 1) {
                        setters.put(methodName.substring(3), m);
                    }
                }
            }
            // only properties with both a getter and a setter are marshalled
            for (Iterator<Map.Entry<String, Method>> iterator = getters.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, Method> getter = iterator.next();
                Method setter = setters.get(getter.getKey());
                if (setter == null) {
                    iterator.remove();
                }
            }
            // The cached list itself is returned to every later caller for this class.
            methods = Lists.newArrayList(getters.values());
            getterMap.put(objectClass, methods);
        }
        return methods;
    }
}
