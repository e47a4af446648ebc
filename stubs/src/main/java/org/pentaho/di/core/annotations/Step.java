// Stand-in for the Kettle engine annotation Step (marks a step plug-in's meta class).
package org.pentaho.di.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Step {
    String id();

    String image() default "";

    String i18nPackageName() default "";

    String name() default "";

    String description() default "";

    String categoryDescription() default "";
}
