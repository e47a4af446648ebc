// Stand-in for the vendor framework's RightRelation: marks an action whose rights follow another action's.
package com.quaralia.basic.controller;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RightRelation
{
    Class<?> value();
}
