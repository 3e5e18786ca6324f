/*
 * Hooks run around a request-change operation on a flow form. applyBefore builds an instance base
 * from the entered parameters, loads the flow template, initializes flow data and prepares
 * persistence. applyAfter writes field trace rows, resets the form data cache, clears the flow
 * data and, when args[1] is true, writes a save log. applyThrowing only resets the form data
 * cache. Every hook expects a FlowEnteredParam in args[0], and the flow data init and clear calls
 * are both keyed by the business object id.
 */
package com.cloud.sa.flow.engine.engine.action.strategies;

import com.alibaba.fastjson.JSONObject;
import com.cloud.sa.flow.commom.common.redis.StRedisCache;
import com.cloud.sa.flow.commom.common.system.StUserInfo;
import com.cloud.sa.flow.commom.common.utils.StString;
import com.cloud.sa.flow.commom.domain.common.RedisKeys;
import com.cloud.sa.flow.commom.domain.entity.StInstance;
import com.cloud.sa.flow.commom.domain.entity.StInstanceBase;
import com.cloud.sa.flow.commom.domain.mapper.StCommonMapper;
import com.cloud.sa.flow.commom.domain.virentity.Column;
import com.cloud.sa.flow.commom.domain.virentity.FlowEnteredParam;
import com.cloud.sa.flow.commom.service.genSql.SqlGeneratorService;
import com.cloud.sa.flow.engine.engine.action.ActionStrategy;
import com.cloud.sa.flow.engine.engine.utils.LogsUtils;
import com.cloud.sa.flow.engine.mop.flow.NodeLogic;
import com.cloud.sa.flow.engine.service.StFlowService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RequestChangeAction extends ActionStrategy {

    @Autowired
    StFlowService service;
    @Autowired
    LogsUtils logsUtils;
    @Autowired
    StRedisCache rd;
    @Autowired
    SqlGeneratorService sqlGenerator;
    @Autowired
    StCommonMapper commonMapper;

    @Override
    public void applyBefore(Object[] args) {
        FlowEnteredParam flowEnteredParam = (FlowEnteredParam)args[0];
        // The base is assembled directly from the entered business object id, flow version and
        // flow code rather than fetched, with a null first argument and 0 as the last.
        StInstanceBase stInstanceBase = new StInstanceBase(null,flowEnteredParam.getBizObjectid(),flowEnteredParam.getFlowVersion(),
                flowEnteredParam.getFlowCode(),0);
        initTemplateFlow(stInstanceBase);
        // Keyed by the business object id, the same key that clearFlowData uses in applyAfter.
        NodeLogic.initFlowData(stInstanceBase.getBizObjectid());
        service.InitPersistAll(stInstanceBase.getFlowCode(),stInstanceBase.getBizObjectid());
    }

    @Override
    public void applyAfter(Object[] args) {
        FlowEnteredParam flowEnteredParam = (FlowEnteredParam)args[0];
        // args[1] must be a Boolean; a null or another type fails at this cast before any of the
        // cleanup below runs.
        boolean targetSave = (boolean) args[1];
        StInstanceBase stInstanceBase = new StInstanceBase(null,flowEnteredParam.getBizObjectid(),flowEnteredParam.getFlowVersion(),
                flowEnteredParam.getFlowCode(),0);
        // saveTrace runs first so it reads the cached form values as they stood before
        // resetFormDataCache is called.
        saveTrace(flowEnteredParam);
        service.getFormService().resetFormDataCache(flowEnteredParam.getFlowCode(),stInstanceBase.getBizObjectid());
        NodeLogic.clearFlowData(stInstanceBase.getBizObjectid());
        //参数编辑信息是否有变化, 有则写日志
        if(targetSave){
            // A task id routes the log to that task item; otherwise the instance is found by
            // business object id, and no log is written when none exists.
            if(!StString.isEmpty(flowEnteredParam.getTaskid())){
                logsUtils.addLogs(null,service.getStTaskitem(flowEnteredParam.getTaskid()),"保存");
            }
            else{
                StInstance instance = service.getStInstanceByBizobjectid(flowEnteredParam.getBizObjectid());
                if(instance != null){
                    logsUtils.addLogs(instance.getObjectid(),null,"保存");
                }
            }

        }
    }


    /**
     * For each template field whose trace flag is true and whose code is a key in the submitted
     * table data, inserts one trace row with the cached old value, the new value and the current
     * user code. For example, a traced field with code amount, a cached value 100 and table data
     * {"amount":"200"} gives one insert with old 100 and new 200; traced fields absent from the
     * table data, and an empty field map, produce no rows.
     */
    private void saveTrace(FlowEnteredParam flowEnteredParam){
        String formDataKey = RedisKeys.getMainFormData(flowEnteredParam.getBizObjectid());
        String templateFieldKey = RedisKeys.getTemplateFieldData(flowEnteredParam.getFlowCode());
        JSONObject mainJsonObject = JSONObject.parseObject(flowEnteredParam.getTableData());
        Map<String,Column> cacheMap = rd.getCacheMap(templateFieldKey);
        for(Map.Entry<String,Column> entry:cacheMap.entrySet()){
            //轨迹不为空 且为TRUE
            if(entry.getValue().getTrace() != null && entry.getValue().getTrace().equals(true)){
                if(mainJsonObject.containsKey(entry.getValue().getCode())){
                    // The old value is read by the field map's own key, while the new value is
                    // read from the table data by the column code.
                    Object oldValue = rd.getCacheMapValue(formDataKey, entry.getKey());
                    //入轨迹
                    String sql = sqlGenerator.getFieldTraceInsert(flowEnteredParam.getBizObjectid(),
                            StString.toString(oldValue),mainJsonObject.getString(entry.getValue().getCode()),
                            entry.getValue().getCode(), StUserInfo.getUserCode());
                    commonMapper.insertSql(sql);
                }
            }
        }
    }

    @Override
    public void applyThrowing(Object[] args) {
        // On failure no trace rows or log entries are written; only the form data cache is reset.
        FlowEnteredParam flowEnteredParam = (FlowEnteredParam)args[0];
        StInstanceBase stInstanceBase = new StInstanceBase(null,flowEnteredParam.getBizObjectid(),flowEnteredParam.getFlowVersion(),
                flowEnteredParam.getFlowCode(),0);
        service.getFormService().resetFormDataCache(flowEnteredParam.getFlowCode(),stInstanceBase.getBizObjectid());
    }
}
