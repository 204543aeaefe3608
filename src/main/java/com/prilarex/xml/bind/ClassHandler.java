/*
 * Rebuilds one object from a SAX element. init creates the instance and fills its attribute-bound
 * fields; then each child element's start finds the matching field or setter and pushes a handler
 * for that type, with a callback, onto the shared XmlBinderSAXHandler. The callback stores the
 * child's value into the instance, or appends it to the collection the property holds, and value
 * returns the instance.
 */
package com.prilarex.xml.bind;

import com.prilarex.utils.Reflection;
import com.prilarex.utils.ThrowingCallback;
import com.prilarex.xml.bind.api.XmlBindException;
import com.prilarex.xml.bind.api.annotation.XmlBindAccessType;
import com.prilarex.xml.bind.api.annotation.XmlBindAccessorType;
import com.prilarex.xml.bind.api.annotation.XmlBindAttribute;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An object of a class, each child element naming one of its properties as DOMMarshaller writes
 * them: a getter and setter pair, or a field under field access. A collection property is one
 * element per member. XmlBindAttribute fields are read from the element's attributes.
 */
class ClassHandler extends DefaultHandler implements ValueHandler {
    private final XmlBinderSAXHandler saxHandler;
    private final Class<?> clazz;
    private final boolean fieldAccess;
    private Object instance;

    ClassHandler(XmlBinderSAXHandler saxHandler, Class<?> clazz, Attributes attributes) throws InstantiationException, SAXException {
        this.saxHandler = saxHandler;
        this.clazz = clazz;
        XmlBindAccessorType accessorType = clazz.getAnnotation(XmlBindAccessorType.class);
        // Field access applies only when the class carries XmlBindAccessorType with a value other
        // than PUBLIC_MEMBER; an unannotated class binds through setters.
        this.fieldAccess = accessorType != null && accessorType.value() != XmlBindAccessType.PUBLIC_MEMBER;
        init(attributes);
    }

    @Override
    public void init(Attributes attributes) throws InstantiationException, SAXException {
        try {
            // Needs a no-argument constructor, and setAccessible lets a private one be used; a
            // failure reports only the class name and drops the cause.
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            instance = constructor.newInstance();
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new InstantiationException(clazz.getName());
        }
        // Walks the class and each superclass, so inherited attribute fields are filled too;
        // attribute binding ignores fieldAccess.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                String text = attributes.getValue(field.getName());
                // A field is set only when it is marked XmlBindAttribute and an attribute of
                // exactly its name is present; otherwise the constructor's value stays.
                if (text != null && field.getAnnotation(XmlBindAttribute.class) != null) {
                    // The attribute text goes through a fresh handler for the field's type as if
                    // it were element content, so the same conversions apply as for child
                    // elements.
                    ValueHandler handler = saxHandler.resolveHandler(field.getType(), new AttributesImpl());
                    handler.characters(text.toCharArray(), 0, text.length());
                    try {
                        set(field, instance, handler.value());
                    } catch (XmlBindException e) {
                        throw new SAXException(e.getMessage(), e);
                    }
                }
            }
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Captured so the callbacks below write into this instance even if init later replaces it.
        final Object target = instance;
        // Element "trainServices" gives setTrainServices and getTrainServices under setter access;
        // under field access the field is looked up by the element name unchanged.
        String property = Character.toUpperCase(localName.charAt(0)) + localName.substring(1);
        final Field field = fieldAccess ? findField(localName) : null;
        final Method setter = fieldAccess ? null : findMethod("set" + property, 1);
        Type type;
        Class<?> propertyClass;
        if (field != null) {
            type = field.getGenericType();
            propertyClass = field.getType();
        } else if (setter != null) {
            type = setter.getGenericParameterTypes()[0];
            propertyClass = setter.getParameterTypes()[0];
        } else {
            // Neither a field under field access nor a one-argument setter matched.
            throw new SAXException("No property " + localName + " in " + clazz.getName());
        }

        // Only a collection with a declared type argument is filled member by member; a raw
        // collection falls to the else branch and is bound as one value.
        if (Collection.class.isAssignableFrom(propertyClass) && type instanceof ParameterizedType) {
            Class<?> memberClass = Reflection.getGenericInterfaceArgument((ParameterizedType) type, Collection.class);
            // Reuses the collection already held, such as one made by a field initializer, so
            // repeated elements accumulate: two trainServices children give a list of two. Setter
            // access needs a getter here, or findMethod throws.
            Object current = field != null ? get(field, target) : invoke(findMethod("get" + property, 0), target);
            // A null collection is replaced by an ArrayList stored through the field or setter
            // before any member is added.
            if (current == null) {
                current = new ArrayList<Object>();
                assign(field, setter, target, current);
            }
            final Collection<Object> members = (Collection<Object>) current;
            // Each member element gets its own handler for the member class, and its value is
            // appended to the same collection.
            saxHandler.push(saxHandler.resolveHandler(memberClass, attributes), new ThrowingCallback<Object, SAXException>() {
                @Override
                public void call(Object value) {
                    members.add(value);
                }
            });
        } else {
            // A single-valued property: the child's value is assigned, so a repeated element
            // overwrites the earlier one.
            saxHandler.push(saxHandler.resolveHandler(propertyClass, attributes), new ThrowingCallback<Object, SAXException>() {
                @Override
                public void call(Object value) throws SAXException {
                    assign(field, setter, target, value);
                }
            });
        }
    }

    @Override
    public Object value() {
        return instance;
    }

    private Field findField(String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    private Method findMethod(String name, int parameterCount) throws SAXException {
        for (Method m : clazz.getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == parameterCount) {
                return m;
            }
        }
        // A missing getter is an error at once; a missing setter returns null, so startElement can
        // report the unknown property.
        if (parameterCount == 0) {
            throw new SAXException("No getter " + name + " in " + clazz.getName());
        }
        return null;
    }

    private static void assign(Field field, Method setter, Object target, Object value) throws SAXException {
        if (field != null) {
            set(field, target, value);
        } else {
            invoke(setter, target, value);
        }
    }

    private static void set(Field field, Object target, Object value) throws SAXException {
        try {
            // Needed for private fields; a value of the wrong type raises
            // IllegalArgumentException, which is wrapped as well.
            field.setAccessible(true);
            field.set(target, value);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new SAXException(e);
        }
    }

    private static Object get(Field field, Object target) throws SAXException {
        try {
            field.setAccessible(true);
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new SAXException(e);
        }
    }

    private static Object invoke(Method method, Object target, Object... args) throws SAXException {
        try {
            return method.invoke(target, args);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new SAXException(e);
        }
    }
}
