package com.cloud.sa.flow;

import com.alibaba.fastjson.JSONObject;
import com.cloud.sa.flow.commom.domain.entity.StTaskitem;
import com.cloud.sa.flow.commom.domain.virenum.InstanceState;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RunningFlowTest extends FlowTestBase {

    @Test
    void job10_saveStartsInstance_job12_submitRunsThroughAuditsToEnd() throws Exception {
        String flowCode = importFlow("expense");
        StTaskitem write = save(flowCode, new JSONObject().fluentPut("title", "差旅").fluentPut("amount", 1500));
        assertNotNull(write);
        assertEquals("u1", write.getParticipant());
        assertEquals("", submit(write, "提交"));

        login("mgr");
        assertEquals("", submit(openTaskOf(write.getInstanceid(), "mgr"), "同意"));
        login("boss");
        assertEquals("", submit(openTaskOf(write.getInstanceid(), "boss"), "同意"));
        assertEquals(InstanceState.FINISHED.getCode(), instance(write.getInstanceid()).getState());
    }
}
