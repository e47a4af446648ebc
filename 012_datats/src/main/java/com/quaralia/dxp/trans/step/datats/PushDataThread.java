/*
 * Pushes one batch of EpointDataInfo records to the Datats service on a pool thread. The
 * constructor copies the caller's list into its own, so the caller can clear and refill its list
 * right after submitting. Failures during the push are printed and not rethrown.
 */
package com.quaralia.dxp.trans.step.datats;

import com.quaralia.datats.restful.sdk.EpointDatatsSdk;
import com.quaralia.datats.sdk.domain.EpointDataInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * @desc 数据推送线程
 * 
 */
public class PushDataThread implements Runnable {

    private String url;
    private String flowNum;
    private String stepNum;
    private List<EpointDataInfo> infoList = new ArrayList<EpointDataInfo>();

    public PushDataThread(String url, String flowNum, String stepNum, List<EpointDataInfo> list) {
        this.url = url;
        this.flowNum = flowNum;
        this.stepNum = stepNum;
        this.infoList.addAll(list);
    }

    @Override
    public void run() {
        try {
            EpointDatatsSdk sdk = new EpointDatatsSdk();
            sdk.pushData(url, flowNum, stepNum, infoList);
            infoList.clear();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }
}
