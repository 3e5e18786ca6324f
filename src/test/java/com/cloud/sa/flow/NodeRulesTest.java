/*
 * Runs imported flows ("rulep", "rulea", "rulel", "rulee") through save and submit, then reads
 * task items, exception rows and instance fields back. The checks cover how nodes resolve
 * participants, auto-pass, pick line branches, join, circulate and fire HTTP events. Results are
 * read per activity code through openByNode for open tasks and tasksOf for every task of a node.
 * The event test starts a local HTTP server and points event rows 301 and 302 at it, so it needs
 * those rows to exist.
 */
package com.cloud.sa.flow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cloud.sa.flow.commom.domain.entity.StTaskitem;
import com.cloud.sa.flow.engine.engine.utils.EngineUtils;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** The node rules that job 12 (Submit) rests on, through real flows: participants, auto-pass, lines, join, circulate, events, end. */
class NodeRulesTest extends FlowTestBase {

    /**
     * Only the expression-to-name test uses this, calling the name renderers directly without
     * running a flow.
     */
    @Autowired
    EngineUtils engineUtils;

    /** Open tasks of the instance as activity code -> participants. */
    private Map<String, Set<String>> openByNode(String instanceId) {
        // A TreeMap with TreeSet values makes the result independent of the order in which tasks
        // are returned, so it can be compared with Map.of or TreeMap literals. Two open tasks for
        // one user on one node collapse into a single entry.
        return openTasks(instanceId).stream().collect(Collectors.groupingBy(StTaskitem::getActivityCode, TreeMap::new,
                Collectors.mapping(StTaskitem::getParticipant, Collectors.toCollection(TreeSet::new))));
    }

    /**
     * Unlike openByNode, this returns task items in every state, so closed, auto-passed and read
     * items are included. An activity code with no items gives an empty list.
     */
    private List<StTaskitem> tasksOf(String instanceId, String activityCode) {
        return taskItemService.getTaskItemByInstanceId(instanceId).stream()
                .filter(t -> activityCode.equals(t.getActivityCode())).collect(Collectors.toList());
    }

    @Test
    void job12_participantExpressions_userPostDeptFieldManagersNearestPostAndIf() throws Exception {
        // amount 1500 sends the IF in Task14 to its true branch, and reviewers is a list, so one
        // field token expands to several users.
        StTaskitem write = save(importFlow("rulep"), new JSONObject().fluentPut("amount", 1500).fluentPut("applicant", "boss")
                .fluentPut("reviewers", List.of("u3", "u1")));
        assertEquals("", submit(write, "提交"));
        Map<String, Set<String>> expected = new TreeMap<>();
        // [user];[post];[dept];[unknown user]
        expected.put("Task11", new TreeSet<>(List.of("boss", "u2", "fin")));
        // {field: a user};{field: a list of users};$UserDeptManager([u1]) (mgr of 研发部);$DeptManager([dept_003]) (fin)
        expected.put("Task12", new TreeSet<>(List.of("boss", "u3", "u1", "mgr", "fin")));
        // nearest post by name: 组长 in u1's own dept; 财务总监 found one level above 财务部
        expected.put("Task13", new TreeSet<>(List.of("u2", "fin")));
        // IF true branch -> boss; IF false branch with '|' -> fin and u2
        expected.put("Task14", new TreeSet<>(List.of("boss", "fin", "u2")));
        // The whole map is compared, so an extra node with an open task, or an unresolved token
        // that turns into a participant, also fails here.
        assertEquals(expected, openByNode(write.getInstanceid()));

        // an empty {applicant} names nobody; the broken $GetPostByCode([u1]) (no post name) is recorded, not dropped
        write = save("rulep", new JSONObject().fluentPut("amount", 1500).fluentPut("reviewers", List.of("u3", "u1")));
        assertEquals("", submit(write, "提交"));
        // Compared with the first run, Task12 loses only boss, because the applicant field is now
        // empty. The other four users still come from the list field and the two manager
        // functions.
        assertEquals(Set.of("u3", "u1", "mgr", "fin"), openByNode(write.getInstanceid()).get("Task12"));
        // Failures are read back from st_flow_exceptional by instance id and event name, so this
        // check relies on the engine writing each failed expression there with the exception text
        // in detail.
        List<String> details = jdbc.queryForList("SELECT detail FROM st_flow_exceptional WHERE instance_id = ? AND event_name = '参与人解析'", String.class, write.getInstanceid());
        assertFalse(details.isEmpty());
        // allMatch on a non-empty list requires every recorded failure to be the index error, so
        // any other resolution error recorded for the instance also fails. The list is passed as
        // the message to show what was recorded.
        assertTrue(details.stream().allMatch(d -> d.contains("StringIndexOutOfBoundsException")), details.toString());
    }

