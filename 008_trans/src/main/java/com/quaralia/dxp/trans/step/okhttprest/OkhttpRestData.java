/*
 * Holds the per-copy runtime state of the HTTP request step.
 */
package com.quaralia.dxp.trans.step.okhttprest;

import okhttp3.OkHttpClient;

import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

public class OkhttpRestData extends BaseStepData implements StepDataInterface {
    /**
     * Input fields plus the result field; set on the first row.
     */
    public RowMetaInterface outputRowMeta;

    /**
     * One client per step copy, reused for every row so that its connections are pooled.
     */
    public OkHttpClient client = new OkHttpClient();
}
