// Stand-in for the Kettle engine annotation JobEntry (marks a job entry plug-in and gives its id).
package org.pentaho.di.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JobEntry {
    String id();

    String image() default "";

    String name() default "";

    String description() default "";

    String categoryDescription() default "";
}
