// Stand-in for the maker's Kettle step EpointCdcSiteMeta: holds the settings the project sets and reads back.
package com.quaralia.di.cdc;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class EpointCdcSiteMeta extends BaseStepMeta implements StepMetaInterface {
    private String siteType;

    public void setSiteType(String value) {
        this.siteType = value;
    }

    public String getSiteType() {
        return siteType;
    }
}
