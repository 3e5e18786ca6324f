/*
 * Reads users and user codes. getAllUser adds department name, fjm and ancestor ids with the same
 * prefix subquery as StDeptMapper, using a left join so users without a department stay in the
 * result with empty parent_ids. All three queries order by sort_id and then user_code, so results
 * come back in a stable order.
 */
package com.cloud.sa.flow.commom.domain.mapper;

import com.cloud.sa.flow.commom.domain.virentity.StUser;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

import java.util.List;

@Mapper
public interface StUserMapper {

    /**
     * 用户及其部门（部门名称、fjm、上级部门id）
     */
    @Select("SELECT u.user_id, u.user_code, u.user_name, u.sort_id, u.dept_id, d.dept_name AS user_dept, d.fjm, "
            + "COALESCE((SELECT GROUP_CONCAT(a.dept_id ORDER BY LENGTH(a.fjm) SEPARATOR '/') FROM st_dept a "
            + "WHERE LENGTH(a.fjm) < LENGTH(d.fjm) AND d.fjm LIKE CONCAT(a.fjm, '%')), '') AS parent_ids "
            + "FROM st_user u LEFT JOIN st_dept d ON d.dept_id = u.dept_id ORDER BY u.sort_id, u.user_code")
    List<StUser> getAllUser();

    /**
     * 部门（本部门，不含下级部门）的用户编码
     */
    @Select("SELECT u.user_code FROM st_user u JOIN st_dept d ON d.dept_id = u.dept_id "
            + "WHERE d.dept_code = #{deptCode} ORDER BY u.sort_id, u.user_code")
    List<String> getUserCodesByDept(String deptCode);

    /**
     * 岗位上的用户编码
     */
    @Select("SELECT u.user_code FROM st_user_post up JOIN st_user u ON u.user_code = up.user_code "
            + "WHERE up.post_code = #{postCode} ORDER BY u.sort_id, u.user_code")
    List<String> getUserCodesByPost(String postCode);
}
