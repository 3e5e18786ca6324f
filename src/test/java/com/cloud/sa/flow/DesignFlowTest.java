/*
 * Integration tests that build flows from the flows/design.json fixture and check, through
 * flowService, formService, JdbcTemplate queries and Redis keys, how menus, flow templates, form
 * templates, scripts, export and import behave. The helpers give each test its own flow code,
 * top-level menu code and event id, so tests sharing one database do not collide. imported()
 * imports a fixture only when its code has no published version, so the tests can run in any order
 * and be repeated. The template tests follow one versioning rule: saving "0" updates a single
 * draft row, publishing "1" promotes it and drops its cached Redis keys, and the next draft takes
 * the next version.
 */
package com.cloud.sa.flow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cloud.sa.flow.commom.common.model.StResult;
import com.cloud.sa.flow.commom.domain.common.RedisKeys;
import com.cloud.sa.flow.commom.domain.entity.StFlowTemplate;
import com.cloud.sa.flow.commom.domain.entity.StFormTemplate;
import com.cloud.sa.flow.commom.domain.entity.StFormTemplateHistory;
import com.cloud.sa.flow.commom.domain.entity.StScript;
import com.cloud.sa.flow.commom.domain.entity.StScriptHistory;
import com.cloud.sa.flow.commom.exception.FormSaveException;
import com.cloud.sa.flow.engine.mop.flow.ExportData;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.mock.web.MockMultipartFile;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs 1-9 (designing flows): menus, flow templates, form templates, scripts, export and import. */
class DesignFlowTest extends FlowTestBase {

