/*
 * Callback that takes one message string; ProcessHelper attaches each instance to both output
 * streams.
 */
package com.quaralia.dxp.process;

public interface ILogMsg {
    public void log(String msg);

}
