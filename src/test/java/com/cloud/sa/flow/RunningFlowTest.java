/*
 * Runs the main flow operations end to end against the engine, the database and the HTTP endpoint.
 * These are save and autoSave, submit and its refusals, child flows, autosubmit, retrieve, reject
 * to start, turn, add signer and circulate, loop detection and concurrent submits. Most tests
 * start from "runaudit" through startAndSubmit, which leaves countersign tasks open for u2 and u3.
 * Before each action the test calls login to switch user, because the engine compares the current
 * user with the task's participant or submitter. Results are read back through flowService and
 * taskItemService and by direct SQL on the flow and engine tables.
 */
package com.cloud.sa.flow;

import cn.dev33.satoken.context.mock.SaTokenContextMockUtil;
import cn.dev33.satoken.stp.StpUtil;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cloud.sa.flow.commom.common.model.StResult;
import com.cloud.sa.flow.commom.common.system.StUserInfo;
import com.cloud.sa.flow.commom.domain.entity.StInstance;
import com.cloud.sa.flow.commom.domain.entity.StStep;
import com.cloud.sa.flow.commom.domain.entity.StTaskitem;
import com.cloud.sa.flow.commom.domain.virentity.FlowEnteredParam;
import com.cloud.sa.flow.commom.domain.virentity.StCommentVo;
import com.cloud.sa.flow.commom.domain.virenum.InstanceState;
import com.cloud.sa.flow.engine.subs.Exceptions.SaveDataException;
import com.cloud.sa.flow.engine.subs.Exceptions.SubmitCheckException;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.*;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class RunningFlowTest extends FlowTestBase {

    /**
     * The autosubmit test calls the running server through this, with port 18080 written into its
     * URLs, so the server has to listen there.
     */
    @Autowired
    TestRestTemplate rest;

    /**
     * The key value comes back as the child row's flow_id, which is what a later save matches on
     * to update the row.
     */
    private static JSONObject row(String key, String name, int qty) {
        return new JSONObject().fluentPut("key", key).fluentPut("item_name", name).fluentPut("item_qty", qty);
    }

    /** Starts a runaudit instance as u1 and submits its write task, leaving open tasks for u2 and u3. */
    private StTaskitem startAndSubmit(JSONObject data) throws Exception {
        // Logging in as u1 before saving makes u1 the originator and the write-task participant,
        // whatever user an earlier step left logged in.
        importFlow("runaudit");
        login("u1");
        StTaskitem write = save("runaudit", data);
        assertEquals("", submit(write, "提交"));
        return write;
    }

    /**
     * Only open tasks are searched, so a participant whose task is finished gets an empty list.
     */
    private List<StTaskitem> openOf(String instanceId, String participant) {
        return openTasks(instanceId).stream().filter(t -> participant.equals(t.getParticipant())).collect(Collectors.toList());
    }

    /**
     * Used to count how many times a node was entered and to read each entry's state.
     */
    private List<StStep> stepsAt(String instanceId, String nodeId) {
        return flowService.getStepByInstanceid(instanceId).stream().filter(s -> nodeId.equals(s.getNodeid())).collect(Collectors.toList());
    }

    @Test
    void job10_saveStartsInstance_job12_submitRunsThroughAuditsToEnd() throws Exception {
        String flowCode = importFlow("expense");
        // amount 1500 takes the line that leads from mgr on to boss.
        StTaskitem write = save(flowCode, new JSONObject().fluentPut("title", "差旅").fluentPut("amount", 1500));
        assertNotNull(write);
        assertEquals("u1", write.getParticipant());
        assertEquals("", submit(write, "提交"));

        login("mgr");
        assertEquals("", submit(openTaskOf(write.getInstanceid(), "mgr"), "同意"));
        login("boss");
        assertEquals("", submit(openTaskOf(write.getInstanceid(), "boss"), "同意"));
        assertEquals(InstanceState.FINISHED.getCode(), instance(write.getInstanceid()).getState());

        // line condition {amount}<=1000: the manager's approval goes straight to the end, no boss task
        login("u1");
        StTaskitem small = save(flowCode, new JSONObject().fluentPut("title", "小额").fluentPut("amount", 500));
        assertEquals("", submit(small, "提交"));
        login("mgr");
        assertEquals("", submit(openTaskOf(small.getInstanceid(), "mgr"), "同意"));
        assertEquals(InstanceState.FINISHED.getCode(), instance(small.getInstanceid()).getState());
        // No task is left open, so the boss node was never entered rather than left waiting.
        assertTrue(openTasks(small.getInstanceid()).isEmpty());
    }

    @Test
    void job10_save_sequenceNameTaskStepMainAndChildRows_resaveUpdatesChildrenByKey_trace() throws Exception {
        importFlow("runaudit");
        JSONArray items = new JSONArray();
        items.add(row("k1", "纸", 1));
        items.add(row("k2", "笔", 2));
        StTaskitem write = save("runaudit", new JSONObject().fluentPut("title", "差旅").fluentPut("amount", 1500).fluentPut("run_items", items));
        String biz = write.getBizObjectid();

        assertEquals("u1", write.getParticipant());
        assertEquals(1, write.getState());
        assertEquals("1", write.getItemType());
        // The write task is step 1, and the instance stays SAVED until it is submitted.
        assertEquals(1, write.getStepid());
        StInstance instance = instance(write.getInstanceid());
        assertEquals(InstanceState.SAVED.getCode(), instance.getState());
        assertEquals("u1", instance.getOriginator());
        // The sequence number is checked by regex as "RA", then today's date as yyyyMMdd, then
        // four digits. The instance name joins the flow name, that number and the originator's
        // display name with hyphens.
        assertTrue(instance.getSequenceNo().matches("RA" + LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")) + "\\d{4}"), instance.getSequenceNo());
        assertEquals("运行会签-" + instance.getSequenceNo() + "-张三", instance.getInstanceName());
        List<StStep> steps = flowService.getStepByInstanceid(write.getInstanceid());
        // A save alone creates a single step, on node n2.
        assertEquals(1, steps.size());
        assertEquals("n2", steps.get(0).getNodeid());
        assertEquals(1, steps.get(0).getStepid());

        Map<String, Object> main = jdbc.queryForMap("SELECT * FROM m_runaudit WHERE flow_id = ?", biz);
        assertEquals("差旅", main.get("title"));
        // amount comes back as a BigDecimal. compareTo ignores scale, so 1500 matches 1500.00,
        // which equals would not.
        assertEquals(0, new java.math.BigDecimal("1500").compareTo((java.math.BigDecimal) main.get("amount")));
        // childRows orders by sort_index, so the rows come back in the order they were sent.
        assertEquals(List.of("k1|纸|1", "k2|笔|2"), childRows(biz));

        // saving again: k1 updated, k2 (not sent) deleted, a row without key added after the others
        FlowEnteredParam again = param(write);
        JSONArray items2 = new JSONArray();
        // k1 is sent without item_qty and later reads back with qty 1, so a field missing from a
        // sent row keeps its stored value.
        items2.add(new JSONObject().fluentPut("key", "k1").fluentPut("item_name", "纸张"));
        items2.add(new JSONObject().fluentPut("item_name", "墨").fluentPut("item_qty", 3));
        again.setTableData(new JSONObject().fluentPut("title", "会议").fluentPut("run_items", items2).toJSONString());
        // The returned task id is the existing one, so a resave updates the instance instead of
        // starting a new one.
        assertEquals(write.getObjectid(), flowService.Save(again, true).getObjectid());
        assertEquals("会议", jdbc.queryForObject("SELECT title FROM m_runaudit WHERE flow_id = ?", String.class, biz));
        List<String> rows = childRows(biz);
        assertEquals(2, rows.size());
        assertEquals("k1|纸张|1", rows.get(0));
        // The keyless row gets a generated flow_id, so only the end of its string is checked.
        assertTrue(rows.get(1).endsWith("|墨|3"), rows.get(1));
        // A maximum sort_index of 3 shows the keyless row is numbered after the earlier rows,
        // which keeps it last in childRows.
        assertEquals(3, jdbc.queryForObject("SELECT MAX(sort_index) FROM m_run_items WHERE flow_parent_id = ?", Integer.class, biz));
        // Resaving adds no step.
        assertEquals(1, flowService.getStepByInstanceid(write.getInstanceid()).size());

        List<Map<String, Object>> trace = jdbc.queryForList("SELECT old_value, new_value FROM st_field_trace WHERE biz_objectid = ? AND field_code = 'title' ORDER BY id", biz);
        // The title trace has two rows, one from the first save and one from the change; the
        // second holds the old and new values.
        assertEquals(2, trace.size());
        assertEquals("差旅", trace.get(1).get("old_value"));
        assertEquals("会议", trace.get(1).get("new_value"));

        // a refused save (a field the data model lacks) leaves no trace row, no child row and no instance
        FlowEnteredParam refused = new FlowEnteredParam();
        refused.setFlowCode("runaudit");
        refused.setFlowVersion(write.getFlowVersion());
        // A fresh business id has no data yet, so each empty result below shows that the refused
        // save wrote nothing.
        refused.setBizObjectid(com.cloud.sa.flow.commom.common.utils.StString.getUUID());
        refused.setTableData(new JSONObject().fluentPut("title", "错").fluentPut("no_such_field", 1)
                .fluentPut("run_items", new JSONArray().fluentAdd(new JSONObject().fluentPut("item_name", "笔").fluentPut("item_qty", 1))).toJSONString());
        // The unknown field makes Save throw. The child row and the trace row are checked
        // afterwards, so a write made before the error would show.
        assertThrows(SaveDataException.class, () -> flowService.Save(refused, true));
        assertEquals(List.of(), childRows(refused.getBizObjectid()));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM st_field_trace WHERE biz_objectid = ?", Integer.class, refused.getBizObjectid()));
        assertNull(flowService.getStInstanceByBizobjectid(refused.getBizObjectid()));
    }

    private List<String> childRows(String biz) {
        // item_qty comes back as a BigDecimal. stripTrailingZeros followed by toPlainString turns,
        // for example, 2.00 into "2", so the strings do not depend on the column's scale.
        return jdbc.queryForList("SELECT flow_id, item_name, item_qty FROM m_run_items WHERE flow_parent_id = ? ORDER BY sort_index", biz).stream()
                .map(r -> r.get("flow_id") + "|" + r.get("item_name") + "|" + ((java.math.BigDecimal) r.get("item_qty")).stripTrailingZeros().toPlainString())
                .collect(Collectors.toList());
    }

    @Test
    void job11_autoSave_createsInstanceAsDeptManagerOfUser() throws Exception {
        importFlow("runaudit");
        // autoSave is asked to act for u2, but the task and the instance go to mgr, u2's
        // department manager.
        StTaskitem task = flowService.autoSave("runaudit", new JSONObject().fluentPut("title", "自动"), "u2");
        assertEquals("mgr", task.getParticipant());
        assertEquals(1, task.getState());
        StInstance instance = instance(task.getInstanceid());
        assertEquals("mgr", instance.getOriginator());
        assertEquals("自动", jdbc.queryForObject("SELECT title FROM m_runaudit WHERE flow_id = ?", String.class, task.getBizObjectid()));
        // the thread's user is given back afterwards
        assertEquals("u1", StUserInfo.getUserCode());
    }

    @Test
    void job12_submitRefusals_otherUsersTask_doneTask_batchWriteNode_batchRequiredField_countersign() throws Exception {
        importFlow("runaudit");
        // Saved while u1 is logged in, so u1 owns the write task.
        StTaskitem write = save("runaudit", new JSONObject().fluentPut("title", "会签"));
        String id = write.getInstanceid();

        login("u2");
        // u2 is not the participant, so submit throws SubmitCheckException instead of returning a
        // message.
        assertTrue(assertThrows(SubmitCheckException.class, () -> submit(write, "")).getMessage().contains("审批人与参与者不一致"));
        login("u1");
        FlowEnteredParam batchWrite = param(write);
        batchWrite.setIsBatches(true);
        // A batch submit on a write node returns the refusal text instead of throwing and leaves
        // the task open, which the real submit on the next line depends on.
        assertEquals("填写节点无法批量同意，请打开表单提交。", flowService.Submit(batchWrite));
        assertEquals("", submit(write, "提交"));
        // A second submit of the now finished task is refused with a different message.
        assertTrue(assertThrows(SubmitCheckException.class, () -> submit(write, "")).getMessage().contains("任务已提交过"));
        // the refusals leave no log row behind: only the one real submit is logged
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM st_logs WHERE instance_id = ? AND type = '提交'", Integer.class, id));

        // batch approval is refused while the node's required field "note" is empty
        login("u2");
        StTaskitem u2Task = openTaskOf(id, "u2");
        FlowEnteredParam batch = param(u2Task);
        batch.setIsBatches(true);
        assertEquals("表单中有必填项，无法批量审批。", flowService.Submit(batch));
        assertEquals(1, openOf(id, "u2").size());
        FlowEnteredParam fill = param(u2Task);
        fill.setTableData(new JSONObject().fluentPut("note", "已阅").toJSONString());
        // Saving note through u2's own task fills the required field, so the same batch param is
        // accepted afterwards.
        flowService.Save(fill, true);
        assertEquals("", flowService.Submit(batch));

        // countersign: the node waits for u3 too
        assertTrue(openOf(id, "mgr").isEmpty());
        login("u3");
        assertEquals("", submit(openTaskOf(id, "u3"), "同意"));
        assertEquals(1, openOf(id, "mgr").size());
        assertEquals(InstanceState.RUNNING.getCode(), instance(id).getState());
    }

    @Test
    void job13_childFlowNode_startsChildPerParticipant_autoSubmitFinishesSyncChildAndMovesParent() throws Exception {
        importFlow("runchild");
        importFlow("runparent");
        StTaskitem write = save("runparent", new JSONObject().fluentPut("title", "父单"));
        assertEquals("", submit(write, "提交"));
        String parentId = write.getInstanceid();
        assertEquals(InstanceState.RUNNING.getCode(), instance(parentId).getState());

        // Children are found by parent_instanceid, with one expected per participant of node
        // Task4.
        List<String> children = jdbc.queryForList("SELECT objectid FROM st_instance WHERE parent_instanceid = ?", String.class, parentId);
        assertEquals(2, children.size());
        List<String> originators = new ArrayList<>();
        for (String child : children) {
            StInstance c = instance(child);
            originators.add(c.getOriginator());
            assertEquals("Task4", c.getParentActivityCode());
            // Each child's ctitle is copied from the parent's title.
            assertEquals("父单", jdbc.queryForObject("SELECT ctitle FROM m_runchild WHERE flow_id = ?", String.class, c.getBizObjectid()));
        }
        // one child per participant (u2, fin), each created by that participant's department manager
        assertEquals(List.of("fin", "mgr"), originators.stream().sorted().collect(Collectors.toList()));

        List<String> all = new ArrayList<>(children);
        all.add(parentId);
        // The children finish asynchronously, so the test polls every 500 ms for up to 30 s until
        // the parent and every child are FINISHED. If the deadline passes first, the assertions
        // below report which instance is unfinished.
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline && !all.stream().allMatch(i -> InstanceState.FINISHED.getCode().equals(instance(i).getState()))) {
            Thread.sleep(500);
        }
        for (String child : children) {
            assertEquals(InstanceState.FINISHED.getCode(), instance(child).getState());
            assertTrue(openTasks(child).isEmpty());
        }
        assertEquals(InstanceState.FINISHED.getCode(), instance(parentId).getState());
        // Once the children end, the parent's n3 step has state 1.
        assertEquals(1, stepsAt(parentId, "n3").get(0).getState());
    }

    @Test
    void job13_job34_autosubmitEndpoint_submitsWriteTaskAsItsParticipant() throws Exception {
        importFlow("runchild");
        StTaskitem write = save("runchild", new JSONObject().fluentPut("ctitle", "接口"));
        // The endpoint submits the task as its own participant, which the finisher u1, task state
        // 2 and the FINISHED instance confirm.
        StResult result = rest.postForObject("http://localhost:18080/bpm/core/instance/autosubmit", param(write), StResult.class);
        assertTrue(result.isOk(), result.getMsg());
        StTaskitem done = taskItemService.getStTaskitem(write.getObjectid());
        assertEquals(2, done.getState());
        assertEquals("u1", done.getFinisher());
        assertEquals(InstanceState.FINISHED.getCode(), instance(write.getInstanceid()).getState());
        // a refused submit is answered as StResult too, not as an HTTP error
        ResponseEntity<StResult> again = rest.postForEntity("http://localhost:18080/bpm/core/instance/autosubmit", param(write), StResult.class);
        assertEquals(200, again.getStatusCode().value());
        assertFalse(again.getBody().isOk());
        assertTrue(again.getBody().getMsg().contains("任务已提交过"), again.getBody().getMsg());
    }

    @Test
    void job14_retrieve_whileNextUntouched_refusedForOtherUserOrHandledNext() throws Exception {
        StTaskitem write = startAndSubmit(new JSONObject().fluentPut("title", "取回"));
        String id = write.getInstanceid();

        login("u2");
        // u2 did not submit the task, so retrieve is refused with a message instead of an
        // exception.
        assertEquals("取回人与提交人不一致，无法取回", flowService.retrieveFlow(id, write.getObjectid()).getMsg());
        login("u1");
        // u1's retrieve reopens the same write task with state 1, removes the n3 step and resets
        // the n2 step to state 0.
        assertTrue(flowService.retrieveFlow(id, write.getObjectid()).isOk());
        assertEquals(List.of(write.getObjectid()), openTasks(id).stream().map(StTaskitem::getObjectid).collect(Collectors.toList()));
        assertEquals(1, taskItemService.getStTaskitem(write.getObjectid()).getState());
        assertTrue(stepsAt(id, "n3").isEmpty());
        assertEquals(0, stepsAt(id, "n2").get(0).getState());

        assertEquals("", submit(write, "再提交"));
        login("u2");
        assertEquals("", submit(openTaskOf(id, "u2"), "同意"));
        login("u1");
        // After u2 has handled the next node, retrieve is refused and u3's task stays open.
        assertEquals("后续节点已被处理，无法取回。", flowService.retrieveFlow(id, write.getObjectid()).getMsg());
        assertEquals(1, openOf(id, "u3").size());
    }

    @Test
    void job15_rejectToStart_auditRejectsToWriteNodeOfOriginator() throws Exception {
        StTaskitem write = startAndSubmit(new JSONObject().fluentPut("title", "打回"));
        String id = write.getInstanceid();
        StTaskitem u2Task = openTaskOf(id, "u2");

        FlowEnteredParam reject = param(u2Task);
        reject.setComment("不行");
        // Without logging in as u2 the call throws, possibly wrapped, so the loop walks down to
        // the root cause before checking its message.
        Throwable refused = assertThrows(Throwable.class, () -> flowService.RejectToStart(reject));
        while (refused.getCause() != null) refused = refused.getCause();
        assertTrue(refused.getMessage().contains("审批人与参与者不一致"), refused.getMessage());
        login("u2");
        // Returns the id of the new write task that the flow is sent back to.
        String newTaskId = flowService.RejectToStart(reject);

        assertEquals(InstanceState.REJECT.getCode(), instance(id).getState());
        // u2's task is closed with state 3, and its comment is stored with flag -1.
        assertEquals(3, taskItemService.getStTaskitem(u2Task.getObjectid()).getState());
        StCommentVo comment = formService.getStCommentByInstanceid(id).stream().filter(c -> "不行".equals(c.getComment())).findFirst().orElseThrow();
        assertEquals(-1, comment.getFlag());
        assertEquals("u2", comment.getUserCode());
        List<StTaskitem> open = openTasks(id);
        assertEquals(1, open.size());
        StTaskitem again = open.get(0);
        assertEquals(newTaskId, again.getObjectid());
        assertEquals("u1", again.getParticipant());
        assertEquals("Task2", again.getActivityCode());
        assertEquals(0, again.getState());
        // u3's countersign task, still open when the flow was sent back, gets state 4.
        assertEquals(4, taskItemService.getTaskItemByInstanceId(id).stream().filter(t -> "u3".equals(t.getParticipant())).findFirst().orElseThrow().getState());

        login("u1");
        assertEquals("", submit(again, "改好了"));
        // Resubmitting routes back to the countersign node, giving u2 a new open task.
        assertEquals(1, openOf(id, "u2").size());
    }

    @Test
    void job16_turnAddSignerCirculate() throws Exception {
        StTaskitem write = startAndSubmit(new JSONObject().fluentPut("title", "转发"));
        String id = write.getInstanceid();
        StTaskitem u2Task = openTaskOf(id, "u2");
        StTaskitem u3Task = openTaskOf(id, "u3");

        login("u2");
        FlowEnteredParam circulate = param(u2Task);
        circulate.setTargetUserCode("u1");
        // Each action returns "success". u2 circulates and then turns its own task, and u3 adds a
        // signer.
        assertEquals("success", flowService.handleCirculated(circulate));
        FlowEnteredParam turn = param(u2Task);
        turn.setTargetUserCode("fin");
        assertEquals("success", flowService.handleTurnOne(turn));
        login("u3");
        FlowEnteredParam add = param(u3Task);
        add.setTargetUserCode("boss");
        assertEquals("success", flowService.handleAddOne(add));

        // The turn reuses u2's task item, keeping its objectid while changing the participant to
        // fin and setting the forwarder to u2 and the state to 0.
        StTaskitem turned = taskItemService.getStTaskitem(u2Task.getObjectid());
        assertEquals("fin", turned.getParticipant());
        assertEquals("u2", turned.getForwarder());
        assertEquals(0, turned.getState());
        // Adding a signer creates a new item of type "2" on u3's step; circulating creates one of
        // type "3".
        StTaskitem added = openTaskOf(id, "boss");
        assertEquals("2", added.getItemType());
        assertEquals("u3", added.getForwarder());
        assertEquals(u3Task.getStepid(), added.getStepid());
        StTaskitem circulated = openTaskOf(id, "u1");
        assertEquals("3", circulated.getItemType());
        assertEquals("u2", circulated.getForwarder());
        // After the turn u2 has nothing open.
        assertTrue(openOf(id, "u2").isEmpty());

        // the circulated copy is read first; the added signer still holds the step until he submits
        for (String user : List.of("u1", "fin", "u3", "boss")) {
            // mgr still has no task before each submit, so the manager node opens only after all
            // four have submitted.
            assertTrue(openOf(id, "mgr").isEmpty(), user);
            login(user);
            assertEquals("", submit(openTaskOf(id, user), "阅"));
        }
        assertEquals(1, openOf(id, "mgr").size());
    }

    @Test
    void loopingAuditTemplate_stopsWithErrorInsteadOfStackOverflow() throws Exception {
        importFlow("runloop");
        StTaskitem write = save("runloop", new JSONObject().fluentPut("title", "循环"));
        // The loop guard raises a RuntimeException whose message contains the loop text.
        RuntimeException error = assertThrows(RuntimeException.class, () -> submit(write, "提交"));
        assertTrue(error.getMessage().contains("死循环"), error.getMessage());
        // the operation rolled back: the write task is still open
        assertEquals(1, taskItemService.getStTaskitem(write.getObjectid()).getState());
        assertEquals(1, flowService.getStepByInstanceid(write.getInstanceid()).size());
    }

    @Test
    void twoThreadsSubmittingOneInstance_runOneAfterTheOther() throws Exception {
        // Two threads let both countersign submits run at the same time.
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            for (int round = 0; round < 3; round++) {
                String id = startAndSubmit(new JSONObject().fluentPut("title", "并发" + round)).getInstanceid();
                // The barrier releases both threads together so the two submits race; three rounds
                // give more chances for them to overlap.
                CyclicBarrier barrier = new CyclicBarrier(2);
                List<Future<String>> results = new ArrayList<>();
                for (String user : List.of("u2", "u3")) {
                    StTaskitem task = openTaskOf(id, user);
                    results.add(pool.submit(() -> {
                        // Login state is kept per thread, so each pool thread sets its own mock
                        // context and clears it in finally, so it does not carry over to the next
                        // task on that thread.
                        SaTokenContextMockUtil.setMockContext();
                        try {
                            StpUtil.login(user);
                            // The timeout stops a thread from waiting forever if its partner
                            // fails; the failure then surfaces through Future.get.
                            barrier.await(10, TimeUnit.SECONDS);
                            return submit(task, "同意");
                        } finally {
                            SaTokenContextMockUtil.clearContext();
                        }
                    }));
                }
                for (Future<String> result : results) {
                    // Both submits must succeed; neither may be refused.
                    assertEquals("", result.get(60, TimeUnit.SECONDS));
                }
                // exactly one advance: the countersign step left once, one manager step and task
                assertEquals(1, stepsAt(id, "n3").size(), "round " + round);
                assertEquals(1, stepsAt(id, "n3").get(0).getState(), "round " + round);
                assertEquals(1, stepsAt(id, "n4").size(), "round " + round);
                assertEquals(1, openOf(id, "mgr").size(), "round " + round);
                // curStepid 3 matches one step each for n2, n3 and n4, so a double advance would
                // show as a higher number.
                assertEquals(3, instance(id).getCurStepid(), "round " + round);
            }
        } finally {
            // shutdownNow interrupts any thread still blocked at the barrier.
            pool.shutdownNow();
        }
    }
}
