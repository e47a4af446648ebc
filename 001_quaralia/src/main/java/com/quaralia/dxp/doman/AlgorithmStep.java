/*
 * Holds one algorithm step in plain Java fields and turns them into a fastjson object. Callers
 * fill it through the six-argument constructor or the setters. They then call getAlgorithmStepJson
 * to get a JSONObject whose keys match the field names.
 */
package com.quaralia.dxp.doman;

import com.alibaba.fastjson.JSONObject;

public class AlgorithmStep
{

    private String step;

    private String sfbagname;

    private String name;

    private String stepguid;

    private String parentguid;

    /**
     * Nested parameters, carried as one whole JSON object rather than as separate fields.
     */
    private JSONObject jsonparams;

    /**
     * The no-argument constructor leaves every field null until the setters are called.
     */
    public AlgorithmStep() {

    }

    public AlgorithmStep(String step, String sfbagname, String name, String stepguid, String parentguid,
            JSONObject jsonparams) {
        this.step = step;
        this.sfbagname = sfbagname;
        this.name = name;
        this.stepguid = stepguid;
        this.parentguid = parentguid;
        this.jsonparams = jsonparams;
    }

    /**
     * Builds a fresh JSONObject on each call, with one key per field spelled exactly like the
     * field, so readers of this JSON must use those six lowercase keys.
     */
    public JSONObject getAlgorithmStepJson() {
        JSONObject obj = new JSONObject();
        obj.put("step", this.step);
        obj.put("sfbagname", this.sfbagname);
        obj.put("name", this.name);
        obj.put("stepguid", this.stepguid);
        obj.put("parentguid", this.parentguid);
        obj.put("jsonparams", this.jsonparams);
        return obj;
    }

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public String getSfbagname() {
        return sfbagname;
    }

    public void setSfbagname(String sfbagname) {
        this.sfbagname = sfbagname;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStepguid() {
        return stepguid;
    }

    public void setStepguid(String stepguid) {
        this.stepguid = stepguid;
    }

    public String getParentguid() {
        return parentguid;
    }

    public void setParentguid(String parentguid) {
        this.parentguid = parentguid;
    }

    public JSONObject getJsonparams() {
        return jsonparams;
    }

    public void setJsonparams(JSONObject jsonparams) {
        this.jsonparams = jsonparams;
    }

}
