/*
 * Permission queries over st_admit, where each row grants one permission type of a flow to a user,
 * a post or a department, identified by content type and content code. The content-type values are
 * passed in as parameters, so callers must supply the same values that were stored.
 */
package com.cloud.sa.flow.commom.domain.mapper;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * In countUserAdmit, a department grant also covers its sub-departments, because the user's
 * department fjm is matched with LIKE against the granted department's fjm followed by %; for
 * example, a grant at fjm 001 matches a user in 001002. countInstanceUser adds two counts, so 0
 * means the user is neither originator nor participant. insertRootDeptAdmit writes a row only when
 * the flow has none of that type, picking the department with the shortest fjm and then the
 * smallest; otherwise it returns 0.
 */
@Mapper
public interface StAdmitMapper {

    /**
     * 流程某项权限中指向该用户、其岗位、其部门或上级部门的行数
     */
    @Select("SELECT COUNT(*) FROM st_admit a WHERE a.flow_code = #{flowCode} AND a.admit_type = #{admitType} AND ("
            + "(a.content_type = #{empType} AND a.content_code = #{userCode}) "
            + "OR (a.content_type = #{postType} AND a.content_code IN "
            + "(SELECT up.post_code FROM st_user_post up WHERE up.user_code = #{userCode})) "
            + "OR (a.content_type = #{deptType} AND EXISTS (SELECT 1 FROM st_user u "
            + "JOIN st_dept ud ON ud.dept_id = u.dept_id JOIN st_dept ad ON ud.fjm LIKE CONCAT(ad.fjm, '%') "
            + "WHERE u.user_code = #{userCode} AND ad.dept_code = a.content_code)))")
    int countUserAdmit(@Param("flowCode") String flowCode, @Param("admitType") String admitType, @Param("userCode") String userCode,
                       @Param("empType") String empType, @Param("postType") String postType, @Param("deptType") String deptType);

    /**
     * 用户是实例发起人或实例中某个待办的参与人的次数
     */
    @Select("SELECT (SELECT COUNT(*) FROM st_instance WHERE objectid = #{instanceId} AND originator = #{userCode}) "
            + "+ (SELECT COUNT(*) FROM st_taskitem WHERE instanceid = #{instanceId} AND participant = #{userCode})")
    int countInstanceUser(@Param("instanceId") String instanceId, @Param("userCode") String userCode);

    /**
     * 流程没有该项权限时，授予顶层部门（fjm 最短的部门）
     */
    @Insert("INSERT INTO st_admit (flow_code, admit_type, content_type, content_code) "
            + "SELECT #{flowCode}, #{admitType}, #{deptType}, d.dept_code FROM st_dept d "
            + "WHERE NOT EXISTS (SELECT 1 FROM st_admit a WHERE a.flow_code = #{flowCode} AND a.admit_type = #{admitType}) "
            + "ORDER BY LENGTH(d.fjm), d.fjm LIMIT 1")
    int insertRootDeptAdmit(@Param("flowCode") String flowCode, @Param("admitType") String admitType, @Param("deptType") String deptType);
}
