/*
 * Reads users, departments and posts through their mappers, serving user lookups by code from a
 * Redis hash. The hash is built from the whole user table the first time its key is missing, and
 * both manager lookups resolve the manager's code through the same hash, so they share that cache.
 * Department and post lookups and the user-code lists go to the database on every call.
 */
package com.cloud.sa.flow.commom.service;

import com.cloud.sa.flow.commom.common.redis.StRedisCache;
import com.cloud.sa.flow.commom.domain.common.RedisKeys;
import com.cloud.sa.flow.commom.domain.mapper.StDeptMapper;
import com.cloud.sa.flow.commom.domain.mapper.StPostMapper;
import com.cloud.sa.flow.commom.domain.mapper.StUserMapper;
import com.cloud.sa.flow.commom.domain.virentity.StDept;
import com.cloud.sa.flow.commom.domain.virentity.StPost;
import com.cloud.sa.flow.commom.domain.virentity.StUser;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 组织机构：用户、部门、岗位（st_user、st_dept、st_post、st_user_post）
 */
@Service
public class StOrganizeService {
    @Autowired
    StRedisCache redisCache;
    @Autowired
    StUserMapper userMapper;
    @Autowired
    StDeptMapper deptMapper;
    @Autowired
    StPostMapper postMapper;

    public List<StDept> getAllDept() {
        return deptMapper.getAllDept();
    }

    public List<StPost> getAllPost() {
        return postMapper.getAllPost();
    }

    public List<StUser> getAllUser() {
        return userMapper.getAllUser();
    }

    /**
     * 用户（从 Redis 哈希取，哈希不存在时从表中整体加载）
     */
    public StUser GetUserByCode(String userCode) {
        // One key for all users: a single hash holds every user, each under a field named by
        // userCode.
        String key = RedisKeys.getUserByCode();
        // Only an absent key triggers a load; while the key exists the hash is not refreshed from
        // st_user.
        if (!redisCache.hasKey(key)) {
            Map<String, Object> users = new HashMap<>();
            for (StUser user : userMapper.getAllUser()) {
                // Two users with the same userCode would leave only the later one in the hash.
                users.put(user.getUserCode(), user);
            }
            redisCache.setCacheMap(key, users);
        }
        return redisCache.getCacheMapValue(key, userCode);
    }

    public StDept GetDeptByCode(String deptCode) {
        return deptMapper.getDeptByCode(deptCode);
    }

    public StDept getDeptByDeptCode(String deptCode) {
        return deptMapper.getDeptByCode(deptCode);
    }

    public StPost GetPostByCode(String postCode) {
        return postMapper.getPostByCode(postCode);
    }

    /**
     * 部门负责人
     */
    public StUser getDeptManagerByDeptCode(String deptCode) {
        String managerCode = deptMapper.getManagerByDeptCode(deptCode);
        // A department without a manager code returns null without touching the cache.
        return managerCode == null ? null : GetUserByCode(managerCode);
    }

    /**
     * 用户所在部门的负责人
     */
    public StUser getDeptManagerByUserCode(String userCode) {
        String managerCode = deptMapper.getManagerByUserCode(userCode);
        return managerCode == null ? null : GetUserByCode(managerCode);
    }

    /**
     * 部门（本部门）的用户编码
     */
    public List<String> getUsersByDep(String deptCode) {
        return userMapper.getUserCodesByDept(deptCode);
    }

    /**
     * 岗位上的用户编码
     */
    public List<String> getUsersByPost(String postCode) {
        return userMapper.getUserCodesByPost(postCode);
    }
}
