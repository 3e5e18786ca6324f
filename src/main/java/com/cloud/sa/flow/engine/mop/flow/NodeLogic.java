/*
 * Static helpers used while walking a flow graph stored as JSON cells. They read a cell's id,
 * type, edge ends and title, pull {field} and [code] tokens out of condition text, and evaluate a
 * finished condition on one shared Nashorn engine. Three holds (flow, submit, view) make other
 * threads wait on the same key. While the current thread holds an instance, logicDeal raises that
 * instance's step count and stepOff lowers it. The expected order is an init call, then logicDeal
 * and stepOff per step, then the matching clear call, which drops the count.
 */
package com.cloud.sa.flow.engine.mop.flow;

import com.alibaba.fastjson.JSONObject;
import com.cloud.sa.flow.commom.domain.entity.StInstance;
import com.cloud.sa.flow.commom.domain.virentity.ActivityNode;
import com.cloud.sa.flow.engine.core.INodeStrategy;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import javax.script.ScriptEngine;
import javax.script.ScriptException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 流程模板单元读取、条件计算、按键互斥与死循环保护
 */
public class NodeLogic {

    /**
     * 一次操作中已开始而尚未建成的步骤数超过此值时视为模板死循环（与 futureMaybeInThis 的界限一致）
     */
    private static final int MAX_STEPS = 180;

    /**
     * Matches a brace pair with no nested braces; in "{a}>1 && {b}" the first match is "a".
     */
    private static final Pattern BRACE = Pattern.compile("\\{([^{}]*)}");

    private static final Pattern SQUARE_BRACE = Pattern.compile("\\[([^\\[\\]]*)]");

    /**
     * One engine serves the whole JVM, so evaluateExpression is synchronized, and globals assigned
     * by one condition stay visible to later ones.
     */
    private static final ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();

    /**
     * Separate holds let a flow, a submit and a view hold on the same id without blocking one
     * another; holding any one of them enables step counting.
     */
    private static final Hold flowHold = new Hold();
    private static final Hold submitHold = new Hold();
    private static final Hold viewHold = new Hold();

    /**
     * 持有中的键 → 本次操作开始而未建成的步骤数
     */
    private static final Map<String, Integer> stepCount = new HashMap<>();

    public static String getID(JSONObject cell) {
        return cell.getString("id");
    }

    public static String getNodeType(JSONObject cell) {
        return getData(cell).getString("nodeType");
    }

    public static JSONObject getData(JSONObject cell) {
        return cell.getJSONObject("data");
    }

    /**
     * Only edge cells carry source and target objects; on a node cell getJSONObject returns null
     * and this throws a NullPointerException.
     */
    public static String getSourceCellId(JSONObject cell) {
        return cell.getJSONObject("source").getString("cell");
    }

    public static String getTargetCellId(JSONObject cell) {
        return cell.getJSONObject("target").getString("cell");
    }

    public static String getTitleText(JSONObject cell) {
        JSONObject attrs = cell.getJSONObject("attrs");
        // Each level of attrs.title.textWrap is checked, so a cell without a title yields null
        // instead of throwing.
        if (attrs == null || attrs.getJSONObject("title") == null || attrs.getJSONObject("title").getJSONObject("textWrap") == null) {
            return null;
        }
        return attrs.getJSONObject("title").getJSONObject("textWrap").getString("text");
    }

