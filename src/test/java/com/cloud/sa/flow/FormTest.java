/*
 * Exercises the form service against the flow imported from the form fixture. It checks which
 * template tag and field powers each user gets at each stage, and how main and child table data
 * come back. It also covers dictionary and organisation-tree options with their stored flag,
 * pop-up query columns, change traces, added participants and comments. Tests drive real instances
 * through the base-class helpers, switching users with login. Some rewrite dictionary, query or
 * admit rows over JDBC before calling the service, deleting first so reruns start from the same
 * rows. Since the reset runs only once, tests share the imported flow and organisation data.
 */
package com.cloud.sa.flow;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cloud.sa.flow.commom.common.utils.FlowUtils;
import com.cloud.sa.flow.commom.domain.entity.StAddParticipant;
import com.cloud.sa.flow.commom.domain.entity.StTaskitem;
import com.cloud.sa.flow.commom.domain.virentity.AddParticipantDTO;
import com.cloud.sa.flow.commom.domain.virentity.DictionaryParam;
import com.cloud.sa.flow.commom.domain.virentity.DynamicDataParam;
import com.cloud.sa.flow.commom.domain.virentity.FlowEnteredParam;
import com.cloud.sa.flow.commom.domain.virentity.StCommentVo;
import com.cloud.sa.flow.commom.domain.virentity.StFormModule;
import com.cloud.sa.flow.commom.exception.UnauthorizedException;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class FormTest extends FlowTestBase {

    /**
     * Starts an instance of the form flow as whoever is signed in, filling the main fields, a
     * two-value tags array and two child rows under form_lines, and returns the write task.
     */
    private StTaskitem start(String title) throws Exception {
        return save(importFlow("form"), new JSONObject().fluentPut("title", title).fluentPut("amount", 5)
                .fluentPut("tags", new JSONArray().fluentAdd("a").fluentAdd("b"))
                .fluentPut("form_lines", new JSONArray().fluentAdd(new JSONObject().fluentPut("item", "笔"))
                        .fluentAdd(new JSONObject().fluentPut("item", "纸"))));
    }

    /**
     * Locates the widget bound to the given model in the form JSON and returns its options object,
     * where disabled, hidden and similar powers are read.
     */
    private static JSONObject options(StFormModule module, String model) {
        return FlowUtils.findParentByModel(JSONObject.parseObject(module.getContent()), model).getJSONObject("options");
    }

    /**
     * Signs in first so the template is loaded with that user's rights; every load here passes the
     * flow code form and an empty string in the fourth argument.
     */
    private StFormModule load(String user, String biz, String taskId, String tag) {
        login(user);
        return formService.getFormLoadTemplate("form", biz, taskId, "", tag);
    }

    /**
     * Returns the message of the UnauthorizedException the load must raise; the assertion fails if
     * the load succeeds or throws another type.
     */
    private String refusal(String user, String biz, String taskId, String tag) {
        return assertThrows(UnauthorizedException.class, () -> load(user, biz, taskId, tag)).getMessage();
    }

    @Test
    void job17_formLoadTemplate_rightsAndNodeDataPowers() throws Exception {
        importFlow("form");
        // With neither business id nor task, loads come back tagged START for u1 and fin, while
        // stranger is refused with the start-rights message.
        StFormModule begin = load("u1", null, null, null);
        assertEquals("START", begin.getTag());
        assertEquals(1, begin.getFlowVersion());
        assertEquals("表单", begin.getFlowName());
        assertEquals("START", load("fin", null, null, null).getTag());
        assertEquals("无发起流程权限！", refusal("stranger", null, null, null));

        login("u1");
        // start runs as u1, so the instance's originator is u1 and the write task is then loaded
        // by both its business id and task id.
        StTaskitem write = start("标题");
        StFormModule writing = load("u1", write.getBizObjectid(), write.getObjectid(), null);
        assertEquals("WRITE", writing.getTag());
        assertEquals("标题", writing.getFormTableData().getString("title"));
        assertEquals("张三", writing.getInstance().getOriginatorName());
        // The write stage serves exactly the start-stage form content, so no node powers change
        // it.
        assertEquals(begin.getContent(), writing.getContent());
        // An empty return means the submit went through, which opens the circulation and audit
        // tasks checked below.
        assertEquals("", submit(write, "提交"));

        // At u3's circulation task, title is disabled and its first rule is no longer required,
        // and amount is hidden.
        StFormModule circulate = load("u3", null, openTaskOf(write.getInstanceid(), "u3").getObjectid(), null);
        assertEquals("CIRCULATE", circulate.getTag());
        assertEquals(true, options(circulate, "title").get("disabled"));
        assertEquals(false, FlowUtils.findParentByModel(JSONObject.parseObject(circulate.getContent()), "title")
                .getJSONArray("rules").getJSONObject(0).get("required"));
        assertEquals(true, options(circulate, "amount").get("hidden"));

        // At mgr's audit node, title is disabled yet marked requiredFirst while its required rule
        // is dropped; amount is hidden, kind stays editable and tags is disabled.
        StFormModule audit = load("mgr", null, openTaskOf(write.getInstanceid(), "mgr").getObjectid(), null);
        assertEquals("AUDIT", audit.getTag());
        JSONObject title = FlowUtils.findParentByModel(JSONObject.parseObject(audit.getContent()), "title");
        assertEquals(true, title.getJSONObject("options").get("disabled"));
        assertEquals(true, title.getJSONObject("options").get("requiredFirst"));
        assertEquals(false, title.getJSONArray("rules").getJSONObject(0).get("required"));
        assertEquals(true, options(audit, "amount").get("hidden"));
        assertEquals(false, options(audit, "kind").get("disabled"));
        assertEquals(true, options(audit, "tags").get("disabled"));

        // A business id with no task loads as VIEW with read-only fields; fin, who may start the
        // flow, is still refused viewing this instance.
        StFormModule view = load("u1", write.getBizObjectid(), null, null);
        assertEquals("VIEW", view.getTag());
        assertEquals(true, options(view, "title").get("disabled"));
        assertEquals("无查看流程权限！", refusal("fin", write.getBizObjectid(), null, null));

        // Replaces the flow's edit rights with a single post grant for post_lead, so an EDIT load
        // succeeds for u2 with editable fields and is refused for u3.
        jdbc.update("DELETE FROM st_admit WHERE flow_code = 'form' AND admit_type = 'edit'");
        jdbc.update("INSERT INTO st_admit (flow_code, admit_type, content_type, content_code) VALUES ('form', 'edit', 'post', 'post_lead')");
        StFormModule edit = load("u2", write.getBizObjectid(), null, "EDIT");
        assertEquals("EDIT", edit.getTag());
        assertEquals(false, options(edit, "title").get("disabled"));
        assertEquals("无流程编辑权限！", refusal("u3", write.getBizObjectid(), null, "EDIT"));
    }

    @Test
    void job18_allFormTableData_mainAndChildRows() throws Exception {
        StTaskitem write = start("主表");
        // Reads by write task alone, with no business id; the multi-value field returns as a JSON
        // array and child rows as maps under their table name.
        JSONObject data = formService.getAllFormTableData("form", null, write.getObjectid());
        assertEquals("主表", data.getString("title"));
        assertEquals(List.of("a", "b"), data.getJSONArray("tags").toJavaList(String.class));
        List<Map<String, Object>> lines = (List<Map<String, Object>>) data.get("form_lines");
        assertEquals(List.of("笔", "纸"), lines.stream().map(l -> l.get("item")).collect(Collectors.toList()));
        // Each child row's key equals its flow_id.
        assertEquals(lines.get(0).get("flow_id"), lines.get(0).get("key"));
    }

    @Test
    void job19_dynamicData_dictionariesSqlOptionsOrgTree_allDict() throws Exception {
        importFlow("form");
        // Deletes the form-prefixed dictionaries before inserting them, so reruns start from the
        // same rows; source_type 0 lists st_dict entries and source_type 1 runs source_sql against
        // the user table.
        jdbc.update("DELETE FROM st_dict_main WHERE dict_type LIKE 'form%'");
        jdbc.update("DELETE FROM st_dict WHERE dict_type LIKE 'form%'");
        jdbc.update("INSERT INTO st_dict_main (dict_type, dict_name, source_type) VALUES ('formKind', '类别', '0')");
        jdbc.update("INSERT INTO st_dict_main (dict_type, dict_name, source_type, source_sql) VALUES ('formSrc', '财务人员', '1', "
                + "'SELECT user_code AS `key`, user_name AS `value` FROM st_user WHERE dept_id = ''d3''')");
        jdbc.update("INSERT INTO st_dict (dict_type, label, `value`, sort_id) VALUES ('formKind', '差旅', 'trip', 2), ('formKind', '办公', 'office', 1)");

        DynamicDataParam param = new DynamicDataParam();
        param.setFlowCode("form");
        param.setIsMobile("");
        JSONObject data = formService.getDynamicData(param);
        List<DictionaryParam> kind = (List<DictionaryParam>) data.get("formKind");
        // Labels come back ordered by sort_id: office has 1 and trip 2, so the order is the
        // reverse of insertion.
        assertEquals(List.of("办公", "差旅"), kind.stream().map(DictionaryParam::getLabel).collect(Collectors.toList()));
        // For a SQL dictionary the key column ends up as the label and the value column as the
        // value: user_code fin becomes the label.
        DictionaryParam fin = ((List<DictionaryParam>) data.get("formSrc")).get(0);
        assertEquals("fin", fin.getLabel());
        assertEquals("财务", fin.getValue());
        // The organisation tree's root is dept_001, and its child dept_002 must include mgr, u1
        // and post_lead among its children's values.
        JSONObject root = ((JSONArray) data.get("deptAndPersonOptions")).getJSONObject(0);
        assertEquals("dept_001", root.getString("value"));
        JSONObject d2 = root.getJSONArray("children").stream().map(o -> (JSONObject) o)
                .filter(o -> "dept_002".equals(o.getString("value"))).findFirst().orElseThrow();
        List<String> inD2 = d2.getJSONArray("children").stream().map(o -> ((JSONObject) o).getString("value")).collect(Collectors.toList());
        assertTrue(inD2.containsAll(List.of("mgr", "u1", "post_lead")), inD2.toString());

        // Sending back the flag from the last response with formKind named as stored makes the
        // service return the marker STORED instead of the list; a stale flag such as old gets the
        // full list again.
        param.setDicStoredFlag((String) data.get("dicStoredFlag"));
        param.setStoredIds(List.of("formKind"));
        assertEquals("STORED", formService.getDynamicData(param).get("formKind"));
        param.setDicStoredFlag("old");
        assertTrue(formService.getDynamicData(param).get("formKind") instanceof List);

        // getAllDict lists each dictionary as a value/label pair taken from dict_type and
        // dict_name.
        assertTrue(formService.getAllDict().stream().anyMatch(d -> "formKind".equals(d.get("value")) && "类别".equals(d.get("label"))));
    }

    @Test
    void job20_popUpData_searchAndVisibleColumns() {
        jdbc.update("DELETE FROM st_query_main WHERE query_code = 'formPop'");
        // Of the three columns, user_code and dept_id are searchable and go to headerQuery, while
        // user_code and user_name are visible, so columns has two entries; the second is
        // user_name, with its fieldName as title and field as dataIndex.
        jdbc.update("INSERT INTO st_query_main (query_code, query_name, query_sql, query_columns) VALUES ('formPop', '人员', 'SELECT * FROM st_user', ?)",
                "[{\"field\":\"user_code\",\"fieldName\":\"编码\",\"search\":true,\"visible\":true},"
                        + "{\"field\":\"user_name\",\"fieldName\":\"姓名\",\"search\":false,\"visible\":true},"
                        + "{\"field\":\"dept_id\",\"fieldName\":\"部门\",\"search\":true,\"visible\":false}]");
        JSONObject pop = formService.getPopUpData("formPop");
        assertEquals(List.of("user_code", "dept_id"), pop.getJSONArray("headerQuery").stream()
                .map(o -> ((JSONObject) o).getString("field")).collect(Collectors.toList()));
        JSONArray columns = pop.getJSONArray("columns");
        assertEquals(2, columns.size());
        assertEquals("姓名", columns.getJSONObject(1).getString("title"));
        assertEquals("user_name", columns.getJSONObject(1).getString("dataIndex"));
    }

    @Test
    void job21_traceData_afterChangedTraceField() throws Exception {
        StTaskitem write = start("旧");
        // A second save on the same task changes both title and amount, yet every trace row is for
        // title; the last row holds the latest change with u1 as author.
        JSONObject again = new JSONObject().fluentPut("title", "新").fluentPut("amount", 6);
        FlowEnteredParam param = param(write);
        param.setTableData(again.toJSONString());
        flowService.Save(param, true);
        List<Map> trace = formService.getTraceData(write.getBizObjectid());
        assertTrue(trace.stream().allMatch(t -> "title".equals(t.get("field_code"))));
        Map last = trace.get(trace.size() - 1);
        assertEquals("旧", last.get("old_value"));
        assertEquals("新", last.get("new_value"));
        assertEquals("u1", last.get("create_by"));
    }

    @Test
    void job22_addParticipant_pickedUpAtNode_job23_comments() throws Exception {
        StTaskitem write = start("加签");
        String instanceId = write.getInstanceid();
        // u3 and u2 are added to Task4 in separate calls, but only one preset entry is expected,
        // and after submit Task4 opens for mgr and u2 only.
        formService.addParticipant(List.of(extra(instanceId, "u3")));
        formService.addParticipant(List.of(extra(instanceId, "u2")));
        List<AddParticipantDTO> preset = formService.getAddParticipant(instanceId, "Task4");
        assertEquals(List.of("李四"), preset.stream().map(p -> p.getUser().getUserName()).collect(Collectors.toList()));

        assertEquals("", submit(write, "请审"));
        // Participants are sorted so the check does not depend on task order.
        assertEquals(List.of("mgr", "u2"), openTasks(instanceId).stream().filter(t -> "Task4".equals(t.getActivityCode()))
                .map(StTaskitem::getParticipant).sorted().collect(Collectors.toList()));

        login("mgr");
        assertEquals("", submit(openTaskOf(instanceId, "mgr"), "同意"));
        // The signature path is set after the approval, so comments read the user's current image;
        // /srv/upload/public/sign/u.png is expected back as /file/public/sign/u.png.
        jdbc.update("UPDATE st_user SET image_url = '/srv/upload/public/sign/u.png' WHERE user_code = 'mgr'");
        List<StCommentVo> comments = formService.getStCommentByInstanceid(instanceId);
        assertEquals(List.of("张三:请审", "经理:同意"), comments.stream().map(c -> c.getUserName() + ":" + c.getComment()).collect(Collectors.toList()));
        // The originator has no image, so its entry is null; Arrays.asList is used because List.of
        // rejects null elements.
        assertEquals(Arrays.asList(null, "/file/public/sign/u.png"), comments.stream().map(StCommentVo::getImageUrl).collect(Collectors.toList()));
        assertEquals(1, comments.get(0).getFlag());
    }

    /**
     * Builds an added-participant row for activity Task4 of the given instance.
     */
    private static StAddParticipant extra(String instanceId, String user) {
        StAddParticipant p = new StAddParticipant();
        p.setInstanceId(instanceId);
        p.setActivityCode("Task4");
        p.setUserCode(user);
        return p;
    }
}
