/*
 * Serves everything a workflow form needs: templates, scripts, main-table and child-table data,
 * dictionary options and an organisation tree, most of it cached in Redis through StRedisCache. It
 * also saves templates and scripts, writing a versioned history row on each save.
 * getFormLoadTemplate is the main read path. It takes the cached template and scripts, checks the
 * start, edit or open permission, loads the bound data through getAllFormTableData, and hands the
 * module to a strategy chosen by node type, which settles the final tag. Keys come from RedisKeys,
 * and writers such as updateScript, deleteScript and resetFormDataCache delete or rebuild those
 * keys so the next read reloads from the mappers.
 */
package com.cloud.sa.flow.engine.service.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.cloud.sa.flow.commom.aspect.CacheProgram;
import com.cloud.sa.flow.commom.common.model.StResult;
import com.cloud.sa.flow.commom.common.redis.StRedisCache;
import com.cloud.sa.flow.commom.common.system.StUserInfo;
import com.cloud.sa.flow.commom.common.utils.FlowUtils;
import com.cloud.sa.flow.commom.common.utils.StString;
import com.cloud.sa.flow.commom.domain.common.RedisKeys;
import com.cloud.sa.flow.commom.domain.entity.StAddParticipant;
import com.cloud.sa.flow.commom.domain.entity.StFlowMenu;
import com.cloud.sa.flow.commom.domain.entity.StFormTemplate;
import com.cloud.sa.flow.commom.domain.entity.StFormTemplateHistory;
import com.cloud.sa.flow.commom.domain.entity.StInstance;
import com.cloud.sa.flow.commom.domain.entity.StScript;
import com.cloud.sa.flow.commom.domain.entity.StScriptHistory;
import com.cloud.sa.flow.commom.domain.entity.StTaskitem;
import com.cloud.sa.flow.commom.domain.entity.setting.StQueryMain;
import com.cloud.sa.flow.commom.domain.mapper.StAddParticipantMapper;
import com.cloud.sa.flow.commom.domain.mapper.StCommentMapper;
import com.cloud.sa.flow.commom.domain.mapper.StCommonMapper;
import com.cloud.sa.flow.commom.domain.mapper.StFlowTemplateMapper;
import com.cloud.sa.flow.commom.domain.mapper.StFormTemplateMapper;
import com.cloud.sa.flow.commom.domain.mapper.StSettingMapper;
import com.cloud.sa.flow.commom.domain.virentity.ActivityNode;
import com.cloud.sa.flow.commom.domain.virentity.AddParticipantDTO;
import com.cloud.sa.flow.commom.domain.virentity.Column;
import com.cloud.sa.flow.commom.domain.virentity.DataPower;
import com.cloud.sa.flow.commom.domain.virentity.DictionaryMain;
import com.cloud.sa.flow.commom.domain.virentity.DictionaryParam;
import com.cloud.sa.flow.commom.domain.virentity.DynamicDataParam;
import com.cloud.sa.flow.commom.domain.virentity.FormLoadTemplate;
import com.cloud.sa.flow.commom.domain.virentity.OperatePower;
import com.cloud.sa.flow.commom.domain.virentity.QueryColumn;
import com.cloud.sa.flow.commom.domain.virentity.StCommentVo;
import com.cloud.sa.flow.commom.domain.virentity.StDept;
import com.cloud.sa.flow.commom.domain.virentity.StFormModule;
import com.cloud.sa.flow.commom.domain.virentity.StPost;
import com.cloud.sa.flow.commom.domain.virentity.StUser;
import com.cloud.sa.flow.commom.domain.virentity.SuperStInstance;
import com.cloud.sa.flow.commom.domain.virenum.ActionType;
import com.cloud.sa.flow.commom.domain.virenum.AdmitContentType;
import com.cloud.sa.flow.commom.domain.virenum.ControlType;
import com.cloud.sa.flow.commom.domain.virenum.DataType;
import com.cloud.sa.flow.commom.domain.virenum.FlowTag;
import com.cloud.sa.flow.commom.domain.virenum.NodeType;
import com.cloud.sa.flow.commom.domain.virenum.TaskitemState;
import com.cloud.sa.flow.commom.exception.FlowTemplateNotFoundException;
import com.cloud.sa.flow.commom.exception.FormSaveException;
import com.cloud.sa.flow.commom.exception.UnauthorizedException;
import com.cloud.sa.flow.commom.service.StMenuService;
import com.cloud.sa.flow.commom.service.StOrganizeService;
import com.cloud.sa.flow.commom.service.data.StDataService;
import com.cloud.sa.flow.commom.service.flow.StInstanceService;
import com.cloud.sa.flow.commom.service.flow.StTaskItemService;
import com.cloud.sa.flow.commom.service.genSql.SqlGeneratorService;
import com.cloud.sa.flow.commom.service.setting.StAdmitService;
import com.cloud.sa.flow.engine.mop.data.FileUploadInfo;
import com.cloud.sa.flow.engine.service.form.strategy.FormLoadAudit;
import com.cloud.sa.flow.engine.service.form.strategy.FormLoadCirculate;
import com.cloud.sa.flow.engine.service.form.strategy.FormLoadEdit;
import com.cloud.sa.flow.engine.service.form.strategy.FormLoadView;
import com.cloud.sa.flow.engine.service.form.strategy.FormLoadWrite;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stateless apart from the injected collaborators and the two URL settings, so one Spring
 * singleton serves all requests.
 */
