/*
 * Resolves workflow participant expressions into user codes, builds instance sequence numbers and
 * instance names, evaluates branch conditions against cached form data, and renders participant
 * expressions as readable labels. analyzeParticipants passes a node's expressions to
 * analyzeParticipantExpressions, which splits them on ';', sends IF(cond,then,else) parts through
 * checkLineCondition and recurses into the chosen branch. Every other part goes to
 * organizationalStaff, which dispatches on a leading '$', '{' or '[' to helpers that all append
 * codes to one shared list. GetSequenceNo reads and advances the stored counter while holding a
 * per-flow-code monitor from the locks map. getParticipantName and getUUName share
 * singleParticipantName to turn codes into names without resolving any users.
 */
package com.cloud.sa.flow.engine.engine.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cloud.sa.flow.commom.common.redis.StRedisCache;
import com.cloud.sa.flow.commom.common.system.StUserInfo;
import com.cloud.sa.flow.commom.common.utils.StConvert;
import com.cloud.sa.flow.commom.common.utils.StString;
import com.cloud.sa.flow.commom.domain.common.RedisKeys;
import com.cloud.sa.flow.commom.domain.entity.StAddParticipant;
import com.cloud.sa.flow.commom.domain.entity.StFlowMenu;
import com.cloud.sa.flow.commom.domain.entity.StInstance;
import com.cloud.sa.flow.commom.domain.entity.StInstanceBase;
import com.cloud.sa.flow.commom.domain.entity.setting.StSequence;
import com.cloud.sa.flow.commom.domain.virentity.ActivityNode;
import com.cloud.sa.flow.commom.domain.virentity.FlowEnteredParam;
import com.cloud.sa.flow.commom.domain.virentity.StDept;
import com.cloud.sa.flow.commom.domain.virentity.StInstanceEvent;
import com.cloud.sa.flow.commom.domain.virentity.StPost;
import com.cloud.sa.flow.commom.domain.virentity.StUser;
import com.cloud.sa.flow.commom.service.StOrganizeService;
import com.cloud.sa.flow.commom.service.genSql.SqlGeneratorService;
import com.cloud.sa.flow.commom.service.setting.StSettingService;
import com.cloud.sa.flow.engine.engine.coreface.CoreBpmFlowAnalysisInterface;
import com.cloud.sa.flow.engine.mop.flow.NodeLogic;
import com.cloud.sa.flow.engine.service.form.StFormService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Spring singleton component, so the locks map and all injected services are shared by every
 * caller of this class.
 */
