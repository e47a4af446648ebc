// Stand-in for the Kettle engine class RowSet: the buffer of rows on one hop between two steps.
package org.pentaho.di.core;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.pentaho.di.core.row.RowMetaInterface;

/**
 * Here RowSet is a concrete class, whereas in Kettle it is an interface, implemented by
 * BlockingRowSet among others.
 */
public class RowSet {
    private final BlockingQueue<Object[]> queue;
    private final String originStepName;
    private final String destinationStepName;
    private volatile RowMetaInterface rowMeta;
    private volatile boolean done;
    private volatile boolean readerDone;

    /** A row set without a size limit, for readers that fill it before it is read. */
    public RowSet() {
        this(0, null, null);
    }

    public RowSet(int size, String originStepName, String destinationStepName) {
        this.queue = size > 0 ? new ArrayBlockingQueue<>(size) : new LinkedBlockingQueue<>();
        this.originStepName = originStepName;
        this.destinationStepName = destinationStepName;
    }

    public String getOriginStepName() {
        return originStepName;
    }

    public String getDestinationStepName() {
        return destinationStepName;
    }

    public RowMetaInterface getRowMeta() {
        return rowMeta;
    }

    /** Waits up to the given time for room; false when there was none. */
    public boolean putRowWait(RowMetaInterface rowMeta, Object[] row, long timeout, TimeUnit unit) {
        this.rowMeta = rowMeta;
        if (readerDone) {
            return false;
        }
        try {
            return queue.offer(row, timeout, unit);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public boolean isReaderDone() {
        return readerDone;
    }

    /** The reading step has ended: rows put from now on are dropped. */
    public void setReaderDone() {
        readerDone = true;
    }

    /** Adds a row, waiting for room as long as the reader is there. */
    public boolean putRow(RowMetaInterface rowMeta, Object[] row) {
        while (!putRowWait(rowMeta, row, 100, TimeUnit.MILLISECONDS)) {
            if (readerDone) {
                return false;
            }
        }
        return true;
    }

    /** The next row if one is waiting, else null. */
    public Object[] getRow() {
        // This returns null at once when the queue is empty, whereas Kettle's
        // BlockingRowSet.getRow first waits a short time for a row to arrive.
        return queue.poll();
    }

    /** The next row, waiting up to the given time; null when none arrived. */
    public Object[] getRowWait(long timeout, TimeUnit unit) {
        try {
            return queue.poll(timeout, unit);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public int size() {
        return queue.size();
    }

    public boolean isDone() {
        return done;
    }

    public void setDone() {
        done = true;
    }

    public void clear() {
        queue.clear();
    }
}
