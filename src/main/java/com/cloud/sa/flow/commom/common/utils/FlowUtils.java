/*
 * Depth-first search of a fastjson form template tree for the first object whose "model" field
 * equals a given value. The public method tests one object and passes each of its values to
 * findIn, which recurses through nested objects and arrays.
 */
package com.cloud.sa.flow.commom.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 流程表单工具
 */
public class FlowUtils {

    /**
     * 字典储存标志：本次运行内前端已储存的字典可直接沿用，服务重启后失效
     */
    public static String dicStoredFlag = StString.getUUID();

    /**
     * 在表单模板中查找绑定到 model 的控件，找不到返回 null
     */
    public static JSONObject findParentByModel(JSONObject formRoot, String model) {
        // A null branch ends that path of the search.
        if (formRoot == null) {
            return null;
        }
        // The matching control object itself is returned. A null model never matches, so the whole
        // tree is walked and the result is null.
        if (model != null && model.equals(formRoot.getString("model"))) {
            return formRoot;
        }
        // Children are visited in the JSONObject's key order, so when several controls share a
        // model, the first one in that order wins.
        for (Object value : formRoot.values()) {
            JSONObject found = findIn(value, model);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * An object is searched as a subtree and an array item by item; any other value, such as a
     * string or number, yields null.
     */
    private static JSONObject findIn(Object value, String model) {
        if (value instanceof JSONObject) {
            return findParentByModel((JSONObject) value, model);
        }
        if (value instanceof JSONArray) {
            for (Object item : (JSONArray) value) {
                JSONObject found = findIn(item, model);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
