/*
 * Base for the per-node-type strategies that colour a flow diagram node and build the instance's
 * view list in Redis. Subclasses supply cacheColor, cacheStep and cache. cacheNodeTemplateValue is
 * the shared colouring routine that most cacheColor implementations delegate to. It reads the node
 * definition from the template cache for the instance's flow code and version. It also reads the
 * estimated step and participants that a subclass's cache stored under the instance id, so cache
 * must have run for a node before that node can show as future. The colour goes into joData under
 * steped, merged by setColorRule.
 */
package com.cloud.sa.flow.engine.engine.workflow;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cloud.sa.flow.commom.common.redis.StRedisCache;
import com.cloud.sa.flow.commom.domain.common.RedisKeys;
import com.cloud.sa.flow.commom.domain.entity.StInstance;
import com.cloud.sa.flow.commom.domain.entity.StInstanceBase;
import com.cloud.sa.flow.commom.domain.entity.StStep;
import com.cloud.sa.flow.commom.domain.virentity.ActivityNode;
import com.cloud.sa.flow.commom.domain.virentity.StUser;
import com.cloud.sa.flow.commom.domain.virentity.ViewList;
import com.cloud.sa.flow.commom.domain.virentity.ViewListParticipant;
import com.cloud.sa.flow.commom.domain.virenum.NodeColorType;
import com.cloud.sa.flow.commom.domain.virenum.NodeType;
import com.cloud.sa.flow.commom.domain.virenum.StepApproval;
import com.cloud.sa.flow.engine.core.INodeStrategy;
import com.cloud.sa.flow.engine.service.StFlowService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 流程节点策略
 */
@Component
public abstract class NodeStrategy implements INodeStrategy {
    @Autowired
    StRedisCache rd;
    @Autowired
    StFlowService service;

    /**
     * 节点缓存着色
     */
    @Override
    public abstract void cacheColor(JSONObject joData, StStep step, StInstance stInstance, String nodeId);

    /**
     * 节点推进处理
     */
    @Override
    public abstract void cacheStep(List<String> participants, StInstance instance, ActivityNode activityNode, Integer stepIdNum, AtomicInteger stepState, boolean adjust);

    /**
     * 节点缓存（所有步骤包含未来可能走到的）
     */
    @Override
    public abstract void cache(ActivityNode an, StInstanceBase instance, Integer estStep);

    @Override
    public void cacheNodeTemplateValue(JSONObject joData, StStep step, StInstance stInstance, String nodeId, boolean isHaveParticipant) {
        // The node must exist in the template cache for this flow code and version. Its type
        // decides both the write-node branch and the final write for audit nodes.
        ActivityNode node = rd.getCacheMapValue(RedisKeys.getTempNodeEntity(stInstance.getFlowCode(), stInstance.getFlowVersion()), nodeId);
        String viewListKey = RedisKeys.getViewList(stInstance.getObjectid());
        ViewList viewList = new ViewList();
        // A step that has run colours the node by its state. Only a write node also gets a view
        // list entry here, which shows the originator as the single participant at step 1.
        if (step != null) {
            setColorRule(joData, step.getState());
            if (NodeType.WRITE.getCode().equals(node.getNodeType())) {
                viewList.setNodeName("填写");
                // 缓存视图列表（节点步骤隐藏，直接显示参与人填写）缓存填写节点（主流程用）
                StUser stUser = rd.getCacheMapValue(RedisKeys.getUserByCode(), stInstance.getOriginator());
                ViewListParticipant viewListParticipant = new ViewListParticipant();
                viewListParticipant.setParticipant(stUser);
                // An approval of PASS marks the originator's entry finished. Any other value,
                // including null, leaves it unfinished.
                viewListParticipant.setFinish(StepApproval.PASS.getCode().equals(step.getApproval()));
                viewList.setParticipants(Collections.singletonList(viewListParticipant));
                viewList.setSystemTime(System.nanoTime());
                viewList.setStep(1);
                viewList.setFinish(true);
                rd.setCacheList(viewListKey, Collections.singletonList(viewList));
            }
        }
        // A stored estimated step marks the node as future. setColorRule keeps an earlier CURRENT
        // or EXCEPTION colour instead of this one.
        String stepId = rd.getCacheMapValue(RedisKeys.getEstStep(stInstance.getObjectid()), nodeId);
        if (stepId != null) {
            setColorRule(joData, NodeColorType.FUTURE.getCode());
            // 缓存视图列表（未来将要处理的任务）缓存审批节点（主流程用）
            List<ViewListParticipant> viewListParticipants = new ArrayList<>();
            if (viewList != null) {
                // The same entry is reused and overwritten. A write node that also has an
                // estimated step therefore ends up with the node name, the estimated step and an
                // unfinished state.
                viewList.setNodeName(node.getName());
                viewList.setSystemTime(System.nanoTime());
                // cache stores the estimated step as text, so "3" becomes step 3.
                viewList.setStep(Integer.parseInt(stepId));
                viewList.setTaskCode(node.getCode());
                viewList.setFinish(false);
                // The list is attached before it is filled, so participants added below appear in
                // the entry.
                viewList.setParticipants(viewListParticipants);
            }
            if (isHaveParticipant) {
                // 仅对存在参与人的节点缓存参与人
                List<String> participants = rd.getCacheMapValue(RedisKeys.getEstParticipants(stInstance.getObjectid()), nodeId);
                if (participants != null) {
                    JSONArray jaParticipantName = new JSONArray();
                    // The array goes into joData first and is filled afterwards, so joData holds
                    // every name added in the loop.
                    joData.put("escParticipant", jaParticipantName);
                    for (String participantId : participants) {
                        StUser stUser = rd.getCacheMapValue(RedisKeys.getUserByCode(), participantId);
                        jaParticipantName.add(stUser.getUserName());

                        ViewListParticipant viewListParticipant = new ViewListParticipant();
                        viewListParticipant.setParticipant(stUser);
                        viewListParticipant.setFinish(false);
                        viewListParticipants.add(viewListParticipant);
                    }
                }
            }
        }
        // Only audit nodes write the entry here, whichever of the branches above ran. Write nodes
        // were written earlier, and other node types get no view list entry from this method.
        if (NodeType.AUDIT.getCode().equals(node.getNodeType())) {
            rd.setCacheList(viewListKey, Collections.singletonList(viewList));
        }
    }

    /**
     * 设置着色规则（已为当前或异常着色时不覆盖，异常着色总是覆盖）
     */
    private void setColorRule(JSONObject joData, Integer state) {
        Object o = joData.get("steped");
        if (o == null) {
            joData.put("steped", state);
        } else if (NodeColorType.EXCEPTION.getCode().equals(state)) {
            joData.put("steped", state);
        } else {
            // The stored value is cast to Integer, so steped must only ever hold Integer codes.
            // Example: if steped is CURRENT and a FINISH state arrives, CURRENT stays; an
            // EXCEPTION state would replace it.
            Integer curState = (Integer) o;
            if (!NodeColorType.CURRENT.getCode().equals(curState) && !NodeColorType.EXCEPTION.getCode().equals(curState)) {
                joData.put("steped", state);
            }
        }
    }
}
