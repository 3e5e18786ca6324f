/*
 * Applies a circulate node's field permissions to a form's JSON layout. The node's operate power
 * is copied onto the module. Every field widget found in the content is made read-only, and its
 * required rules are cleared. Visibility follows the field's DataPower view flag only when exactly
 * one entry matches; otherwise hidden stays as the form had it. The edited tree is serialized back
 * into the content.
 */
package com.cloud.sa.flow.engine.service.form.strategy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cloud.sa.flow.commom.common.utils.FlowUtils;
import com.cloud.sa.flow.commom.domain.virentity.ActivityNode;
import com.cloud.sa.flow.commom.domain.virentity.Column;
import com.cloud.sa.flow.commom.domain.virentity.DataPower;
import com.cloud.sa.flow.commom.domain.virentity.StFormModule;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FormLoadCirculate {
    public static void logicDeal(List<DataPower> dataPowerData, StFormModule stFormModule, ActivityNode activityNode) {
        //补充操作按钮权限
        JSONObject rootJson = JSONObject.parseObject(stFormModule.getContent());

        stFormModule.setOperatePower(activityNode.getOperatePower());

        Map<String, Column> fieldMap = stFormModule.getFieldMap();

        fieldMap.keySet().stream().forEach(field -> {
            JSONObject parentByModel = FlowUtils.findParentByModel(rootJson, field);
            if(parentByModel!=null){
                JSONObject optionsJo = (JSONObject) parentByModel.get("options");
                if(optionsJo!=null){
                    List<DataPower> collect = dataPowerData.stream().filter(f -> f.getFieldCode().equals(field)).collect(Collectors.toList());
                    boolean readLabel = false;
                    if(collect.size()==1){
                        DataPower dataPower =  collect.get(0);
                        /*    //1、是否可见 2、是否可编辑 3、是否为必填*/
                        optionsJo.put("hidden",!dataPower.getView());
                    }
                    //抄送只显示不可编辑
                    optionsJo.put("disabled",true);
                    JSONArray rulesJa = (JSONArray) parentByModel.get("rules");
                    if(rulesJa!=null){
                        for (int i = 0; i < rulesJa.size(); i++) {
                            if(rulesJa.get(i) instanceof JSONObject){
                                JSONObject rulesJo = (JSONObject) rulesJa.get(i);
                                // Only rules that already hold a required key are changed; other
                                // rule objects keep their keys.
                                if(rulesJo.containsKey("required")){
                                    rulesJo.put("required", false);
                                }
                            }
                        }
                    }
                    // readLabel is never set here, so requiredFirst is written as false for every
                    // widget with options, unlike the audit strategy.
                    optionsJo.put("requiredFirst",readLabel);
                }
            }

        });
        stFormModule.setContent(rootJson.toJSONString());
    }
}
