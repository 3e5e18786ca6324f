/*
 * Spring service that moves workflow instances through their life cycle and manages the templates
 * they run on. Saving writes the form's main row and child-table rows, then creates the instance
 * and its first task when none exists yet. Submitting, retrieving, rejecting to start, forwarding,
 * adding a signer and circulating update task items, steps and the instance through
 * StTaskItemService, StStepService and StInstanceService, and path analysis is handed to
 * CoreBpmFlowAnalysisInterface. Submit stores the task being handled in RequestContextHolder, and
 * IstStTaskItem copies that id into each task it creates as the source task; retrieveFlow later
 * finds the tasks a submission produced through this link. A flow code's template, form and
 * data-model settings can be saved with versioning, exported as one JSON document and imported
 * back.
 */
package com.cloud.sa.flow.engine.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.cloud.sa.flow.commom.aspect.CacheProgram;
import com.cloud.sa.flow.commom.common.model.StCodeMsg;
import com.cloud.sa.flow.commom.common.model.StResult;
import com.cloud.sa.flow.commom.common.redis.StRedisCache;
import com.cloud.sa.flow.commom.common.system.RequestContextHolder;
import com.cloud.sa.flow.commom.common.system.StUserInfo;
import com.cloud.sa.flow.commom.common.utils.StConvert;
import com.cloud.sa.flow.commom.common.utils.StSpringUtils;
import com.cloud.sa.flow.commom.common.utils.StString;
import com.cloud.sa.flow.commom.domain.common.RedisKeys;
import com.cloud.sa.flow.commom.domain.entity.StComment;
import com.cloud.sa.flow.commom.domain.entity.StDataTemplate;
import com.cloud.sa.flow.commom.domain.entity.StFlowExceptional;
import com.cloud.sa.flow.commom.domain.entity.StFlowMenu;
import com.cloud.sa.flow.commom.domain.entity.StFlowTemplate;
import com.cloud.sa.flow.commom.domain.entity.StFormTemplate;
import com.cloud.sa.flow.commom.domain.entity.StInstance;
import com.cloud.sa.flow.commom.domain.entity.StInstanceBase;
import com.cloud.sa.flow.commom.domain.entity.StScript;
import com.cloud.sa.flow.commom.domain.entity.StStep;
import com.cloud.sa.flow.commom.domain.entity.StTaskAgent;
import com.cloud.sa.flow.commom.domain.entity.StTaskitem;
import com.cloud.sa.flow.commom.domain.entity.setting.StEventAdditive;
import com.cloud.sa.flow.commom.domain.mapper.StCommentMapper;
import com.cloud.sa.flow.commom.domain.mapper.StCommonMapper;
import com.cloud.sa.flow.commom.domain.mapper.StDataTemplateMapper;
import com.cloud.sa.flow.commom.domain.mapper.StEventAdditiveMapper;
import com.cloud.sa.flow.commom.domain.mapper.StFlowExceptionalMapper;
import com.cloud.sa.flow.commom.domain.mapper.StFlowMenuMapper;
import com.cloud.sa.flow.commom.domain.mapper.StFlowTemplateMapper;
import com.cloud.sa.flow.commom.domain.mapper.StFormTemplateMapper;
import com.cloud.sa.flow.commom.domain.mapper.StTaskAgentMapper;
import com.cloud.sa.flow.commom.domain.virentity.ActivityNode;
import com.cloud.sa.flow.commom.domain.virentity.Column;
import com.cloud.sa.flow.commom.domain.virentity.FlowEnteredParam;
import com.cloud.sa.flow.commom.domain.virentity.StUser;
import com.cloud.sa.flow.commom.domain.virentity.TaskItemDisplay;
import com.cloud.sa.flow.commom.domain.virentity.ViewFormTop;
import com.cloud.sa.flow.commom.domain.virentity.ViewList;
import com.cloud.sa.flow.commom.domain.virentity.ViewListParticipant;
import com.cloud.sa.flow.commom.domain.virentity.ViewListPassed;
import com.cloud.sa.flow.commom.domain.virenum.ActionType;
import com.cloud.sa.flow.commom.domain.virenum.DataType;
import com.cloud.sa.flow.commom.domain.virenum.InstanceState;
import com.cloud.sa.flow.commom.domain.virenum.NodeType;
import com.cloud.sa.flow.commom.domain.virenum.StepApproval;
import com.cloud.sa.flow.commom.domain.virenum.StepState;
import com.cloud.sa.flow.commom.domain.virenum.TaskitemState;
import com.cloud.sa.flow.commom.service.StMenuService;
import com.cloud.sa.flow.commom.service.StOrganizeService;
import com.cloud.sa.flow.commom.service.data.StDataService;
import com.cloud.sa.flow.commom.service.flow.StInstanceService;
import com.cloud.sa.flow.commom.service.flow.StStepService;
import com.cloud.sa.flow.commom.service.flow.StTaskItemService;
import com.cloud.sa.flow.commom.service.genSql.SqlGeneratorService;
import com.cloud.sa.flow.commom.service.setting.StAdmitService;
import com.cloud.sa.flow.commom.service.setting.StSettingService;
import com.cloud.sa.flow.engine.core.builders.StTaskitemBuilder;
import com.cloud.sa.flow.engine.engine.coreface.CoreBpmFlowAnalysisInterface;
import com.cloud.sa.flow.engine.engine.utils.CheckUtils;
import com.cloud.sa.flow.engine.engine.utils.EngineUtils;
import com.cloud.sa.flow.engine.engine.utils.LogsUtils;
import com.cloud.sa.flow.engine.mop.flow.ExportData;
import com.cloud.sa.flow.engine.service.form.StFormService;
import com.cloud.sa.flow.engine.subs.Exceptions.SaveDataException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.web.multipart.MultipartFile;

@Service
public class StFlowService
{
    /**
     * Reference to this same bean as Spring manages it. autoSave and intermediarySave call through
     * it so that the proxy applies the Transactional and CacheProgram annotations of the target
     * method, which a plain call on this would bypass.
     */
    @Autowired
    StFlowService flowService;

    /**
     * Redis access. saveTableData reads a flow's field definitions from it, ViewProcessList reads
     * the simulated step list and cached users, and importData clears the keys of the imported
     * flow.
     */
    @Autowired
    StRedisCache rd;

    @Autowired
    CoreBpmFlowAnalysisInterface coreBpmFlowAnalysis;

    @Autowired
    EngineUtils engineUtils;

    @Autowired
    LogsUtils logsUtils;

    @Autowired
    StMenuService menuService;
    @Autowired
    StFlowTemplateMapper flowTemplateMapper;
    @Autowired
    StInstanceService instanceService;
    @Autowired
    StStepService stepService;
    @Autowired
    StTaskItemService taskItemService;
    @Autowired
    StCommentMapper commentMapper;
    @Autowired
    CheckUtils checkUtils;
    @Autowired
    StFormService formService;
    @Autowired
    StFlowExceptionalMapper flowExceptionalMapper;
    @Autowired
    StDataService dataService;
    @Autowired
    StOrganizeService organizeService;
    @Autowired
    SqlGeneratorService sqlGenerator;
    @Autowired
    StTaskAgentMapper taskAgentMapper;
    @Autowired
    StSettingService settingService;
    @Autowired
    StAdmitService admitService;
    @Autowired
    StCommonMapper commonMapper;
    /**
     * Base address for node icons, joined with the icon file names in the default template; the
     * property has no default, so it must be configured for the bean to be created.
     */
    @Value("${flow.baseIconUrl}")
    private String baseIconUrl;

    /**
     * 获取当前流程引擎工具类
     *
     * @return
     */
    public EngineUtils getEngineTools()
    {
        return engineUtils;
    }

    /**
     * 获取当前流程表单模板服务类
     *
     * @return
     */
    public StFormService getFormService()
    {
        return formService;
    }

    public StDataService getDataService()
    {
        return dataService;
    }

    public StOrganizeService getOrganizeService()
    {
        return organizeService;
    }


    /// <summary>
    /// 提交任务
    /// </summary>
    /// <param name="flowEnteredParam">提交的参数</param>
    /// <returns></returns>
    @Transactional
    @CacheProgram(action = ActionType.SUBMIT)
    public String Submit(FlowEnteredParam flowEnteredParam)
    {

        String errorMessage = "";
        // Submits one task item: the task is marked approved and a normal comment is stored. If it
        // was the last open task of its step, the step is closed and path analysis starts the
        // following steps. A non-empty string from IsCanSubmit goes straight back to the caller
        // before anything is written, and an empty string is returned on success.
        StTaskitem taskItem = getStTaskitem(flowEnteredParam.getTaskid());
        //可提交返回一个空字符串，不可提交返回错误提示信息
        errorMessage = checkUtils.IsCanSubmit(flowEnteredParam, taskItem);
        if (StString.isNotEmpty(errorMessage))
        {
            return errorMessage;
        }

        // Must come before path analysis. IstStTaskItem copies this id into the sourceTaskId of
        // every task it creates while the next steps start, and retrieveFlow looks those tasks up
        // by it.
        RequestContextHolder.setTaskBeingManipulatedId(taskItem.getObjectid());

        //获取当前实例
        StInstance instance = getStInstance(taskItem.getInstanceid());
        // The comment row ties the opinion to the business object, the instance and the task, with
        // the current user as its author.
        StComment stComment = new StComment(taskItem.getBizObjectid(), taskItem.getInstanceid(),//业务对象ID
                taskItem.getObjectid(), StUserInfo.getUserCode(), flowEnteredParam.getComment(), 1);//意见正常1，打回 -1

        commentMapper.istStComment(stComment);
        // The rename runs only on the first step and only when the stored name holds both braces;
        // GetSequenceName gets null for the entered parameters here, while Save passes them.
        if (taskItem.getStepid() == 1 && instance.getInstanceName() != null && instance.getInstanceName().contains("{") && instance.getInstanceName().contains("}"))
        { //第一次提交并且名称包含{}的进行排序号替换
            StFlowMenu flowMenu = menuService.getStFlowMenuByFlowCode(instance.getFlowCode());
            instance.setInstanceName(engineUtils.GetSequenceName(instance, flowMenu, null));
        }
        instance.setUpdateBy(StUserInfo.getUserCode());
        instance.setLastActiveTime(LocalDateTime.now());
        // A start time that is already set is kept; only an instance without one gets the current
        // time.
        if (instance.getStartTime() == null)
        {
            instance.setStartTime(LocalDateTime.now());
        }
        //获取当前步骤
        StStep step = stepService.getStStep(taskItem.getInstanceid(), taskItem.getStepid());

        //获取当前步骤的所有任务项
        List<StTaskitem> curStepTi = taskItemService.getCurStepStTaskitem(instance.getObjectid(), taskItem.getStepid());

        //设置当前任务项已通过
        taskItem.setState(TaskitemState.APPROVED.getCode());
        taskItem.setFinisher(StUserInfo.getUserCode());
        taskItem.setFinishTime(LocalDateTime.now());
        taskItem.setUpdateBy(StUserInfo.getUserCode());
        taskItem.setUpdateTime(LocalDateTime.now());
        // The step's task list was read before this update, so the open-task filter below still
        // counts the current task. With three parallel tasks and two still open the count is two
        // and the step stays; the last of them sees a count of one and moves the flow on.
        taskItemService.updateStTaskitem(taskItem);

        //筛选未完成的任务项
        List<StTaskitem> unPassTi = curStepTi.stream().filter(s -> (s.getState().equals(TaskitemState.CREATE.getCode()) || s.getState().equals(TaskitemState.VIEWED.getCode()))).collect(Collectors.toList());

        //只剩当前任务项未完成时，当前步骤可跳转到下一个节点
        if (unPassTi.stream().count() == 1)
        {
            //设置步骤状态为已离开
            step.setState(StepState.LEAVE.getCode());
            step.setApproval(StepApproval.PASS.getCode());
            step.setFinishTime(LocalDateTime.now());
            step.setUpdateBy(StUserInfo.getUserCode());
            step.setUpdateTime(LocalDateTime.now());
            stepService.updateStStep(step);

            // The instance is set to running before path analysis receives it, so the analysis
            // sees that state. The instance row is written only once, after the analysis, together
            // with the name, the times and any changes made to the same object during the
            // analysis.
            instance.setState(InstanceState.RUNNING.getCode());
            coreBpmFlowAnalysis.analyzeThePathAndStartTheSteps(step.getNodeid(), instance);
        }

        // Runs on every successful submit, also when the step stays open, so the update user and
        // the last active time are refreshed each time.
        instanceService.updateStInstance(instance);
        return errorMessage;
    }