@Component
public class EngineUtils {
    /**
     * Used only by checkLineCondition, to read single form field values from the hash stored under
     * RedisKeys.getMainFormData.
     */
    @Autowired
    private  StRedisCache redisCache;
    @Autowired
    StFormService formService;
    @Autowired
    StOrganizeService organizeService;
    @Autowired
    StSettingService settingService;
    @Autowired
    SqlGeneratorService sqlGenerator;
    /**
     * One monitor object per flow code, created on first use by computeIfAbsent so that concurrent
     * callers with the same code get the same object; no code in this class ever removes an entry.
     */
    private final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<>();
    /**
     * Lets dealMethod fetch the bean instance on which a reflectively named method is invoked.
     */
    @Autowired
    private ApplicationContext context;
    /**
     * Builds the StInstanceEvent argument handed to methods called through $GetByMethod.
     */
    @Autowired
    private CoreBpmFlowAnalysisInterface coreBpmFlowAnalysisInterface;
    /**
     * 获取实例单号
     * @return
     * @param flowCode
     */
    public  String GetSequenceNo(String flowCode, StFlowMenu flowMenu){
        // Read outside the lock; it supplies the starting code, the date pattern and the
        // zero-padded code length.
        StSequence globalSequenceSetting = settingService.getGlobalSequenceSetting();
          Object lock = locks.computeIfAbsent(flowCode, key -> new Object());
        // Calls for the same flowCode read and advance the counter one at a time; different flow
        // codes use different monitors and do not wait for each other.
        synchronized (lock) {
                Integer curSequenceCode = settingService.getCurSequenceCode(flowCode);
                // With no stored counter yet, this call uses codeBegin and inserts the row already
                // holding codeBegin+1, so the next call reads that value; otherwise the value read
                // is used and the stored counter is incremented. Example: codeBegin 1 gives 1 now
                // and 2 on the next call.
                if (curSequenceCode == null) {
                    curSequenceCode = globalSequenceSetting.getCodeBegin();
                    settingService.getSqlValue(sqlGenerator.getIstSequenceSql(flowCode, StConvert.toStr(curSequenceCode + 1)));
                } else {
                    settingService.getSqlValue(sqlGenerator.getIncrementalSequenceSql(flowCode));
                }

            // 获取当前日期
            LocalDate currentDate = LocalDate.now();
            // 定义日期格式
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(globalSequenceSetting.getDataFormat());
            // 格式化日期
            String formattedDate = currentDate.format(formatter);
            // Pads by prepending 23 zeros and keeping the last codeLength characters. Example:
            // counter 42 with codeLength 4 gives "0042" after the formatted date. A counter with
            // more digits than codeLength loses its leading digits, and a codeLength above 23 plus
            // the digit count makes substring throw.
            String incrementalCode = "00000000000000000000000" + StConvert.toStr(curSequenceCode);
            String sequenceNo = formattedDate+incrementalCode.substring(incrementalCode.length()-globalSequenceSetting.getCodeLength());
            // The optional menu prefix goes in front of the date, not between date and code.
            if (!StString.isEmpty(flowMenu.getFlowNamePrefix())){
                sequenceNo = flowMenu.getFlowNamePrefix()+sequenceNo;
            }
            return sequenceNo;
        }
    }

