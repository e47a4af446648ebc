// Stand-in for the Kettle engine class StepStatus: the counters of a running step.
package org.pentaho.di.trans.step;

public class StepStatus {
    /**
     * This stub keeps the live step, so the counters are read again on every call. Kettle's
     * StepStatus copies them when it is built.
     */
    private final StepInterface step;

    public StepStatus(StepInterface step) {
        this.step = step;
    }

    /** "", name, copy, read, written, input, output, updated, rejected, errors, status, seconds, rows per second. */
    public String[] getTransLogFields() {
        double seconds = step.getRuntime() / 1000.0;
        long rows = Math.max(step.getLinesRead(), step.getLinesWritten());
        String speed = seconds > 0 ? String.valueOf(Math.round(rows / seconds)) : "-";
        return new String[] {"", step.getStepname(), String.valueOf(step.getCopy()), String.valueOf(step.getLinesRead()),
            String.valueOf(step.getLinesWritten()), String.valueOf(step.getLinesInput()),
            String.valueOf(step.getLinesOutput()), String.valueOf(step.getLinesUpdated()),
            String.valueOf(step.getLinesRejected()), String.valueOf(step.getErrors()), step.getStatusDescription(),
            String.format("%.1fs", seconds), speed};
    }
}
