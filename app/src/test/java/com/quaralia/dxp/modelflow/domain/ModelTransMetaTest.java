/*
 * Builds a two-step model flow in memory, a table input feeding an overwrite output through one
 * hop. It checks how ModelTransMeta walks that graph: the final SQL and Presto SQL come from the
 * last step, and the predecessor, successor and input-step lookups follow the hop. Once the last
 * step becomes DIYAlgorithm, getFinalJson returns that step's algorithm JSON.
 */
package com.quaralia.dxp.modelflow.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class ModelTransMetaTest
{
    /**
     * The class path follows the type, and the Presto SQL is the same statement with string
     * replaced by varchar, so the two final lists differ only there.
     */
    private static ModelStepMeta step(String id, String type, String to, String sql) {
        ModelStepMeta step = new ModelStepMeta();
        String kind = "input".equals(type) ? "TableInputStep" : "WritedataOverwriteStep";
        step.setStepId(id);
        step.setStepName(id);
        step.setStepType(type);
        step.setStepClassPath("com.quaralia.dxp.development.model.flow.steps." + kind);
        step.setToGuid(to);
        step.setSql(Collections.singletonList(sql));
        step.setPrestosql(Collections.singletonList(sql.replace("string", "varchar")));
        return step;
    }

    @Test
    void graphGivesTheLastStepsSqlAndItsPredecessors() {
        ModelTransMeta meta = new ModelTransMeta("model", "m1", "", "", "0");
        ModelStepMeta input = step("a", "input", "b", "select id from t");
        ModelStepMeta output = step("b", "output", "", "select cast(id as string) from (select id from t) x");
        meta.addJobEntry(input);
        meta.addJobEntry(output);
        // The hop links the two steps for the lookups below, and the input step's toGuid already
        // names b as well.
        meta.addHop(new ModelTransHopMeta(input, output));

        assertEquals(Arrays.asList("select cast(id as string) from (select id from t) x"), meta.getFinalSQL());
        assertEquals(Arrays.asList("select cast(id as varchar) from (select id from t) x"), meta.getFinalPrestoSQL());
        assertEquals(Arrays.asList(input), meta.findPreviousSteps(output));
        assertEquals(Arrays.asList(output), meta.findNextStep(input));
        assertEquals(Arrays.asList(input), meta.findInputStep());

        // Changing the last step's type is what makes getFinalJson return its algorithm JSON, here
        // for the dag named d1.
        output.setStepType("DIYAlgorithm");
        JSONObject dag = new JSONObject();
        dag.put("dagname", "d1");
        output.setAlgorithmJson(dag);
        assertEquals("{\"dagname\":\"d1\"}", meta.getFinalJson("d1", "", false));
    }
}
