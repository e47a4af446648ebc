// Stand-in for the Kettle user defined Java class definition: the kind, name and source of one class.
package org.pentaho.di.trans.steps.userdefinedjavaclass;

public class UserDefinedJavaClassDef {
    /**
     * Kettle's ClassType also has NORMAL_CLASS, but this stub offers only TRANSFORM_CLASS.
     */
    public enum ClassType {
        TRANSFORM_CLASS
    }

    private final ClassType classType;
    private final String className;
    private final String source;

    public UserDefinedJavaClassDef(ClassType classType, String className, String source) {
        this.classType = classType;
        this.className = className;
        this.source = source;
    }

    public String getSource() {
        return source;
    }
}
