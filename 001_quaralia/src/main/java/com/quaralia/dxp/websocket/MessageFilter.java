/*
 * A per-request broadcast filter that sends each pushed message to a single user. The
 * broadcaster-level filter passes every message through unchanged. The per-resource filter then
 * runs for each connection and aborts delivery unless the connection's uid header equals the
 * message's toUserGuid field.
 */
package com.quaralia.dxp.websocket;

import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;

import java.util.Map;

import org.atmosphere.cpr.AtmosphereResource;
import org.atmosphere.cpr.BroadcastFilter;
import org.atmosphere.cpr.PerRequestBroadcastFilter;

public class MessageFilter implements PerRequestBroadcastFilter {

    @Override
    public BroadcastFilter.BroadcastAction filter(String broadcasterId, Object originalMessage,
            Object message) {
        return new BroadcastFilter.BroadcastAction(message);
    }

    // Delivers a message only to the resource whose "uid" header matches the message's toUserGuid
    @Override
    public BroadcastFilter.BroadcastAction filter(String broadcasterId, AtmosphereResource r,
            Object originalMessage, Object message) {
        if (StringUtil.isNotBlank(r.getRequest().getHeader("uid")) && StringUtil.isNotBlank(message)
                && !(message.equals(BroadcastFilter.BroadcastAction.ACTION.ABORT))) {

            // The cast assumes the message is a String holding a JSON object, which holds for
            // everything DxpPushKettleLog broadcasts.
            Map<String, Object> messageMap = JsonUtil.jsonToMap((String) message);
            if (r.getRequest().getHeader("uid").equals(messageMap.get("toUserGuid"))) {
                return new BroadcastFilter.BroadcastAction(
                        BroadcastFilter.BroadcastAction.ACTION.CONTINUE, message);
            }
        }
        // Connections with no uid header, blank messages and messages for other users are all
        // blocked here.
        return new BroadcastFilter.BroadcastAction(BroadcastFilter.BroadcastAction.ACTION.ABORT,
                message);
    }
}
