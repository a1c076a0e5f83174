package com.beldetia.common.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an API element that is removed on the given date.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface SubjectToRemoval {
    RemovalDate date();
}
