/*
 * Chooses which DxpFlowInterface implementation callers receive, based on a type string.
 */
package com.quaralia.dxp.platform.sdk;

import com.quaralia.dxp.platform.sdk.impl.DxpFlowSdk;
import com.quaralia.dxp.platform.sdk.impl.TongDxpDataSdk;
import com.quaralia.dxp.platform.sdk.inface.DxpFlowInterface;

import org.apache.log4j.Logger;

public class DataCenterSdk
{
    private static Logger log = Logger.getLogger("center");

    /**
     * "TONG" gives TongDxpDataSdk. "EPOINT", null or any other value keeps the DxpFlowSdk built
     * first, and that same object is returned if the branch throws. Matching is case-sensitive.
     */
    public static DxpFlowInterface getInstance(String type) {
        DxpFlowInterface centerinterface = new DxpFlowSdk();
        try {
            if ("TONG".equals(type)) {
                centerinterface = new TongDxpDataSdk();
            }
            else if ("EPOINT".equals(type)) {
                centerinterface = new DxpFlowSdk();
            }
        }
        catch (Exception e) {
            log.error("获取实例异常！");
        }
        return centerinterface;
    }
}
