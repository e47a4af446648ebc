/*
 * A plain bean of two Strings; nothing checks that both are set or that they differ.
 */
package com.quaralia.dxp.platform.sdk.domain;

/**
 * One edge of a DAG flow: from one flow to the next (flow guids).
 */
public class DagHop
{
    private String from;

    private String to;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }
}
