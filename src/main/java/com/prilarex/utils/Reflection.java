/*
 * Finds which class a generic interface is bound to for a given class or parameterized type. The
 * search walks the type and then its generic superclasses, checking only the interfaces each one
 * declares directly, and records the path as TypeNode links that point back toward the starting
 * type. The first type argument of the matched interface becomes a Class: a plain class is
 * returned as is, a parameterized type gives its raw class, and a type variable is looked up one
 * step back in the chain.
 */
package com.prilarex.utils;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

public class Reflection {
    /**
     * One step in the walk; deriveTypeNode is the step visited just before, so from the matched
     * interface the links lead back to the starting type.
     */
    private static class TypeNode {
        public final Type genericType;
        public final TypeNode deriveTypeNode;

        public TypeNode(final Type genericType, final TypeNode parentNode) {
            this.genericType = genericType;
            deriveTypeNode = parentNode;
        }
    }

    /**
     * Returns the first type argument of an interface to which the class is bound using
     * generics, found by walking the class and its generic superclasses.
     * @param concreteClass The class to query.
     * @param interfaceClass The interface to query.
     */
    public static Class getGenericInterfaceArgument(final Class<?> concreteClass, final Class<?> interfaceClass) {
        // For class Sub extends Base<Long> where Base<T> implements Comparator<T>, the chain is
        // Sub, Base<Long>, Comparator<T>, and T resolves to Long from Base<Long>.
        final TypeNode tn = getGenericInterfaceTypeNode(concreteClass, interfaceClass);
        return getTypeArgument(tn);
    }

    public static Class getGenericInterfaceArgument(final ParameterizedType type, final Class<?> interfaceClass) {
        // If the given type is itself the interface, its node has no parent, so a type-variable
        // argument cannot be resolved.
        final TypeNode tn = getGenericInterfaceTypeNode(type, interfaceClass);
        return getTypeArgument(tn);
    }

    private static Class getTypeArgument(final TypeNode tn) {
        if (tn.genericType instanceof ParameterizedType) {
            final ParameterizedType pt = (ParameterizedType) tn.genericType;
            final Type[] actualTypeArguments = pt.getActualTypeArguments();
            Type typeArg = actualTypeArguments[0];
            // A type variable such as T needs the actual arguments of the type that declared the
            // interface.
            if (typeArg instanceof TypeVariable) {
                final TypeVariable tv = (TypeVariable) typeArg;
                final String name = tv.getName();
                return resolveTypeVariable(name, tn);
            } else if (typeArg instanceof ParameterizedType) {
                return (Class) ((ParameterizedType) typeArg).getRawType();
            } else if (typeArg instanceof Class) {
                return (Class) typeArg;
            } else if (typeArg instanceof GenericArrayType) {
                Type type = ((GenericArrayType) typeArg).getGenericComponentType();
                if (type instanceof Class) {
                    // A generic array of a plain class maps to that array class, taken from a
                    // zero-length instance; any other shape falls through to the exception.
                    return Array.newInstance((Class) type, 0).getClass();
                }
            }
        }
        throw new UnsupportedOperationException("Couldn't resolve interface argument, tn is " + tn.toString());
    }

    /**
     * Checks only the type one step back toward the start and takes its actual argument for the
     * type parameter of that name.
     */
    private static Class resolveTypeVariable(final String name, TypeNode tn) {
        // The parent must be parameterized to supply actual arguments, so starting from a raw
        // class such as Base.class, whose node is a plain Class, ends in the exception.
        if (tn.deriveTypeNode != null &&
                (tn.deriveTypeNode.genericType instanceof ParameterizedType)) {
            tn = tn.deriveTypeNode;
            final ParameterizedType pt = (ParameterizedType) tn.genericType;
            final Type[] actualTypeArguments = pt.getActualTypeArguments();
            final TypeVariable[] typeParameters = ((Class) pt.getRawType()).getTypeParameters();
            Type typeArg = null;
            // Type parameter names within one class are distinct, so at most one index matches;
            // with no match typeArg stays null and the exception follows.
            for (int i = 0; i < typeParameters.length; i++) {
                if (typeParameters[i].getName().equals(name)) {
                    typeArg = actualTypeArguments[i];
                }
            }
            if (typeArg instanceof ParameterizedType) {
                typeArg = ((ParameterizedType) typeArg).getRawType();
            }
            if (typeArg instanceof Class) {
                return (Class) typeArg;
            } else if (typeArg instanceof GenericArrayType) {
                final Type type = ((GenericArrayType) typeArg).getGenericComponentType();
                if (type instanceof Class) {
                    return Array.newInstance((Class) type, 0).getClass();
                }
            }
        }
        throw new UnsupportedOperationException("Couldn't resolve type variable, tn is " + tn.toString());
    }

    public static Type getGenericInterface(final Class<?> concreteClass, final Class<?> interfaceClass) {
        final TypeNode tn = getGenericInterfaceTypeNode(concreteClass, interfaceClass);
        // Unlike the argument lookups, this returns null when no type in the chain declares the
        // interface.
        return tn == null ? null : tn.genericType;
    }

    private static TypeNode getGenericInterfaceTypeNode(final ParameterizedType type, final Class<?> interfaceClass) {
        if (type.getRawType().equals(interfaceClass)) {
            return new TypeNode(type, null);
        } else {
            return getGenericInterfaceTypeNode((Type) type, interfaceClass);
        }
    }

    private static TypeNode getGenericInterfaceTypeNode(final Class<?> concreteClass, final Class<?> interfaceClass) {
        return getGenericInterfaceTypeNode((Type)concreteClass, interfaceClass);
    }

    private static TypeNode getGenericInterfaceTypeNode(Type currentType, final Class<?> interfaceClass) {
        TypeNode tn = null;
        do {
            tn = new TypeNode(currentType, tn);
            final Class<?> cls;
            if (currentType instanceof Class) {
                cls = (Class) currentType;
            } else if (currentType instanceof ParameterizedType) {
                cls = (Class) ((ParameterizedType) currentType).getRawType();
            } else {
                throw new UnsupportedOperationException();
            }
            // getGenericInterfaces lists only the interfaces this class names itself, not ones
            // inherited through other interfaces.
            for (Type t : cls.getGenericInterfaces()) {
                if (t instanceof ParameterizedType) {
                    ParameterizedType pt = (ParameterizedType) t;
                    // Matching is by raw type, so the interface's own arguments play no part; the
                    // first match in declaration order wins.
                    if (pt.getRawType().equals(interfaceClass)) {
                        // we're going to use this type
                        return new TypeNode(t, tn);
                    }
                }
            }
            // getGenericSuperclass gives null for Object and for interfaces, which ends the loop
            // and yields null.
            currentType = cls.getGenericSuperclass();
        } while (currentType != null);
        return null;
    }

    public static Class<?> asClass(final Type t) {
        final Class cls;
        // A plain class is returned as is and a parameterized type gives its raw class; other Type
        // kinds throw.
        if (t instanceof Class) {
            cls = (Class) t;
        } else if (t instanceof ParameterizedType) {
            cls = (Class) ((ParameterizedType) t).getRawType();
        } else {
            throw new UnsupportedOperationException();
        }
        return cls;
    }
}