@Service
public class StFormService {
    /**
     * Redis wrapper holding form templates, scripts, per-object form data hashes, template field
     * maps, activity node entities and the organisation tree.
     */
    @Autowired
    private StRedisCache rd;
    @Autowired
    StFormTemplateMapper formTemplateMapper;
    @Autowired
    StFlowTemplateMapper flowTemplateMapper;
    @Autowired
    StCommentMapper stCommentMapper;
    @Autowired
    StTaskItemService taskService;
    @Autowired
    StInstanceService instanceService;
    @Autowired
    SqlGeneratorService sqlGenerator;
    @Autowired
    StSettingMapper settingMapper;
    @Autowired
    StOrganizeService organizeService;
    @Autowired
    StDataService dataService;
    @Autowired
    StAdmitService admitService;
    @Autowired
    StFormService formService;

    @Autowired
    StMenuService menuService;
    @Autowired
    StAddParticipantMapper addParticipantMapper;

    @Autowired
    StCommonMapper commonMapper;
    /**
     * Copied into the static FileUploadInfo.fileBaseUrl before image fields are re-serialised in
     * getAllFormTableData.
     */
    @Value(value = "${flow.fileBaseUrl}")
    private String fileBaseUrl;
    /**
     * Prepended to comment image paths, starting from their "public" segment, in
     * getStCommentByInstanceid.
     */
    @Value(value = "${file.storage.local.url-prefix}")
    private String urlPrefix;

    /**
     * 初始化表单数据(redis)
     * @param flowCode
     * @param bizObjectID
     */
    public void IstFormDataCache(String flowCode, String bizObjectID) {
        // One hash per business object id. It is filled only when the key is absent, so a stale
        // hash survives until resetFormDataCache deletes and rebuilds it.
        String formDataKey = RedisKeys.getMainFormData(bizObjectID);// 表单数据
        if (!rd.hasKey(formDataKey)) {
            // getMainFormTableMap runs the generated main-table SQL, and its single row map
            // becomes the cached hash.
            rd.setCacheMap(formDataKey, this.getMainFormTableMap(flowCode, bizObjectID));
        }
    }

    /**
     * 获取表单模板(redis)
     * @param flowCode
     * @param type
     * @return
     */
    public StFormTemplate getStFormTemplate(String flowCode, String type) {
        // The PC variant uses type "" and the mobile variant uses "isMobile".
        String formTemplateKey = RedisKeys.getFormTemplate(flowCode, "");
        String formTemplateMobileKey = RedisKeys.getFormTemplate(flowCode, "isMobile");
        // If either key is missing, both variants are reloaded together, so the PC and mobile
        // entries are refreshed at the same moment.
        if (!rd.hasKey(formTemplateKey) || !rd.hasKey(formTemplateMobileKey)) {
            // pc 端表单
            StFormTemplate stFormTemplate = formTemplateMapper.getStFormTemplate(flowCode, "");
            // The PC template is cached whatever the mapper returns; a missing template surfaces
            // later as FlowTemplateNotFoundException in getFormLoadTemplate.
            rd.setCacheObject(formTemplateKey, stFormTemplate);
            // 移动端表单
            StFormTemplate stFormTemplateMobile = formTemplateMapper.getStFormTemplate(flowCode, "isMobile");
            if (stFormTemplateMobile != null) {
                rd.setCacheObject(formTemplateMobileKey, stFormTemplateMobile);
            } else {
                // With no mobile template, the PC template is stored under the mobile key, so
                // mobile callers get the PC layout.
                rd.setCacheObject(formTemplateMobileKey, stFormTemplate);
            }
        }
        // type picks which cached copy is returned. Only "" and "isMobile" match keys this method
        // fills.
        return rd.getCacheObject(RedisKeys.getFormTemplate(flowCode, type));
    }

