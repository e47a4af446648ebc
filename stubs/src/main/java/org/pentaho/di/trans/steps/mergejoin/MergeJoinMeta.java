// Stand-in for the Kettle step MergeJoinMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.mergejoin;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class MergeJoinMeta extends BaseStepMeta implements StepMetaInterface {
    private String joinType;
    private String[] keyFields1 = new String[0];
    private String[] keyFields2 = new String[0];

    public void setJoinType(String value) {
        this.joinType = value;
    }

    public String getJoinType() {
        return joinType;
    }

    public String[] getKeyFields1() {
        return keyFields1;
    }

    public String[] getKeyFields2() {
        return keyFields2;
    }

    public void allocate(int nrKeys, int nrValues) {
        keyFields1 = new String[nrKeys];
        keyFields2 = new String[nrValues];
    }

    @Override
    public void setDefault() {
    }
}