    @Test
    void job33_participantNameAndUUName_turnExpressionsIntoNames() {
        // The input mixes every token kind, has a space before [dept_003] and includes the unknown
        // user [nobody]. In the expected output the unknown user and the stray space are gone,
        // while field tokens such as {applicant} stay as written.
        String expr = "[u2];[post_lead]; [dept_003];[nobody];{applicant};[SySOriginator];$UserDeptManager([u1]);$DeptManager([dept_003]);"
                + "$GetPostByCode([u1],组长);IF({amount}>1000,[boss],[mgr]|[fin])";
        String names = "[李四];[组长];[财务部];{applicant};[发起人];$UserDeptManager([张三]);$DeptManager([财务部]);"
                + "$GetPostByCode([张三],组长);IF({amount}>1000,[老板],[经理]|[财务])";
        assertEquals(names, engineUtils.getParticipantName(expr));
        // Both renderers must give the same string for this input, so a change made to only one of
        // them shows up here.
        assertEquals(names, engineUtils.getUUName(expr));
    }

    @Test
    void job12_auditAutoPass_noUserPass_initiatorPass_allMustPass_repeatApprover_noUserAdmin() throws Exception {
        StTaskitem write = save(importFlow("rulea"), new JSONObject().fluentPut("amount", 1));
        String id = write.getInstanceid();
        assertEquals("", submit(write, "提交"));
        // Task21: no participant, partnerNoUser PASS: no task, passed on to Task22
        assertTrue(tasksOf(id, "Task21").isEmpty());
        // Task22: the originator is auto-approved (partnerInitiator PASS); mgr and u2 stay open
        StTaskitem own = tasksOf(id, "Task22").stream().filter(t -> "u1".equals(t.getParticipant())).findFirst().orElseThrow();
        // The originator's own task is kept as a record instead of being skipped: it is closed
        // with state 2 and flagged autoPass 1.
        assertEquals(2, own.getState());
        assertEquals(1, own.getAutoPass());
        assertEquals(Map.of("Task22", Set.of("mgr", "u2")), openByNode(id));
        login("mgr");
        assertEquals("", submit(openTaskOf(id, "mgr"), "同意"));
        assertEquals(Map.of("Task22", Set.of("u2")), openByNode(id), "a multi-participant node stays until all pass");
        login("u2");
        assertEquals("", submit(openTaskOf(id, "u2"), "同意"));
        // Task23: mgr approved before and partnerAction PASS: auto-approved, node passed
        List<StTaskitem> repeat = tasksOf(id, "Task23");
        // Task23 gets exactly one task, already closed and flagged autoPass, because mgr approved
        // earlier at Task22.
        assertEquals(1, repeat.size());
        assertEquals(2, repeat.get(0).getState());
        assertEquals(1, repeat.get(0).getAutoPass());
        // Task24: nobody resolves and partnerNoUser NO_HANDLE: a task for admin, the node stays
        assertEquals(Map.of("Task24", Set.of("admin")), openByNode(id));
        // The instance stays at state 1 while admin's task is open and changes to 2 only after
        // admin submits, so the no-handle rule holds the flow at Task24.
        assertEquals(1, instance(id).getState());
        login("admin");
        assertEquals("", submit(openTaskOf(id, "admin"), "处理"));
        assertEquals(2, instance(id).getState());
    }

    @Test
    void job12_lineConditionsChooseBranches_linkPointWaitsForAll_circulateMovesOn() throws Exception {
        StTaskitem write = save(importFlow("rulel"), new JSONObject().fluentPut("amount", 1500).fluentPut("kind", "差旅"));
        String id = write.getInstanceid();
        assertEquals("", submit(write, "提交"));
        // {amount} > 1000 taken, {amount}<=1000 not, {kind}=='差旅' taken
        assertEquals(Map.of("Task31", Set.of("boss"), "Task33", Set.of("fin")), openByNode(id));
        login("boss");
        assertEquals("", submit(openTaskOf(id, "boss"), "同意"));
        // the join (passAction all) waits while fin's audit task is open
        assertEquals(Map.of("Task33", Set.of("fin")), openByNode(id));
        // Task35 has no items yet, showing the circulate node is not reached while one branch into
        // the join is still open.
        assertTrue(tasksOf(id, "Task35").isEmpty());
        login("fin");
        assertEquals("", submit(openTaskOf(id, "fin"), "同意"));
        // the join passes; the circulate node hands out read tasks and moves on to the end
        List<StTaskitem> cc = tasksOf(id, "Task35");
        assertEquals(Set.of("u3", "u2"), cc.stream().map(StTaskitem::getParticipant).collect(Collectors.toSet()));
        // The read tasks stay at item type "3" and state 0, yet the instance state is 2 on the
        // next line, so unread circulate tasks do not block the end.
        assertTrue(cc.stream().allMatch(t -> "3".equals(t.getItemType()) && t.getState() == 0));
        assertEquals(2, instance(id).getState());

        // a value with a quote stays a value inside the condition
        write = save("rulel", new JSONObject().fluentPut("amount", 10).fluentPut("kind", "差'旅"));
        assertEquals("", submit(write, "提交"));
        // With amount 10, only the <=1000 line opens Task32 for mgr. This shows the quoted kind
        // made its condition false without raising an error.
        assertEquals(Map.of("Task32", Set.of("mgr")), openByNode(write.getInstanceid()));
    }