    /**
     * 获取实例名称
     * @param instance
     * @param flowMenu
     * @return
     */
    public  String GetSequenceName(StInstance instance,StFlowMenu flowMenu, FlowEnteredParam flowEnteredParam){
        // Starts empty so the cleanup below runs on the same variable in both branches.
        String flowFormName = "";
        // With no name template the name is flowName-sequenceNo-userName, taken from the current
        // user in StUserInfo.
        if (StString.isEmpty(flowMenu.getFlowNameSetting())){
            flowFormName = flowMenu.getFlowName()+"-"+instance.getSequenceNo()+"-"+ StUserInfo.getUserName();
        }else {
            try {
                flowFormName = flowMenu.getFlowNameSetting();
                // Fixed placeholders are replaced first; [SySOriginator] uses the current user's
                // name from StUserInfo, not instance.getOriginator().
                flowFormName = flowFormName.replace("[SySSequence]", instance.getSequenceNo()).replace("[SySOriginator]", StUserInfo.getUserName());
                List<String> fields = new ArrayList<>();
                // Collects field names by splitting on '{' and keeping the text before '}'.
                // Example: "A{x}-{y}" splits into "A", "x}-", "y}", giving fields A, x and y; "A"
                // matches no "{A}" in the name, so its replace has no effect. A template with no
                // '{' yields one piece and no fields.
                String[] split = flowFormName.split("\\{");
                if (split.length > 1) {
                    for (String s : split) {
                        String[] split1 = s.split("\\}");
                        if (split1.length > 0) {
                            fields.add(split1[0]);
                        }
                    }
                }
                for (String field : fields) {
                    JSONObject formTableData = null;
                    // Form data comes from the entered table data when a parameter object is
                    // given, otherwise from the stored main form; it is loaded again on every pass
                    // of the loop.
                    if (flowEnteredParam ==null) {
                        formTableData = formService.getMainFormTableData(instance.getFlowCode(), instance.getBizObjectid());
                    }else {
                        formTableData = JSONObject.parseObject(flowEnteredParam.getTableData());
                    }
                    String content = formTableData.getString(field);
                    // Empty values are skipped here and removed with their braces further down.
                    // Non-empty values are mapped by prefix: post_ to a post name, dept_ to a
                    // department name, group_ left as is, anything else looked up as a user code;
                    // when a lookup returns null the raw value stays.
                    if (!StString.isEmpty(content)) {
                        if (content.startsWith("post_")) {
                            StPost stPost = organizeService.GetPostByCode(content);
                            if (stPost != null) {
                                content = stPost.getPostName();
                            }
                        } else if (content.startsWith("dept_")) {
                            StDept stDept = organizeService.GetDeptByCode(content);
                            if (stDept != null) {
                                content = stDept.getDeptName();
                            }
                        } else if (!content.startsWith("group_")) {
                            StUser stUser = organizeService.GetUserByCode(content);
                            if (stUser != null) {
                                content = stUser.getUserName();
                            }
                        }
                        flowFormName = flowFormName.replace("{"+field+"}", content);
                    }
                }
            }catch (Exception e){
                // Any failure while filling the template falls back to the default name, and the
                // exception is recorded against the instance.
                flowFormName = flowMenu.getFlowName()+"-"+instance.getSequenceNo()+"-"+ StUserInfo.getUserName();
                settingService.FlowCommonExceptionRecord(e, instance.getObjectid(), "流程名称赋值");
            }
        }
        // Removes every placeholder left unfilled, then collapses the dashes that empty parts
        // leave behind. Each pass turns a run of n dashes into ceil(n/2), so five passes reduce
        // runs of up to 32 to one; for example "a---b" becomes "a--b", then "a-b".
        flowFormName = flowFormName.replaceAll("\\{.*?\\}", "");
        flowFormName = flowFormName.replaceAll("--","-");
        flowFormName = flowFormName.replaceAll("--","-");
        flowFormName = flowFormName.replaceAll("--","-");
        flowFormName = flowFormName.replaceAll("--","-");
        flowFormName = flowFormName.replaceAll("--","-");
        // Only one leading dash is removed, for example when the template starts with an empty
        // placeholder.
        if (flowFormName.startsWith("-")){
            flowFormName = flowFormName.substring(1);
        }
        return flowFormName;
    }

    /**
     * Only the first list element is read, and it may hold many expressions separated by ';'.
     * Returns an empty list for null or empty input; the result has duplicates removed.
     */
    public List<String> analyzeParticipantExpressions(StInstance instance, List<String> participantsListString){
        List<String> participants = new ArrayList<>();
        if (participantsListString==null || participantsListString.size()==0){
            return participants;
        }
        String participantsStr = participantsListString.get(0);

        String[] participantsList = StString.split(participantsStr, ";");
        for (String p : participantsList) {
            // Whitespace is stripped so that forms such as "IF( a, b, c )" and "$DeptManager(
            // [dept_1] )" match the prefix checks below.
            p = p.replaceAll("\\s+","");
            if (p.startsWith("IF(") && p.length()>3){
                // Drops "IF(" and the final character, then needs exactly three comma-separated
                // parts; any other count skips the part with nothing added. Branches write '|'
                // where a list would use ';', and it is turned back so the recursive call can
                // split them. Example: "IF({amt}>100,[u1]|[u2],[u3])" with a true condition
                // resolves "[u1];[u2]".
                String[] split = p.substring(3,p.length()-1).split(",");
                if (split.length==3) {
                    List<String> branch = new ArrayList<>();
                    if (checkLineCondition(instance, split[0])) {
                        branch.add(split[1].replace("|", ";"));
                    } else {
                        branch.add(split[2].replace("|", ";"));
                    }
                    participants.addAll(analyzeParticipantExpressions(instance,branch));
                }
            }else {
                try {
                    // A failure while resolving one part is recorded and the loop goes on to the
                    // next part, so the other parts still contribute.
                    organizationalStaff(p, instance, participants);
                } catch (Exception e) {
                    settingService.FlowCommonExceptionRecord(e, instance.getObjectid(), "参与人解析");
                }
            }

        }

        // distinct keeps the first occurrence of each code and its order.
        participants = participants.stream().distinct().collect(Collectors.toList());
        return participants;
    }

