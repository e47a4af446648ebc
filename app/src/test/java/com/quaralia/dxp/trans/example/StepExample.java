/*
 * Builds a one-step transformation in code, pushes two rows straight into that step's input row
 * set, runs it, and prints what the step emits. The order is fixed. Kettle is initialised before
 * the plug-in id lookup. The run threads exist only after prepareExecution. Both row sets are
 * attached before startThreads. Output is read only after waitUntilFinished.
 */
package com.quaralia.dxp.trans.example;

import com.quaralia.dxp.trans.step.stringfill.StringFillMeta;

import java.util.concurrent.TimeUnit;

import org.pentaho.di.core.KettleEnvironment;
import org.pentaho.di.core.RowSet;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.StepPluginType;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaBase;
import org.pentaho.di.core.row.value.ValueMetaString;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepMeta;

/**
 * README example: a transformation holding the StringFill plug-in step, built through its Meta, run by Trans; rows
 * go in on the step's input hop and the rows that come out are printed.
 */
public class StepExample
{
    public static void main(String[] args) throws Exception {
        // Registers the plug-in types, which the getPluginId lookup below needs in order to find
        // StringFill.
        KettleEnvironment.init();

        // The step: pad "code" with zeros on the left to 6 characters.
        StringFillMeta fill = new StringFillMeta();
        // Sizes the per-field settings arrays to one entry, so the writes at index 0 below have a
        // slot to fill.
        fill.allocate(1);
        fill.getFieldName()[0] = "code";
        fill.getFillStr()[0] = "0";
        // The fill length is kept as text; with the default left fill, 42 becomes "000042" and
        // 1234 becomes "001234".
        fill.getFillLength()[0] = "6";

        TransMeta transMeta = new TransMeta();
        transMeta.setName("example");
        // The step name "fill" must match the name findRunThread uses and the names given to both
        // row sets.
        transMeta.addStep(new StepMeta(PluginRegistry.getInstance().getPluginId(StepPluginType.class, fill), "fill", fill));

        Trans trans = new Trans(transMeta);
        trans.prepareExecution(null);
        // The cast to BaseStep is what gives access to the step's input and output row set lists.
        BaseStep step = (BaseStep) trans.findRunThread("fill");

        // The rows that go in: the hop into the step.
        RowMetaInterface rowMeta = new RowMeta();
        // "code" is an integer field; the step receives it as a number and pads its text form.
        rowMeta.addValueMeta(new ValueMetaBase("code", ValueMetaBase.TYPE_INTEGER));
        rowMeta.addValueMeta(new ValueMetaString("name"));
        // A capacity of 10 holds both rows, so neither putRowWait has to wait, since no thread
        // reads yet.
        RowSet in = new RowSet(10, "input", "fill");
        in.putRowWait(rowMeta, new Object[] { 42L, "first" }, 1, TimeUnit.SECONDS);
        in.putRowWait(rowMeta, new Object[] { 1234L, "second" }, 1, TimeUnit.SECONDS);
        // Marks the end of input, so the step finishes after the second row instead of waiting for
        // more.
        in.setDone();
        step.getInputRowSets().add(in);

        // The rows that come out: the hop out of the step.
        RowSet out = new RowSet(10, "fill", "output");
        // Nothing reads this row set until the transformation has finished, so it must hold every
        // row the step emits.
        step.getOutputRowSets().add(out);

        trans.startThreads();
        trans.waitUntilFinished();

        // With a zero timeout, getRowWait gives null once the row set is empty, which ends the
        // loop.
        for (Object[] row = out.getRowWait(0, TimeUnit.SECONDS); row != null; row = out.getRowWait(0, TimeUnit.SECONDS)) {
            // Columns 0 and 1 are "code" and "name", rendered as text through the output row
            // layout.
            System.out.println(out.getRowMeta().getString(row, 0) + " | " + out.getRowMeta().getString(row, 1));
        }
    }
}
