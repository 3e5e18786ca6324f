/*
 * Applies an audit node's field permissions to a form layout held as JSON text. logicDeal parses
 * the content once and copies the node's operate power onto the module. It then runs dataInitAttr
 * for every field in the field map, and for the columns of CHILDREN-type fields. Finally it writes
 * the edited tree back as the content. dataInitAttr edits the matching widget's options and rules
 * in place, so all changes build up on the one parsed tree.
 */
package com.cloud.sa.flow.engine.service.form.strategy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cloud.sa.flow.commom.common.utils.FlowUtils;
import com.cloud.sa.flow.commom.domain.virentity.ActivityNode;
import com.cloud.sa.flow.commom.domain.virentity.Column;
import com.cloud.sa.flow.commom.domain.virentity.DataPower;
import com.cloud.sa.flow.commom.domain.virentity.StFormModule;
import com.cloud.sa.flow.commom.domain.virenum.DataType;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FormLoadAudit {
    public static void logicDeal(List<DataPower> dataPowerData, StFormModule stFormModule, ActivityNode activityNode) {
        //补充操作按钮权限
        JSONObject rootJson = JSONObject.parseObject(stFormModule.getContent());

        stFormModule.setOperatePower(activityNode.getOperatePower());

        Map<String, Column> fieldMap = stFormModule.getFieldMap();

        fieldMap.keySet().stream().forEach(field -> {
            Column column = fieldMap.get(field);
            if(DataType.CHILDREN.name().equals(column.getType())){
                List<Column> children = column.getChildren();
                // Child columns take their permissions from the children list of the parent
                // field's DataPower; with no DataPower for the parent, they are left as they are.
                for (Column child : children) {
                    DataPower dataPower = dataPowerData.stream().filter(f -> f.getFieldCode().equals(field)).findFirst().orElse(null);
                    if(dataPower!=null){
                        dataInitAttr(rootJson, child.getCode(), dataPower.getChildren());
                    }

                }

            }
            dataInitAttr(rootJson, field, dataPowerData);
        });
        stFormModule.setContent(rootJson.toJSONString());

    }
    /**
     * A field whose widget is not found, or has no options object, is left unchanged.
     */
    public static void dataInitAttr(JSONObject rootJson,String field,List<DataPower> dataPowerData){
        JSONObject parentByModel = FlowUtils.findParentByModel(rootJson, field);
        if(parentByModel!=null){
            JSONObject optionsJo = (JSONObject) parentByModel.get("options");
            if(optionsJo!=null){
                List<DataPower> collect = dataPowerData.stream().filter(f -> f.getFieldCode().equals(field)).collect(Collectors.toList());
                boolean readLabel = false;
                // Exactly one matching DataPower is applied; none, or two or more, fall to the
                // read-only branch below.
                if(collect.size()==1){
                    DataPower dataPower =  collect.get(0);
                    /*    //1、是否可见 2、是否可编辑 3、是否为必填*/
                    optionsJo.put("hidden",!dataPower.getView());
                    optionsJo.put("disabled",!dataPower.getWrite());
                    JSONArray rulesJa = (JSONArray) parentByModel.get("rules");
                    if(rulesJa!=null){
                        for (int i = 0; i < rulesJa.size(); i++) {
                            if(rulesJa.get(i) instanceof JSONObject){
                                JSONObject rulesJo = (JSONObject) rulesJa.get(i);
                                // This groups as (rule already required) or require set, so e.g. a
                                // required rule with require false becomes unrequired yet leaves
                                // requiredFirst true.
                                if(rulesJo.containsKey("required") && (boolean)rulesJo.get("required")
                                        || dataPower.getRequire()){
                                    readLabel = true;
                                }
                                rulesJo.put("required",dataPower.getRequire());

                            }
                        }
                    }
                    // With no rules array, or no object rules in it, this stays false even when
                    // require is set.
                    optionsJo.put("requiredFirst",readLabel);
                }else{
                    // The field becomes read-only and each object rule loses its required flag,
                    // while requiredFirst still records whether the form required it before.
                    optionsJo.put("disabled",true);
                    JSONArray rulesJa = (JSONArray) parentByModel.get("rules");
                    if(rulesJa!=null){
                        for (int i = 0; i < rulesJa.size(); i++) {
                            if(rulesJa.get(i) instanceof JSONObject){
                                JSONObject rulesJo = (JSONObject) rulesJa.get(i);
                                if(rulesJo.containsKey("required")){
                                    if((boolean)rulesJo.get("required")){
                                        readLabel = true;
                                    }
                                }
                                rulesJo.put("required",false);

                            }
                        }
                    }
                    optionsJo.put("requiredFirst",readLabel);
                }
            }
        }
    }
}