    /**
     * "{field}" → "field"，没有时返回空串
     */
    public static String extractBrace(String str) {
        Matcher matcher = BRACE.matcher(str);
        // Only the first match counts; "{a}{b}" gives "a".
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * "[code]" → "code"，没有时返回空串
     */
    public static String extractSquareBrace(String str) {
        Matcher matcher = SQUARE_BRACE.matcher(str);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * 条件中每个 {name} 的变量名
     */
    public static Map<String, Object> extractVariableNames(String condition) {
        // The LinkedHashMap keeps first-appearance order and collapses repeats, and every value
        // starts as null; "{a}+{b}>{a}" gives the keys a and b.
        Map<String, Object> names = new LinkedHashMap<>();
        Matcher matcher = BRACE.matcher(condition);
        while (matcher.find()) {
            names.put(matcher.group(1), null);
        }
        return names;
    }

    /**
     * 按 JavaScript 表达式计算条件的真假
     */
    public static synchronized Boolean evaluateExpression(String condition) {
        try {
            Object result = engine.eval(condition);
            // A non-boolean result is false only when it is null or its text is "false"; a result
            // of 0 or "" counts as true.
            return result instanceof Boolean ? (Boolean) result : Boolean.valueOf(result != null && !"false".equals(result.toString()));
        } catch (ScriptException e) {
            throw new RuntimeException("线条件无法计算：" + condition, e);
        }
    }

    public static void initFlowData(String id) {
        flowHold.hold(id);
    }

    public static void clearFlowData(String id) {
        flowHold.release(id);
    }

    public static void initSubmitFlowData(String instanceId) {
        submitHold.hold(instanceId);
    }

    public static void clearSubmitFlowData(String instanceId) {
        submitHold.release(instanceId);
    }

    public static void initViewFlowData(String instanceId) {
        viewHold.hold(instanceId);
    }

    public static void clearViewFlowData(String instanceId) {
        viewHold.release(instanceId);
    }

    /**
     * 一个步骤建成
     */
    public static void stepOff(String instanceId) {
        synchronized (stepCount) {
            // A key with no count, because it was never held or was already released, is left
            // alone; the count is not floored at zero.
            if (stepCount.containsKey(instanceId)) {
                stepCount.put(instanceId, stepCount.get(instanceId) - 1);
            }
        }
    }

    /**
     * 一个步骤开始处理；持有实例时，开始而未建成的步骤超过界限即认定模板死循环并终止本次操作
     */
    public static void logicDeal(INodeStrategy nodeStrategy, List<String> participants, StInstance instance, ActivityNode activityNode,
                                 Integer stepId, AtomicInteger stepState, boolean adjust) {
        String instanceId = instance.getObjectid();
        // A thread holding none of the three keys skips counting, so work done without a hold has
        // no loop limit.
        if (!flowHold.heldByMe(instanceId) && !submitHold.heldByMe(instanceId) && !viewHold.heldByMe(instanceId)) {
            return;
        }
        // logicDeal checks heldByMe before it takes this lock, while releaseNow takes it inside
        // the Hold monitor; the two locks are therefore never nested in the opposite order.
        synchronized (stepCount) {
            int count = stepCount.getOrDefault(instanceId, 0) + 1;
            stepCount.put(instanceId, count);
            // With no stepOff in between, 180 started steps pass and the 181st throws; the count
            // is removed first, so a retry under the same hold starts again from zero.
            if (count > MAX_STEPS) {
                stepCount.remove(instanceId);
                throw new RuntimeException("流程在节点【" + activityNode.getName() + "】处超过" + MAX_STEPS + "步，可能存在死循环");
            }
        }
    }

    /**
     * 每类按键的持有：其他线程持有同一键时等待，放开时清掉该键的步骤计数；
     * 事务中放开的持有在事务完成后才放开，等待的线程由此读到已提交的数据
     */
    private static class Hold {

        /**
         * Maps each key to its owning thread. The hold is reentrant but not counted, so one
         * release frees it however many times it was taken.
         */
        private final Map<String, Thread> owners = new HashMap<>();

        synchronized void hold(String key) {
            // All waiters share this monitor and wake on any release, so each one rechecks its own
            // key in a loop.
            while (owners.containsKey(key) && owners.get(key) != Thread.currentThread()) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the call fails without taking the hold.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                }
            }
            owners.put(key, Thread.currentThread());
        }

        void release(String key) {
            // Inside a Spring transaction with synchronization active, the release waits for
            // afterCompletion, which runs after both commit and rollback, on the thread completing
            // the transaction, so the owner check in releaseNow still matches.
            if (TransactionSynchronizationManager.isSynchronizationActive()) {
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                    @Override
                    public void afterCompletion(int status) {
                        releaseNow(key);
                    }
                });
            } else {
                releaseNow(key);
            }
        }

        synchronized void releaseNow(String key) {
            // A release by a thread that is not the owner does nothing; the owner's release also
            // clears the step count, so the next holder starts at zero.
            if (owners.get(key) == Thread.currentThread()) {
                owners.remove(key);
                synchronized (stepCount) {
                    stepCount.remove(key);
                }
                notifyAll();
            }
        }

        synchronized boolean heldByMe(String key) {
            return owners.get(key) == Thread.currentThread();
        }
    }
}
