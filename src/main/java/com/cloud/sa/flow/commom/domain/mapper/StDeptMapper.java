/*
 * Reads departments whose hierarchy is encoded in the fjm path, where an ancestor's fjm is a
 * prefix of each descendant's. SELECT_DEPT derives parent_ids from that prefix rule, shortest path
 * first: a department with fjm "001002003" and ancestors with fjm "001" (id 5) and "001002" (id 9)
 * gets "5/9". A top-level department gets ''. The manager lookups read dept_manager directly.
 */
package com.cloud.sa.flow.commom.domain.mapper;

import com.cloud.sa.flow.commom.domain.virentity.StDept;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

import java.util.List;

@Mapper
public interface StDeptMapper {

    /**
     * 部门及其上级部门id（按 fjm 从顶层到直接上级，"/" 分隔）
     */
    String SELECT_DEPT = "SELECT d.dept_id, d.dept_code, d.dept_name, d.fjm, d.sort, "
            + "COALESCE((SELECT GROUP_CONCAT(a.dept_id ORDER BY LENGTH(a.fjm) SEPARATOR '/') FROM st_dept a "
            + "WHERE LENGTH(a.fjm) < LENGTH(d.fjm) AND d.fjm LIKE CONCAT(a.fjm, '%')), '') AS parent_ids "
            + "FROM st_dept d";

    /**
     * 上级在前（构造部门树时父节点须先出现）
     */
    @Select(SELECT_DEPT + " ORDER BY d.fjm")
    List<StDept> getAllDept();

    /**
     * Returns null when no department has the code.
     */
    @Select(SELECT_DEPT + " WHERE d.dept_code = #{deptCode}")
    StDept getDeptByCode(String deptCode);

    /**
     * 部门负责人用户编码
     */
    @Select("SELECT dept_manager FROM st_dept WHERE dept_code = #{deptCode}")
    String getManagerByDeptCode(String deptCode);

    /**
     * 用户所在部门的负责人用户编码
     */
    @Select("SELECT d.dept_manager FROM st_user u JOIN st_dept d ON d.dept_id = u.dept_id WHERE u.user_code = #{userCode}")
    String getManagerByUserCode(String userCode);
}
