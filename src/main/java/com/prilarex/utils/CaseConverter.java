package com.prilarex.utils;

/**
 * Element names for XML: a class or property name with its first letter lowered, so
 * "LVLResponseDTO" gives "lVLResponseDTO" and raising the first letter gives the name back.
 */
public class CaseConverter {
    public static String classNameToCamelCase(String className) {
        return lowerFirst(className);
    }

    public static String propertyNameToCamelCase(String propertyName) {
        return lowerFirst(propertyName);
    }

    private static String lowerFirst(String name) {
        return name.isEmpty() ? name : Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }
}