    @Test
    void job12_eventNode_okMovesOnAndEndEventFires_failureOrUnreachableMarksException() throws Exception {
        String flowCode = importFlow("rulee");
        // The handler runs on the server's own threads while the test thread reads the list, so
        // the list is synchronized.
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        // A one-element array lets the handler lambda see a reply that the test swaps later,
        // because a lambda can only capture effectively final locals.
        String[] reply = {"{\"ok\":true}"};
        // Port 0 makes the OS pick a free port; the actual port is read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Each call is stored as the path, one space and the raw body. The body is then cut
            // off with substring(6) after "/node " and substring(5) after "/end ".
            calls.add(ex.getRequestURI().getPath() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = reply[0].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The node event and the end event go to different paths, so the order of calls can be
            // checked.
            jdbc.update("UPDATE st_event_additive SET url = ? WHERE id = 301", base + "/node");
            jdbc.update("UPDATE st_event_additive SET url = ? WHERE id = 302", base + "/end");

            StTaskitem write = save(flowCode, new JSONObject().fluentPut("title", "推送一"));
            assertEquals("", submit(write, "提交"));
            // Exactly two calls, the event node first and the end event second.
            assertEquals(2, calls.size(), calls.toString());
            assertTrue(calls.get(0).startsWith("/node "));
            JSONObject sent = JSON.parseObject(calls.get(0).substring(6));
            assertEquals(write.getInstanceid(), sent.getString("objectid"));
            assertEquals(write.getBizObjectid(), sent.getString("bizObjectid"));
            assertEquals("rulee", sent.getString("flowCode"));
            assertEquals("推送一", sent.getJSONObject("mainFormData").getString("title"));
            assertTrue(calls.get(1).startsWith("/end "));
            assertEquals(2, JSON.parseObject(calls.get(1).substring(5)).getIntValue("state"));
            assertEquals(2, instance(write.getInstanceid()).getState());
            assertEquals(0, instance(write.getInstanceid()).getExceptional());

            // A reply with ok false is treated as a failed event, and its msg text is expected in
            // the exception row.
            reply[0] = "{\"ok\":false,\"msg\":\"拒收\"}";
            assertException(flowCode, "拒收");
            // Port 1 on localhost is expected to refuse the connection, so there is no reply and
            // no message text to check.
            jdbc.update("UPDATE st_event_additive SET url = 'http://127.0.0.1:1/none' WHERE id = 301");
            assertException(flowCode, null);
            // The call count goes from 2 to 3 because the refused run reached /node but not /end,
            // and the unreachable run never reached the server.
            assertEquals(3, calls.size(), "no end event after a failed event");
        } finally {
            // Stopping in finally releases the port even when an assertion fails.
            server.stop(0);
        }
    }

    /**
     * Checks a failed event: submit still returns "", but the instance is flagged exceptional 1
     * and stays at state 1, while the step for Task41 before the event has state 2.
     */
    private void assertException(String flowCode, String message) {
        StTaskitem write = save(flowCode, new JSONObject().fluentPut("title", "推送"));
        String id = write.getInstanceid();
        assertEquals("", submit(write, "提交"));
        assertEquals(1, instance(id).getExceptional());
        assertEquals(1, instance(id).getState());
        assertEquals(2, jdbc.queryForObject("SELECT state FROM st_step WHERE instanceid = ? AND activity_code = 'Task41'", Integer.class, id));
        // queryForMap needs exactly one exception row for the instance, so a second recorded
        // failure fails here. node_id "ev" and the event name tie the row to the event node.
        Map<String, Object> row = jdbc.queryForMap("SELECT node_id, event_name, message FROM st_flow_exceptional WHERE instance_id = ?", id);
        assertEquals("ev", row.get("node_id"));
        assertEquals("推送", row.get("event_name"));
        if (message != null) {
            assertTrue(row.get("message").toString().contains(message), row.toString());
        }
    }
}
