/*
 * Marks a class with the access style the binder uses for it, kept at run time so reflection can
 * read it.
 */
package com.prilarex.xml.bind.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface XmlBindAccessorType {
    XmlBindAccessType value();
}
