/*
 * Makes every field of a form read-only. Each field of the module's field map is looked up in the
 * parsed content, and its widget's options get disabled set to true. The result replaces the
 * content. Only the disabled flag is touched, so hidden and required settings stay as stored.
 */
package com.cloud.sa.flow.engine.service.form.strategy;

import com.alibaba.fastjson.JSONObject;
import com.cloud.sa.flow.commom.common.utils.FlowUtils;
import com.cloud.sa.flow.commom.domain.virentity.Column;
import com.cloud.sa.flow.commom.domain.virentity.StFormModule;

import java.util.Map;

public class FormLoadView {
    public static void logicDeal(StFormModule stFormModule) {
        //补充操作按钮权限
        JSONObject rootJson = JSONObject.parseObject(stFormModule.getContent());


        Map<String, Column> fieldMap = stFormModule.getFieldMap();

        fieldMap.keySet().stream().forEach(field -> {
            // A field with no matching widget in the layout is skipped.
            JSONObject parentByModel = FlowUtils.findParentByModel(rootJson, field);
            if(parentByModel!=null){
                JSONObject optionsJo = (JSONObject) parentByModel.get("options");
                // Fields that have no "options" object are left untouched.
                if(optionsJo!=null){
                    optionsJo.put("disabled",true);
                }
            }

        });
        stFormModule.setContent(rootJson.toJSONString());

    }
}
