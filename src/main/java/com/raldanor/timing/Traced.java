package com.raldanor.timing;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so it can be read through reflection on methods and constructors; tag() defaults
 * to the DEFAULT_TAG_NAME marker string and message() to empty.
 */
@Documented
@Target({ ElementType.METHOD, ElementType.CONSTRUCTOR })
@Retention(RetentionPolicy.RUNTIME)
public @interface Traced {

    // ---------------------------------
    // constants
    // ---------------------------------

    public final static String DEFAULT_TAG_NAME = "@@USE_METHOD_NAME";

    // ---------------------------------
    // attributes
    // ---------------------------------

    /**
     * The tag of the decorated method
     */
    public String tag() default DEFAULT_TAG_NAME;

    /**
     * The extra message to be displayed when showing the method execution
     */
    public String message() default "";

}
