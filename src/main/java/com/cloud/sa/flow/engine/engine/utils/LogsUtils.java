/*
 * Writes and reads per-instance operation logs. addLogs stamps a row with the current time and
 * with the calling user's code, IP and OS taken from StUserInfo, then ties the row to a task item
 * or to a bare instance id. getUserLogs reads an instance's rows oldest first and fills in each
 * row's display name from the organize service.
 */
package com.cloud.sa.flow.engine.engine.utils;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.cloud.sa.flow.commom.common.system.StUserInfo;
import com.cloud.sa.flow.commom.domain.entity.StLogs;
import com.cloud.sa.flow.commom.domain.entity.StTaskitem;
import com.cloud.sa.flow.commom.domain.mapper.StLogsMapper;
import com.cloud.sa.flow.commom.domain.virentity.StUser;
import com.cloud.sa.flow.commom.service.StOrganizeService;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LogsUtils {
    @Autowired
    StLogsMapper logsMapper;
    @Autowired
    StOrganizeService organizeService;

    public void addLogs(String instanceId, StTaskitem taskitem, String type) {
        StLogs logs = new StLogs();
        logs.setCreateTime(LocalDateTime.now());
        logs.setType(type);
        logs.setUserCode(StUserInfo.getUserCode());
        logs.setIp(StUserInfo.getUserIp());
        logs.setPlatform(StUserInfo.getUserOs());
        // A task item wins over instanceId, and the task item's own instance id is stored. With
        // both null, the row is saved with no instance, task or task name.
        if (taskitem != null) {
            logs.setInstanceId(taskitem.getInstanceid());
            logs.setTaskId(taskitem.getObjectid());
            logs.setTaskName(taskitem.getActivityName());
        } else if (instanceId != null) {
            logs.setInstanceId(instanceId);
        }
        logsMapper.insert(logs);
    }

    public List<StLogs> getUserLogs(String instanceId) {
        LambdaQueryWrapper<StLogs> wrapper = Wrappers.lambdaQuery();
        wrapper.eq(StLogs::getInstanceId, instanceId);
        wrapper.orderByAsc(StLogs::getCreateTime);
        List<StLogs> stLogs = logsMapper.selectList(wrapper);
        // Each row costs one organize lookup. The name is built as name(dept), so user name U1 in
        // dept D1 gives U1(D1).
        stLogs.forEach(log -> {
            StUser user = organizeService.GetUserByCode(log.getUserCode());
            log.setUserName(String.join("", user.getUserName(), "(", user.getUserDept(), ")"));
        });
        return stLogs;
    }
}
