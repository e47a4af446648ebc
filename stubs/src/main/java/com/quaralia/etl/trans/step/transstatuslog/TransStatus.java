// Stand-in for the maker's Kettle transformation-status-log step's status: the numeric status it writes.
package com.quaralia.etl.trans.step.transstatuslog;

public class TransStatus {
    private final int status;

    public TransStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