    /**
     * 加载表单模板
     * @param flowCode
     * @param bizObjectID
     * @param taskid
     * @param type
     * @param tag
     * @return
     */
    @CacheProgram(action = ActionType.FORM_TEMPLATE_LOAD)
    public StFormModule getFormLoadTemplate(String flowCode, String bizObjectID, String taskid, String type, String tag) {
        // Assembled step by step: template and scripts first, then permissions, data, instance
        // summary and finally the node-specific tag and powers.
        StFormModule stFormModule = new StFormModule();
        stFormModule.setFlowCode(flowCode);
        // 表单模板(redis)
        StFormTemplate stFormTemplate = this.getStFormTemplate(flowCode, type);
        // A null template or null content both throw FlowTemplateNotFoundException, so nothing is
        // returned for an unknown flow.
        stFormModule.setContent(Optional.ofNullable(stFormTemplate).map(StFormTemplate::getContent).orElseThrow(() -> new FlowTemplateNotFoundException(flowCode)));
        // 获取对应脚本
        List<StScript> scriptByFlowCode = this.getScriptsByFlowCode(flowCode);
        stFormModule.setScriptList(scriptByFlowCode);

        // 表单模板字段
        String templateFieldKey = RedisKeys.getTemplateFieldData(flowCode);
        // Field definitions keyed by field code; this method only reads the map and does not
        // populate it.
        Map<String, Column> cacheMap = rd.getCacheMap(templateFieldKey);
        stFormModule.setFieldMap(cacheMap);
        // 流程菜单信息
        StFlowMenu flowMenu = menuService.getStFlowMenuByFlowCode(flowCode);
        // getStFlowMenuByFlowCode must return a menu, because getFlowName is called without a null
        // check.
        stFormModule.setFlowName(flowMenu.getFlowName());
        // No business object and no task means a new flow is being started. The tag becomes START,
        // the init permission is required, and the latest flow version is recorded for the new
        // instance.
        if (StString.isEmpty(bizObjectID) && StString.isEmpty(taskid)) {
            stFormModule.setTag(FlowTag.START.name());// 发起状态
            // 判断是否有发起权限
            Boolean userInitAdmit = admitService.getUserInitAdmit(flowCode, StUserInfo.getUserCode());
            if (!userInitAdmit) {
                throw new UnauthorizedException("无发起流程权限！");
            }
            // 根据流程流转编号获取对应流程版本号
            Integer flowVersion = flowTemplateMapper.getLastFlowVersion(flowCode);
            stFormModule.setFlowVersion(flowVersion);
        } else {
            // 查看状态
            if (StString.isEmpty(taskid)) {
                // When only bizObjectID is given, its last task id is used, so viewing a record
                // still has a task for the instance and permission lookups below.
                taskid = taskService.getLastTaskId(bizObjectID);
            }
            // 编辑状态校验
            if (StString.isNotEmpty(bizObjectID) && StString.isNotEmpty(tag) && FlowTag.EDIT.name().equals(tag)) {
                Boolean userEditAdmit = admitService.getUserEditAdmit(flowCode, StUserInfo.getUserCode());
                if (!userEditAdmit) {
                    throw new UnauthorizedException("无流程编辑权限！");
                }
                stFormModule.setTag(FlowTag.EDIT.name());
            } else {
                stFormModule.setTag(FlowTag.VIEW.name());
            }

            // 待办事宜
            StTaskitem taskitem = taskService.getStTaskitem(taskid);
            // The task must exist, because its instance id is read next without a null check.
            stFormModule.setTaskItem(taskitem);
            stFormModule.setOperatePower(new OperatePower());
            // 获取流程实例信息
            StInstance instance = instanceService.getStInstance(taskitem.getInstanceid());
            // 判断用户是否有权限打开流程
            Boolean userOpenAdmit = admitService.getUserOpenAdmit(flowCode, StUserInfo.getUserCode(), instance.getObjectid());
            if (!userOpenAdmit) {
                throw new UnauthorizedException("无查看流程权限！");
            }
            // 加载绑定表数据
            JSONObject allFormTableData = formService.getAllFormTableData(flowCode, bizObjectID, taskid);
            stFormModule.setFormTableData(allFormTableData);
            // 转换成超级实例对象
            SuperStInstance superStInstance = new SuperStInstance();
            // The originator must resolve to a user, because name and department are read without
            // a null check.
            StUser stUser = organizeService.GetUserByCode(instance.getOriginator());
            superStInstance.setOriginatorName(stUser.getUserName());// 发起人姓名
            superStInstance.setOriginatorDepName(stUser.getUserDept());// 发起人部门
            superStInstance.setObjectid(instance.getObjectid());
            superStInstance.setOriginator(instance.getOriginator());
            superStInstance.setFlowCode(instance.getFlowCode());
            superStInstance.setFlowVersion(instance.getFlowVersion());
            superStInstance.setStartTime(instance.getStartTime());
            superStInstance.setSequenceNo(instance.getSequenceNo());
            superStInstance.setBizObjectid(instance.getBizObjectid());
            superStInstance.setState(instance.getState());
            superStInstance.setExceptional(instance.getExceptional());
            stFormModule.setInstance(superStInstance);
            // 获取节点权限信息
            FormLoadTemplate formLoadTemplate = taskService.getFormLoadTemplate(taskid);
            //判断任务是否为当前登录用户所有，且为己接收状态(taskItem表state=0、1)
            if (StUserInfo.getUserCode().equals(taskitem.getParticipant()) && (taskitem.getState().equals(TaskitemState.CREATE.getCode()) || taskitem.getState().equals(TaskitemState.VIEWED.getCode()))) {
                // 获取节点模板对象(redis)
                ActivityNode activityNode = rd.getCacheMapValue(RedisKeys.getTempNodeEntity(formLoadTemplate.getFlowCode(), formLoadTemplate.getFlowVersion()), formLoadTemplate.getNodeId());
                List<DataPower> dataPowerData = activityNode.getDataPowerData();
                // An item type other than audit, write or circulate runs no strategy and keeps the
                // EDIT or VIEW tag set earlier.
                if (taskitem.getItemType().equals(NodeType.AUDIT.getCode())) {
                    // 审批状态（审批节点）
                    stFormModule.setTag(FlowTag.AUDIT.name());
                    FormLoadAudit.logicDeal(dataPowerData, stFormModule, activityNode);
                } else if (taskitem.getItemType().equals(NodeType.WRITE.getCode()))  // 编辑状态（填写节点）
                {
                    stFormModule.setTag(FlowTag.WRITE.name());
                    // The write strategy gets null for the data powers and receives the task item
                    // instead.
                    FormLoadWrite.logicDeal(null, stFormModule, taskitem, activityNode);
                } else if (taskitem.getItemType().equals(NodeType.CIRCULATE.getCode()))  // 查看状态(传阅节点)
                {
                    stFormModule.setTag(FlowTag.CIRCULATE.name());
                    FormLoadCirculate.logicDeal(dataPowerData, stFormModule, activityNode);
                }
            } else {
                // Otherwise the requested tag decides: EDIT goes to the edit strategy without
                // re-setting the tag, and anything else is forced to VIEW.
                if (FlowTag.EDIT.name().equals(tag)) {
                    FormLoadEdit.logicDeal(stFormModule);
                } else {
                    stFormModule.setTag(FlowTag.VIEW.name());// 查看状态
                    FormLoadView.logicDeal(stFormModule);
                }
            }
        }
        return stFormModule;
    }

    /**
     * 重置表单缓存
     * @param flowCode
     * @param bizObjectID
     */
    public void resetFormDataCache(String flowCode, String bizObjectID) {
        // Deleting before refilling drops hash fields that no longer appear in the row;
        // setCacheMap alone would leave them behind.
        String formDataKey = RedisKeys.getMainFormData(bizObjectID);// 表单数据
        rd.deleteObject(formDataKey);
        rd.setCacheMap(formDataKey, this.getMainFormTableMap(flowCode, bizObjectID));
    }

