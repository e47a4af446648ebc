/*
 * An Atmosphere managed service at /websocket/pushlog that keeps client connections open so server
 * code can push messages to them through the static BroadMsg. The lifecycle callbacks only write
 * debug logs, and messages sent by clients are ignored. Every broadcast passes through
 * MessageFilter, which decides for each connection whether the message is delivered.
 */
package com.quaralia.dxp.websocket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.log4j.Logger;
import org.atmosphere.config.service.Disconnect;
import org.atmosphere.config.service.Heartbeat;
import org.atmosphere.config.service.ManagedService;
import org.atmosphere.config.service.Message;
import org.atmosphere.config.service.Ready;
import org.atmosphere.cpr.AtmosphereResource;
import org.atmosphere.cpr.AtmosphereResourceEvent;
import org.atmosphere.cpr.Broadcaster;

/**
 * Sets the inactivity limit for a connection to 120000 ms, which is two minutes.
 */
@ManagedService(path = "/websocket/pushlog", atmosphereConfig = "org.atmosphere.cpr.CometSupport.maxInactiveActivity=120000", broadcastFilters = {
        MessageFilter.class})
public class DxpPushKettleLog {

    private static transient Logger logger = Logger.getLogger(DxpPushKettleLog.class);

    // The broadcaster is static so that the static BroadMsg can reach it without an instance. It
    // stays null until Atmosphere injects it.
    @Inject
    @Named("/websocket/pushlog")
    private static Broadcaster broadcaster;

    @Inject
    private AtmosphereResource r;//链接会话对象

    @Ready
    public void onReady() {
        if (logger.isDebugEnabled()) {
            logger.debug("websocket已连接！");
        }
    }

    @Disconnect
    public void onDisconnect(AtmosphereResourceEvent event) {
        // A cancelled event means the connection dropped unexpectedly, while a client close is the
        // normal case. Any other disconnect cause is not logged.
        if (event.isCancelled()) {
            if (logger.isDebugEnabled()) {
                logger.debug("websocket非正常关闭！");
            }
        } else if (event.isClosedByClient()) {
            if (logger.isDebugEnabled()) {
                logger.debug("websocket关闭！");
            }
        }
    }

    @Message
    public void onMessage(String data) {

    }

    @Heartbeat
    public void onHeartbeat(final AtmosphereResourceEvent event) {
        if (logger.isDebugEnabled()) {
            logger.debug("Heartbeat send by {" + event.getResource().uuid() + "}");
        }
    }

    /**
     * 广播信息
     *
     * @param signalRMessage
     */
    public static void BroadMsg(Object signalRMessage) {
        Broadcast(signalRMessage);
    }

    //发布事件
    private static void Broadcast(Object msgContent) {
        // A message broadcast before injection is dropped silently, with no error.
        if (broadcaster == null) {
            return;
        }
        // Strings are sent as they are, and every other value is turned into JSON text. The
        // filters downstream therefore always receive a String.
        if (msgContent instanceof String) {
            broadcaster.broadcast(msgContent);
        } else if (msgContent instanceof JSONObject || msgContent instanceof JSONArray) {
            broadcaster.broadcast(JSON.toJSONString(msgContent));
        } else {
            broadcaster.broadcast(JSON.toJSONString(msgContent));
        }
    }
}
