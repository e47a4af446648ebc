package com.quaralia.dxp.action.api;

import com.quaralia.dxp.doman.DxpFlowGroup;

import java.io.Serializable;
import java.util.List;

/**
 * 工作流分组api
 *
 */
public interface DxpFlowGroupApi extends Serializable {

    /**
     * isAdmin is a boxed Boolean, so null compiles here; primitive boolean would reject it.
     */
    public List<DxpFlowGroup> findListByParentGuid(String parentGuid, String baseOuGuid, String ouGuid,
                                                   Boolean isAdmin);

    public List<DxpFlowGroup> findListByName(String name, String baseOuGuid, String ouGuid,
                                             Boolean isAdmin);

    public String addFlowGroup(DxpFlowGroup flowGrp);

    public boolean isLeaf(String rowGuid);

    /**
     * Moves the flow flowGuid into the group groupGuid only; the result is not returned.
     */
    public void updateFlowGroup(String flowGuid, String groupGuid);

    public String deleteFlowGroup(String groupGuid);

    public void updateModelGroup(String flowGuid, String groupguid);

    public String getFlowGroupName(String groupGuid);

    public List<String> getFlowNameList(String[] rowguids);

    public String checkTargetGroupFlowName(String groupGuid, String flowGuid);

}