    /**
     * Codes resolved from the node's expressions come first, then codes added manually for this
     * instance and node code.
     */
    public List<String> analyzeParticipants(StInstance instance, ActivityNode activityNode){
        List<String> participantsListString = activityNode.getParticipants();
        List<String> participants = analyzeParticipantExpressions(instance, participantsListString);
        List<StAddParticipant> appendParticipants = formService.getAddParticipantByInstanceIdAndTaskCode(instance.getObjectid(), activityNode.getCode());
        // Added codes are appended after deduplication, so the returned list can contain a code
        // twice.
        for (StAddParticipant appendParticipant : appendParticipants) {
            participants.add(appendParticipant.getUserCode());
        }

        return participants;
    }


    /**
     * 比如这种情况 用户为表单字段
     *
     * @param p
     * @param instance
     * @param participants
     * @param getUserFunction
     */
    private void dealFormField(String p, StInstance instance, List<String> participants, Function<String, StUser> getUserFunction) {
        // Reads the form field named inside the braces and maps each code through getUserFunction,
        // which is either a user lookup or a department-manager lookup; null results add nothing.
        // A value such as ["u1","u2"] has its brackets and quotes stripped and is split on ','
        // into u1 and u2; any other value is treated as a single code.
        String userField = NodeLogic.extractBrace(p);
        if (!StString.isEmpty(userField)) {
            JSONObject formTableData = formService.getMainFormTableData(instance.getFlowCode(), instance.getBizObjectid());
            String userCode = StString.toString(formTableData.getString(userField));
            List<String> users = new ArrayList<>();
            // All three characters must be present, so an unquoted value such as [u1] is passed on
            // unchanged as one code.
            if (userCode.startsWith("[") && userCode.contains("]") && userCode.contains("\"")){
                userCode = userCode.replace("[","").replace("]","").replace("\"","");
                String[] split = userCode.split(",");
                for (String s : split) {
                    users.add(s);
                }
            }else {
                users.add(userCode);
            }
            for (String user : users) {
                StUser u = getUserFunction.apply(user);
                if (u!=null) {
                    participants.add(u.getUserCode());
                }
            }

        }
    }


    /**
     * 比如这种情况 [dept_000001]先提取 在查找用户
     *
     * @param p
     * @param instance
     * @param participants
     * @param getUserFunction
     */
    private void deal$Org(String p, StInstance instance, List<String> participants, Function<String, StUser> getUserFunction) {
        // p is the argument already taken from inside $Func(...). [SySOriginator] applies the
        // function to the originator; [SySOriginatorManager] first looks up the originator's
        // department manager and then applies the function to that manager's code; anything else
        // has its square brackets removed and is passed through directly.
        StUser userDeptManager = null;
        if ("[SySOriginator]".equals(p)) {
            userDeptManager = getUserFunction.apply(instance.getOriginator());
        } else if ("[SySOriginatorManager]".equals(p)) {
            userDeptManager = organizeService.getDeptManagerByUserCode(instance.getOriginator());
            if (userDeptManager != null) {
                userDeptManager = getUserFunction.apply(userDeptManager.getUserCode());
            }
        } else {
            if (p.startsWith("[")) {
                p = NodeLogic.extractSquareBrace(p);
            }
            userDeptManager = getUserFunction.apply(p);
        }
        if (userDeptManager != null) {
            participants.add(userDeptManager.getUserCode());
        }
    }





    /**
     * Cuts off "$Func(" and the last character by length. Example: "$DeptManager([dept_1])" gives
     * "[dept_1]". The part is expected to end with ')'.
     */
    private String get$Content(String $Func, String p) {
        return p.substring($Func.length()+1, p.length()-1);
    }



