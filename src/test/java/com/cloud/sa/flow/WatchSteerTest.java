/*
 * Integration tests that drive a "watch" flow instance through the flow, operation and logging
 * services, then read the tables back over JDBC to check what each call changed. Most tests start
 * from atManager, which saves and submits an instance, then reshape rows directly in st_step,
 * st_instance, st_taskitem or st_event_additive before calling the service under test. The states
 * helper reduces task items to participant:state strings, so expectations compare as ordered
 * lists. One test runs a throwaway local HTTP server to capture an outbound callback, and the last
 * test calls a service expected to listen on port 18080.
 */
package com.cloud.sa.flow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cloud.sa.flow.commom.domain.entity.StLogs;
import com.cloud.sa.flow.commom.domain.entity.StTaskitem;
import com.cloud.sa.flow.commom.domain.virentity.ActivityNodeBase;
import com.cloud.sa.flow.commom.domain.virentity.ParamAdJustActivate;
import com.cloud.sa.flow.commom.domain.virentity.StUser;
import com.cloud.sa.flow.commom.domain.virentity.TaskItemDisplay;
import com.cloud.sa.flow.commom.domain.virentity.ViewFormTop;
import com.cloud.sa.flow.commom.domain.virentity.ViewList;
import com.cloud.sa.flow.engine.engine.utils.LogsUtils;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class WatchSteerTest extends FlowTestBase {

    /**
     * Reads the user-facing log entries of an instance; the tests take the first entry as the save
     * and use the last entry to check the newest action.
     */
    @Autowired
    LogsUtils logsUtils;

    /** A watch instance submitted by u1, waiting at the manager's audit (n3). */
    private StTaskitem atManager() throws Exception {
        StTaskitem write = save(importFlow("watch"), new JSONObject().fluentPut("title", "看"));
        // An empty string from submit is treated as success, so any returned message fails the
        // test before the caller gets a half-submitted instance.
        assertEquals("", submit(write, "提交"));
        return write;
    }

    /**
     * Filters by activity code rather than node id, so after a rework both the old and the new
     * item of one activity appear, in service order, e.g. ["mgr:2", "mgr:0"].
     */
    private List<String> states(String instanceId, String code) {
        return taskItemService.getTaskItemByInstanceId(instanceId).stream().filter(t -> code.equals(t.getActivityCode()))
                .map(t -> t.getParticipant() + ":" + t.getState()).collect(Collectors.toList());
    }

    @Test
    void job24_viewProcess_coloursCells_job25_viewProcessList() throws Exception {
        String id = atManager().getInstanceid();
        // Clearing approval on the Task2 step rows checks that colouring does not depend on that
        // column: n2 must still report steped 1 below.
        jdbc.update("UPDATE st_step SET approval = NULL WHERE instanceid = ? AND activity_code = 'Task2'", id);
        JSONObject chart = flowService.ViewProcess(id);
        // Only cells whose data carries a steped key are kept; toMap throws on a duplicate id, so
        // the chart must list each node once.
        Map<String, Object> steped = chart.getJSONArray("cells").stream().map(c -> (JSONObject) c)
                .filter(c -> c.getJSONObject("data").containsKey("steped"))
                .collect(Collectors.toMap(c -> c.getString("id"), c -> c.getJSONObject("data").get("steped")));
        // The current node n3 reports 0, while the not-yet-reached n4 and n5 both report 3.
        assertEquals(Map.of("n1", 1, "n2", 1, "n3", 0, "n4", 3, "n5", 3), steped);

        login("mgr");
        assertEquals("", submit(openTaskOf(id, "mgr"), "同意"));
        List<ViewList> list = flowService.ViewProcessList(id);
        // After the manager's approval the list holds the nodes in step order, ending with the end
        // node at the fixed step 99999999.
        assertEquals(List.of("开始:0", "填写:1", "经理审批:2", "结束:99999999"),
                list.stream().map(v -> v.getNodeName() + ":" + v.getStep()).collect(Collectors.toList()));
        assertEquals("经理", list.get(2).getParticipants().get(0).getParticipant().getUserName());
        assertTrue(list.get(2).getParticipants().get(0).getFinish());
    }

    @Test
    void job26_viewFormTop_job31_updateFlowException() throws Exception {
        String id = atManager().getInstanceid();
        // Setting the instance's exceptional flag and inserting an open (state '0') exception row
        // simulates a failed event at n3 without running one.
        jdbc.update("UPDATE st_instance SET exceptional = 1 WHERE objectid = ?", id);
        jdbc.update("INSERT INTO st_flow_exceptional (instance_id, node_id, event_name, message, state) VALUES (?, 'n3', '通知', 'down', '0')", id);
        // MAX(id) picks the row just inserted, which holds only while no newer exception row
        // exists for this instance.
        Long exId = jdbc.queryForObject("SELECT MAX(id) FROM st_flow_exceptional WHERE instance_id = ?", Long.class, id);
        ViewFormTop top = flowService.getStViewFormTop(id);
        assertEquals("流程发生异常", top.getState());
        assertEquals("张三", top.getOriginator());
        assertEquals("监控(版本：1)", top.getFlowModel());
        assertEquals(instance(id).getSequenceNo(), top.getSequenceNo());
        // The task list carries only the open manager activity, with display names for activity
        // and participants.
        assertEquals("[{\"activityName\":\"经理审批\",\"participants\":[\"经理\"]}]", top.getTaskList().toJSONString());

        flowService.updateFlowException(exId, id);
        // Closing the exception sets its state to '1' and records u1, the user logged in at this
        // point, as update_by; clearing the instance flag turns the header back to the running
        // state.
        assertEquals(Map.of("state", "1", "update_by", "u1"), jdbc.queryForMap("SELECT state, update_by FROM st_flow_exceptional WHERE id = ?", exId));
        assertEquals(0, instance(id).getExceptional());
        assertEquals("运行中", flowService.getStViewFormTop(id).getState());
    }

    @Test
    void job27_taskItemList_useTimes() throws Exception {
        StTaskitem write = atManager();
        // receive_time lands 3723 seconds before finish_time, which is 1 h 2 min 3 s, rendered as
        // "1小时 02分钟 03秒" with zero-padded minutes and seconds.
        jdbc.update("UPDATE st_taskitem SET receive_time = finish_time - INTERVAL 3723 SECOND WHERE objectid = ?", write.getObjectid());
        JSONObject result = flowService.getStTaskItemList(write.getInstanceid());
        List<TaskItemDisplay> tasks = (List<TaskItemDisplay>) result.get("taskList");
        assertEquals(2, tasks.size());
        assertEquals("张三", tasks.get(0).getParticipant());
        assertEquals("已审批", tasks.get(0).getStateDisplay());
        assertTrue(tasks.get(0).getUseTime().startsWith("1小时 02分钟 03秒"), tasks.get(0).getUseTime());
        assertEquals("经理", tasks.get(1).getParticipant());
        // A task that has not finished shows "-" instead of a duration.
        assertEquals("-", tasks.get(1).getUseTime());
    }

    @Test
    void job28_finishCancelActivate_cancelEvent_job32_userLogs() throws Exception {
        String id = atManager().getInstanceid();
        operationService.finishInstance(id);
        // Finishing the instance moves the manager's open item to state 4.
        assertEquals(List.of("mgr:4"), states(id, "Task4"));

        AtomicReference<String> posted = new AtomicReference<>();
        // Port 0 lets the system choose a free port; the real port is read back when the callback
        // URL is rewritten.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cancel", exchange -> {
            posted.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The reply says ok false, yet the cancel still completes (state 3) and only records a
            // "作废通知" exception row.
            byte[] reply = "{\"ok\":false,\"msg\":\"拒绝\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            // Row 431 is pointed at the local server so that the cancel event posts there;
            // stopping the server in finally frees the port even when the cancel throws.
            jdbc.update("UPDATE st_event_additive SET url = ? WHERE id = 431", "http://127.0.0.1:" + server.getAddress().getPort() + "/cancel");
            operationService.cancelInstance(id);
        } finally {
            server.stop(0);
        }
        assertEquals(3, instance(id).getState());
        // The posted body must be JSON carrying the instance's objectid.
        assertEquals(id, JSON.parseObject(posted.get()).getString("objectid"));
        assertEquals("作废通知", jdbc.queryForObject("SELECT event_name FROM st_flow_exceptional WHERE instance_id = ? AND node_id = 'CancelAction'", String.class, id));

        operationService.activateInstance(id);
        assertEquals(1, instance(id).getState());

        List<StLogs> logs = logsUtils.getUserLogs(id);
        // Activation adds no entry, so the log ends with the cancel.
        assertEquals(List.of("保存", "提交", "结束流程", "取消流程"), logs.stream().map(StLogs::getType).collect(Collectors.toList()));
        // The log user name is the user's name followed by the department in parentheses.
        assertEquals("张三(研发部)", logs.get(0).getUserName());
    }

    @Test
    void job29_nodeList_usersMsg_adjustActivate() throws Exception {
        StTaskitem write = atManager();
        String id = write.getInstanceid();
        // Nodes come back in the order Task2, Task4, Task5, Task3, not sorted by code.
        assertEquals(List.of("Task2", "Task4", "Task5", "Task3"), operationService.getNodeList("watch", write.getFlowVersion())
                .stream().map(ActivityNodeBase::getCode).collect(Collectors.toList()));
        // Participants are passed as a bracketed list; with null participants and type "1" the
        // originator u1 is returned instead.
        StUser mgr = operationService.getUsersMsg(id, "[mgr]", "2").get(0);
        assertEquals("mgr", mgr.getUserCode());
        assertEquals("*3*", mgr.getUserId());
        assertEquals("u1", operationService.getUsersMsg(id, null, "1").get(0).getUserCode());

        ParamAdJustActivate param = new ParamAdJustActivate();
        param.setInstanceId(id);
        param.setNodeId("n3");
        param.setActivityCode("Task4");
        // The blank entry produces no item: only u2 gets a new Task4 item, and mgr's finished item
        // keeps state 4.
        param.setParticipants(java.util.Arrays.asList("u2", ""));
        operationService.adjustActivate(param);
        assertEquals(List.of("mgr:4", "u2:0"), states(id, "Task4"));
        // CONCAT turns the numeric state into a string for comparison; the old n3 step closes to 1
        // while the new step opens at 0.
        assertEquals(List.of("1", "0"), jdbc.queryForList("SELECT CONCAT(state) FROM st_step WHERE instanceid = ? AND nodeid = 'n3' ORDER BY stepid", String.class, id));
        // reduce((a, b) -> b) yields the last log entry, which records the adjustment to Task4.
        assertEquals("调整到Task4", logsUtils.getUserLogs(id).stream().reduce((a, b) -> b).orElseThrow().getType());
    }

    @Test
    void job30_lastApprovalNodes_rejectToSpecify() throws Exception {
        String id = atManager().getInstanceid();
        login("mgr");
        assertEquals("", submit(openTaskOf(id, "mgr"), "同意"));
        // Task2 reports no node id while Task4 reports n3.
        assertEquals(List.of("Task2:null", "Task4:n3"), operationService.getLastApprovalNodes(id).stream()
                .map(p -> p.getActivityCode() + ":" + p.getNodeId()).collect(Collectors.toList()));

        login("boss");
        ParamAdJustActivate param = new ParamAdJustActivate();
        param.setInstanceId(id);
        param.setNodeId("n3");
        param.setActivityCode("Task4");
        param.setActivityName("经理审批");
        // curTaskId must be the boss's open task, because the rejection closes that item (boss:3).
        param.setCurTaskId(openTaskOf(id, "boss").getObjectid());
        param.setComment("重审");
        operationService.rejectToSpecifyActivate(param);
        assertEquals(List.of("boss:3"), states(id, "Task5"));
        // The manager's finished item becomes 2 and a new one opens at 0; the instance moves to
        // state 4 and the newest comment carries flag -1.
        assertEquals(List.of("mgr:2", "mgr:0"), states(id, "Task4"));
        assertEquals(4, instance(id).getState());
        assertEquals(-1, formService.getStCommentByInstanceid(id).stream().reduce((a, b) -> b).orElseThrow().getFlag());
        assertEquals("驳回到经理审批", logsUtils.getUserLogs(id).stream().reduce((a, b) -> b).orElseThrow().getType());
    }

    @Test
    void job34_serviceAnswersOnItsPort() throws Exception {
        // Posts a task id that matches nothing: the service answers HTTP 200 and reports the
        // failure in the body, as ok false with code 404.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:18080/bpm/core/instance/autosubmit"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"taskid\":\"none\"}")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode());
        assertFalse(JSON.parseObject(response.body()).getBooleanValue("ok"));
        assertEquals(404, JSON.parseObject(response.body()).getIntValue("code"));
    }
}
