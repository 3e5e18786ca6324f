/*
 * Reads posts with their department's fjm through a left join, so a post whose department row is
 * missing still appears, with fjm null.
 */
package com.cloud.sa.flow.commom.domain.mapper;

import com.cloud.sa.flow.commom.domain.virentity.StPost;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

import java.util.List;

@Mapper
public interface StPostMapper {

    /**
     * 岗位及其所属部门的 fjm
     */
    String SELECT_POST = "SELECT p.post_code, p.post_name, p.post_dept, d.fjm FROM st_post p LEFT JOIN st_dept d ON d.dept_id = p.post_dept";

    /**
     * Sorting by fjm groups posts by their department's place in the tree, and post_code breaks
     * ties.
     */
    @Select(SELECT_POST + " ORDER BY d.fjm, p.post_code")
    List<StPost> getAllPost();

    @Select(SELECT_POST + " WHERE p.post_code = #{postCode}")
    StPost getPostByCode(String postCode);
}
