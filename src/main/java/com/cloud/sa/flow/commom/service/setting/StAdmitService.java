/*
 * Decides whether a user may start, edit or open a flow by counting matching st_admit grants
 * through StAdmitMapper, and seeds a start grant for a flow. The start and edit checks share
 * hasAdmit, whose single count query is given the employee, post and department content-type codes
 * together.
 */
package com.cloud.sa.flow.commom.service.setting;

import com.cloud.sa.flow.commom.domain.mapper.StAdmitMapper;
import com.cloud.sa.flow.commom.domain.virenum.AdmitContentType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 流程权限（st_admit）：发起 init、编辑 edit
 */
@Service
public class StAdmitService {
    /**
     * These values are the admit_type stored in st_admit; an imported flow gets one row with
     * admit_type 'init'.
     */
    private static final String INIT = "init";
    private static final String EDIT = "edit";

    @Autowired
    StAdmitMapper admitMapper;

    /**
     * 发起权限
     */
    public Boolean getUserInitAdmit(String flowCode, String userCode) {
        return hasAdmit(flowCode, INIT, userCode);
    }

    /**
     * 编辑权限
     */
    public Boolean getUserEditAdmit(String flowCode, String userCode) {
        return hasAdmit(flowCode, EDIT, userCode);
    }

    /**
     * 打开权限：有编辑权限，或是实例的发起人、某个待办的参与人
     */
    public Boolean getUserOpenAdmit(String flowCode, String userCode, String instanceId) {
        // Edit permission is tried first, and the instance query runs only when it fails.
        return hasAdmit(flowCode, EDIT, userCode) || admitMapper.countInstanceUser(instanceId, userCode) > 0;
    }

    /**
     * 新导入的流程没有发起权限时，让整个组织（顶层部门）都能发起
     */
    public void istInitOneAdmit(String flowCode) {
        // The seeded row carries the DEPT content-type code, one of the codes hasAdmit passes.
        admitMapper.insertRootDeptAdmit(flowCode, INIT, AdmitContentType.DEPT.getCode());
    }

    /**
     * Any count above zero grants the right, so duplicate grants change nothing.
     */
    private boolean hasAdmit(String flowCode, String admitType, String userCode) {
        return admitMapper.countUserAdmit(flowCode, admitType, userCode, AdmitContentType.EMP.getCode(),
                AdmitContentType.POST.getCode(), AdmitContentType.DEPT.getCode()) > 0;
    }
}
