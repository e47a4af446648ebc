package com.quaralia.dxp.action.api;

import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.doman.DxpFlowRelate;

import java.util.Date;
import java.util.List;

public interface DxpFlowRelateApi {
    /**
     * 保存工作流的关联关系
     *
     * @param flowGuid  工作流flowGuid
     * @param relateFlow 关联关系行对象 key值：relateFlowGuid
     * @param relateTime
     * @return String json字符串形式的返回结果  ajax.resultCode 0：失败，1:成功
     */
    String saveRelateFlow(String flowGuid, List<Record> relateFlow, Date relateTime);

    List<DxpFlowRelate> getDxpRelate(String flowGuid);

    /**
     * Returns full records for one flow; getRelateParents returns guid strings only.
     */
    List<Record> getRelateFlow(String flowGuid);

    List<String> getRelateParents(String flowGuid);

    /**
     * Removes one relation, identified by both the flow guid and the related flow guid.
     */
    void deleteRelate(String flowGuid,String relateGuid);
}
