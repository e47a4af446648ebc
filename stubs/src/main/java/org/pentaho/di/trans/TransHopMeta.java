// Stand-in for the Kettle engine class TransHopMeta: a hop from one step to another.
package org.pentaho.di.trans;

import java.util.List;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.trans.step.StepMeta;
import org.w3c.dom.Node;

/**
 * No equals is defined, so removeTransHop(hop) and other list lookups match hops by identity,
 * unlike Kettle, where two hops are equal when their source and target steps are equal.
 */
public class TransHopMeta implements Cloneable {
    private StepMeta fromStep;
    private StepMeta toStep;
    private boolean enabled = true;

    public TransHopMeta() {
    }

    public TransHopMeta(StepMeta from, StepMeta to) {
        this(from, to, true);
    }

    public TransHopMeta(StepMeta from, StepMeta to, boolean enabled) {
        this.fromStep = from;
        this.toStep = to;
        this.enabled = enabled;
    }

    public TransHopMeta(Node hopnode, List<StepMeta> steps) {
        fromStep = StepMeta.findStep(steps, XMLHandler.getTagValue(hopnode, "from"));
        toStep = StepMeta.findStep(steps, XMLHandler.getTagValue(hopnode, "to"));
        enabled = !"N".equalsIgnoreCase(XMLHandler.getTagValue(hopnode, "enabled"));
    }

    public String getXML() {
        return "    <hop>" + XMLHandler.addTagValue("from", fromStep.getName(), false)
                + XMLHandler.addTagValue("to", toStep.getName(), false)
                + XMLHandler.addTagValue("enabled", enabled ? "Y" : "N", false) + "</hop>" + Const.CR;
    }

    public StepMeta getFromStep() {
        return fromStep;
    }

    public void setFromStep(StepMeta fromStep) {
        this.fromStep = fromStep;
    }

    public StepMeta getToStep() {
        return toStep;
    }

    public void setToStep(StepMeta toStep) {
        this.toStep = toStep;
    }

    /** A hop that carries the error rows of its source step. */
    public boolean isErrorHop() {
        return fromStep != null && fromStep.getStepErrorMeta() != null && toStep != null
                && toStep.equals(fromStep.getStepErrorMeta().getTargetStep());
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return fromStep + " --> " + toStep;
    }
}
