/*
 * Represents one directed edge of a model flow that links a source step to a target step;
 * ModelTransMeta keeps these edges in its hop list and walks them to find a step's predecessors
 * and successors.
 */
package com.quaralia.dxp.modelflow.domain;

public class ModelTransHopMeta
{
    /**
     * 来源节点
     */
    private ModelStepMeta fromStep;
    /**
     * 到达一个节点
     */
    private ModelStepMeta toStep;

    public ModelTransHopMeta(ModelStepMeta fromStep, ModelStepMeta toStep) {
        this.fromStep = fromStep;
        this.toStep = toStep;
    }

    public ModelStepMeta getFromStep() {
        return fromStep;
    }

    public void setFromStep(ModelStepMeta fromStep) {
        this.fromStep = fromStep;
    }

    public ModelStepMeta getToStep() {
        return toStep;
    }

    public void setToStep(ModelStepMeta toStep) {
        this.toStep = toStep;
    }

}
