// Stand-in for the datats SDK's JSON helper.
package com.quaralia.datats.sdk.util;

import com.alibaba.fastjson.JSON;

public class DatatsJsonUtil
{
    public static String objectToJson(Object obj) {
        return JSON.toJSONString(obj);
    }
}
