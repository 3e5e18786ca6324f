/*
 * Gives every flow integration test one shared Spring Boot context and a set of helpers. A
 * one-time database and Redis reset is guarded by a static flag, and each test gets a mock
 * Sa-Token login. The helpers import fixture flows, start instances by saving a form, submit tasks
 * and look up open tasks. Subclasses call importFlow for a flow code, pass it to save to get the
 * write task, and then drive the instance with submit, openTasks and openTaskOf. Between steps
 * they call login to change the acting user.
 */
package com.cloud.sa.flow;

import cn.dev33.satoken.context.mock.SaTokenContextMockUtil;
import cn.dev33.satoken.stp.StpUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cloud.sa.flow.commom.common.model.StResult;
import com.cloud.sa.flow.commom.common.utils.StString;
import com.cloud.sa.flow.commom.domain.entity.StInstance;
import com.cloud.sa.flow.commom.domain.entity.StTaskitem;
import com.cloud.sa.flow.commom.domain.mapper.StFlowTemplateMapper;
import com.cloud.sa.flow.commom.domain.virentity.FlowEnteredParam;
import com.cloud.sa.flow.commom.service.flow.StTaskItemService;
import com.cloud.sa.flow.engine.service.StFlowService;
import com.cloud.sa.flow.engine.service.StOperationService;
import com.cloud.sa.flow.engine.service.form.StFormService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.mock.web.MockMultipartFile;

import javax.sql.DataSource;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the whole program on the real MariaDB and Redis. The first test of a run empties the
 * engine's tables and Redis keys and loads the organisation of src/test/resources/org.sql; flows
 * come in through StFlowService.importData from src/test/resources/flows/NAME.json.
 */
@SpringBootTest(classes = FlowApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT,
        properties = "server.port=18080")
public abstract class FlowTestBase {

    /**
     * Static because JUnit builds a new instance for each test method, so only a class-level flag
     * can limit the reset to once per JVM; later tests therefore see whatever rows earlier tests
     * left behind.
     */
    private static boolean reset;

    @Autowired
    protected StFlowService flowService;
    @Autowired
    protected StFormService formService;
    @Autowired
    protected StOperationService operationService;
    @Autowired
    protected StTaskItemService taskItemService;
    @Autowired
    protected StFlowTemplateMapper flowTemplateMapper;
    @Autowired
    protected JdbcTemplate jdbc;
    @Autowired
    protected RedisTemplate<Object, Object> redisTemplate;
    @Autowired
    DataSource dataSource;

    @BeforeEach
    void resetOnceAndLogin() throws Exception {
        // Locking on the class stops parallel test threads from running the reset twice or reading
        // half-reset data; the flag is only read and written inside this lock.
        synchronized (FlowTestBase.class) {
            if (!reset) {
                // Walks every table in the current schema: m_ tables, named m_ plus the flow code
                // as exportFile shows, are dropped entirely; other st_ tables keep their structure
                // but lose their rows; st_sequence is left untouched so its values carry over.
                for (String table : jdbc.queryForList("SELECT table_name FROM information_schema.tables WHERE table_schema = DATABASE()", String.class)) {
                    if (table.startsWith("m_")) {
                        jdbc.execute("DROP TABLE `" + table + "`");
                    } else if (table.startsWith("st_") && !table.equals("st_sequence")) {
                        jdbc.execute("TRUNCATE TABLE `" + table + "`");
                    }
                }
                // Only keys under the st: prefix are removed; keys() may return null, hence the
                // guard, and an empty set skips the delete call.
                Set<Object> keys = redisTemplate.keys("st:*");
                if (keys != null && !keys.isEmpty()) {
                    redisTemplate.delete(keys);
                }
                // The organisation script runs after the truncation on a raw connection closed by
                // try-with-resources; if any statement throws, reset stays false and the next test
                // attempts the whole reset again.
                try (Connection connection = dataSource.getConnection()) {
                    ScriptUtils.executeSqlScript(connection, new ClassPathResource("org.sql"));
                }
                reset = true;
            }
        }
        // A fresh mock context per test, cleared again in clearLogin, gives StpUtil somewhere to
        // keep the session; every test starts signed in as u1.
        SaTokenContextMockUtil.setMockContext();
        login("u1");
    }

    @AfterEach
    void clearLogin() {
        SaTokenContextMockUtil.clearContext();
    }

    /** Signs in as the user in Sa-Token's mock context, as the host program would. */
    protected void login(String userCode) {
        StpUtil.login(userCode);
    }