    /** flows/design.json with every "design" renamed to code; menu fjm 01n0, event id 10100+n. */
    private JSONObject fixture(String code, int n) throws Exception {
        // The fixture is read as UTF-8 text so one plain replace renames every occurrence of
        // "design", including ids such as the script id checked later with code + "-s1", before
        // the JSON is parsed.
        String text = new String(new ClassPathResource("flows/design.json").getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject fixture = JSON.parseObject(text.replace("design", code));
        // n = 3 gives "0130" and n = 4 gives "0140", the values the export and import tests
        // expect.
        fixture.getJSONObject("menu").put("fjm", String.format("01%d0", n));
        // n = 3 gives event id 10103 and n = 4 gives 10104, which are checked after export and
        // import.
        fixture.getJSONArray("events").getJSONObject(0).put("id", 10100 + n);
        return fixture;
    }

    private StResult importFile(String json) {
        // The JSON is wrapped as a multipart upload part named "file", the form an import would
        // take over HTTP.
        return flowService.importData(new MockMultipartFile("file", "f.json", "application/json", json.getBytes(StandardCharsets.UTF_8)));
    }

    private String imported(String code, int n) throws Exception {
        // A null last version means nothing has been published for the code, so the import runs
        // once and later calls reuse the imported flow.
        if (flowTemplateMapper.getLastFlowVersion(code) == null) {
            StResult result = importFile(exportFile(fixture(code, n)));
            assertTrue(result.isOk(), result.getMsg());
        }
        return code;
    }

    private static StFlowTemplate template(String code, String content) {
        StFlowTemplate t = new StFlowTemplate();
        t.setFlowCode(code);
        t.setContent(content);
        // The mainContent of "{}" is what job3 later checks is replaced when a draft is saved
        // again.
        t.setMainContent("{}");
        return t;
    }

    private static StFormTemplate form(String code, String type, String content) {
        StFormTemplate t = new StFormTemplate();
        t.setFlowCode(code);
        t.setType(type);
        t.setContent(content);
        return t;
    }

    private List<String> columnsOf(String table) {
        // DATABASE() limits the lookup to the connected schema, so tables with the same name in
        // other schemas are not counted.
        return jdbc.queryForList("SELECT column_name FROM information_schema.columns WHERE table_schema = DATABASE() AND table_name = ?", String.class, table);
    }

    private Map<String, Object> menuRow(String code) {
        return jdbc.queryForMap("SELECT fjm, parent_id FROM st_flow_menu WHERE flow_code = ?", code);
    }

    private static JSONObject cellData(JSONArray cells, int i) {
        return cells.getJSONObject(i).getJSONObject("data");
    }

    @Test
    void job1_addStFlowMenu_fourDigitFjmPerLevel_refusesEmptyNameOrCode() throws Exception {
        imported("design", 0);
        Integer parentId = jdbc.queryForObject("SELECT id FROM st_flow_menu WHERE flow_code = 'design'", Integer.class);
        JSONObject child = new JSONObject().fluentPut("menuName", "子一").fluentPut("menuCode", "design_c1")
                .fluentPut("pFjm", "0100").fluentPut("pId", parentId).fluentPut("menuType", "1");
        flowService.addStFlowMenu(child);
        flowService.addStFlowMenu(child.fluentPut("menuName", "子二").fluentPut("menuCode", "design_c2"));
        // With four digits per level under "0100", the first child gets "01000001" and the second
        // "01000002"; parent_id is compared as text.
        assertEquals(Map.of("fjm", "01000001", "parent_id", parentId.toString()), menuRow("design_c1"));
        assertEquals("01000002", menuRow("design_c2").get("fjm"));

        // Top-level codes are the four-character fjm values; the next one is the maximum plus one,
        // zero-padded, so a maximum of 140 gives "0141".
        int maxTop = jdbc.queryForObject("SELECT MAX(CAST(fjm AS UNSIGNED)) FROM st_flow_menu WHERE CHAR_LENGTH(fjm) = 4", Integer.class);
        flowService.addStFlowMenu(new JSONObject().fluentPut("menuName", "顶级").fluentPut("menuCode", "design_top").fluentPut("pFjm", "").fluentPut("menuType", "0"));
        assertEquals(Map.of("fjm", String.format("%04d", maxTop + 1), "parent_id", "0"), menuRow("design_top"));

        // child is mutated in place by fluentPut, so each call reuses one object with only the
        // named fields changed.
        Exception noName = assertThrows(Exception.class, () -> flowService.addStFlowMenu(child.fluentPut("menuName", "").fluentPut("menuCode", "design_x")));
        assertEquals("menuName不能为空", noName.getMessage());
        Exception noCode = assertThrows(Exception.class, () -> flowService.addStFlowMenu(child.fluentPut("menuName", "子三").fluentPut("menuCode", "")));
        assertEquals("menuCode不能为空", noCode.getMessage());
        // Both refusals leave no row behind.
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM st_flow_menu WHERE flow_name = '子三' OR flow_code = 'design_x'", Integer.class));
    }

    @Test
    void job2_getStFlowTemplate_storedVersionElseDefaultBeginWriteEnd() throws Exception {
        String code = imported("design_open", 1);
        StFlowTemplate stored = flowService.getStFlowTemplate(code, 1);
        assertEquals("1", stored.getPublished());
        // The stored version-1 content equals the fixture's "flow" object, so import keeps the
        // graph as given.
        assertEquals(fixture(code, 1).getJSONObject("flow"), JSON.parseObject(stored.getContent()));

        // A code with no template gets an unsaved default, which shows as a null published flag.
        StFlowTemplate none = flowService.getStFlowTemplate("design_none", null);
        assertNull(none.getPublished());
        assertEquals("design_none", none.getFlowCode());
        Map<String, String> nodes = JSON.parseObject(none.getContent()).getJSONArray("cells").stream()
                .map(c -> ((JSONObject) c).getJSONObject("data"))
                .collect(Collectors.toMap(d -> d.getString("code"), d -> d.getString("nodeType")));
        // The default graph has three cells, keyed here by code: Task1 with nodeType "0", Task2
        // with "1" and Task3 with "9".
        assertEquals(Map.of("Task1", "0", "Task2", "1", "Task3", "9"), nodes);
        assertNull(flowService.getStFlowTemplate(code, 7).getPublished(), "an unknown version gives the default");
    }

    @Test
    void job3_istStFlowTemplate_rewritesEdges_savesOneDraft_publishesItAndDropsItsCache() {
        String code = "design_save";
        JSONObject graph = JSON.parseObject(flowService.getStFlowTemplate(code, null).getContent());
        JSONArray cells = graph.getJSONArray("cells");
        String begin = cells.getJSONObject(0).getString("id"), write = cells.getJSONObject(1).getString("id"), end = cells.getJSONObject(2).getString("id");
        // A stale edge id is planted to show that saving rebuilds the edge lists from the line
        // cells instead of keeping what was sent.
        cellData(cells, 1).getJSONArray("targetEdges").add("stale");
        // Line cells carry nodeType "7" and name their ends by id: l1 runs from begin to write,
        // and l2 from write to end.
        cells.add(JSON.parseObject("{\"id\":\"l1\",\"source\":{\"cell\":\"" + begin + "\"},\"target\":{\"cell\":\"" + write + "\"},\"data\":{\"nodeType\":\"7\"}}"));
        cells.add(JSON.parseObject("{\"id\":\"l2\",\"source\":{\"cell\":\"" + write + "\"},\"target\":{\"cell\":\"" + end + "\"},\"data\":{\"nodeType\":\"7\"}}"));

        flowService.istStFlowTemplate("0", template(code, graph.toJSONString()));
        StFlowTemplate draft = flowService.getStFlowTemplate(code, null);
        assertEquals("0", draft.getPublished());
        assertEquals(1, draft.getVersion());
        assertNull(flowTemplateMapper.getLastFlowVersion(code));
        JSONArray saved = JSON.parseObject(draft.getContent()).getJSONArray("cells");
        // targetEdges lists the lines leaving a cell and sourceEdges the lines entering it: begin
        // gets target l1, write gets target l2 and source l1, end gets source l2, and "stale" is
        // gone.
        assertEquals(List.of("l1"), cellData(saved, 0).getJSONArray("targetEdges"));
        assertEquals(List.of(), cellData(saved, 0).getJSONArray("sourceEdges"));
        assertEquals(List.of("l2"), cellData(saved, 1).getJSONArray("targetEdges"));
        assertEquals(List.of("l1"), cellData(saved, 1).getJSONArray("sourceEdges"));
        assertEquals(List.of("l2"), cellData(saved, 2).getJSONArray("sourceEdges"));

        // The version-1 cache keys are set by hand so the test can see which step deletes them.
        List<String> keys = List.of(RedisKeys.getFlowTempContent(code, 1), RedisKeys.getTempNodeEntity(code, 1), RedisKeys.getTempLineEntity(code, 1));
        keys.forEach(k -> redisTemplate.opsForValue().set(k, "cached"));
        StFlowTemplate again = template(code, graph.toJSONString());
        again.setMainContent("{\"endEvent\":\"\"}");
        flowService.istStFlowTemplate("0", again);
        // A second draft save updates the same row, so there is still one row, now with the new
        // mainContent, and the cache is untouched.
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM st_flow_template WHERE flow_code = ?", Integer.class, code));
        assertEquals("{\"endEvent\":\"\"}", flowService.getStFlowTemplate(code, 1).getMainContent());
        keys.forEach(k -> assertTrue(redisTemplate.hasKey(k), "saving keeps " + k));

        // Publishing promotes the draft in place: there is still one row, the published version is
        // 1, and the cached keys are dropped.
        flowService.istStFlowTemplate("1", template(code, graph.toJSONString()));
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM st_flow_template WHERE flow_code = ?", Integer.class, code));
        assertEquals(1, flowTemplateMapper.getLastFlowVersion(code));
        keys.forEach(k -> assertFalse(redisTemplate.hasKey(k), "publishing drops " + k));

        // A draft after a publish takes version 2, while the published version stays 1.
        flowService.istStFlowTemplate("0", template(code, graph.toJSONString()));
        assertEquals(2, flowService.getStFlowTemplate(code, null).getVersion());
        assertEquals(1, flowTemplateMapper.getLastFlowVersion(code));
    }

    @Test
    void job4_getFlowTemplateHistory_publishedVersionsNewestFirst() throws Exception {
        String code = "design_hist";
        String content = fixture(code, 9).getJSONObject("flow").toJSONString();
        // The sequence draft, publish, draft, publish, draft leaves versions 1 and 2 published and
        // a draft 3, which the history leaves out; the newest published version carries the "(当前)"
        // label.
        for (String step : List.of("0", "1", "0", "1", "0")) {
            flowService.istStFlowTemplate(step, template(code, content));
        }
        List<String> versions = flowService.getFlowTemplateHistory(code).stream().map(m -> m.get("version").toString()).collect(Collectors.toList());
        assertEquals(List.of("2(当前)", "1"), versions);
        // An unknown code gives an empty list, not null.
        assertEquals(List.of(), flowService.getFlowTemplateHistory("design_nothing"));
    }

    @Test
    void job5_istStFormTemplate_savesDropsCacheKeepsHistory_refusesDefaultControlName() throws Exception {
        String code = imported("design_form", 2);
        JSONObject content = fixture(code, 2).getJSONObject("form");
        // Reading the form caches it under the key for type "".
        formService.getStFormTemplate(code, "");
        assertTrue(redisTemplate.hasKey(RedisKeys.getFormTemplate(code, "")));

        // content is mutated by fluentPut; saving drops the cached PC key and the mobile key as
        // well.
        formService.istStFormTemplate(form(code, "", content.fluentPut("config", JSON.parseObject("{\"v\":1}")).toJSONString()));
        assertFalse(redisTemplate.hasKey(RedisKeys.getFormTemplate(code, "")));
        assertFalse(redisTemplate.hasKey(RedisKeys.getFormTemplate(code, "isMobile")));
        String second = content.fluentPut("config", JSON.parseObject("{\"v\":2}")).toJSONString();
        formService.istStFormTemplate(form(code, "", second));
        assertEquals(second, formService.getStFormTemplate(code, "").getContent());

        // A model made of a control type plus 13 digits is refused with the model as its message,
        // and the saved content stays at the second version.
        content.getJSONArray("list").add(JSON.parseObject("{\"type\":\"input\",\"model\":\"input_1234567890123\"}"));
        FormSaveException refused = assertThrows(FormSaveException.class, () -> formService.istStFormTemplate(form(code, "", content.toJSONString())));
        assertEquals("input_1234567890123", refused.getMessage());
        assertEquals(second, formService.getStFormTemplate(code, "").getContent());
        // History holds only the two successful saves, recorded under type 'pc' although they were
        // saved with type "".
        assertEquals(List.of(1, 2), jdbc.queryForList("SELECT version FROM st_form_template_history WHERE flow_code = ? AND type = 'pc' ORDER BY version", Integer.class, code));
    }

    @Test
    void job6_formTemplateHistory_listsVersionsPerType_andGivesTheirContent() {
        String code = "design_fh";
        // No import happens for this code, so the forms are saved with no data template behind
        // them; PC and mobile keep separate version numbers.
        formService.istStFormTemplate(form(code, "", "{\"list\":[],\"v\":1}"));
        formService.istStFormTemplate(form(code, "", "{\"list\":[],\"v\":2}"));
        formService.istStFormTemplate(form(code, "isMobile", "{\"list\":[{\"type\":\"input\",\"model\":\"title\"}]}"));

        List<StFormTemplateHistory> pc = formService.getFormTemplateHistory(code, "");
        assertEquals(List.of(2, 1), pc.stream().map(StFormTemplateHistory::getVersion).collect(Collectors.toList()));
        // History is newest first, so index 1 is version 1.
        assertEquals("{\"list\":[],\"v\":1}", formService.getFormTemplateContentHistory(pc.get(1).getId()));
        List<StFormTemplateHistory> mobile = formService.getFormTemplateHistory(code, "isMobile");
        assertEquals(List.of(1), mobile.stream().map(StFormTemplateHistory::getVersion).collect(Collectors.toList()));
        assertTrue(formService.getFormTemplateContentHistory(mobile.get(0).getId()).contains("title"));
    }

    @Test
    void job7_formScripts_updateKeepsHistory_getListDelete() {
        String code = "design_sc";
        StScriptHistory script = new StScriptHistory();
        script.setFlowCode(code);
        script.setKey("onLoad");
        script.setContent("a = 1;");
        formService.updateScript(script);
        assertEquals(1, formService.getScriptsByFlowCode(code).size());
        // Reading the scripts cached them; the update below drops that cache.
        assertTrue(redisTemplate.hasKey(RedisKeys.getFormScript(code)));

        StScriptHistory edit = new StScriptHistory();
        edit.setFlowCode(code);
        edit.setKey("onLoad");
        edit.setContent("a = 2;");
        formService.updateScript(edit);
        assertFalse(redisTemplate.hasKey(RedisKeys.getFormScript(code)));
        List<StScript> scripts = formService.getScriptsByFlowCode(code);
        // Updating the same key "onLoad" changes the one script instead of adding another, and
        // both versions stay in history, newest first.
        assertEquals(1, scripts.size());
        String id = scripts.get(0).getObjectid();
        assertEquals("a = 2;", formService.getScript(id));
        List<StScriptHistory> history = formService.getScriptHistory(code, "onLoad");
        assertEquals(List.of(2, 1), history.stream().map(StScriptHistory::getVersion).collect(Collectors.toList()));
        assertEquals("a = 1;", history.get(1).getContent());

        formService.deleteScript(id);
        assertNull(formService.getScript(id));
    }

    @Test
    void job8_getExportData_givesPublishedTemplateFormsActionsScriptsAndMenu() throws Exception {
        String code = imported("design_exp", 3);
        JSONObject fixture = fixture(code, 3);
        // A draft is saved over the imported published version 1; the export must still take
        // version 1.
        flowService.istStFlowTemplate("0", template(code, fixture.getJSONObject("flow").toJSONString()));

        ExportData export = JSON.parseObject(flowService.getExportData(code), ExportData.class);
        assertEquals(code, export.getFlowCode());
        // "设计" is the fixture's flow name, which the "design" rename leaves as it is.
        assertEquals("设计", export.getFlowName());
        assertEquals("0130", export.getFlowMenu().getFjm());
        assertEquals(1, export.getFlowTemplate().getVersion(), "the published version, not the draft");
        // The data template's content is the fixture's "columns" array.
        assertEquals(fixture.getJSONArray("columns"), JSON.parseArray(export.getDataTemplate().getContent()));
        assertEquals(fixture.getJSONObject("form"), JSON.parseObject(export.getFormTemplatePc().getContent()));
        // The fixture has no mobile form, so the export leaves this part null.
        assertNull(export.getFormTemplateMobile());
        assertEquals(List.of(10103), export.getEventAdditives().stream().map(e -> e.getId()).collect(Collectors.toList()));
        assertEquals(List.of("onLoad"), export.getScripts().stream().map(StScript::getKey).collect(Collectors.toList()));
    }

    @Test
    void job9_importData_createsMenuFormsActionsScriptsTemplateTables_newerImportAddsColumns() throws Exception {
        String code = "design_imp";
        JSONObject fixture = fixture(code, 4);
        JSONObject export = JSON.parseObject(exportFile(fixture));
        // A mobile form is added to the export by hand because the fixture has none.
        export.put("formTemplateMobile", form(code, "isMobile", "{\"list\":[],\"v\":1}"));
        StResult first = importFile(export.toJSONString());
        assertTrue(first.isOk(), first.getMsg());
        assertEquals("0140", menuRow(code).get("fjm"));
        // ORDER BY type puts "" before "isMobile".
        assertEquals(List.of("", "isMobile"), jdbc.queryForList("SELECT type FROM st_form_template WHERE flow_code = ? ORDER BY type", String.class, code));
        assertEquals(code, jdbc.queryForObject("SELECT flow_code FROM st_event_additive WHERE id = 10104", String.class));
        assertEquals("var a = 1;", formService.getScript(code + "-s1"));
        assertEquals(1, flowTemplateMapper.getLastFlowVersion(code));
        // The import seeds exactly one init grant, the kind of row StAdmitService.istInitOneAdmit
        // inserts.
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM st_admit WHERE flow_code = ? AND admit_type = 'init'", Integer.class, code));
        // The main table m_<code> gets flow_id plus a column for each published column; the child
        // table m_<code>_items is created from the column that has children.
        assertTrue(columnsOf("m_" + code).containsAll(List.of("flow_id", "title", "amount", "photo", "files", "day")));
        assertFalse(columnsOf("m_" + code).contains("note"), "unpublished columns get no column");
        assertTrue(columnsOf("m_" + code + "_items").contains("item_name"));

        JSONArray columns = fixture.getJSONArray("columns");
        columns.add(JSON.parseObject("{\"code\":\"extra\",\"name\":\"新增\",\"type\":\"TEXT\",\"publish\":\"1\"}"));
        // Index 6 is the column with children, and it gains a new DECIMAL field.
        columns.getJSONObject(6).getJSONArray("children").add(JSON.parseObject("{\"code\":\"item_qty\",\"name\":\"数量\",\"type\":\"DECIMAL\",\"publish\":\"1\"}"));
        export = JSON.parseObject(exportFile(fixture));
        // Declaring version 2 makes this a newer import, which adds the new columns, replaces the
        // mobile form and drops the version-1 cache.
        export.getJSONObject("flowTemplate").put("version", 2);
        export.put("formTemplateMobile", form(code, "isMobile", "{\"list\":[],\"v\":2}"));
        redisTemplate.opsForValue().set(RedisKeys.getFlowTempContent(code, 1), "cached");
        StResult second = importFile(export.toJSONString());
        assertTrue(second.isOk(), second.getMsg());
        assertEquals(2, flowTemplateMapper.getLastFlowVersion(code));
        assertTrue(columnsOf("m_" + code).contains("extra"));
        assertTrue(columnsOf("m_" + code + "_items").contains("item_qty"));
        // The mobile form is replaced, not duplicated.
        assertEquals(List.of("{\"list\":[],\"v\":2}"), jdbc.queryForList("SELECT content FROM st_form_template WHERE flow_code = ? AND type = 'isMobile'", String.class, code));
        assertFalse(redisTemplate.hasKey(RedisKeys.getFlowTempContent(code, 1)));
    }

    @Test
    void rules_templateVersioning_publishWithoutDraftAddsVersion_olderImportKeepsTemplate() throws Exception {
        String code = imported("design_ver", 5);
        String content = flowService.getStFlowTemplate(code, 1).getContent();
        // Publishing with no draft adds version 2 instead of overwriting version 1.
        flowService.istStFlowTemplate("1", template(code, content));
        assertEquals(2, flowTemplateMapper.getLastFlowVersion(code));
        assertEquals("1", flowService.getStFlowTemplate(code, 1).getPublished(), "the older version stays for running instances");

        JSONObject export = JSON.parseObject(exportFile(fixture(code, 5)));
        // The import claims version 2, the current one, with empty cells; the stored template is
        // kept, and the result is still ok, with a message reporting that the model update failed.
        export.getJSONObject("flowTemplate").fluentPut("version", 2).fluentPut("content", "{\"cells\":[]}");
        StResult result = importFile(export.toJSONString());
        assertTrue(result.isOk(), result.getMsg());
        assertTrue(result.getMsg().contains("更新流程模型失败"), result.getMsg());
        assertEquals(JSON.parseObject(content), JSON.parseObject(flowService.getStFlowTemplate(code, 2).getContent()));
        assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM st_flow_template WHERE flow_code = ?", Integer.class, code));

        // an import that fails midway (a data template that is no column list) writes nothing
        export.getJSONObject("flowTemplate").put("version", 3);
        // Content that is not a column list makes the import fail, and the version stays at 2, so
        // none of that import was written.
        export.getJSONObject("dataTemplate").put("content", "坏");
        assertFalse(importFile(export.toJSONString()).isOk());
        assertEquals(2, flowTemplateMapper.getLastFlowVersion(code));
    }

    @Test
    void rules_formTemplateChecks_controlMustFitColumn_defaultNamesOnlyOfControlTypes_emptyMobileRemoved() throws Exception {
        String code = imported("design_chk", 6);
        String form = fixture(code, 6).getJSONObject("form").toJSONString();
        String file = new String(new ClassPathResource("flows/design.json").getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Each row lists a control type, a model and a replacement type; for example, title moved
        // from an input to a date control must be refused.
        for (String[] m : new String[][]{{"input", "title", "date"}, {"input", "title", "time"}, {"number", "amount", "input"},
                {"uploadImg", "photo", "uploadFile"}, {"uploadFile", "files", "uploadImg"}}) {
            String from = "\"type\": \"" + m[0] + "\", \"model\": \"" + m[1] + "\"";
            String bad = JSON.parseObject(file.replace(from, from.replace(m[0], m[2])).replace("design", code)).getJSONObject("form").toJSONString();
            // The replace depends on the file's exact spacing in "type": "input"; this guard
            // proves the text actually changed.
            assertNotEquals(form, bad);
            assertThrows(FormSaveException.class, () -> formService.istStFormTemplate(form(code, "", bad)), m[1] + " in " + m[2]);
        }
        // A control type plus 13 digits is refused for date, uploadImg and table names as well.
        for (String model : List.of("date_1234567890123", "uploadImg_1234567890123", "table_1234567890123")) {
            assertThrows(FormSaveException.class, () -> formService.istStFormTemplate(form(code, "", form.replace("\"title\"", "\"" + model + "\""))), model);
        }
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM st_form_template_history WHERE flow_code = ?", Integer.class, code), "refusals keep no history");

        // A date control turned into an input is accepted, and so is title plus 13 digits, because
        // title is no control type.
        formService.istStFormTemplate(form(code, "", form.replace("\"date\"", "\"input\"").replace("\"title\"", "\"title_1234567890123\"")));
        // input plus only 12 digits is not a default name, so this save is accepted.
        formService.istStFormTemplate(form(code, "", form.replace("\"title\"", "\"input_123456789012\"")));
        assertEquals(2, formService.getFormTemplateHistory(code, "").size(), "a DATETIME column may sit in an input; only a control type plus 13 digits is a default name");

        formService.istStFormTemplate(form(code, "isMobile", form));
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM st_form_template WHERE flow_code = ? AND type = 'isMobile'", Integer.class, code));
        // Saving a mobile form with an empty list deletes the mobile row.
        formService.istStFormTemplate(form(code, "isMobile", "{\"list\":[]}"));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM st_form_template WHERE flow_code = ? AND type = 'isMobile'", Integer.class, code), "an empty mobile form removes it");
    }
}