    /**
     * 取回已提交的任务，后续任务未处理时才可取回
     *
     * @param instanceId
     * @param taskItemId
     * @return
     */
    @Transactional
    @CacheProgram(action = ActionType.RETRIEVE)
    public StResult retrieveFlow(String instanceId, String taskItemId)
    {
        // Retrieves a submitted task by deleting the tasks it generated and their steps and
        // reopening the task; this is allowed only while none of those tasks has been handled. The
        // checks below write to one variable without stopping, so when several fail, the message
        // of the last failing check is returned. An empty message means retrieval may go ahead.
        List<String> deleteTasIds = new ArrayList<>();
        // A set, so several generated tasks at the same step yield one step id.
        Set<Integer> deleteStepIds = new HashSet<>();
        String theReasonCannotBeRetrieved = "";
        StTaskitem taskitem = taskItemService.getStTaskitem(taskItemId);
        if (!StUserInfo.getUserCode().equals(taskitem.getParticipant()))
        {
            theReasonCannotBeRetrieved = "取回人与提交人不一致，无法取回";
        }
        if (!TaskitemState.APPROVED.getCode().equals(taskitem.getState()))
        {
            theReasonCannotBeRetrieved = "任务状态不是已提交，无法取回";
        }
        //由当前任务生成的后续任务
        List<StTaskitem> generatedTasks = taskItemService.getTaskitemBySourceTaskId(taskItemId);
        // Generated tasks are those whose sourceTaskId equals this task id, as IstStTaskItem set
        // it while the submit started the next steps; a task that produced none cannot be
        // retrieved.
        if (generatedTasks.size() == 0)
        {
            theReasonCannotBeRetrieved = "不存在后续审批，无法取回。";
        }
        // Stops at the first generated task that is neither created nor viewed. Ids collected
        // before it stay in the lists, but the non-empty reason keeps them from being deleted.
        for (StTaskitem generatedTask : generatedTasks)
        {
            if (!TaskitemState.CREATE.getCode().equals(generatedTask.getState())
                    && !TaskitemState.VIEWED.getCode().equals(generatedTask.getState()))
            {
                theReasonCannotBeRetrieved = "后续节点已被处理，无法取回。";
                break;
            }
            deleteTasIds.add(generatedTask.getObjectid());
            deleteStepIds.add(generatedTask.getStepid());
        }
        if (theReasonCannotBeRetrieved.equals("") && deleteTasIds.size() > 0)
        {
            // Task ids are joined with quote, comma, quote, so ids A and B reach deleteTaskById as
            // A','B. Step ids are joined with plain commas, so steps 3 and 4 become 3,4.
            taskItemService.deleteTaskById(String.join("','", deleteTasIds));
            stepService.deleteByStepid(instanceId, deleteStepIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
            // The retrieved task returns to the viewed state with no finisher and no finish time,
            // which makes it open again for IsCanSubmit and for the open-task filters in Submit
            // and RejectToStart.
            taskitem.setFinisher(null);
            taskitem.setState(TaskitemState.VIEWED.getCode());
            taskitem.setFinishTime(null);
            taskitem.setUpdateBy(StUserInfo.getUserCode());
            taskitem.setUpdateTime(LocalDateTime.now());
            taskItemService.updateStTaskitem(taskitem);
            // The task's own step is reopened as staying and undealt, which undoes what Submit set
            // when this task closed it.
            StStep stStep = stepService.getStStep(instanceId, taskitem.getStepid());
            stStep.setState(StepState.STAY.getCode());
            stStep.setApproval(StepApproval.UN_DEAL.getCode());
            stStep.setFinishTime(null);
            stepService.updateStStep(stStep);
            // The log entry is written only on success, under the instance id the caller passed
            // in.
            logsUtils.addLogs(instanceId, taskitem, "取回流程");
            return StResult.success();
        }
        // Reached when any check failed; the reason text goes back with the not-found code.
        return StResult.error(StCodeMsg.NOT_FIND_DATA, theReasonCannotBeRetrieved);
    }


    /// <summary>
    /// 初始化表单数据、表单模板和数据模板缓存
    /// </summary>
    /// <param name="flowcode"></param>
    /// <param name="bizObjectID"></param>
    public void InitPersistAll(String flowcode, String bizObjectID)
    {
        // Loads the three caches a form needs for a flow code and business object: the form data,
        // the form template and the data template. The template that getStFormTemplate returns is
        // discarded here; only what the call loads matters.
        formService.IstFormDataCache(flowcode, bizObjectID);
        formService.getStFormTemplate(flowcode, "");
        dataService.IstDataTemplateCache(flowcode);
    }


    /**
     * 获取流程模板
     *
     * @param flowCode
     * @return
     */
    public StFlowTemplate getStFlowTemplate(String flowCode, Integer flowVersion)
    {

        // Looks up the template for the code and version. When none is stored, a default is built
        // in memory and returned without being saved; it carries the requested code and version
        // and a null published flag.
        StFlowTemplate stFlowTemplate = flowTemplateMapper.getStFlowTemplate(flowCode, flowVersion);
        if (stFlowTemplate == null)
        {
            stFlowTemplate = new StFlowTemplate();
            stFlowTemplate.setFlowCode(flowCode);
            stFlowTemplate.setPublished(null);
            stFlowTemplate.setVersion(flowVersion);
            // Default graph: three image-rect cells stacked at x 560 and y 290, 425 and 724, with
            // codes Task1, Task2 and Task3 and node types 0, 1 and 9, each with four hidden ports
            // on the top, right, bottom and left. Each cell and port id comes from its own
            // StString.getUUID call. The edge arrays start empty; istStFlowTemplate rebuilds them
            // from the line cells when the template is saved. Task2 is also the activity code that
            // istStTaskitem leaves out of agent substitution.
            stFlowTemplate.setContent("{\n" +
                    "  \"cells\": [\n" +
                    "    {\n" +
                    "      \"position\": { \"x\": 560, \"y\": 290 },\n" +
                    "      \"size\": { \"width\": 180, \"height\": 47 },\n" +
                    "      \"attrs\": {\n" +
                    "        \"body\": { \"class\": \"rotating-node\" },\n" +
                    "        \"image\": {\n" +
                    "          \"xlink:href\": \"" + baseIconUrl + "/node_start.svg\"\n" +
                    "        },\n" +
                    "        \"title\": { \"refX\": \"50%\", \"textWrap\": { \"text\": \"开始\", \"width\": -55 } }\n" +
                    "      },\n" +
                    "      \"visible\": true,\n" +
                    "      \"shape\": \"flow-chart-image-rect\",\n" +
                    "      \"ports\": {\n" +
                    "        \"groups\": {\n" +
                    "          \"top\": {\n" +
                    "            \"position\": \"top\",\n" +
                    "            \"attrs\": {\n" +
                    "              \"circle\": {\n" +
                    "                \"r\": 3,\n" +
                    "                \"magnet\": true,\n" +
                    "                \"stroke\": \"#5F95FF\",\n" +
                    "                \"strokeWidth\": 1,\n" +
                    "                \"fill\": \"#fff\",\n" +
                    "                \"style\": { \"visibility\": \"hidden\" }\n" +
                    "              }\n" +
                    "            }\n" +
                    "          },\n" +
                    "          \"right\": {\n" +
                    "            \"position\": \"right\",\n" +
                    "            \"attrs\": {\n" +
                    "              \"circle\": {\n" +
                    "                \"r\": 3,\n" +
                    "                \"magnet\": true,\n" +
                    "                \"stroke\": \"#5F95FF\",\n" +
                    "                \"strokeWidth\": 1,\n" +
                    "                \"fill\": \"#fff\",\n" +
                    "                \"style\": { \"visibility\": \"hidden\" }\n" +
                    "              }\n" +
                    "            }\n" +
                    "          },\n" +
                    "          \"bottom\": {\n" +
                    "            \"position\": \"bottom\",\n" +
                    "            \"attrs\": {\n" +
                    "              \"circle\": {\n" +
                    "                \"r\": 3,\n" +
                    "                \"magnet\": true,\n" +
                    "                \"stroke\": \"#5F95FF\",\n" +
                    "                \"strokeWidth\": 1,\n" +
                    "                \"fill\": \"#fff\",\n" +
                    "                \"style\": { \"visibility\": \"hidden\" }\n" +
                    "              }\n" +
                    "            }\n" +
                    "          },\n" +
                    "          \"left\": {\n" +
                    "            \"position\": \"left\",\n" +
                    "            \"attrs\": {\n" +
                    "              \"circle\": {\n" +
                    "                \"r\": 3,\n" +
                    "                \"magnet\": true,\n" +
                    "                \"stroke\": \"#5F95FF\",\n" +
                    "                \"strokeWidth\": 1,\n" +
                    "                \"fill\": \"#fff\",\n" +
                    "                \"style\": { \"visibility\": \"hidden\" }\n" +
                    "              }\n" +
                    "            }\n" +
                    "          }\n" +
                    "        },\n" +
                    "        \"items\": [\n" +
                    "          { \"group\": \"top\", \"id\": \"" + StString.getUUID() + "\" },\n" +
                    "          { \"group\": \"right\", \"id\": \"" + StString.getUUID() + "\" },\n" +
                    "          { \"group\": \"bottom\", \"id\": \"" + StString.getUUID() + "\" },\n" +
                    "          { \"group\": \"left\", \"id\": \"" + StString.getUUID() + "\" }\n" +
                    "        ]\n" +
                    "      },\n" +
                    "      \"id\": \"" + StString.getUUID() + "\",\n" +
                    "      \"data\": {\n" +
                    "        \"code\": \"Task1\",\n" +
                    "        \"targetEdges\": [],\n" +
                    "        \"sourceEdges\": [],\n" +
                    "        \"nodeType\": \"0\"\n" +
                    "      },\n" +
                    "      \"zIndex\": 1\n" +
                    "    },\n" +
                    "    {\n" +
                    "      \"position\": { \"x\": 560, \"y\": 425 },\n" +
                    "      \"size\": { \"width\": 180, \"height\": 47 },\n" +
                    "      \"attrs\": {\n" +
                    "        \"image\": {\n" +
                    "          \"xlink:href\": \"" + baseIconUrl + "/node_fillin.svg\"\n" +
                    "        },\n" +
                    "        \"title\": { \"refX\": \"50%\", \"textWrap\": { \"text\": \"填写\" , \"width\": -55} }\n" +
                    "      },\n" +
                    "      \"visible\": true,\n" +
                    "      \"shape\": \"flow-chart-image-rect\",\n" +
                    "      \"ports\": {\n" +
                    "        \"groups\": {\n" +
                    "          \"top\": {\n" +
                    "            \"position\": \"top\",\n" +
                    "            \"attrs\": {\n" +
                    "              \"circle\": {\n" +
                    "                \"r\": 3,\n" +
                    "                \"magnet\": true,\n" +
                    "                \"stroke\": \"#5F95FF\",\n" +
                    "                \"strokeWidth\": 1,\n" +
                    "                \"fill\": \"#fff\",\n" +
                    "                \"style\": { \"visibility\": \"hidden\" }\n" +
                    "              }\n" +
                    "            }\n" +
                    "          },\n" +
                    "          \"right\": {\n" +
                    "            \"position\": \"right\",\n" +
                    "            \"attrs\": {\n" +
                    "              \"circle\": {\n" +
                    "                \"r\": 3,\n" +
                    "                \"magnet\": true,\n" +
                    "                \"stroke\": \"#5F95FF\",\n" +
                    "                \"strokeWidth\": 1,\n" +
                    "                \"fill\": \"#fff\",\n" +
                    "                \"style\": { \"visibility\": \"hidden\" }\n" +
                    "              }\n" +
                    "            }\n" +
                    "          },\n" +
                    "          \"bottom\": {\n" +
                    "            \"position\": \"bottom\",\n" +
                    "            \"attrs\": {\n" +
                    "              \"circle\": {\n" +
                    "                \"r\": 3,\n" +
                    "                \"magnet\": true,\n" +
                    "                \"stroke\": \"#5F95FF\",\n" +
                    "                \"strokeWidth\": 1,\n" +
                    "                \"fill\": \"#fff\",\n" +
                    "                \"style\": { \"visibility\": \"hidden\" }\n" +
                    "              }\n" +
                    "            }\n" +
                    "          },\n" +
                    "          \"left\": {\n" +
                    "            \"position\": \"left\",\n" +
                    "            \"attrs\": {\n" +
                    "              \"circle\": {\n" +
                    "                \"r\": 3,\n" +
                    "                \"magnet\": true,\n" +
                    "                \"stroke\": \"#5F95FF\",\n" +
                    "                \"strokeWidth\": 1,\n" +
                    "                \"fill\": \"#fff\",\n" +
                    "                \"style\": { \"visibility\": \"hidden\" }\n" +
                    "              }\n" +
                    "            }\n" +
                    "          }\n" +
                    "        },\n" +
                    "        \"items\": [\n" +
                    "          { \"group\": \"top\", \"id\": \"" + StString.getUUID() + "\" },\n" +
                    "          { \"group\": \"right\", \"id\": \"" + StString.getUUID() + "\" },\n" +
                    "          { \"group\": \"bottom\", \"id\": \"" + StString.getUUID() + "\" },\n" +
                    "          { \"group\": \"left\", \"id\": \"" + StString.getUUID() + "\" }\n" +
                    "        ]\n" +
                    "      },\n" +
                    "      \"id\": \"" + StString.getUUID() + "\",\n" +
                    "      \"data\": {\n" +
                    "        \"code\": \"Task2\",\n" +
                    "        \"targetEdges\": [],\n" +
                    "        \"sourceEdges\": [],\n" +
                    "        \"nodeType\": \"1\",\n" +
                    "        \"participants\": [],\n" +
                    "        \"dataPowerData\": []\n" +
                    "      },\n" +
                    "      \"zIndex\": 2\n" +
                    "    },\n" +
                    "    {\n" +
                    "      \"position\": { \"x\": 560, \"y\": 724 },\n" +
                    "      \"size\": { \"width\": 180, \"height\": 47 },\n" +
                    "      \"attrs\": {\n" +
                    "        \"image\": {\n" +
                    "          \"xlink:href\": \"" + baseIconUrl + "/node_end.svg\"\n" +
                    "        },\n" +
                    "        \"title\": { \"refX\": \"50%\", \"textWrap\": { \"text\": \"结束\" , \"width\": -55} }\n" +
                    "      },\n" +
                    "      \"visible\": true,\n" +
                    "      \"shape\": \"flow-chart-image-rect\",\n" +
                    "      \"ports\": {\n" +
                    "        \"groups\": {\n" +
                    "          \"top\": {\n" +
                    "            \"position\": \"top\",\n" +
                    "            \"attrs\": {\n" +
                    "              \"circle\": {\n" +
                    "                \"r\": 3,\n" +
                    "                \"magnet\": true,\n" +
                    "                \"stroke\": \"#5F95FF\",\n" +
                    "                \"strokeWidth\": 1,\n" +
                    "                \"fill\": \"#fff\",\n" +
                    "                \"style\": { \"visibility\": \"hidden\" }\n" +
                    "              }\n" +
                    "            }\n" +
                    "          },\n" +
                    "          \"right\": {\n" +
                    "            \"position\": \"right\",\n" +
                    "            \"attrs\": {\n" +
                    "              \"circle\": {\n" +
                    "                \"r\": 3,\n" +
                    "                \"magnet\": true,\n" +
                    "                \"stroke\": \"#5F95FF\",\n" +
                    "                \"strokeWidth\": 1,\n" +
                    "                \"fill\": \"#fff\",\n" +
                    "                \"style\": { \"visibility\": \"hidden\" }\n" +
                    "              }\n" +
                    "            }\n" +
                    "          },\n" +
                    "          \"bottom\": {\n" +
                    "            \"position\": \"bottom\",\n" +
                    "            \"attrs\": {\n" +
                    "              \"circle\": {\n" +
                    "                \"r\": 3,\n" +
                    "                \"magnet\": true,\n" +
                    "                \"stroke\": \"#5F95FF\",\n" +
                    "                \"strokeWidth\": 1,\n" +
                    "                \"fill\": \"#fff\",\n" +
                    "                \"style\": { \"visibility\": \"hidden\" }\n" +
                    "              }\n" +
                    "            }\n" +
                    "          },\n" +
                    "          \"left\": {\n" +
                    "            \"position\": \"left\",\n" +
                    "            \"attrs\": {\n" +
                    "              \"circle\": {\n" +
                    "                \"r\": 3,\n" +
                    "                \"magnet\": true,\n" +
                    "                \"stroke\": \"#5F95FF\",\n" +
                    "                \"strokeWidth\": 1,\n" +
                    "                \"fill\": \"#fff\",\n" +
                    "                \"style\": { \"visibility\": \"hidden\" }\n" +
                    "              }\n" +
                    "            }\n" +
                    "          }\n" +
                    "        },\n" +
                    "        \"items\": [\n" +
                    "          { \"group\": \"top\", \"id\": \"" + StString.getUUID() + "\" },\n" +
                    "          { \"group\": \"right\", \"id\": \"" + StString.getUUID() + "\" },\n" +
                    "          { \"group\": \"bottom\", \"id\": \"" + StString.getUUID() + "\" },\n" +
                    "          { \"group\": \"left\", \"id\": \"" + StString.getUUID() + "\" }\n" +
                    "        ]\n" +
                    "      },\n" +
                    "      \"id\": \"" + StString.getUUID() + "\",\n" +
                    "      \"data\": {\n" +
                    "        \"code\": \"Task3\",\n" +
                    "        \"targetEdges\": [],\n" +
                    "        \"sourceEdges\": [],\n" +
                    "        \"nodeType\": \"9\"\n" +
                    "      },\n" +
                    "      \"zIndex\": 3\n" +
                    "    }\n" +
                    "  ]\n" +
                    "}\n");
        }

        // Never null: either the stored template or the unsaved default built above.
        return stFlowTemplate;
    }

    /**
     * 添加流程模板分类
     *
     * @param params
     * @throws Exception
     */
    public void addStFlowMenu(com.alibaba.fastjson.JSONObject params) throws Exception
    {
        // Creates a flow menu entry whose fjm code gives its place in the tree: four digits per
        // level, with a child's code made of its parent's code plus four more digits.
        StFlowMenu stFlowMenu = new StFlowMenu();
        String menuName = params.getString("menuName");
        String menuCode = params.getString("menuCode");
        String pFjm = params.getString("pFjm");
        String menuType = params.getString("menuType");
        // getIntValue gives 0 when pId is absent, so a missing pId under a non-empty pFjm stores
        // the parent id "0".
        int pId = params.getIntValue("pId");
        // menuName is checked first, so input that lacks both fields reports only menuName.
        if (StString.isEmpty(menuName))
        {
            throw new Exception("menuName不能为空");
        }
        else if (StString.isEmpty(menuCode))
        {
            throw new Exception("menuCode不能为空");
        }

        // Top level: the number from getMaxFjm plus one, padded to four digits, with parent id
        // "0". If getMaxFjm returns 12, the new code is 0013.
        if (pFjm.equals(""))
        {
            int maxFjm = menuService.getMaxFjm(4, "");
            DecimalFormat decimalFormat = new DecimalFormat("0000");
            stFlowMenu.setFjm(decimalFormat.format(maxFjm + 1));
            stFlowMenu.setParentId("0");
        }
        else
        {
            // Child level: getMaxFjm is asked with the length one level deeper and the parent
            // code. With parent 0013 and a returned 2, the new code is 00130003, and the parent id
            // is taken from pId.
            int maxFjm = menuService.getMaxFjm(pFjm.length() + 4, pFjm);
            DecimalFormat decimalFormat = new DecimalFormat("0000");
            stFlowMenu.setFjm(pFjm + decimalFormat.format(maxFjm + 1));
            stFlowMenu.setParentId(Integer.toString(pId));
        }
        stFlowMenu.setMenuType(menuType);
        stFlowMenu.setFlowName(menuName);
        stFlowMenu.setFlowCode(menuCode);

        stFlowMenu.setCreateBy(StUserInfo.getUserCode());
        stFlowMenu.setUpdateBy(StUserInfo.getUserCode());
        // The current user is stored as both creator and updater.
        menuService.istStFlowMenu(stFlowMenu);

    }

    /**
     * 保存流程模板
     * @param saveOrPublish
     *   @Param("0","保存")
     *   @Param("1","发布")
     * @param stFlowTemplate
     */
    @CacheProgram(action = ActionType.PUBLISH_FLOW)
    public void istStFlowTemplate(String saveOrPublish, StFlowTemplate stFlowTemplate)
    {
        // Saves or publishes a template after rebuilding each node's edge lists from the line
        // cells in its content. Every cell needs a data object with a nodeType, and every non-line
        // cell needs existing targetEdges and sourceEdges arrays. These arrays are cleared and
        // refilled here, so repeated saves do not pile up old entries.
        String content = stFlowTemplate.getContent();
        com.alibaba.fastjson.JSONObject jsonObject = JSONObject.parseObject(content);
        JSONArray cells = jsonObject.getJSONArray("cells");
        // Line cells are collected once and then scanned again for every node.
        List<Object> lines = cells.stream().filter(f -> NodeType.LINE.getCode().equals(((JSONObject) f).getJSONObject("data").getString("nodeType"))).collect(Collectors.toList());
        for (Object cell : cells)
        {
            com.alibaba.fastjson.JSONObject cellObj = (com.alibaba.fastjson.JSONObject) cell;
            String nodeType = cellObj.getJSONObject("data").getString("nodeType");
            if (NodeType.LINE.getCode().equals(nodeType))
            {
                continue;
            }
            String nodeId = cellObj.getString("id");
            List<String> targetEdges = new ArrayList<>();
            List<String> sourceEdges = new ArrayList<>();
            for (Object line : lines)
            {
                com.alibaba.fastjson.JSONObject lineObj = (com.alibaba.fastjson.JSONObject) line;
                String lineId = lineObj.getString("id");
                String sourceCell = lineObj.getJSONObject("source").getString("cell");
                // Naming goes by the line's side: a line leaving this node goes into its
                // targetEdges, and a line arriving goes into its sourceEdges. A line L1 from A to
                // B gives A targetEdges [L1] and B sourceEdges [L1].
                if (sourceCell.equals(nodeId))
                {
                    targetEdges.add(lineId);
                }
                String targetCell = lineObj.getJSONObject("target").getString("cell");
                if (targetCell.equals(nodeId))
                {
                    sourceEdges.add(lineId);
                }
            }
            JSONArray targetEdgesArray = cellObj.getJSONObject("data").getJSONArray("targetEdges");
            targetEdgesArray.clear();
            targetEdgesArray.addAll(targetEdges);
            JSONArray sourceEdgesArray = cellObj.getJSONObject("data").getJSONArray("sourceEdges");
            sourceEdgesArray.clear();
            sourceEdgesArray.addAll(sourceEdges);
        }
        // The rewritten JSON replaces the submitted content before anything is stored.
        stFlowTemplate.setContent(jsonObject.toJSONString());
        stFlowTemplate.setUpdateBy(StUserInfo.getUserCode());
        String flowCode = stFlowTemplate.getFlowCode();
        // unPublish holds the id and version of a stored unpublished template for this code, if
        // there is one. mostNew is the template returned for a null version, and a new row's
        // version is built on it.
        Map unPublish = flowTemplateMapper.getUnPublishID(flowCode);
        StFlowTemplate mostNew = flowTemplateMapper.getStFlowTemplate(flowCode, null);

        // The value 0 means save and any other value means publish; the two branches differ only
        // in the published flag they set.
        if (saveOrPublish.equals("0"))
        {//保存
            stFlowTemplate.setPublished("0");
            // With no unpublished row, a new row is inserted. The versions set from the incoming
            // value are overwritten next: the new version is mostNew's version plus one, or 1 when
            // no template exists yet. If the latest version is 3, the new row gets 4.
            if (unPublish == null)
            {
                if (stFlowTemplate.getVersion() == null)
                {
                    stFlowTemplate.setVersion(1);
                }
                stFlowTemplate.setVersion(stFlowTemplate.getVersion() + 1);

                if (mostNew != null)
                {
                    stFlowTemplate.setVersion(mostNew.getVersion() + 1);
                }
                else
                {
                    stFlowTemplate.setVersion(1);
                }

                stFlowTemplate.setCreateBy(StUserInfo.getUserCode());
                flowTemplateMapper.istStFlowTemplate(stFlowTemplate);
            }
            else
            {      //更新之前未发布模板的版本和jsonarray
                // An unpublished row already exists, so it is updated in place under its own id
                // and version. Publishing at this point turns that row into the published one; no
                // new version is added.
                stFlowTemplate.setVersion(StConvert.toInt(unPublish.get("version")));
                stFlowTemplate.setId(StConvert.toInt(unPublish.get("id")));
                flowTemplateMapper.updateStFlowTemplate(stFlowTemplate);
            }
        }
        else
        {//发布
            // Publish path; versioning works as in the save path above.
            stFlowTemplate.setPublished("1");
            if (unPublish == null)
            {
                if (stFlowTemplate.getVersion() == null)
                {
                    stFlowTemplate.setVersion(1);
                }
                stFlowTemplate.setVersion(stFlowTemplate.getVersion() + 1);

                if (mostNew != null)
                {
                    stFlowTemplate.setVersion(mostNew.getVersion() + 1);
                }
                else
                {
                    stFlowTemplate.setVersion(1);
                }
                stFlowTemplate.setCreateBy(StUserInfo.getUserCode());
                flowTemplateMapper.istStFlowTemplate(stFlowTemplate);
            }
            else
            {      //更新之前未发布模板的版本和jsonarray
                stFlowTemplate.setVersion(StConvert.toInt(unPublish.get("version")));
                stFlowTemplate.setId(StConvert.toInt(unPublish.get("id")));
                flowTemplateMapper.updateStFlowTemplate(stFlowTemplate);
            }
        }
    }

    /// <summary>
    /// 保存任务
    /// </summary>
    /// <param name="flowEnteredParam">保存的参数</param>
    /// <param name="targetSave"></param>
    /// <returns></returns>
    @Transactional
    @CacheProgram(action = ActionType.SAVE)
    public StTaskitem Save(FlowEnteredParam flowEnteredParam, boolean targetSave)
    {

        // Saves form data and, for a business object that has no instance yet, creates the
        // instance and its first task. Returns the task to continue with.
        String bizObjectid = flowEnteredParam.getBizObjectid();
        StInstance instance = null;
        // When the table code has changed, flow code and version come from the existing instance,
        // so the data is written against the template that instance runs on; the instance must
        // exist here.
        if (flowEnteredParam.getCodeModify())
        {
            instance = getStInstanceByBizobjectid(bizObjectid);
            //表编码调整后需要使用实例的编码和版本号
            flowEnteredParam.setFlowVersion(instance.getFlowVersion());
            flowEnteredParam.setFlowCode(instance.getFlowCode());
        }
        String flowCode = flowEnteredParam.getFlowCode();
        Integer flowVersion = flowEnteredParam.getFlowVersion();
        //保存表单数据
        try
        {
            // saveTableData returns the instance stored for the business object, or null when
            // there is none, and that null decides below whether an instance is created. Any
            // failure while writing data is rethrown as SaveDataException carrying only the
            // message.
            instance = saveTableData(flowEnteredParam);
        }
        catch (Exception e)
        {
            throw new SaveDataException(e.getMessage());
        }

        // In code-modify mode only the data is written: no instance is created or renamed, and
        // null is returned.
        if (flowEnteredParam.getCodeModify())
        {
            return null;
        }

        String taskid = flowEnteredParam.getTaskid();
        // New instance: a fresh UUID, a sequence number from the menu settings, the saved state,
        // the current user as originator and creator, step 1 as current step and a name built from
        // the entered parameters. InitWriteNode then creates the first task from step argument 0
        // and an empty third argument (RejectToStart passes the task's originator there). Its
        // returned id replaces any task id the caller sent.
        if (instance == null)
        {
            //保存实例信息
            StFlowMenu flowMenu = menuService.getStFlowMenuByFlowCode(flowCode);
            instance = new StInstance();
            String instanceid = StString.getUUID();
            instance.setObjectid(instanceid);

            String sequenceNo = engineUtils.GetSequenceNo(flowCode, flowMenu);
            instance.setSequenceNo(sequenceNo);

            instance.setState(InstanceState.SAVED.getCode()); //已保存

            instance.setOriginator(StUserInfo.getUserCode()); //发起人
            instance.setFlowCode(flowCode);
            instance.setBizObjectid(bizObjectid);
            instance.setFlowVersion(flowVersion);
            instance.setCreateBy(StUserInfo.getUserCode());
            instance.setStartTime(LocalDateTime.now());
            instance.setCurStepid(1);
            instance.setInstanceName(engineUtils.GetSequenceName(instance, flowMenu, flowEnteredParam));
            instanceService.istStInstance(instance);
            //保存任务项
            taskid = coreBpmFlowAnalysis.InitWriteNode(instance, 0, "");

        }
        else
        {
            // Existing instance: only a name that still holds both braces is rebuilt and written
            // back; otherwise the instance is left as it is.
            if (instance.getInstanceName() != null && instance.getInstanceName().contains("{") && instance.getInstanceName().contains("}"))
            { //名称包含{}的进行排序号替换
                StFlowMenu flowMenu = menuService.getStFlowMenuByFlowCode(instance.getFlowCode());
                instance.setInstanceName(engineUtils.GetSequenceName(instance, flowMenu, flowEnteredParam));
                instanceService.updateStInstance(instance);
            }
        }
        // For an existing instance this is the task named in the parameters; for a new one it is
        // the task InitWriteNode created.
        return taskItemService.getStTaskitem(taskid);
    }

    /**
     * 自动创建实例并保存的方法
     *
     * @param flowCode  流程编码
     * @param tableData 传过来的表单数据
     * @param userCode  用户编码
     * @return
     */
    public StTaskitem autoSave(String flowCode, com.alibaba.fastjson.JSONObject tableData, String userCode)
    {
        // Creates a new instance from table data supplied by another caller. It runs under a user
        // that the organisation service returns for the given code.
        try
        {
            // The thread-local user is replaced only when the code is non-empty and the lookup
            // returns a user; otherwise the save runs under whatever user the thread already
            // holds.
            if (StString.isNotEmpty(userCode))
            {
                StUser user = organizeService.getDeptManagerByUserCode(userCode);
                //有部门有人才设定
                if (user != null)
                {
                    StUserInfo.threadLocalValueUserCode.set(user.getUserCode());
                    StUserInfo.threadLocalValueUserName.set(user.getUserName());
                }
            }
            // The latest version is used, and a fresh UUID becomes the business object id.
            // saveTableData therefore finds no instance, inserts the main row, and Save creates a
            // new instance and first task.
            Integer flowVersion = flowTemplateMapper.getLastFlowVersion(flowCode);
            String bizObjectid = StString.getUUID();
            FlowEnteredParam flowEnteredParam = new FlowEnteredParam();
            flowEnteredParam.setFlowCode(flowCode);
            flowEnteredParam.setBizObjectid(bizObjectid);
            flowEnteredParam.setFlowVersion(flowVersion);
            flowEnteredParam.setTableData(JSONObject.toJSONString(tableData));

            // Goes through the proxy so the CacheProgram advice on intermediarySave runs, and from
            // there Save runs inside its transaction.
            return flowService.intermediarySave(flowEnteredParam);
        }
        finally
        {
            // Both thread-locals are cleared even when the save throws, including values set
            // before this call, so a pooled thread does not carry this user into its next request.
            StUserInfo.threadLocalValueUserCode.remove();
            StUserInfo.threadLocalValueUserName.remove();
        }
    }

    /// <summary>
    /// 定时保存
    /// </summary>
    /// <param name="flowEnteredParam">保存的参数</param>
    /// <returns></returns>
    @CacheProgram(action = ActionType.AUTO_SAVE)
    public StTaskitem intermediarySave(FlowEnteredParam flowEnteredParam)
    {
        // The same save with targetSave set to true, called through the proxy so Save's own
        // Transactional and CacheProgram advice also apply.
        return flowService.Save(flowEnteredParam, true);
    }

    /**
     * 保存数据
     *
     * @param flowEnteredParam
     */
    public StInstance saveTableData(FlowEnteredParam flowEnteredParam)
    {
        // Writes the submitted JSON into the flow's tables: each child-table field is synced row
        // by row, then the remaining fields go into the main row as an insert or an update.
        // Returns the instance stored for the business object, or null when there is none.
        List<String> childTableCode = new ArrayList<>();//保存所有子表的code
        String childSql = "";
        com.alibaba.fastjson.JSONObject jsonObject = JSONObject.parseObject(flowEnteredParam.getTableData());
        // Field definitions are read from Redis under the flow's template-field key. A column of
        // type CHILDREN names a child table, stored as m_ plus its code.
        String templateFieldKey = RedisKeys.getTemplateFieldData(flowEnteredParam.getFlowCode());
        Map<String, Column> cacheMap = rd.getCacheMap(templateFieldKey);
        for (Map.Entry<String, Column> entry : cacheMap.entrySet())
        {
            // The child code is recorded before the payload is checked, so the field is stripped
            // from the main-row data even when it was sent as something other than an array.
            if (entry.getValue().getType().equals(DataType.CHILDREN.name()))
            {
                childTableCode.add(entry.getKey());
                Object childObject = jsonObject.get(entry.getKey());
                // A missing or non-array value leaves the child table untouched: no inserts,
                // updates or deletes.
                if (!(childObject instanceof JSONArray))
                {
                    continue;
                }
                JSONArray jsonArray = (JSONArray) childObject;
                if (jsonArray == null)
                {
                    continue;
                }
                String tableName = "m_" + entry.getKey();
                // childList holds the keys of the rows already stored under this parent and serves
                // as the delete list. Every key the payload mentions is taken out of it, and the
                // rows for what remains are deleted afterwards. maxIndex is the highest sort_index
                // stored for the parent.
                List<String> childList = commonMapper.getSqlStringList(sqlGenerator.getAllChildTable(tableName, flowEnteredParam.getBizObjectid()));
                Integer maxIndex = commonMapper.getSqlIntegerValue(sqlGenerator.getMaxSortIndex(tableName, flowEnteredParam.getBizObjectid()));
                List<com.alibaba.fastjson.JSONObject> insertChildData = new ArrayList<>();
                for (int i = 0; i < jsonArray.size(); i++)
                {
                    com.alibaba.fastjson.JSONObject childrenData =  (com.alibaba.fastjson.JSONObject)jsonArray.get(i);
                    //没有key时生成一个新的key
                    if (!childrenData.containsKey("key"))
                    {
                        // A row without a key is new. The generated UUID becomes its key, and
                        // since that key cannot be in childList, the row is inserted.
                        childrenData.put("key", StString.getUUID());
                    }
                    String flow_id = childrenData.getString("key");
                    // A row holding nothing but its key keeps the stored row as it is: the key is
                    // taken off the delete list and nothing is written.
                    if (childrenData.size() == 1)
                    {
                        childList.remove(flow_id);
                    }
                    else
                    {
                        // An unknown key means insert, with the parent id and the next sort index;
                        // with a stored maximum of 5, two new rows get 6 and 7. A known key means
                        // update: the key is removed from the data given to getUpdateSql, which
                        // receives it separately as the row id.
                        if (childList.stream().filter(child -> child.equals(flow_id)).count() == 0)
                        {//新增
                            childrenData.put("flow_parent_id", flowEnteredParam.getBizObjectid());
                            childrenData.put("sort_index", ++maxIndex);
                            insertChildData.add(childrenData);
                        }
                        else
                        {
                            childrenData.remove("key");
                            childSql = sqlGenerator.getUpdateSql(tableName, childrenData, flow_id);
                            commonMapper.updateSql(childSql);
                        }
                        // Example: stored keys A, B and C, with payload rows {key A and a name},
                        // {key B} and {a name only}. A is updated, B is kept, the third row is
                        // inserted and C is deleted.
                        childList.remove(flow_id);
                    }
                }
                // Inserts run after the loop so the batches hold all new rows of this table;
                // deletions follow the inserts.
                insertChildData(tableName, entry, insertChildData);
                if (childList.size() > 0)
                {
                    childList.forEach(child -> commonMapper.deleteSql(sqlGenerator.getDeleteSql(tableName, child)));
                }
            }
        }
        //保存主表数据
        StInstance stInstanceExist = instanceService.getStInstanceByBizobjectId(flowEnteredParam.getBizObjectid());
        // The main row is updated when an instance exists for the business object and inserted
        // otherwise; both use that id.
        String mainSql = "";
        // The data is parsed again from the original string, so keys added to child rows and other
        // changes made above do not reach it. Removing the child-table fields leaves only
        // main-table fields.
        com.alibaba.fastjson.JSONObject mainJsonObject = JSONObject.parseObject(flowEnteredParam.getTableData());
        childTableCode.forEach(entry -> mainJsonObject.remove(entry));
        if (stInstanceExist != null)
        {
            mainSql = sqlGenerator.getUpdateSql(flowEnteredParam.getTableName(), mainJsonObject, flowEnteredParam.getBizObjectid());
        }
        else
        {
            mainSql = sqlGenerator.getInsertSql(flowEnteredParam.getTableName(), mainJsonObject, flowEnteredParam.getBizObjectid());
        }
        formService.updateSql(mainSql);
        return stInstanceExist;
    }

    /**
     * Looked up through StSpringUtils when this bean is constructed, so a bean named
     * StThreadPoolTaskExecutor must be obtainable at that moment.
     */
    private ThreadPoolTaskExecutor executor = (ThreadPoolTaskExecutor) StSpringUtils.getBean("StThreadPoolTaskExecutor");

    @Autowired
    StDataTemplateMapper stDataTemplateMapper;
    @Autowired
    StFormTemplateMapper stFormTemplateMapper;
    @Autowired
    StEventAdditiveMapper stEventAdditiveMapper;
    @Autowired
    StFlowMenuMapper stFlowMenuMapper;

    /**
     * Inserts new child rows in batches of at most one hundred, one SQL statement per batch, built
     * by getBatchInsertSql from the child column definitions and the current user. 250 rows become
     * groups of 100, 100 and 50 and three statements; an empty list produces none.
     */
    public void insertChildData(String tableName, Map.Entry<String, Column> entry, List<com.alibaba.fastjson.JSONObject> insertChildData)
    {
        // Read once on the calling thread and passed into every statement.
        String userCode = StUserInfo.getUserCode();
        List<List<com.alibaba.fastjson.JSONObject>> lists = splitListIntoGroups(insertChildData);
        List<CompletableFuture> completableFutures = new ArrayList<>();
        lists.forEach(list -> {
            // Runs on the calling thread, inside the save's transaction, so a failed save takes the child rows back too.
            CompletableFuture<Void> completableFuture = CompletableFuture.runAsync(() -> {
                String childSql = sqlGenerator.getBatchInsertSql(tableName, userCode, entry.getValue().getChildren(), list);
                // A statement that is empty or no longer than ten characters is not executed.
                if (!StString.isEmpty(childSql) && childSql.length() > 10)
                {
                    commonMapper.insertSql(childSql);
                }
            }, Runnable::run);
            completableFutures.add(completableFuture);
        });
        try
        {
            // Because the batches run on this thread they have already finished here; the wait is
            // where a failure inside a batch comes out as an ExecutionException.
            CompletableFuture.allOf(completableFutures.toArray(new CompletableFuture[0])).get();
        }
        catch (ExecutionException e)
        {
            // A runtime cause is rethrown unchanged, so the surrounding transaction sees the
            // original exception; any other cause is wrapped in a RuntimeException.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException)
            {
                throw (RuntimeException) cause;
            }
            throw new RuntimeException("子表插入异常——CompletableFuture", cause);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag before failing, so code further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("中断——interrupted", e);
        }
    }


    public static List<List<com.alibaba.fastjson.JSONObject>> splitListIntoGroups(List<com.alibaba.fastjson.JSONObject> originalList)
    {
        // Splits the list into consecutive sublists of 100 in the original order, with the
        // remainder in the last one: 230 items give 100, 100 and 30, and an empty input gives an
        // empty list.
        int groupSize = 100;
        List<List<com.alibaba.fastjson.JSONObject>> groupedLists = new ArrayList<>();
        for (int i = 0; i < originalList.size(); i += groupSize)
        {
            List<com.alibaba.fastjson.JSONObject> group = new ArrayList<>();
            for (int j = i; j < Math.min(i + groupSize, originalList.size()); j++)
            {
                group.add(originalList.get(j));
            }
            groupedLists.add(group);
        }
        return groupedLists;
    }

    /**
     * 更新实例
     *
     * @param instance
     */
    public void updateStInstance(StInstance instance)
    {
        instanceService.updateStInstance(instance);
    }

    /**
     * 传回第一个待提交的任务项的ID，用户可以编辑数据处理
     *
     * @param flowEnteredParam
     * @return
     */
    @SneakyThrows
    @Transactional
    @CacheProgram(action = ActionType.REJECT)
    public String RejectToStart(FlowEnteredParam flowEnteredParam)
    {

        // Rejects a task back to a new start task. It records the rejection, cancels the other
        // open tasks of the step, ends the target tasks through the analysis core and creates the
        // start task, whose id is written into the parameters and returned. SneakyThrows lets the
        // checked exceptions below leave without being declared.
        StTaskitem taskItem = getStTaskitem(flowEnteredParam.getTaskid());

        if (taskItem == null)
        {
            throw new Exception("未获取到当前任务。");
        }
        // A task that is neither created nor viewed returns null, and nothing is changed.
        boolean exec = taskItem.getState().equals(TaskitemState.CREATE.getCode()) || taskItem.getState().equals(TaskitemState.VIEWED.getCode());
        if (!exec)
        {
            return null;
        }

        //判断当前任务是否可以打回
        String errorMsg = checkUtils.IsCanReject(taskItem);
        // IsCanReject returns an empty string when rejection is allowed; any other text becomes
        // the exception message.
        if (!errorMsg.equals(""))
        {
            throw new Exception(errorMsg);
        }
        //获取当前流程实例
        StInstance instance = getStInstance(taskItem.getInstanceid());
        //获取当前步骤
        StStep step = stepService.getStStep(taskItem.getInstanceid(), taskItem.getStepid());
        //表单字段处理
        tableFieldProcessForRejection(instance, taskItem, step, flowEnteredParam.getComment());

        //获取当前步骤的其它任务
        List<StTaskitem> curStepTaskItem = taskItemService.getCurStepStTaskitem(instance.getObjectid(), taskItem.getStepid());
        //筛选未处理的任务项
        List<StTaskitem> unDealTaskItem = curStepTaskItem.stream().filter(taskitem -> (taskitem.getState().equals(TaskitemState.CREATE.getCode()) || taskitem.getState().equals(TaskitemState.VIEWED.getCode()))).collect(Collectors.toList());
        // Every task of the step still created or viewed in the list read here is cancelled; the
        // current task was already set to rejected above.
        for (StTaskitem stTaskitem : unDealTaskItem)
        {
            stTaskitem.setState(TaskitemState.CANCEL.getCode());
            taskItemService.updateStTaskitem(stTaskitem);
        }

        //结束目标任务
        coreBpmFlowAnalysis.overTargetTask(instance.getObjectid(), false);

        //保存实例当前步骤为开始节点
        Integer maxStepId = stepService.getMaxStepId(instance.getObjectid());//加一个步骤
        // The new task's step is built on the instance's highest step id, and the rejected task's
        // originator goes to InitWriteNode, where Save passes 0 and an empty string for a new
        // instance.
        flowEnteredParam.setTaskid(coreBpmFlowAnalysis.InitWriteNode(instance, maxStepId, taskItem.getOriginator()));

        return flowEnteredParam.getTaskid();
    }

    /**
     * 打回时，记录意见并更新实例、任务项和步骤的打回状态
     */
    public void tableFieldProcessForRejection(StInstance instance, StTaskitem taskItem, StStep step, String comment)
    {
        // Writes four records in order: the rejection comment, the instance in the rejected state,
        // the task as rejected and finished by the current user, and the step as left with a
        // rejected approval.
        StComment stComment = new StComment(taskItem.getBizObjectid(), taskItem.getInstanceid(),//业务对象ID
                taskItem.getObjectid(), StUserInfo.getUserCode(), comment, -1);//意见正常1，打回 -1
        commentMapper.istStComment(stComment);

        instance.setUpdateBy(StUserInfo.getUserCode());
        instance.setLastActiveTime(LocalDateTime.now());
        instance.setState(InstanceState.REJECT.getCode());
        instanceService.updateStInstance(instance);

        taskItem.setState(TaskitemState.REJECT.getCode());
        taskItem.setFinisher(StUserInfo.getUserCode());
        taskItem.setFinishTime(LocalDateTime.now());//已完成的设置完成时间
        taskItem.setUpdateBy(StUserInfo.getUserCode());
        taskItem.setUpdateTime(LocalDateTime.now());
        taskItemService.updateStTaskitem(taskItem);

        //设置步骤状态为已离开
        step.setState(StepState.LEAVE.getCode());
        step.setApproval(StepApproval.REJECT.getCode()); //打回
        step.setFinishTime(LocalDateTime.now());
        step.setUpdateBy(StUserInfo.getUserCode());
        step.setUpdateTime(LocalDateTime.now());
        stepService.updateStStep(step);
    }


    /**
     * 转发给别人
     *
     * @param flowEnteredParam
     * @return
     */
    @Transactional
    public String handleTurnOne(FlowEnteredParam flowEnteredParam)
    {
        // Reassigns the same task row to the target user and resets it to created, keeping its id
        // and storing the current user as forwarder. The log is written first, while the task
        // still holds its old values. The row is updated directly, so istStTaskitem's agent
        // substitution does not apply.
        StTaskitem taskItem = getStTaskitem(flowEnteredParam.getTaskid());
        logsUtils.addLogs(null, taskItem, "转发给" + flowEnteredParam.getTargetUserCode());
        taskItem.setParticipant(flowEnteredParam.getTargetUserCode());
        taskItem.setState(TaskitemState.CREATE.getCode());
        taskItem.setUpdateBy(StUserInfo.getUserCode());
        taskItem.setUpdateTime(LocalDateTime.now());
        taskItem.setForwarder(StUserInfo.getUserCode());
        taskItemService.updateStTaskitem(taskItem);

        return "success";
    }

    /**
     * 加签给别人
     *
     * @param flowEnteredParam
     * @return
     */
    @Transactional
    public String handleAddOne(FlowEnteredParam flowEnteredParam)
    {
        // Adds a signer by copying the loaded task under a new UUID. The copy has the same
        // instance, step and activity, the target user as participant, the created state, no
        // finisher, new receive and start times, the current user as forwarder and audit as item
        // type. The original task is not changed. Because the copy is stored through
        // istStTaskitem, it can be handed to an active agent of the target user.
        StTaskitem taskItem = getStTaskitem(flowEnteredParam.getTaskid());
        logsUtils.addLogs(null, taskItem, "加签" + flowEnteredParam.getTargetUserCode());
        taskItem.setObjectid(StString.getUUID());
        taskItem.setParticipant(flowEnteredParam.getTargetUserCode());
        taskItem.setFinisher("");
        taskItem.setState(TaskitemState.CREATE.getCode());
        taskItem.setReceiveTime(LocalDateTime.now());//接收时间
        taskItem.setStartTime(LocalDateTime.now());//开始时间
        taskItem.setForwarder(StUserInfo.getUserCode());
        taskItem.setItemType(NodeType.AUDIT.getCode());
        istStTaskitem(taskItem);
        return "success";
    }

    /**
     * 传阅给别人
     *
     * @param flowEnteredParam
     * @return
     */
    @Transactional
    public String handleCirculated(FlowEnteredParam flowEnteredParam)
    {
        // Copies the task as handleAddOne does, but with circulate as item type, so istStTaskitem
        // skips agent substitution for the copy.
        StTaskitem taskItem = getStTaskitem(flowEnteredParam.getTaskid());
        logsUtils.addLogs(null, taskItem, "传阅给" + flowEnteredParam.getTargetUserCode());
        taskItem.setObjectid(StString.getUUID());
        taskItem.setParticipant(flowEnteredParam.getTargetUserCode());
        taskItem.setFinisher("");
        taskItem.setState(TaskitemState.CREATE.getCode());
        taskItem.setReceiveTime(LocalDateTime.now());//接收时间
        taskItem.setStartTime(LocalDateTime.now());//开始时间
        taskItem.setForwarder(StUserInfo.getUserCode());
        taskItem.setItemType(NodeType.CIRCULATE.getCode());
        istStTaskitem(taskItem);
        return "success";
    }


    /**
     * 查看流程详情
     *
     * @param instanceid
     * @return
     */
    public JSONObject ViewProcess(String instanceid)
    {
        // Delegates to the analysis core; ViewProcessList relies on the same call to fill its
        // Redis list.
        return coreBpmFlowAnalysis.SimulateFlowTemplate(instanceid);
    }

    /**
     * 流程审批流程列表
     *
     * @param instanceid
     * @return
     */
    public List<ViewList> ViewProcessList(String instanceid)
    {
        try
        {
            // Builds the approval list from two sources: the per-step entries from simulating the
            // template, and one finished entry per step taken from submitted task items. Both are
            // merged, sorted by step and returned. The Redis key is removed before the simulation
            // and again at the end.
            String viewListKey = RedisKeys.getViewList(instanceid);
            // Deleting the key first means the list read below comes only from this simulation
            // run, not from an earlier call.
            rd.deleteObject(viewListKey);
            coreBpmFlowAnalysis.SimulateFlowTemplate(instanceid);
            List<ViewList> cacheList = rd.getCacheList(viewListKey);
            StInstance stInstance = getStInstance(instanceid);
            Integer curStepid = stInstance.getCurStepid();
            // Template entries at the instance's current step are marked as the current approval
            // node and given the current node code.
            if (curStepid != null)
            {
                for (ViewList viewList : cacheList)
                {
                    if (viewList.getStep() != null && curStepid.compareTo(viewList.getStep()) == 0)
                    {
                        String taskCode = getInstanceCurNodeCode(instanceid);//当前审批节点编码
                        viewList.setTaskCode(taskCode);
                        viewList.setCurrentApprovalNode(true);
                    }
                }
            }

            //所有已经提交的
            List<ViewListPassed> lastApprovalInformation = taskItemService.getLastApprovalInformation(instanceid);
            //按照 stepid 分组
            Map<Integer, List<ViewListPassed>> groupedByStepId = lastApprovalInformation.stream().collect(Collectors.groupingBy(ViewListPassed::getStepid));
            // One entry per step id among the submitted records, named after the group's first
            // record and marked finished. It joins the same list, so a step can appear both as a
            // template entry and as a finished entry.
            for (Map.Entry<Integer, List<ViewListPassed>> entry : groupedByStepId.entrySet())
            {
                Integer stepId = entry.getKey();
                List<ViewListPassed> list = entry.getValue();
                ViewList viewList = new ViewList();
                cacheList.add(viewList);
                viewList.setNodeName(list.get(0).getNodeName());
                viewList.setStep(stepId);
                if (curStepid.compareTo(viewList.getStep()) == 0)
                {
                    viewList.setCurrentApprovalNode(true);
                }
                viewList.setFinish(true);
                //每一步骤都设置一个系统时间值
                viewList.setSystemTime(System.nanoTime());

                List<ViewListParticipant> participants = new ArrayList<>();
                viewList.setParticipants(participants);
                for (ViewListPassed viewListPassed : list)
                {
                    ViewListParticipant viewListParticipant = new ViewListParticipant();
                    // Participants come from the cached user map, and a record whose user is not
                    // cached adds no participant. Finished is true only for an approved record.
                    StUser stUser = rd.getCacheMapValue(RedisKeys.getUserByCode(), viewListPassed.getParticipant());
                    if (stUser != null)
                    {
                        participants.add(viewListParticipant);
                        viewListParticipant.setParticipant(stUser);
                        if (TaskitemState.APPROVED.getCode().equals(viewListPassed.getState()))
                        {
                            viewListParticipant.setFinish(true);
                        }
                        else
                        {
                            viewListParticipant.setFinish(false);
                        }
                    }
                }
            }
            // Entries without a step are dropped before sorting by step. The sort is stable, so
            // for the same step the template entry stays ahead of the finished entry added later.
            cacheList = cacheList.stream().filter(f -> f.getStep() != null).sorted(Comparator.comparing(ViewList::getStep)).collect(Collectors.toList());
            for (ViewList viewList : cacheList)
            {
                if (viewList.getParticipants() != null)
                {
                    // Participants are ordered by the user's sortId, with 9999 as the default
                    // passed to StConvert.toInt.
                    viewList.setParticipants(viewList.getParticipants().stream().sorted(Comparator.comparingInt(s -> StConvert.toInt(s.getParticipant().getSortId(), 9999))).collect(Collectors.toList()));
                }
            }
            rd.deleteObject(viewListKey);
            return cacheList;
        }
        catch (Exception e)
        {
            // Any failure is printed and an empty list is returned, so callers see the same result
            // as for an instance with no steps.
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * 获取实例的当前任务节点编码
     *
     * @param instanceid
     * @return
     */
    public String getInstanceCurNodeCode(String instanceid)
    {
        return stepService.getInstanceCurNodeCode(instanceid);
    }

    /**
     * 根据实例ID获取所有的步骤
     *
     * @param instanceid
     * @return
     */
    public List<StStep> getStepByInstanceid(String instanceid)
    {
        return stepService.getStepByInstanceid(instanceid);
    }

    /**
     * 根据实例ID和步骤ID获取当前步骤的任务项
     *
     * @param instanceid
     * @param stepid
     * @return
     */
    public List<StTaskitem> getCurStepStTaskitem(String instanceid, Integer stepid)
    {
        return taskItemService.getCurStepStTaskitem(instanceid, stepid);
    }

    /**
     * 获取流水号
     *
     * @param flowCode
     * @return
     */
    public String getGetSequenceNo(String flowCode)
    {
        return instanceService.getGetSequenceNo(flowCode);
    }

    /**
     * 根据id获取实例数据
     *
     * @param objectid
     * @return
     */
    public StInstance getStInstance(String objectid)
    {
        return instanceService.getStInstance(objectid);
    }

    /**
     * 根据业务ID获取实例
     *
     * @param bizobjectid
     * @return
     */
    public StInstance getStInstanceByBizobjectid(String bizobjectid)
    {
        return instanceService.getStInstanceByBizobjectId(bizobjectid);
    }

    /**
     * 获取实例信息
     *
     * @param taskItemId 任务项ID
     * @return
     */
    public StInstanceBase getInsMainByTaskItemId(String taskItemId)
    {
        // Combines the task's instance id, business object id, flow version and flow code with the
        // state read from the instance itself.
        StTaskitem taskitem = taskItemService.getStTaskitem(taskItemId);
        StInstance instance = getStInstance(taskitem.getInstanceid());
        return new StInstanceBase(taskitem.getInstanceid(), taskitem.getBizObjectid(), taskitem.getFlowVersion(), taskitem.getFlowCode(), instance.getState());
    }

    /**
     * 获取当前任务项
     *
     * @param objectid
     * @return
     */
    public StTaskitem getStTaskitem(String objectid)
    {
        return taskItemService.getStTaskitem(objectid);
    }

    /**
     * 保存任务项,如果有代理人，把任务项赋值给代理人
     *
     * @param stTaskitem
     */
    public void istStTaskitem(StTaskitem stTaskitem)
    {
        // Before insertion, audit tasks are handed to an active agent. Tasks with activity code
        // Task2, the middle node of the default template, and tasks of any other item type are
        // stored as given.
        if (!"Task2".equals(stTaskitem.getActivityCode()) && NodeType.AUDIT.getCode().equals(stTaskitem.getItemType()))
        { //排除第一个节点，并且是审核人
            LambdaQueryWrapper<StTaskAgent> lambdaQueryWrapper = new LambdaQueryWrapper<>();
            // Active agent records of the participant are those whose begin time is at or before
            // now and whose end time is at or after now, newest creation first.
            lambdaQueryWrapper.eq(StTaskAgent::getUserCode, stTaskitem.getParticipant())
                    .ge(StTaskAgent::getAgentEndTime, LocalDateTime.now())
                    .le(StTaskAgent::getAgentBeginTime, LocalDateTime.now())
                    .orderByDesc(StTaskAgent::getCreateTime);
            List<StTaskAgent> stTaskAgents = taskAgentMapper.selectList(lambdaQueryWrapper);
            if (stTaskAgents != null && stTaskAgents.size() > 0)
            {
                // Only the newest record is considered; when it does not cover this flow, older
                // active records are not tried.
                StTaskAgent stTaskAgent = stTaskAgents.get(0); //获取最新的代理
                boolean needSetAgent = false;
                // An empty flowCodeInclude covers every flow; otherwise it is parsed as a JSON
                // array of flow codes that must contain the task's code. With agent V for user U
                // limited to ["F1"], U's task in F1 goes to V with U kept as delegent, while a
                // task in F2 stays with U.
                if (StString.isEmpty(stTaskAgent.getFlowCodeInclude()))
                {
                    needSetAgent = true;
                }
                else
                {
                    List<String> flowCodes = com.alibaba.fastjson.JSON.parseArray(stTaskAgent.getFlowCodeInclude(), String.class);
                    needSetAgent = flowCodes.contains(stTaskitem.getFlowCode());
                }
                if (needSetAgent)
                {
                    stTaskitem.setParticipant(stTaskAgent.getAgentUserCode());
                    stTaskitem.setDelegent(stTaskAgent.getUserCode());
                }
            }
        }
        taskItemService.istStTaskitem(stTaskitem);
    }

    /**
     * 保存流程实例步骤
     *
     * @param stStep
     */
    public void istStStep(StStep stStep)
    {
        stepService.istStStep(stStep);
    }

    /**
     * 获取实例基本信息表单数据
     *
     * @param instanceid
     * @return
     */
    public ViewFormTop getStViewFormTop(String instanceid)
    {
        // Builds the header of the instance form: name, sequence number, originator name, flow
        // name with version, state text, start and finish times, and the open tasks grouped by
        // step.
        StInstance instance = instanceService.getStInstance(instanceid);
        ViewFormTop viewFormTop = new ViewFormTop();
        viewFormTop.setInstanceName(instance.getInstanceName());
        viewFormTop.setSequenceNo(instance.getSequenceNo());
        // A code with no user leaves the originator empty; the header is still built.
        StUser stUser = organizeService.GetUserByCode(instance.getOriginator());
        if (stUser != null)
        {
            viewFormTop.setOriginator(stUser.getUserName());
        }

        StFlowMenu flowMenu = menuService.getStFlowMenuByFlowCode(instance.getFlowCode());
        viewFormTop.setFlowModel(flowMenu.getFlowName() + "(版本：" + instance.getFlowVersion() + ")");

        // An exceptional flag of 1 overrides the state text; updateFlowException resets the flag
        // to 0.
        if (instance.getExceptional() != null && instance.getExceptional() == 1)
        {
            viewFormTop.setState("流程发生异常");
        }
        else
        {
            viewFormTop.setState(InstanceState.getInfoByCode(instance.getState()));
        }

        viewFormTop.setStartTime(instance.getStartTime());
        viewFormTop.setFinishTime(instance.getFinishTime());

        List<StTaskitem> taskitemList = taskItemService.getTaskItemByInstanceId(instanceid);
        // Only created or viewed tasks count. Each step's group yields one object named after the
        // activity of its first task, listing the names of the participants the organisation
        // service can resolve.
        Map<Integer, List<StTaskitem>> groupedTasks = taskitemList.stream().filter(task -> TaskitemState.CREATE.getCode().equals(task.getState()) || TaskitemState.VIEWED.getCode().equals(task.getState())).collect(Collectors.groupingBy(task -> task.getStepid()));
        JSONArray tasks = new JSONArray();
        groupedTasks.forEach((stepId, value) -> {
            JSONObject jsonObject = new JSONObject();
            tasks.add(jsonObject);
            List<String> participantCodes = value.stream().map(StTaskitem::getParticipant).collect(Collectors.toList());
            List<String> participants = new ArrayList<>();
            participantCodes.forEach(p -> {
                StUser user = organizeService.GetUserByCode(p);
                if (user != null)
                {
                    participants.add(user.getUserName());
                }
            });
            jsonObject.put("activityName", value.get(0).getActivityName());
            jsonObject.put("participants", participants);
        });
        viewFormTop.setTaskList(tasks);
        return viewFormTop;
    }

    /**
     * 获取实例审核人和审核时间列表
     *
     * @param instanceid
     * @return
     */
    public JSONObject getStTaskItemList(String instanceid)
    {
        // Returns the instance with its task list; each task gets a state text, the time from
        // receipt to finish, and participant text extended with delegent and forwarder names.
        JSONObject jsonObject = new JSONObject();
        StInstance stInstance = instanceService.getStInstance(instanceid);
        List<TaskItemDisplay> list = taskItemService.getStTaskitemListByInstanceid(instanceid);
        for (TaskItemDisplay taskItemDisplay : list)
        {
            taskItemDisplay.setStateDisplay(TaskitemState.getInfoByCode(taskItemDisplay.getState()));
            if (taskItemDisplay.getFinishTime() != null && taskItemDisplay.getReceiveTime() != null)
            {
                //计算处理耗时
                Duration duration = Duration.between(taskItemDisplay.getReceiveTime(), taskItemDisplay.getFinishTime());
                // Each unit is the remainder left after the larger units. A receipt at 10:00:00
                // and a finish at 11:05:09 give 3909 seconds: hours 1, minutes 65 minus 60 = 5,
                // seconds 3909 minus (300 + 3600) = 9, followed by the line separator from %n.
                long hours = duration.toHours();
                long minutes = duration.toMinutes() - hours * 60;
                long seconds = duration.getSeconds() - (minutes * 60 + hours * 60 * 60);
                // The largest non-zero unit picks the format. A zero or negative duration, or a
                // missing time, shows as a dash.
                if (hours > 0)
                {
                    taskItemDisplay.setUseTime(String.format("%d小时 %02d分钟 %02d秒%n", hours, minutes, seconds));
                }
                else if (minutes > 0)
                {
                    taskItemDisplay.setUseTime(String.format("%02d分钟 %02d秒%n", minutes, seconds));
                }
                else if (seconds > 0)
                {
                    taskItemDisplay.setUseTime(String.format("%02d秒%n", seconds));
                }
                else
                {
                    taskItemDisplay.setUseTime("-");
                }
            }
            else
            {
                taskItemDisplay.setUseTime("-");
            }
            //参与人名字
            if (StString.isNotEmpty(taskItemDisplay.getDelegent()))
            { //代理人
                // The delegent suffix is added first and the forwarder suffix second, each only
                // when the user is found and the participant text is non-empty; a task with both
                // gets two bracketed suffixes.
                StUser stUser = organizeService.GetUserByCode(taskItemDisplay.getDelegent());
                if (stUser != null && StString.isNotEmpty(taskItemDisplay.getParticipant()))
                {
                    taskItemDisplay.setParticipant(taskItemDisplay.getParticipant() + "(委托人：" + stUser.getUserName() + ")");
                }
            }
            if (StString.isNotEmpty(taskItemDisplay.getForwarder()))
            { //转发人
                StUser stUser = organizeService.GetUserByCode(taskItemDisplay.getForwarder());
                if (stUser != null && StString.isNotEmpty(taskItemDisplay.getParticipant()))
                {
                    taskItemDisplay.setParticipant(taskItemDisplay.getParticipant() + "(" + stUser.getUserName() + ")");
                }
            }
        }
        jsonObject.put("instance", stInstance);
        jsonObject.put("taskList", list);
        return jsonObject;
    }

    /**
     * 获取所有审批人ID
     *
     * @param instanceid
     * @return
     */
    public List<String> getParticipantPassed(String instanceid)
    {
        return taskItemService.getParticipantPassed(instanceid);
    }

    /**
     * 默认生成一个任务，指定当前节点的某个用户，
     */
    public void IstStTaskItem(Integer autoPass, String part, StInstance instance, ActivityNode an, Integer... stepIdAndStateId)
    {
        // Builds and stores one task for participant part at node an. The first vararg is the step
        // id and must be present. An optional second value is the state; approved makes the task
        // finished at its start time, with admin as finisher.
        StTaskitem taskItem = StTaskitemBuilder.newBuilder()
                .withOriginator(instance.getOriginator())
                .withParticipant(part)
                .withFlowCode(instance.getFlowCode())
                .withFlowVersion(instance.getFlowVersion())
                .withActivityCode(an.getCode())
                .withActivityName(an.getName())
                .withInstanceid(instance.getObjectid())
                .withBizObjectid(instance.getBizObjectid())
                .withStepid(stepIdAndStateId[0])
                .withItemType(an.getNodeType())
                .build();
        taskItem.setAutoPass(autoPass);

        if (stepIdAndStateId.length == 2)
        {
            taskItem.setState(stepIdAndStateId[1]);
            if (TaskitemState.APPROVED.getCode().equals(stepIdAndStateId[1]))
            {
                taskItem.setFinishTime(taskItem.getStartTime());
                taskItem.setFinisher("admin");
            }
        }
        // Links the task to the task id held in RequestContextHolder, which Submit sets;
        // retrieveFlow follows this link back.
        taskItem.setSourceTaskId(RequestContextHolder.getTaskBeingManipulatedId());
        // Stored through istStTaskitem, so an audit task can be redirected to an agent.
        istStTaskitem(taskItem);
    }

    /**
     * 获取已发布的历史流程模板
     * @param flowCode
     * @return
     */
    public List<Map> getFlowTemplateHistory(String flowCode)
    {
        // The first row the mapper returns gets a suffix marking it as current appended to its
        // version, turning it into text in that row only; an empty history is returned unchanged.
        List<Map> historyPublished = flowTemplateMapper.getHistoryPublished(flowCode);
        if (historyPublished.size() > 0)
        {
            Map map = historyPublished.get(0);
            map.put("version", map.get("version").toString() + "(当前)");
        }
        return historyPublished;
    }

    /**
     * 根据异常表编号更新异常，根据实例id更新流程异常状态
     *
     * @param id
     * @param instanceId
     */
    @CacheProgram(action = ActionType.EXCEPTION)
    public void updateFlowException(Long id, String instanceId)
    {
        // An id of 0 skips the exceptional record. A non-zero id whose record is missing also
        // skips it. In both cases the instance flag is still cleared.
        if (id != 0)
        {
            StFlowExceptional flowExceptional = flowExceptionalMapper.selectById(id);
            if (flowExceptional != null)
            {
                flowExceptional.setState("1"); //已处理
                flowExceptional.setUpdateBy(StUserInfo.getUserCode());
                flowExceptional.setUpdateTime(LocalDateTime.now());
                flowExceptionalMapper.updateById(flowExceptional);
            }
        }

        StInstance instance = getStInstance(instanceId);
        instance.setExceptional(0);  //清除异常标记
        updateStInstance(instance);
    }

    /**
     * 获取导出数据
     *
     * @param flowCode
     * @return
     */
    public String getExportData(String flowCode)
    {
        //1.获取数据模型template
        ExportData exportData = new ExportData();
        // Collects everything a flow code needs into one ExportData and serialises it with
        // fastjson; importData reads the same shape back. The parts are the data template, the
        // flow template at the latest version, the PC and mobile form templates, business events,
        // the menu and scripts.
        StDataTemplate stDataTemplate = stDataTemplateMapper.getStDataTemplate(flowCode);
        exportData.setDataTemplate(stDataTemplate);
        //2.获取流程模板
        StFlowTemplate stFlowTemplate = flowTemplateMapper.getStFlowTemplate(flowCode, flowTemplateMapper.getLastFlowVersion(flowCode));
        exportData.setFlowTemplate(stFlowTemplate);
        //3.获取表单模板
        StFormTemplate stFormTemplatePc = stFormTemplateMapper.getStFormTemplate(flowCode, "");
        StFormTemplate stFormTemplateMobile = stFormTemplateMapper.getStFormTemplate(flowCode, "isMobile");
        exportData.setFormTemplatePc(stFormTemplatePc);
        exportData.setFormTemplateMobile(stFormTemplateMobile);

        //4.获取业务动作
        LambdaQueryWrapper<StEventAdditive> lambdaQueryWrapper = new LambdaQueryWrapper<>();
        lambdaQueryWrapper.eq(StEventAdditive::getFlowCode, flowCode);
        List<StEventAdditive> stEventAdditives = stEventAdditiveMapper.selectList(lambdaQueryWrapper);
        exportData.setEventAdditives(stEventAdditives);
        //5.获取 流程菜单
        StFlowMenu stFlowMenuByFlowCode = stFlowMenuMapper.getStFlowMenuByFlowCode(flowCode);
        exportData.setFlowCode(flowCode);
        // The menu must exist for the code; its name fills the export header next to the code and
        // the export time.
        exportData.setFlowName(stFlowMenuByFlowCode.getFlowName());
        exportData.setExportTime(LocalDateTime.now());

        exportData.setFlowMenu(stFlowMenuByFlowCode);
        //6.流程模板脚本
        List<StScript> scriptByFlowCode = stFormTemplateMapper.getScriptByFlowCode(flowCode);
        exportData.setScripts(scriptByFlowCode);
        return com.alibaba.fastjson.JSON.toJSONString(exportData);
    }

    /**
     * 导入对应的flow信息
     *
     * @param file
     * @return
     */
    @Transactional
    public StResult importData(MultipartFile file)
    {
        // Imports one exported flow in a single transaction: menu, PC and mobile forms, business
        // events, scripts, flow template, data template, and the table columns these imply. Lines
        // are joined without separators, and the stream is decoded with the platform default
        // charset.
        StringBuilder contentBuilder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(file.getInputStream())))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                contentBuilder.append(line);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return StResult.error(StCodeMsg.SERVER_EXCEPTION, e.getMessage());
        }

        // Collects progress messages. On failure they are returned with the exception message, so
        // the caller sees which steps ran.
        StringBuilder result = new StringBuilder();
        try
        {
            ExportData exportData = com.alibaba.fastjson.JSON.parseObject(contentBuilder.toString(), ExportData.class);
            String flowCode = exportData.getFlowCode();
            StFlowMenu importFlowMenu = exportData.getFlowMenu();

            //1.流程菜单,如果不存在就是新的流程菜单，
            StFlowMenu existFlowMenu = stFlowMenuMapper.getStFlowMenuByFlowCode(flowCode);
            // A new menu is inserted and then updated with the same data, so the update runs
            // whether or not the menu existed.
            if (existFlowMenu == null)
            {
                stFlowMenuMapper.istStFlowMenu(importFlowMenu);
                result.append("1、是新流程，插入流程菜单成功\n");
            }
            stFlowMenuMapper.updateStFlowMenuByFlowCode(importFlowMenu);
            result.append("1、更新流程菜单信息成功\n");

            //2.流程表单：
            Integer existMobile = stFormTemplateMapper.existStFormTemplate(flowCode, "isMobile");
            Integer existPc = stFormTemplateMapper.existStFormTemplate(flowCode, "");
            StFormTemplate stFormTemplatePc = exportData.getFormTemplatePc();
            StFormTemplate stFormTemplateMobile = exportData.getFormTemplateMobile();
            // Each form is updated when one exists for the code and mode, and inserted otherwise;
            // a form missing from the file is reported and skipped.
            if (existPc != 0)
            {
                if (stFormTemplatePc != null)
                {
                    stFormTemplateMapper.updateStFormTemplate(stFormTemplatePc);
                    result.append("2、更新流程表单PC成功\n");
                }
                else
                {
                    result.append("2、更新流程表单PC失败,导入数据中不存在相关信息\n");
                }
            }
            else
            {
                if (stFormTemplatePc != null)
                {
                    stFormTemplateMapper.istStFormTemplate(stFormTemplatePc);
                    result.append("2、插入流程表单PC成功\n");
                }
                else
                {
                    result.append("2、更新流程表单PC失败,导入数据中不存在相关信息\n");
                }

            }
            if (existMobile != 0)
            {
                if (stFormTemplateMobile != null)
                {
                    stFormTemplateMapper.updateStFormTemplate(stFormTemplateMobile);
                    result.append("3、更新流程表单移动端成功\n");
                }
                else
                {
                    result.append("3、更新流程表单移动端失败,导入数据中不存在相关信息\n");
                }
            }
            else
            {
                if (stFormTemplateMobile != null)
                {
                    stFormTemplateMapper.istStFormTemplate(stFormTemplateMobile);
                    result.append("2、插入流程表单移动端成功\n");
                }
                else
                {
                    result.append("3、更新流程表单移动端失败,导入数据中不存在相关信息\n");
                }
            }

            //3.业务动作
            List<StEventAdditive> stEventAdditives = exportData.getEventAdditives();
            // Each event is deleted by its id and inserted again, so imported ids are kept and
            // existing events with other ids remain.
            for (StEventAdditive stEventAdditive : stEventAdditives)
            {
                stEventAdditiveMapper.deleteById(stEventAdditive.getId());
                stEventAdditiveMapper.insert(stEventAdditive);
            }
            result.append("4、删除并新增业务动作【" + stEventAdditives.size() + "条】\n");

            //3.1 脚本
            List<StScript> scripts = exportData.getScripts();
            for (StScript script : scripts)
            {
                stFormTemplateMapper.deleteAndInsertScript(script);
            }
            result.append("5、删除并新增脚本【" + scripts.size() + "条】\n");

            //4.流程模板
            StFlowTemplate stFlowTemplate = exportData.getFlowTemplate();
            //当前最新版本
            Integer lastFlowVersion = flowTemplateMapper.getLastFlowVersion(flowCode);
            // The template is inserted only when no version exists yet or the imported version is
            // higher. With the latest at 3, an import of version 3 is refused, while version 4 is
            // inserted and followed by istInitOneAdmit for the code.
            if (lastFlowVersion != null && lastFlowVersion.compareTo(stFlowTemplate.getVersion()) >= 0)
            {
                result.append("6、更新流程模型失败！【当前版本：" + (lastFlowVersion == null ? "无" : lastFlowVersion.toString()) + "】" +
                        "【导入版本：" + stFlowTemplate.getVersion() + "】\n");
                result.append("（由于导入的流程模型小于当前版本，导致失败）\n");
            }
            else
            {
                flowTemplateMapper.istStFlowTemplate(stFlowTemplate);
                admitService.istInitOneAdmit(flowCode);
                result.append("6、插入流程模型成功【当前版本：" + lastFlowVersion + "】【新版本：" + stFlowTemplate.getVersion() + "】\n");
            }

            //5.数据模型
            StDataTemplate importDataTemplate = exportData.getDataTemplate();
            // curDataTemplate is read before the stored template is replaced, so it still
            // describes the columns currently in the tables when the comparison below runs.
            StDataTemplate curDataTemplate = stDataTemplateMapper.getStDataTemplate(flowCode);
            if (curDataTemplate == null)
            {
                // No data template yet: the comparison base becomes a copy of the imported one
                // with empty content, and the main table is created with no columns. Every
                // published imported column is therefore found missing later and added.
                curDataTemplate = com.alibaba.fastjson.JSONObject.parseObject(JSON.toJSONString(importDataTemplate), StDataTemplate.class);
                curDataTemplate.setContent("[]");
                curDataTemplate.setColumns(new ArrayList<>());
                commonMapper.executeSql(sqlGenerator.createTableStatement(curDataTemplate.getTableName(),new ArrayList<>()));
                stDataTemplateMapper.istStDataTemplate(importDataTemplate);
                result.append("7、没有数据模型，创建数据模型主体成功\n");
            }
            else
            {
                importDataTemplate.setUpdateBy(StUserInfo.getUserCode());
                stDataTemplateMapper.updateStDataTemplate(importDataTemplate);
            }
            // Stored columns come from curDataTemplate and imported ones from the file; only
            // imported columns published as 1 are considered.
            List<Column> curDatas = JSON.parseArray(curDataTemplate.getContent(), Column.class);
            List<Column> importDatas = JSON.parseArray(importDataTemplate.getContent(), Column.class);
            //如果数据模型不存在就添加，
            importDatas = importDatas.stream().filter(f -> "1".equals(f.getPublish())).collect(Collectors.toList());
            Map<String, List<Column>> absenceColumns = new HashMap<>();
            for (Column importData : importDatas)
            {
                // If the child table exists, each published imported child column that is absent
                // from the stored children of the same code is queued for adding. If the stored
                // template has no such child, or it has no children, nothing is queued. A child
                // table that does not exist is created from the imported children list.
                if (DataType.CHILDREN.name().equals(importData.getType()))
                { //子表已存在时收集缺少的列，不存在时直接建表
                    String childTableName = "m_" + importData.getCode();
                    // An existing table must be reported as "1"; any other result, null included,
                    // leads to creating the table.
                    String exist = commonMapper.executeSqlString(sqlGenerator.checkWhetherTableExists(childTableName));
                    if (exist != null && exist.equals("1"))
                    {
                        List<Column> childImportData = importData.getChildren();
                        for (Column childImportDatum : childImportData)
                        {
                            if ("1".equals(childImportDatum.getPublish()))
                            {
                                Column childColum = curDatas.stream().filter(f -> f.getCode().equals(importData.getCode())).findFirst().orElse(null);
                                if (childColum != null && childColum.getChildren() != null && childColum.getChildren().size() > 0)
                                {
                                    Column childTargetDataTemplate = childColum.getChildren().stream().filter(f -> !f.getType().equals(DataType.CHILDREN.name()) && "1".equals(f.getPublish()) && childImportDatum.getCode().equals(f.getCode())).findFirst().orElse(null);
                                    if (childTargetDataTemplate == null)
                                    {
                                        if (absenceColumns.containsKey(childTableName))
                                        {
                                            absenceColumns.get(childTableName).add(childImportDatum);
                                        }
                                        else
                                        {
                                            List<Column> columns = new ArrayList<>();
                                            columns.add(childImportDatum);
                                            absenceColumns.put(childTableName, columns);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        commonMapper.executeSql(sqlGenerator.createTableStatement(childTableName, importData.getChildren()));
                    }
                }
                else
                {
                    if ("1".equals(importData.getPublish()))
                    {
                        // A main-table column counts as missing when no stored, published,
                        // non-child column has its code; missing columns are grouped under the
                        // imported template's table name.
                        Column targetDataTemplate = curDatas.stream().filter(f -> !f.getType().equals(DataType.CHILDREN.name()) && "1".equals(f.getPublish()) && importData.getCode().equals(f.getCode())).findFirst().orElse(null);
                        if (targetDataTemplate == null)
                        {
                            if (absenceColumns.containsKey(importDataTemplate.getTableName()))
                            {
                                absenceColumns.get(importDataTemplate.getTableName()).add(importData);
                            }
                            else
                            {
                                List<Column> columns = new ArrayList<>();
                                columns.add(importData);
                                absenceColumns.put(importDataTemplate.getTableName(), columns);
                            }
                        }
                    }
                }
            }
            // One add-column statement per table, covering all of that table's missing columns.
            for (String tableName : absenceColumns.keySet())
            {
                commonMapper.executeSql(sqlGenerator.generateAddColumnSQL(tableName, absenceColumns.get(tableName)));
            }
            result.append("7、更新数据模型成功\n");
            // Clears the Redis keys for this flow that match "st*" followed by the flow code.
            rd.deleteKeysWithPrefix("st*" + flowCode);
            result.append("8、缓存信息更新成功\n");
            return StResult.success(result.toString());
        }
        catch (Exception e)
        {
            // The exception is caught here, so the transaction has to be marked rollback-only;
            // otherwise the partial import would be committed along with the error result.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return StResult.error(StCodeMsg.SERVER_EXCEPTION, result.toString() + e.getMessage());
        }
    }
}
