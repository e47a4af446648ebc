// Stand-in for the Kettle user defined Java class step's usage parameter: a tag, its value and description.
package org.pentaho.di.trans.steps.userdefinedjavaclass;

public class UsageParameter {
    public String tag;
    public String value;
    public String description;
}
