/*
 * Thin wrapper over StFlowMenuMapper for flow menu rows: looks a row up by flow code, inserts one,
 * and finds the largest child fjm segment under a parent.
 */
package com.cloud.sa.flow.commom.service;

import com.cloud.sa.flow.commom.domain.entity.StFlowMenu;
import com.cloud.sa.flow.commom.domain.mapper.StFlowMenuMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 流程菜单（分类与流程）
 */
@Service
public class StMenuService
{
    @Autowired
    StFlowMenuMapper flowMenuMapper;

    /**
     * 父级 fjm 下、fjm 长度为 fjmLength 的子级末段最大值，没有子级时为 0
     *
     * @param fjmLength 子级 fjm 长度
     * @param parentFjm 父级 fjm（根为 ""）
     * @return
     */
    public int getMaxFjm(int fjmLength, String parentFjm)
    {
        // The mapper yields null when no child of that length exists, so a category with no
        // children gives 0.
        Integer maxFjm = flowMenuMapper.getMaxFjm(fjmLength, parentFjm);
        return maxFjm == null ? 0 : maxFjm;
    }

    public StFlowMenu getStFlowMenuByFlowCode(String flowCode)
    {
        return flowMenuMapper.getStFlowMenuByFlowCode(flowCode);
    }

    public void istStFlowMenu(StFlowMenu stFlowMenu)
    {
        flowMenuMapper.istStFlowMenu(stFlowMenu);
    }
}
