/*
 * Builds a two-step transformation, puts it in the development cache and checks that GetPreFields
 * lists the fields reaching a step over its hops.
 */
package com.quaralia.dxp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaralia.dxp.doman.ColumnLink;
import com.quaralia.dxp.trans.step.okhttprest.OkhttpRestMeta;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.pentaho.di.repository.StringObjectId;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.TransHopMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.dummytrans.DummyTransMeta;

class DxpDataDevelopUtilsTest
{
    @Test
    void designerListsTheFieldsArrivingAtAStep() throws Exception {
        // The transformation is named "dev" and has a row set size of 1000.
        TransMeta trans = TransAssemblyUtil.createTransMeta("dev", 1000);
        OkhttpRestMeta rest = new OkhttpRestMeta();
        rest.setFieldName("result");
        StepMeta from = new StepMeta("OkhttpRest", "接口", rest);
        // Steps carry object ids because GetPreFields finds the step by id, here "s1" and "s2".
        from.setObjectId(new StringObjectId("s1"));
        StepMeta to = new StepMeta("Dummy", "空操作", new DummyTransMeta());
        to.setObjectId(new StringObjectId("s2"));
        trans.addStep(from);
        trans.addStep(to);
        trans.addTransHop(new TransHopMeta(from, to));
        // GetPreFields reads the transformation from this cache under the same key "t-dev".
        DxpDevelopmentCache.transList.put("t-dev", trans);

        // s2 sees the single output field "result" of the REST step before it.
        List<ColumnLink> fields = DxpDataDevelopUtils.GetPreFields("s2", "t-dev");
        assertEquals(1, fields.size());
        assertEquals("result", fields.get(0).getSourceField());
        // s1 has no incoming hop, so its list is empty.
        assertEquals(0, DxpDataDevelopUtils.GetPreFields("s1", "t-dev").size());
    }
}
