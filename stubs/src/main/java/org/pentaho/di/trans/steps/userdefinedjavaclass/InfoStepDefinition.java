// Stand-in for the Kettle user defined Java class step's InfoStepDefinition: a tag naming a step the class uses.
package org.pentaho.di.trans.steps.userdefinedjavaclass;

import org.pentaho.di.trans.step.StepMeta;

public class InfoStepDefinition {
    public String tag;
    public String stepName;
    public StepMeta stepMeta;
    public String description;

    public InfoStepDefinition(String tag, String stepName, StepMeta stepMeta, String description) {
        this.tag = tag;
        this.stepName = stepName;
        this.stepMeta = stepMeta;
        this.description = description;
    }
}