    /**
     * 清除表单模板缓存
     * @param flowCode
     * @param mobile
     */
    public void removeFormTemplateCache(String flowCode, String mobile) {
        // Clears one variant only: pass "" for PC or "isMobile" for mobile. getStFormTemplate
        // reloads both variants once either key is missing.
        String formTemplateKey = RedisKeys.getFormTemplate(flowCode, mobile);
        rd.deleteObject(formTemplateKey);
    }

    /**
     * 获取主表数据
     * @param flowCode
     * @param bizObjectID
     * @return
     */
    public JSONObject getMainFormTableData(String flowCode, String bizObjectID) {
        // Returns the cached main-table row, with DATETIME fields turned into "yyyy-MM-dd
        // HH:mm:ss" strings and all other values copied unchanged.
        JSONObject jsonObject = new JSONObject();
        // Ensures the hash exists before it is read, so the first call for an object populates it
        // from the database.
        IstFormDataCache(flowCode, bizObjectID);
        String formDataKey = RedisKeys.getMainFormData(bizObjectID);// 表单数据
        Map<String, Object> map = rd.getCacheMap(formDataKey);
        String templateFieldKey = RedisKeys.getTemplateFieldData(flowCode);
        Map<String, Column> cacheMap = rd.getCacheMap(templateFieldKey);
        SimpleDateFormat formatter = null;//yyyy-MM-dd HH:mm:ss
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            try {
                // The column type comes from the template field map; keys missing from that map
                // are copied unchanged.
                if (cacheMap.containsKey(entry.getKey()) && DataType.DATETIME.name().equals(cacheMap.get(entry.getKey()).getType())) {
                    // A null value or one that is not a Date throws inside this try, and the catch
                    // then copies the raw value, so an already formatted string passes through
                    // untouched.
                    Date date = (Date) entry.getValue();
                    formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    jsonObject.put(entry.getKey(), formatter.format(date));
                } else {
                    jsonObject.put(entry.getKey(), entry.getValue());
                }
            } catch (Exception e) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }

        }
        return jsonObject;
    }

    /**
     * 获取绑定表和主表所有数据
     * @param flowCode
     * @param bizObjectID
     * @param taskId
     * @return
     */
    @CacheProgram(action = ActionType.FORM_LOAD)
    public JSONObject getAllFormTableData(String flowCode, String bizObjectID, String taskId) {
        // A task id, when present, replaces bizObjectID with the task's business object id, so
        // taskId wins over bizObjectID.
        if (!StString.isEmpty(taskId)) {
            StTaskitem taskitem = taskService.getStTaskitem(taskId);
            bizObjectID = taskitem.getBizObjectid();
        }
        JSONObject jsonObject = getMainFormTableData(flowCode, bizObjectID);
        // 获取表单模板字段
        String templateFieldKey = RedisKeys.getTemplateFieldData(flowCode);
        Map<String, Column> cacheMap = rd.getCacheMap(templateFieldKey);
        // Post-processes the main data by field type: CHILDREN fields add child-table rows, while
        // MULTI and IMAGE fields turn stored JSON text into structures.
        for (Map.Entry<String, Column> entry : cacheMap.entrySet()) {
            if (entry.getValue().getType().equals(DataType.CHILDREN.name())) {
                // The child field code is passed as the first argument, from which the child-table
                // SQL is generated.
                List<Map<String, Object>> childFormTableMap = getChildFormTableMap(entry.getKey(), bizObjectID);
                // With no child rows the field is left out of the result.
                if (childFormTableMap.size() > 0) {
                    // Only MULTI columns inside the child definition get conversion. Text
                    // containing both "[" and "]", such as ["a","b"], becomes a two-element
                    // JSONArray; other non-empty text stays a string; an empty string removes the
                    // key; null is left alone.
                    List<Column> children = entry.getValue().getChildren().stream().filter(f -> f.getType().equals(DataType.MULTI.name())).collect(Collectors.toList());
                    children.forEach(f -> {
                        for (Map<String, Object> child : childFormTableMap) {
                            Object rawValue = child.get(f.getCode());
                            if (rawValue != null) {
                                String value = StString.toString(rawValue);
                                if (value.contains("[") && value.contains("]")) {
                                    child.put(f.getCode(), JSONArray.parse(StString.toString(rawValue)));
                                } else if (!"".equals(value)) {
                                    child.put(f.getCode(), value);
                                } else {
                                    if (child.containsKey(f.getCode())) {
                                        child.remove(f.getCode());
                                    }
                                }
                            }
                        }
                    });
                    for (Map<String, Object> child : childFormTableMap) {
                        // Each child row also gets a "key" entry equal to its flow_id column.
                        child.put("key", child.get("flow_id"));
                    }
                    jsonObject.put(entry.getKey(), childFormTableMap);
                }
            } else if (entry.getValue().getType().equals(DataType.MULTI.name())) {
                Object o = jsonObject.get(entry.getKey());
                if (o != null) {
                    // A main-table MULTI value is replaced only when it is valid JSON array text;
                    // anything else stays as stored.
                    if (JSON.isValidArray(StString.toString(o))) {
                        jsonObject.put(entry.getKey(), JSONArray.parse(StString.toString(o)));
                    }
                }
            } else if (entry.getValue().getType().equals(DataType.IMAGE.name())) {
                Object o = jsonObject.get(entry.getKey());
                if (o != null) {
                    String obj = o.toString();
                    // Only text that starts with "[" and contains "uid" is treated as an upload
                    // list.
                    if (obj.contains("uid") && obj.startsWith("[")) {
                        List<FileUploadInfo> fileUploadInfos = JSON.parseArray(obj, FileUploadInfo.class);
                        // Sets a static field shared by all FileUploadInfo objects before
                        // serialising, so the configured base URL is in place when each entry is
                        // turned back into JSON.
                        FileUploadInfo.fileBaseUrl = fileBaseUrl;
                        jsonObject.put(entry.getKey(), JSON.toJSON(fileUploadInfos));
                    }
                }
            }
        }
        return jsonObject;
    }

    /**
     * 获取动态数据
     * @param dynamicDataParam
     * @return
     */
    public JSONObject getDynamicData(DynamicDataParam dynamicDataParam) {
        // A set, so a dictionary type used by several controls is fetched once.
        Set<String> dynamicDataTypeList = new HashSet<>();// 动态数据类型（去除重复）
        JSONObject jsonObject = new JSONObject();
        if (!StString.isEmpty(dynamicDataParam.getFlowCode())) {
            // 获取流程发起表单模板
            StFormTemplate stFormTemplate = this.getStFormTemplate(dynamicDataParam.getFlowCode(), dynamicDataParam.getIsMobile());
            String formTemplate = stFormTemplate.getContent();
            // 定义正则表达式，匹配 "dynamicKey":数字 或 "dynamicKey":"字符串"
            String regex = "\"dynamicKey\"\\s*:\\s*(\".*?\"|\\d+)";
            // 编译正则表达式模式
            Pattern pattern = Pattern.compile(regex);
            // 创建匹配器
            Matcher matcher = pattern.matcher(formTemplate);
            // 遍历匹配结果
            while (matcher.find()) {
                // 添加匹配的值到结果集合中
                String value = matcher.group(1);
                // Quoted and numeric matches are both kept, with the quotes stripped. For example,
                // "dynamicKey":"sex" and "dynamicKey": 12 add sex and 12.
                dynamicDataTypeList.add(value.replace("\"", ""));
            }
            // 对重复的储存数据进行处理
            if (!FlowUtils.dicStoredFlag.equals(dynamicDataParam.getDicStoredFlag()) || dynamicDataParam.getStoredIds() == null || dynamicDataParam.getStoredIds().size() <= 0) {
                // 在存储标志位不同或传入的储存数据id为空时，均重新进行获取
                dynamicDataParam.setStoredIds(new ArrayList<>());
            } else {
                // 如果传入的储存字典id不为空，则设置标志位
                for (int i = 0; i < dynamicDataParam.getStoredIds().size(); i++) {
                    // Each id the client already holds is answered with the marker "STORED"
                    // instead of data.
                    jsonObject.put(dynamicDataParam.getStoredIds().get(i), "STORED");
                }
            }
            // Drops every type the client already holds, so only missing types are queried below.
            dynamicDataTypeList = dynamicDataTypeList.stream().filter(item -> !dynamicDataParam.getStoredIds().contains(item)).collect(Collectors.toSet());
            for (String dynamicDataType : dynamicDataTypeList) {
                // This reserved type is served from the cached organisation tree instead of the
                // dictionary tables.
                if ("deptAndPersonOptions".equals(dynamicDataType)) {
                    jsonObject.put("deptAndPersonOptions", buildParticipantTree());
                } else {
                    DictionaryMain dictionaryMain = formTemplateMapper.getDictMainByType(dynamicDataType);
                    // Types with no dictionary main row are silently left out of the result.
                    if (dictionaryMain != null) {
                        // sourceType "0" reads dictionary rows directly. Any other value runs the
                        // dictionary's sourceSql and maps each row's "key" column to label and its
                        // "value" column to value.
                        if ("0".equals(dictionaryMain.getSourceType())) {
                            // 自定义字典
                            List<DictionaryParam> dictByType = formTemplateMapper.getDictByType(dynamicDataType);
                            jsonObject.put(dynamicDataType, dictByType);
                        } else {
                            // 数据库获取
                            try {
                                // 选项列表
                                List<Map<String, Object>> mapList = commonMapper.getChildSqlFieldValues(dictionaryMain.getSourceSql());
                                List<DictionaryParam> dictByType = new ArrayList<>();
                                // The list goes into the result before it is filled. If the query
                                // throws, nothing is put; the RuntimeException is swallowed, and
                                // that type is simply missing.
                                jsonObject.put(dynamicDataType, dictByType);
                                mapList.forEach(map -> {
                                    DictionaryParam dictionaryParam = new DictionaryParam();
                                    dictionaryParam.setLabel(StString.toString(map.get("key")));
                                    dictionaryParam.setValue(StString.toString(map.get("value")));
                                    dictByType.add(dictionaryParam);
                                });
                            } catch (RuntimeException ex) {

                            }

                        }
                    }
                }
            }
        } else {
            // Without a flow code, only the organisation tree is returned.
            jsonObject.put("deptAndPersonOptions", buildParticipantTree());
        }
        // The current flag is always returned, so the client can send it back with its stored ids
        // on the next call.
        jsonObject.put("dicStoredFlag", FlowUtils.dicStoredFlag);
        return jsonObject;
    }

    /**
     * 获取所有流程字典
     * @return
     */
    public List<Map<String, String>> getAllDict() {
        return formTemplateMapper.getAllDict();
    }

    /**
     * 获取表单主表数据
     * @param flowCode
     * @param bizObjectID
     * @return
     */
    public Map<String, Object> getMainFormTableMap(String flowCode, String bizObjectID) {
        // The generated SQL selects one row for the object, and the mapper returns it as a
        // column-to-value map.
        String sql = sqlGenerator.getMainFormTableSql(flowCode, bizObjectID);
        return commonMapper.getSqlFieldValues(sql);
    }


    /**
     * 获取绑定表数据
     * @param flowCode
     * @param bizObjectID
     * @return
     */
    public List<Map<String, Object>> getChildFormTableMap(String flowCode, String bizObjectID) {
        String sql = sqlGenerator.getChildFormTableSql(flowCode, bizObjectID);
        return commonMapper.getChildSqlFieldValues(sql);
    }

    /**
     * 构造人员层级树形关系
     * @return
     */
    public JSONArray buildParticipantTree() {
        // Built once and cached for one day; later calls within that time return the cached array.
        String key = RedisKeys.getPrefixOrganize();
        // 存在缓存，则直接取出缓存
        if (rd.hasKey(key)) {
            return rd.getCacheObject(key);
        }
        List<StDept> departments = organizeService.getAllDept();
        List<StUser> employees = organizeService.getAllUser();
        List<StPost> allPost = organizeService.getAllPost();
        // Maps each department fjm to its children array, with "0" as the root.
        Map<String, JSONArray> map = new HashMap<>();
        //根节点
        map.put("0", new JSONArray());
        for (StDept department : departments) {
            String fjm = department.getFjm();
            // A department's parent fjm is its own fjm minus the last 6 characters; for a
            // 12-character fjm, the parent is the first 6. An fjm must be at least 6 characters
            // long, or substring throws. The parent must already have been seen, so parents need
            // to come first in getAllDept's order.
            JSONArray ja = map.get(fjm.substring(0, fjm.length() - 6));
            if (ja == null) {
                // Top-level departments, and any whose parent has not been added yet, are attached
                // to the root.
                ja = map.get("0");
            }
            JSONObject jo = new JSONObject();
            jo.put("value", department.getDeptCode());
            jo.put("label", department.getDeptName());
            jo.put("fjm", fjm);
            jo.put("type", AdmitContentType.DEPT.getCode());// 为了前台树形选择顺利
            jo.put("sort", department.getSort());
            ja.add(jo);
            JSONArray children = new JSONArray();
            jo.put("children", children);
            map.put(fjm, children);
        }
        //员工
        for (StUser employee : employees) {
            String fjm = employee.getFjm();
            // Users and posts attach only to a department with exactly the same fjm; ones with no
            // matching department are left out of the tree.
            if (map.containsKey(fjm)) {
                JSONArray deptChildren = map.get(fjm);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("value", employee.getUserCode());
                jsonObject.put("label", employee.getUserName());
                jsonObject.put("type", AdmitContentType.EMP.getCode());// 为了前台树形选择顺利
                deptChildren.add(jsonObject);
            }
        }
        //岗位
        for (StPost post : allPost) {
            String fjm = post.getFjm();
            if (map.containsKey(fjm)) {
                JSONArray deptChildren = map.get(fjm);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("value", post.getPostCode());
                jsonObject.put("label", post.getPostName());
                jsonObject.put("type", AdmitContentType.POST.getCode());// 为了前台树形选择顺利
                deptChildren.add(jsonObject);
            }
        }
        JSONArray result = map.get("0");
        // Sorting covers only the children of root-level departments, by sort in descending order
        // with a missing sort counted as 0. Users and posts have no sort, so they follow
        // departments with positive sort. The root level and deeper levels keep insertion order.
        result.forEach(node -> {
            JSONObject jsonObject = (JSONObject) node;
            if (jsonObject != null) {
                JSONArray jsonArray = jsonObject.getJSONArray("children");
                jsonArray = jsonArray.stream()
                        .sorted(Comparator.comparingInt(sortItem -> {
                            // 如果这里没有获取就默认0
                            Integer sort = ((JSONObject) sortItem).getInteger("sort");
                            if(sort == null) sort = 0;
                            return sort; })
                        .reversed())
                        .collect(Collectors.toCollection(JSONArray::new));
                jsonObject.put("children", jsonArray);
            }
        });
        // 设置缓存并且设置缓存失效时间(1天失效)
        rd.setCacheObject(key, result, 1, TimeUnit.DAYS);
        return result;
    }

    /**
     * 校验表单绑定字段不是控件默认生成的名称(控件类型_13位编号)
     * @param model
     */
    private void checkFormModel(String model) {
        String[] split = model.split("_");
        List<String> allType = ControlType.getAllType();
        if (split.length == 2 && split[1].length() == 13) {
            String text = split[0];
            if (allType.contains(text)) {
                throw new FormSaveException(model);
            }
        }
    }

    /**
     * 判断字段和表单绑定字段类型是否一致
     * @param column
     * @param rootJson
     */
    private void checkColumn(Column column, JSONObject rootJson) {
        // 对应字段控件是否一致
        JSONObject parent = FlowUtils.findParentByModel(rootJson, column.getCode());
        if (parent != null) {
            // Image upload, file upload, date and time controls require IMAGE, ATTACH, DATETIME
            // and DATETIME columns, while a DECIMAL column requires a number control. Any mismatch
            // throws FormSaveException with the column name.
            if (ControlType.UPLOAD_IMG.getType().equals(parent.get("type"))) {
                if (!DataType.IMAGE.name().equals(column.getType())) {
                    throw new FormSaveException(column.getName());
                }
            }
            if (ControlType.UPLOAD_FILE.getType().equals(parent.get("type"))) {
                if (!DataType.ATTACH.name().equals(column.getType())) {
                    throw new FormSaveException(column.getName());
                }
            }
            if (ControlType.DATE.getType().equals(parent.get("type"))) {
                if (!DataType.DATETIME.name().equals(column.getType())) {
                    throw new FormSaveException(column.getName());
                }
            }
            if (ControlType.TIME.getType().equals(parent.get("type"))) {
                if (!DataType.DATETIME.name().equals(column.getType())) {
                    throw new FormSaveException(column.getName());
                }
            }
            if (DataType.DECIMAL.name().equals(column.getType())) {
                if (!ControlType.NUMBER.getType().equals(parent.get("type"))) {
                    throw new FormSaveException(column.getName());
                }
            }
        }
    }

    /**
     * 新增或修改表单模板
     * @param stFormTemplate
     */
    @Transactional
    @CacheProgram(action = ActionType.PUBLISH_FORM)
    public void istStFormTemplate(StFormTemplate stFormTemplate) {
        // 表单字段
        List<Column> columns = dataService.getStDataColumn(stFormTemplate.getFlowCode());
        // 获取表单模板的字段
        Pattern pattern = Pattern.compile("\"model\":\"([^\"]*)\""); // 匹配表单模板中绑定的字段
        // Every "model":"..." occurrence in the raw content is checked, including models nested in
        // child tables, before anything is written.
        Matcher matcher = pattern.matcher(stFormTemplate.getContent());
        while (matcher.find()) {
            checkFormModel(matcher.group(1));
        }
        // 校验表单字段与模板控件类型是否一致
        JSONObject rootJson = JSONObject.parseObject(stFormTemplate.getContent());
        // Every data column of the flow is checked against the template; the first mismatch aborts
        // the publish.
        columns.forEach(column -> checkColumn(column, rootJson));
        // 是否存在模板
        Integer exist = formTemplateMapper.existStFormTemplate(stFormTemplate.getFlowCode(), stFormTemplate.getType());
        StFormTemplateHistory formTemplateHistory = new StFormTemplateHistory();
        formTemplateHistory.setContent(stFormTemplate.getContent());
        formTemplateHistory.setFlowCode(stFormTemplate.getFlowCode());
        // The history row uses "mobile"/"pc", while the template row keeps "isMobile" or another
        // type value.
        if ("isMobile".equals(stFormTemplate.getType())) {
            formTemplateHistory.setType("mobile");
        } else {
            formTemplateHistory.setType("pc");
        }
        // 获取历史表单模板版本数量
        Integer formTemplateNum = formTemplateMapper.getFormTemplateNum(formTemplateHistory);
        // The version is the count of existing history rows plus one; for example, three earlier
        // pc rows give version 4.
        formTemplateHistory.setVersion(formTemplateNum + 1);
        formTemplateHistory.setCreateBy(StUserInfo.getUserCode());
        formTemplateHistory.setCreateTime(LocalDateTime.now());
        // A history row is written on every publish, including the case below that deletes the
        // mobile template.
        formTemplateMapper.istStFormTemplateHistory(formTemplateHistory);
        // No existing template for this flow and type means insert; otherwise update.
        if (exist == 0) {
            stFormTemplate.setCreateBy(StUserInfo.getUserCode());
            stFormTemplate.setCreateTime(LocalDateTime.now());
            formTemplateMapper.istStFormTemplate(stFormTemplate);
        } else {
            // A mobile template with an empty top-level "list" is deleted instead of updated, so
            // the mobile cache falls back to the PC layout on its next reload. "list" must be a
            // JSON array.
            if (((JSONArray) rootJson.get("list")).size() == 0 && "isMobile".equals(stFormTemplate.getType())) {
                formTemplateMapper.deleteStFormTemplate(stFormTemplate);
            } else {
                stFormTemplate.setUpdateBy(StUserInfo.getUserCode());
                stFormTemplate.setUpdateTime(LocalDateTime.now());
                formTemplateMapper.updateStFormTemplate(stFormTemplate);
            }
        }
    }

    public List<StCommentVo> getStCommentByInstanceid(String instanceid) {
        List<StCommentVo> comments = stCommentMapper.getStCommentByInstanceid(instanceid);
        String target = "public";
        for (StCommentVo comment : comments) {
            if (comment.getImageUrl() != null) {
                // Paths are cut at the first "public". For example, /data/files/public/a.png
                // becomes urlPrefix + "public/a.png"; paths without "public" are left as they are.
                int position = comment.getImageUrl().indexOf(target);
                if (position != -1) {
                    comment.setImageUrl(urlPrefix+comment.getImageUrl().substring(position));
                }
            }
        }
        return comments;
    }

    public String getScript(String objectid) {
        return formTemplateMapper.getScript(objectid);
    }

    public void deleteScript(String objectid) {
        formTemplateMapper.deleteScript(objectid);
        // Only the script objectid is known here, so script cache keys for all flows are dropped
        // by prefix, and each reloads on its next read.
        rd.deleteKeysWithPrefix(RedisKeys.getFormScript(""));
    }

    public JSONObject getPopUpData(String queryCode) {
        // The query definition must exist; initList then fills the column list read next.
        StQueryMain singleQueryMainByCode = settingMapper.getSingleQueryMainByCode(queryCode);
        singleQueryMainByCode.initList();
        List<QueryColumn> queryColumnList = singleQueryMainByCode.getQueryColumnList();
        JSONObject jsonObject = new JSONObject();
        JSONArray jaColumn = new JSONArray();
        JSONArray jaQuery = new JSONArray();
        jsonObject.put("headerQuery", jaQuery);
        jsonObject.put("columns", jaColumn);

        // Searchable columns become headerQuery entries with field and fieldName. Visible columns
        // become table columns whose key and dataIndex are both the field. A column can appear in
        // both lists.
        queryColumnList.forEach(f -> {
            if (f.getSearch()) {
                JSONObject jo = new JSONObject();
                jo.put("field", f.getField());
                jo.put("fieldName", f.getFieldName());
                jaQuery.add(jo);
            }
            if (f.getVisible()) {
                JSONObject jo = new JSONObject();
                jo.put("key", f.getField());
                jo.put("dataIndex", f.getField());
                jo.put("title", f.getFieldName());
                jaColumn.add(jo);
            }
        });

        return jsonObject;
    }

    // 新增或修改表单脚本
    public void updateScript(StScriptHistory script) {
        // Both creator and updater are set to the current user, because deleteAndInsertScript
        // replaces the existing row.
        script.setUpdateBy(StUserInfo.getUserCode());
        script.setCreateBy(StUserInfo.getUserCode());
        formTemplateMapper.deleteAndInsertScript(script);

        // 获取历史脚本版本数量
        Integer historyScriptNum = formTemplateMapper.getHistoryScriptNum(script);
        // The history version is the count of existing history rows plus one, the same rule as for
        // templates.
        script.setVersion(historyScriptNum + 1);
        // A fresh objectid keeps the history row from reusing the script row's id.
        script.setObjectid(StString.getUUID());
        formTemplateMapper.historyScript(script);
        // 同步缓存
        String redisKey = RedisKeys.getFormScript(script.getFlowCode());
        // Only this flow's script key is dropped, and getScriptsByFlowCode reloads it on its next
        // call.
        rd.deleteObject(redisKey);
    }

    // 获取表单脚本历史版本
    public List<StScriptHistory> getScriptHistory(String flowCode, String key) {
        return formTemplateMapper.getScriptHistory(flowCode, key);
    }

    // 获取表单模板历史版本
    public List<StFormTemplateHistory> getFormTemplateHistory(String flowCode, String type) {
        return formTemplateMapper.getFormTemplateHistory(flowCode, type);
    }

    // 获取表单模板历史版本的内容
    public String getFormTemplateContentHistory(Long id) {
        return formTemplateMapper.getFormTemplateContentHistory(id);
    }

    /**
     * 获取流表单脚本
     * @param flowCode
     * @return
     */
    public List<StScript> getScriptsByFlowCode(String flowCode) {
        // Cached without expiry; updateScript and deleteScript remove the key so the next call
        // reloads it.
        String redisKey = RedisKeys.getFormScript(flowCode);
        if (!rd.hasKey(redisKey)) {
            rd.setCacheObject(redisKey, formTemplateMapper.getScriptByFlowCode(flowCode));
        }
        return rd.getCacheObject(redisKey);
    }

    /**
     * 获取字段修改痕迹数据
     * @param bizObjectId
     * @return
     */
    public List<Map> getTraceData(String bizObjectId) {
        // The SQL that reads the field change history is generated from the business object id and
        // run as a list of row maps.
        String sql = sqlGenerator.getFieldTraceGet(bizObjectId);
        return commonMapper.getSqlMapList(sql);
    }

    /**
     * 获取指定步骤的加签人员
     * @param instanceId
     * @param activityCode
     * @return
     */
    public List<AddParticipantDTO> getAddParticipant(String instanceId, String activityCode) {
        // Rows whose user code resolves to no user are left out of the result.
        List<AddParticipantDTO> addParticipantDTOS = new ArrayList<>();
        List<StAddParticipant> addParticipantByInstanceIdAndTaskCode = getAddParticipantByInstanceIdAndTaskCode(instanceId, activityCode);
        for (StAddParticipant stAddParticipant : addParticipantByInstanceIdAndTaskCode) {
            AddParticipantDTO addParticipantDTO = new AddParticipantDTO();
            addParticipantDTO.setId(stAddParticipant.getId());
            addParticipantDTO.setInstanceId(stAddParticipant.getInstanceId());
            addParticipantDTO.setActivityCode(stAddParticipant.getActivityCode());
            StUser user = organizeService.GetUserByCode(stAddParticipant.getUserCode());
            if (user != null) {
                addParticipantDTO.setUser(user);
                addParticipantDTOS.add(addParticipantDTO);
            }
        }
        return addParticipantDTOS;
    }

    /**
     * 获取指定步骤的加签人员
     * @param instanceId
     * @param activityCode
     * @return
     */
    public List<StAddParticipant> getAddParticipantByInstanceIdAndTaskCode(String instanceId, String activityCode) {
        // Matches on both instance id and activity code.
        LambdaQueryWrapper<StAddParticipant> lambdaQueryWrapper = new LambdaQueryWrapper<>();
        lambdaQueryWrapper.eq(StAddParticipant::getInstanceId, instanceId)
                .eq(StAddParticipant::getActivityCode, activityCode);
        return addParticipantMapper.selectList(lambdaQueryWrapper);
    }

    /**
     * 新增或修改加签人员
     * @param addParticipants
     * @return
     */
    public StResult addParticipant(List<StAddParticipant> addParticipants) {
        // A null or empty list is a no-op, so it cannot be used to clear the existing
        // participants.
        if (addParticipants == null || addParticipants.size() == 0) {
            return StResult.success();
        }
        // The instance and activity are taken from the first element only. Existing rows for that
        // pair are deleted, then every given row is inserted, including any that name a different
        // pair.
        List<StAddParticipant> addParticipantByInstanceIdAndTaskCode = getAddParticipantByInstanceIdAndTaskCode(addParticipants.get(0).getInstanceId(),
                addParticipants.get(0).getActivityCode());
        if (addParticipantByInstanceIdAndTaskCode.size() > 0) {
            addParticipantMapper.deleteBatchIds(addParticipantByInstanceIdAndTaskCode.stream().map(StAddParticipant::getId).collect(Collectors.toList()));
        }
        for (StAddParticipant addParticipant : addParticipants) {
            addParticipantMapper.insert(addParticipant);
        }
        return StResult.success();
    }

    public void updateSql(String updateSqlStr) {
        // Runs the given statement text as-is through commonMapper.
        commonMapper.updateSql(updateSqlStr);
    }
}
