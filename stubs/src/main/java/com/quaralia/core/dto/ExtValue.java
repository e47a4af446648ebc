// Stand-in for the vendor framework's @ExtValue: marks an action getter whose value goes back to the page.
package com.quaralia.core.dto;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ExtValue {
}
