/*
 * Shared base for the action strategies that the CacheProgram aspect calls before, after and on
 * failure of an annotated flow operation. It keeps Redis in step with a flow. initTemplateFlow
 * parses a template's JSON into a line map, a node map and the begin node id.
 * initInstanceCacheData rebuilds an instance's step map and then walks forward from its latest
 * step. futureMaybeInThis reads the cached template nodes and lines, so the template must be
 * cached first or it throws. Subclasses implement the three hooks and choose which of these
 * helpers to call.
 */
package com.cloud.sa.flow.engine.engine.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cloud.sa.flow.commom.common.redis.StRedisCache;
import com.cloud.sa.flow.commom.common.utils.StSpringUtils;
import com.cloud.sa.flow.commom.common.utils.StString;
import com.cloud.sa.flow.commom.domain.common.RedisKeys;
import com.cloud.sa.flow.commom.domain.entity.StInstanceBase;
import com.cloud.sa.flow.commom.domain.entity.StStep;
import com.cloud.sa.flow.commom.domain.virentity.ActivityLine;
import com.cloud.sa.flow.commom.domain.virentity.ActivityNode;
import com.cloud.sa.flow.commom.domain.virenum.InstanceState;
import com.cloud.sa.flow.commom.domain.virenum.NodeType;
import com.cloud.sa.flow.engine.core.IActionStrategy;
import com.cloud.sa.flow.engine.core.INodeStrategy;
import com.cloud.sa.flow.engine.core.NodeStrategyDeal;
import com.cloud.sa.flow.engine.mop.flow.NodeLogic;
import com.cloud.sa.flow.engine.service.StFlowService;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public abstract class ActionStrategy implements IActionStrategy {

    /**
     * Shared Redis store that holds the template entities and per-instance step data; every helper
     * below reads or writes it.
     */
    @Autowired
    StRedisCache redisCache;

    /**
     * Source of templates, steps and line-condition checks. Subclasses declare their own service
     * field, which hides this one, but the helpers here always use this one.
     */
    @Autowired
    StFlowService service;

    /**
     * Hook run before the annotated method. args are that method's arguments as passed, so each
     * subclass casts them to the types its method takes.
     */
    @Override
    public abstract void applyBefore(Object[] args);

    @Override
    public abstract void applyAfter(Object[] args);

    @Override
    public abstract void applyThrowing(Object[] args);

    /**
     * 检查是否有流程缓存，有的话直接返回不再处理
     *
     * @param instance 实例
     */
    public void initTemplateFlow(StInstanceBase instance) {
        String flowCode = instance.getFlowCode();
        Integer flowVersion = instance.getFlowVersion();

        // Rebuilds when any one of the four cached parts (content, line map, node map, begin node)
        // is missing, so a partly cached template is reloaded in full rather than mixed.
        if (!redisCache.hasKey(RedisKeys.getFlowTempContent(flowCode, flowVersion, "initTemplateFlow:if"))
                || !redisCache.hasKey(RedisKeys.getTempLineEntity(flowCode, flowVersion, "initTemplateFlow:if"))
                || !redisCache.hasKey(RedisKeys.getTempNodeEntity(flowCode, flowVersion, "initTemplateFlow:if"))
                || !redisCache.hasKey(RedisKeys.getTempBeginNodeEntity(flowCode, flowVersion, "initTemplateFlow:if"))
        ) {
            // Drops the node map first because the parse below only adds entries and never removes
            // them; without this, nodes from an earlier parse would stay under the same key.
            redisCache.deleteObject(RedisKeys.getTempNodeEntity(flowCode, flowVersion));
            // The template content is expected to be JSON with a cells array that holds both nodes
            // and lines.
            String jsonStr = service.getStFlowTemplate(flowCode, flowVersion).getContent();
            JSONObject jo = JSON.parseObject(jsonStr);
            redisCache.set(RedisKeys.getFlowTempContent(flowCode, flowVersion, "initTemplateFlow:set"), jo);

            // 流程实体(nodes和lines)
            JSONArray cells = jo.getJSONArray("cells");
            ParseFlowTemplateAndPrefabricateIntoCache(cells, flowCode, flowVersion);
        }
    }

    /**
     * 解析节点和线然后把数据对象丢入缓存
     *
     * @param cells       cells
     * @param flowCode    flowCode
     * @param flowVersion flowVersion
     */
    public void ParseFlowTemplateAndPrefabricateIntoCache(JSONArray cells, String flowCode, Integer flowVersion) {
        // Each cell is stored in one map keyed by its id: lines go to the line map with their
        // source and target, and every other type goes to the node map.
        for (int i = 0; i < cells.size(); i++) {
            JSONObject oneJo = (JSONObject) cells.get(i);
            String id = NodeLogic.getID(oneJo);
            // Nothing is cached unless the JVM system property initData is exactly "1"; with it
            // unset, the loop runs but writes nothing.
            if (!"1".equals(System.getProperty("initData"))) {
                continue;
            }
            // 全部将节点属性纳入模板
            String nodeType = NodeLogic.getNodeType(oneJo);
            if (nodeType.equals(NodeType.LINE.getCode())) {
                ActivityLine al = new ActivityLine(flowCode, id, nodeType, NodeLogic.getData(oneJo), NodeLogic.getSourceCellId(oneJo), NodeLogic.getTargetCellId(oneJo));
                redisCache.setCacheMapValue(RedisKeys.getTempLineEntity(flowCode, flowVersion), id, al);
            } else {
                ActivityNode an = new ActivityNode(flowCode, id, nodeType, NodeLogic.getData(oneJo), NodeLogic.getTitleText(oneJo));
                redisCache.setCacheMapValue(RedisKeys.getTempNodeEntity(flowCode, flowVersion), id, an);
                // A begin node is also stored under its own key as a bare id, so the start of the
                // flow can be found without scanning the node map; if a template has several, the
                // last one parsed wins.
                if (nodeType.equals(NodeType.BEGIN.getCode())) {
                    redisCache.set(RedisKeys.getTempBeginNodeEntity(flowCode, flowVersion), id);
                }
            }
        }
    }



    /**
     * 初始化实例基础数据
     *
     * @param stInstance 实例基础数据
     */
    public void initInstanceCacheData(StInstanceBase stInstance) {
        String instanceId = stInstance.getObjectid();
        // 重置实例子数据
        removeInstanceCacheData(instanceId);
        List<StStep> stSteps = service.getStepByInstanceid(instanceId);
        for (StStep step : stSteps) {
            // Same initData gate as the template parse: without it the step map stays empty after
            // the reset above.
            if (!"1".equals(System.getProperty("initData"))) {
                continue;
            }
            // Steps are keyed by node id, so when several steps share a node, the one later in the
            // list overwrites the earlier one.
            redisCache.setCacheMapValue(RedisKeys.getInstanceStepMap(instanceId), step.getNodeid(), step);
        }
        // Cancelled or finished instances keep only the step map, and no forward walk is run for
        // them.
        if (InstanceState.CANCEL.getCode().equals(stInstance.getState())
                || InstanceState.FINISHED.getCode().equals(stInstance.getState())) {
            return;
        }
        // 查找stepid最大的
        StStep stepLast = stSteps.stream().max(Comparator.comparing(StStep::getStepid)).get();
        // 计算此节点可预施加影响的节点群，并将影响初始化
        futureMaybeInThis(stepLast.getNodeid(), stInstance, stepLast.getStepid());
    }

    /**
     * 删除仅与此次运行相关的缓存数据(并非指标记数据为删除)
     *
     * @param instanceId 实例id
     */
    public void removeInstanceCacheData(String instanceId) {
        // Clears the estimated step, estimated participants, step map and current step id of this
        // instance; the template caches are keyed by flow code and version only, so they are left
        // alone.
        redisCache.deleteObject(RedisKeys.getEstStep(instanceId));
        redisCache.deleteObject(RedisKeys.getEstParticipants(instanceId));
        redisCache.deleteObject(RedisKeys.getInstanceStepMap(instanceId));
        redisCache.deleteObject(RedisKeys.getCurStepId(instanceId));
    }

    /**
     * 计算以此点为已经走过(或正在走的)点,会出现的所以后续节点，并且按会在此时转换成数据缓存
     *
     * @param nodeId   当前节点id
     * @param instance 实例
     * @param estStep  当前的估算步数，超过180时视为可能死循环而停止
     */
    public void futureMaybeInThis(String nodeId, StInstanceBase instance, Integer estStep) {
        // With estStep at 181 or more nothing is cached; the limit is checked once on entry, not
        // for each line.
        if (estStep > 180) {
            System.out.println("futureMaybeInThis可能出现死循环");
            return;
        }
        ActivityNode curNode = redisCache.getCacheMapValue(RedisKeys.getTempNodeEntity(instance.getFlowCode(), instance.getFlowVersion(), "模拟", "curNode")
                , nodeId);
        // An unknown node id fails hard, which is why the template must be cached before an
        // instance is walked.
        if (curNode == null) {
            throw new RuntimeException("流程版本【" + instance.getFlowVersion() + "】不存在nodeId：" + nodeId);
        }
        // 取出个数和目标id
        List<String> targets = curNode.getCellTargets();
        // 从spring中获取对应节点的处理策略
        Map<String, INodeStrategy> strategyMap = StSpringUtils.getBean(NodeStrategyDeal.class).getStrategyMap();
        // estStep is one counter for the whole loop, so each passing line raises it for the lines
        // after it. Entering with 5 and two passing lines caches the first target with 6 and the
        // second with 7, while a failing line in between adds nothing.
        for (String lineId : targets) {
            // 取出线
            ActivityLine al = redisCache.getCacheMapValue(RedisKeys.getTempLineEntity(instance.getFlowCode(), instance.getFlowVersion(), "模拟", "al")
                    , lineId);
            // 条件为空时直接通过，否则检验分支条件
            if (StString.isEmpty(al.getCondition())) {
                estStep++;
                String targetNodeId = al.getTargetId();
                ActivityNode an = redisCache.getCacheMapValue(RedisKeys.getTempNodeEntity(instance.getFlowCode(), instance.getFlowVersion(), "模拟", "an")
                        , targetNodeId);
                // Node types with no registered strategy are skipped without error; strategy.cache
                // receives the raised estStep.
                INodeStrategy strategy = strategyMap.get(an.getNodeType());
                if (strategy != null) {
                    strategy.cache(an, instance, estStep);
                }
            } else {
                // A conditional line passes only when the engine tools judge its condition true
                // for this instance; otherwise its target is neither counted nor cached.
                if (service.getEngineTools().checkLineCondition(instance, al.getCondition())) {
                    estStep++;
                    String targetNodeId = al.getTargetId();
                    ActivityNode an = redisCache.getCacheMapValue(RedisKeys.getTempNodeEntity(instance.getFlowCode(), instance.getFlowVersion(), "模拟", "an")
                            , targetNodeId);
                    INodeStrategy strategy = strategyMap.get(an.getNodeType());
                    if (strategy != null) {
                        strategy.cache(an, instance, estStep);
                    }
                } else {
                    // 分支选择不满足，跳过此次遍历
                    continue;
                }
            }
        }
    }
}
