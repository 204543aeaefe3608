package com.prilarex.xml.bind.api.annotation;

/**
 * PUBLIC_MEMBER binds getter and setter pairs, FIELD binds the fields themselves.
 */
public enum XmlBindAccessType {
    PUBLIC_MEMBER,
    FIELD
}