    /** Imports flows/NAME.json (once per run) as an export file, the way a designer moves a flow in. */
    protected String importFlow(String name) throws Exception {
        // Reads the fixture as UTF-8 JSON from the classpath; a missing file throws here before
        // anything is written.
        JSONObject fixture = JSON.parseObject(new String(new ClassPathResource("flows/" + name + ".json").getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        String flowCode = fixture.getString("flowCode");
        // Because the reset happens once per run and several tests import the same fixture, an
        // existing version means the flow is already there; the same code is returned either way.
        if (flowTemplateMapper.getLastFlowVersion(flowCode) != null) {
            return flowCode;
        }
        // The export is wrapped as a multipart upload so importData runs through its normal entry
        // point; a failed import fails the test with the service's message.
        StResult result = flowService.importData(new MockMultipartFile("file", name + ".json", "application/json",
                exportFile(fixture).getBytes(StandardCharsets.UTF_8)));
        assertTrue(result.isOk(), result.getMsg());
        return flowCode;
    }

    /** Builds the export file format (ExportData) from a fixture. */
    protected static String exportFile(JSONObject fixture) {
        String flowCode = fixture.getString("flowCode");
        JSONObject export = new JSONObject();
        export.put("flowCode", flowCode);
        export.put("flowName", fixture.getString("flowName"));
        export.put("flowMenu", fixture.getJSONObject("menu"));
        // The data table name is m_ plus the flow code, e.g. flow code form gives m_form, the same
        // pattern the reset drops; the column list travels as a JSON string inside content.
        export.put("dataTemplate", new JSONObject()
                .fluentPut("flowCode", flowCode).fluentPut("tableName", "m_" + flowCode)
                .fluentPut("content", fixture.getJSONArray("columns").toJSONString()));
        // The template is always exported as published version 1; mainContent becomes an empty
        // object when the fixture has none.
        export.put("flowTemplate", new JSONObject()
                .fluentPut("flowCode", flowCode).fluentPut("version", 1).fluentPut("published", "1")
                .fluentPut("content", fixture.getJSONObject("flow").toJSONString())
                .fluentPut("mainContent", JSON.toJSONString(fixture.getOrDefault("mainContent", new JSONObject()))));
        // Only a PC form template is built, with an empty type.
        export.put("formTemplatePc", new JSONObject()
                .fluentPut("flowCode", flowCode).fluentPut("type", "")
                .fluentPut("content", fixture.getJSONObject("form").toJSONString()));
        // Events and scripts default to empty arrays so the export always carries both keys.
        export.put("eventAdditives", fixture.getOrDefault("events", new com.alibaba.fastjson.JSONArray()));
        export.put("scripts", fixture.getOrDefault("scripts", new com.alibaba.fastjson.JSONArray()));
        return export.toJSONString();
    }

    /** Saves a new form of the flow as the signed-in user, which starts an instance; returns its write task. */
    protected StTaskitem save(String flowCode, JSONObject tableData) {
        FlowEnteredParam param = new FlowEnteredParam();
        param.setFlowCode(flowCode);
        // Uses the newest version of the flow, which is null if the flow was never imported; the
        // business object id is a fresh UUID, so each call refers to a new form record.
        param.setFlowVersion(flowTemplateMapper.getLastFlowVersion(flowCode));
        param.setBizObjectid(StString.getUUID());
        param.setTableData(tableData.toJSONString());
        return flowService.Save(param, true);
    }

    /** Submits the task as the signed-in user; returns the refusal message, empty when submitted. */
    protected String submit(StTaskitem task, String comment) {
        FlowEnteredParam param = param(task);
        param.setComment(comment);
        return flowService.Submit(param);
    }

    /** The FlowEnteredParam that names the task. */
    protected static FlowEnteredParam param(StTaskitem task) {
        // Copies the fields that identify the task, its flow version and its form record; callers
        // add a comment or table data before passing it on.
        FlowEnteredParam param = new FlowEnteredParam();
        param.setTaskid(task.getObjectid());
        param.setFlowCode(task.getFlowCode());
        param.setFlowVersion(task.getFlowVersion());
        param.setBizObjectid(task.getBizObjectid());
        return param;
    }

    /** The instance's open (CREATE or VIEWED) tasks. */
    protected List<StTaskitem> openTasks(String instanceId) {
        // Keeps only tasks whose state code is 0 or 1; tasks in any other state are dropped.
        return taskItemService.getTaskItemByInstanceId(instanceId).stream()
                .filter(t -> t.getState() == 0 || t.getState() == 1).collect(Collectors.toList());
    }

    /**
     * Returns the first open task whose participant matches; orElseThrow fails the test with
     * NoSuchElementException when that user has none, and participant must not be null because
     * equals is called on it.
     */
    protected StTaskitem openTaskOf(String instanceId, String participant) {
        return openTasks(instanceId).stream().filter(t -> participant.equals(t.getParticipant())).findFirst().orElseThrow();
    }

    protected StInstance instance(String instanceId) {
        return flowService.getStInstance(instanceId);
    }
}