    /**
     * Leaves a plain "package.Class.method" name by removing the prefix, spaces, quotes and
     * parentheses. Example: "$GetByMethod('a.b.C.m')" gives "a.b.C.m".
     */
    private String get$Method(String p) {
        return p.replace("$GetByMethod","").replace(" ","").replace("'","").replace("\"","").replace("(","").replace(")","");
    }
    private void dealMethod(String fullMethodName, StInstance instance, List<String> participants) {

        // Splits at the last dot into class name and method name; a name without any dot makes
        // substring throw.
        int lastDot = fullMethodName.lastIndexOf('.');
        String className = fullMethodName.substring(0, lastDot);
        String methodName = fullMethodName.substring(lastDot + 1);
        Class<?> clazz = null;
        try {
            clazz = Class.forName(className);
            String[] names = context.getBeanDefinitionNames();
            // 打印所有Bean的名称
            System.out.println(Arrays.toString(names));
            // The bean is looked up by class, so the class must be registered in the Spring
            // context. The method must be public, take a single StInstanceEvent and return a list
            // of user codes.
            Object bean = context.getBean(clazz);
            Method method = clazz.getMethod(methodName, StInstanceEvent.class);

            List<String> result = (List<String>) method.invoke(bean, coreBpmFlowAnalysisInterface.eventParamClass(instance));

            participants.addAll(result);

        } catch (ClassNotFoundException e) {
            // Checked reflection errors are rethrown unchecked; analyzeParticipantExpressions
            // catches them and records them against the instance.
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

    }


    /**
     * Dispatches one whitespace-free expression: '$' functions, '{field}' form values, or '[...]'
     * system placeholders and organisation codes. A '$' name not listed below, or any other
     * leading character, adds nothing.
     */
    private void organizationalStaff(String p, StInstance instance, List<String> participants) {
        //判断是否是方法
        if (p.startsWith("$")){
            if (p.startsWith("$GetByMethod")){
                p = get$Method(p);
                dealMethod(p, instance, participants);
            }else if (p.startsWith("$UserDeptManager")){
                // $UserDeptManager takes user codes and adds each one's department manager; an
                // argument starting with neither '[' nor '{' is ignored.
                p = get$Content("$UserDeptManager", p);
                if (p.startsWith("[")) {
                    deal$Org(p, instance, participants, organizeService::getDeptManagerByUserCode);
                } else if (p.startsWith("{")) {
                    dealFormField(p, instance, participants, organizeService::getDeptManagerByUserCode);
                }
            }else if (p.startsWith("$DeptManager")){
                // $DeptManager takes department codes and adds each department's manager.
                p = get$Content("$DeptManager", p);
                if (p.startsWith("[")){
                    deal$Org(p, instance, participants,organizeService::getDeptManagerByDeptCode);
                }else if (p.startsWith("{")){
                    dealFormField(p, instance, participants,organizeService::getDeptManagerByDeptCode);
                }
            }else if (p.startsWith("$GetPostByCode")){
                // Splits the arguments at the first comma into an organisation and a post name
                // with quotes removed. Example: "$GetPostByCode([dept_7],'Lead')" gives org
                // "dept_7" and post name "Lead". Without a comma, substring throws and the caller
                // records the error.
                p = get$Content("$GetPostByCode", p);
                int splitIndex = p.indexOf(",");
                String org = p.substring(0,splitIndex);
                String postName = p.substring(splitIndex+1).replace("\"","").replace("'","");
                // Resolves the organisation to a code: the originator, the originator's manager
                // (the text stays unchanged when there is none), the bracket content, or a form
                // field value.
                if (org.contains("[SySOriginator]")){
                    org = instance.getOriginator();
                }else if(org.contains("[SySOriginatorManager]")){
                    StUser userDeptManager = organizeService.getDeptManagerByUserCode(instance.getOriginator());
                    if (userDeptManager != null) {
                        org = userDeptManager.getUserCode();
                    }
                }else if(org.contains("[")){
                    org = NodeLogic.extractSquareBrace(org);
                }else if(org.contains("{")){
                    JSONObject formTableData = formService.getMainFormTableData(instance.getFlowCode(), instance.getBizObjectid());
                    org = StString.toString(formTableData.getString(NodeLogic.extractBrace(org)));
                }
                // A department searches upward from itself; any other code is looked up as a user,
                // who searches upward from their own department.
                if (org.startsWith("dept_")){
                    StDept deptByDeptCode = organizeService.getDeptByDeptCode(org);
                    if (deptByDeptCode!=null){
                        findNearestPosition(deptByDeptCode.getParentIds()+"/"+deptByDeptCode.getDeptId(), postName, participants);
                    }
                }else {
                    StUser stUser = organizeService.GetUserByCode(org);
                    if (stUser!=null){
                        findNearestPosition(stUser.getParentIds()+"/"+stUser.getDeptId(), postName, participants);
                    }
                }

            }

        }else if (p.startsWith("{")){
            dealFormField(p, instance, participants, organizeService::GetUserByCode);
        }else if (p.startsWith("[")){
            if ("[SySOriginator]".equals(p)) {
                participants.add(instance.getOriginator());
            }else if("[SySOriginatorManager]".equals(p)){
                StUser userDeptManager = organizeService.getDeptManagerByUserCode(instance.getOriginator());
                if (userDeptManager!=null){
                    participants.add(userDeptManager.getUserCode());
                }
            }else {
                String organizeParam = NodeLogic.extractSquareBrace(p);
                dealParticipantUserAndPostAndDept(organizeParam, participants);
            }
        }
    }

    /**
     * Reverses the slash-separated department path so that the nearest department is tried first.
     * Example: "1/5/9" is checked as 9, 5, then 1. Users of the first matching post are added and
     * the search stops; no match adds nothing.
     */
    public void findNearestPosition(String deptIds,String postName, List<String> participants) {
        List<StPost> allPost = organizeService.getAllPost();
        String[] split = deptIds.split("/");
        List<String> itemList = Arrays.asList(split);
        Collections.reverse(itemList);
        // 从最近的部门开始逐级向上查找岗位
        for (String item : itemList) {
            // Names match by prefix, and when one department has several matching posts, the first
            // in getAllPost order wins.
            StPost post = allPost.stream().filter(p -> p.getPostDept().equals(item) && p.getPostName().startsWith(postName)).findFirst().orElse(null);
            if (post != null) {
                List<String> usersByPost = organizeService.getUsersByPost(post.getPostCode());
                participants.addAll(usersByPost);
                break;
            }
        }

    }

    /**
     * post_ adds every user holding the post, dept_ adds every user of the department, group_ is
     * ignored, and any other code is added only if the user exists. Empty input adds nothing.
     */
    public  void dealParticipantUserAndPostAndDept(String organizeParam, List<String> participants){
        if (!StString.isEmpty(organizeParam)) {
            if (organizeParam.startsWith("post_")) {
                List<String> usersByPost = organizeService.getUsersByPost(organizeParam);
                if (usersByPost != null && usersByPost.size() > 0) {
                    participants.addAll(usersByPost);
                }
            } else if (organizeParam.startsWith("dept_")) {
                List<String> usersByDep = organizeService.getUsersByDep(organizeParam);
                if (usersByDep != null && usersByDep.size() > 0) {
                    participants.addAll(usersByDep);
                }
            } else if (!organizeParam.startsWith("group_")) {
                StUser stUser = organizeService.GetUserByCode(organizeParam);
                if (stUser != null) {
                    participants.add(organizeParam);
                }
            }
        }
    }


    public  Boolean checkLineCondition(StInstanceBase instance, String condition){
        // Whitespace is removed from the whole condition, including inside any quoted literals.
        condition = condition.replaceAll("\\s+","");
        // Must run before the reads below, which take each value from the cached form hash and not
        // from the form table.
        formService.IstFormDataCache(instance.getFlowCode(),instance.getBizObjectid());
        String formDataKey = RedisKeys.getMainFormData(instance.getBizObjectid());
        Map<String, Object> fieldMap = NodeLogic.extractVariableNames(condition);
        for (Map.Entry<String, Object> entry : fieldMap.entrySet()) {
            Object value = redisCache.getCacheMapValue(formDataKey, entry.getKey());
            // Each {field} is replaced by its value written as a JSON string, so the evaluator
            // always sees a quoted literal. Example: with level = A, {level}=='A' becomes
            // "A"=='A'.
            condition = condition.replace("{"+entry.getKey()+"}", JSON.toJSONString(StString.toString(value)));
        }
        return NodeLogic.evaluateExpression(condition);
    }

    /**
     * Builds a display string in the same expression grammar, with codes replaced by names;
     * nothing is resolved against form data or conditions. Parts that fail are printed and
     * skipped, and results are joined with ';'. Example: "[post_3];{f}" gives the post's bracketed
     * name followed by ";{f}".
     */
    public  String getParticipantName(String participantsStr){
        String[] participantsList = StString.split(participantsStr, ";");
        List<String> participants = new ArrayList<>();
        for (String p : participantsList) {
             try {
                p = p.replaceAll("\\s+","");
                if (p.startsWith("IF(") && p.length()>3){
                    String[] split = p.substring(3,p.length()-1).split(",");
                    if (split.length==3) {
                        // The condition is kept as written, and only the branch entries are
                        // renamed.
                        String ifStr = "IF(" + split[0] + ",";
                        List<String> thenNames = new ArrayList<>();
                        String[] split1 = split[1].split("\\|");
                        for (String q : split1) {
                            String s =singleParticipantName(q);
                            // Entries that resolve to null are dropped, so a branch can render
                            // empty, as in "IF(c,,[x])".
                            if (s != null) {
                                thenNames.add(s);
                            }
                        }
                        ifStr = ifStr + String.join("|", thenNames)+",";

                        List<String> elseNames = new ArrayList<>();
                        String[] split2 = split[2].split("\\|");
                        for (String q : split2) {
                            String s =singleParticipantName(q);
                            if (s != null) {
                                elseNames.add(s);
                            }
                        }
                        ifStr = ifStr + String.join("|", elseNames)+")";
                        participants.add(ifStr);
                    } else {
                        // A malformed IF is shown with a fixed marker instead of being dropped.
                        participants.add("IF(???)");
                    }
                }else if (p.startsWith("$UserDeptManager")){
                    p = get$Content("$UserDeptManager", p);
                    String s =singleParticipantName(p);
                    if (s != null) {
                        participants.add("$UserDeptManager("+s+")");
                    }
                }else if (p.startsWith("$DeptManager")){
                    p = get$Content("$DeptManager", p);
                    String s =singleParticipantName(p);
                    if (s != null) {
                        participants.add("$DeptManager("+s+")");
                    }
                }else if (p.startsWith("$GetPostByCode")){
                    p = get$Content("$GetPostByCode", p);
                    int splitIndex = p.indexOf(",");
                    String org = p.substring(0,splitIndex);
                    // Unlike resolution, the post name keeps any quotes as written.
                    String postName = p.substring(splitIndex+1);
                    String s =singleParticipantName(org);
                    if (s != null) {
                        participants.add("$GetPostByCode("+s+","+postName+")");
                    }
                }else {
                    String s =singleParticipantName(p);
                    if (s != null) {
                        participants.add(s);
                    }
                }
            } catch (Exception e) {
                 System.out.println(e.getMessage());
            }

        }
        return String.join(";", participants);
    }

    /**
     * Form placeholders and text without brackets (such as a $GetByMethod call) are returned
     * unchanged. The two system placeholders map to fixed labels. Other bracket content is looked
     * up by prefix; group_ codes, empty content and codes that are not found return null, so
     * callers drop them.
     */
    private  String singleParticipantName(String p) {
        if (p.contains("{")){
            return p;
        }else if (p.contains("[")){
            if ("[SySOriginator]".equals(p)) {
               return "[发起人]";
            }else if ("[SySOriginatorManager]".equals(p)) {
              return "[发起人部门负责人]";
            }else {
                String organizeParam = NodeLogic.extractSquareBrace(p);
                if (!StString.isEmpty(organizeParam)){
                    if (organizeParam.startsWith("post_")){
                        StPost stPost = organizeService.GetPostByCode(organizeParam);
                        if (stPost!=null){
                            return "["+stPost.getPostName()+"]";
                        }
                    }else if (organizeParam.startsWith("dept_")){
                        StDept stDept = organizeService.GetDeptByCode(organizeParam);
                        if (stDept!=null){
                            return "["+stDept.getDeptName()+"]";
                        }
                    }else if (!organizeParam.startsWith("group_")) {
                        StUser stUser = organizeService.GetUserByCode(organizeParam);
                        if (stUser!=null) {
                            return "["+stUser.getUserName()+"]";
                        }
                    }
                }
            }
        }else {
            return p;
        }
        return null;
    }


    /**
     * Its body matches getParticipantName, so it returns the same string for the same input.
     */
    public  String getUUName(String str){
        String[] participantsList = StString.split(str, ";");
        List<String> participants = new ArrayList<>();
        for (String p : participantsList) {
            try {
                p = p.replaceAll("\\s+","");
                if (p.startsWith("IF(") && p.length()>3){
                    String[] split = p.substring(3,p.length()-1).split(",");
                    if (split.length==3) {
                        String ifStr = "IF(" + split[0] + ",";
                        List<String> thenNames = new ArrayList<>();
                        String[] split1 = split[1].split("\\|");
                        for (String q : split1) {
                            String s =singleParticipantName(q);
                            if (s != null) {
                                thenNames.add(s);
                            }
                        }
                        ifStr = ifStr + String.join("|", thenNames)+",";

                        List<String> elseNames = new ArrayList<>();
                        String[] split2 = split[2].split("\\|");
                        for (String q : split2) {
                            String s =singleParticipantName(q);
                            if (s != null) {
                                elseNames.add(s);
                            }
                        }
                        ifStr = ifStr + String.join("|", elseNames)+")";
                        participants.add(ifStr);
                    } else {
                        // As in getParticipantName, an IF without exactly three parts renders as a
                        // fixed marker.
                        participants.add("IF(???)");
                    }
                }else if (p.startsWith("$UserDeptManager")){
                    p = get$Content("$UserDeptManager", p);
                    String s =singleParticipantName(p);
                    if (s != null) {
                        participants.add("$UserDeptManager("+s+")");
                    }
                }else if (p.startsWith("$DeptManager")){
                    p = get$Content("$DeptManager", p);
                    String s =singleParticipantName(p);
                    if (s != null) {
                        participants.add("$DeptManager("+s+")");
                    }
                }else if (p.startsWith("$GetPostByCode")){
                    p = get$Content("$GetPostByCode", p);
                    int splitIndex = p.indexOf(",");
                    String org = p.substring(0,splitIndex);
                    String postName = p.substring(splitIndex+1);
                    String s =singleParticipantName(org);
                    if (s != null) {
                        participants.add("$GetPostByCode("+s+","+postName+")");
                    }
                }else {
                    String s =singleParticipantName(p);
                    if (s != null) {
                        participants.add(s);
                    }
                }
            } catch (Exception e) {
                // Errors are only printed; the part is left out and the remaining parts are still
                // rendered.
                System.out.println(e.getMessage());
            }

        }
        return String.join(";", participants);
    }

}
