/*
 * Backs a page that shows how many flows this server has, and a paged grid of those flows that can
 * be filtered by name. The server GUID is read from the serverguid entry of keys/node.properties
 * under the lib path, both in pageLoad and on every grid fetch, and the flow API is then queried
 * by that GUID. Without a name filter the grid uses the API's own paging and total. With a filter,
 * all flows are loaded, matched by substring and paged in memory. Each fetch also overwrites
 * flowCount with the row count it reports.
 */
package com.quaralia.dxp.action;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.util.DxpFileUtil;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpflowmenuaction")
@Scope("request")
public class DxpFlowMenuAction extends BaseController
{
    @Autowired
    private DxpFlowInfoApi flowInfoApi;
    
    /**
     * Substring filter from the page; when it is non-blank, fetchData loads every flow and pages
     * the matches in memory.
     */
    private String flowName;
    
    /**
     * pageLoad sets this to the server's total, and each grid fetch then overwrites it with the
     * filtered or unfiltered row count.
     */
    private long flowCount;
    
    /**
     * Shared by pageLoad and the grid's fetchData, which both re-read it from the properties file;
     * it stays null while every read fails.
     */
    private String serverGuid;
    
    private DataGridModel<DxpFlowInfo> model;
    
    @Override
    public void pageLoad() {
        // Stays empty unless reading the properties file threw; only then is the fail callback
        // below sent.
        String msg = "";
        try {
            // 获取服务器GUID
            String nodePath = ClassPathUtil.getLibPath() + "keys/node.properties";
            serverGuid = DxpFileUtil.getPropContent(nodePath, "serverguid");
        }
        catch (Exception e) {
            e.printStackTrace();
            msg = e.getMessage();
        }
        // 获取服务器的流程数量
        if (StringUtil.isBlank(serverGuid)) {
            // Without a GUID, no flows can be counted for this server, so the API is not called.
            flowCount = 0;
        }
        else {
            flowCount = flowInfoApi.totalFlowByServerguid(serverGuid);
            
        }
        if (StringUtil.isNotBlank(msg)) {
            // Only the word fail reaches the page, not the exception message.
            addCallbackParam("msg", "fail");
        }
    }

    public DataGridModel<DxpFlowInfo> getDataGridData() {
        // Built once per instance, so repeated getter calls return the same model.
        if (model == null) {
            model = new DataGridModel<DxpFlowInfo>() {

                @Override
                public List<DxpFlowInfo> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    
                    try {
                        // 获取服务器GUID
                        String nodePath = ClassPathUtil.getLibPath() + "keys/node.properties";
                        // If this read fails, the value left by pageLoad or an earlier fetch stays
                        // in use.
                        serverGuid = DxpFileUtil.getPropContent(nodePath, "serverguid");
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                    List<DxpFlowInfo> list = null;
                    // 获取服务器的流程列表
                    long total = StringUtil.isBlank(serverGuid) ? 0 : flowInfoApi.totalFlowByServerguid(serverGuid);
                    // Example: with flowName set and a total of 40, rows 0 to 40 are loaded so the
                    // filter sees every flow; without a filter, only rows first to first+pageSize
                    // are fetched.
                    List<DxpFlowInfo> dxpFlowInfolist = StringUtil.isNotBlank(flowName)
                            ? flowInfoApi.findFlowInfoListByServerguid(0, (int) total, serverGuid)
                            : flowInfoApi.findFlowInfoListByServerguid(first, pageSize, serverGuid);
                    if (StringUtil.isBlank(serverGuid) || dxpFlowInfolist == null || dxpFlowInfolist.isEmpty()) {
                        list = new ArrayList<>();
                    }
                    else {
                        if (StringUtil.isNotBlank(flowName)) {
                            list = new ArrayList<>();
                            for (DxpFlowInfo flowInfo : dxpFlowInfolist) {
                                DxpFlowInfo info = null;
                                // Case-sensitive substring match; each matching row is copied into
                                // a new object that carries only flowname and operateDate.
                                if (flowInfo.getFlowName().contains(flowName)) {
                                    info = new DxpFlowInfo();
                                    info.put("flowname", flowInfo.getFlowName());
                                    info.put("operateDate", flowInfo.getOperateDate());
                                    list.add(info);
                                }
                            }
                        }
                        else {
                            list = dxpFlowInfolist;
                        }
                    }
                    // With a filter, count is the number of matches; without one, it is the API
                    // total.
                    int count = StringUtil.isNotBlank(flowName) ? list.size() : (int) total;
                    if (StringUtil.isNotBlank(flowName)) {
                        // Both bounds are clamped to count, so a page past the end comes back
                        // empty. Example: 12 matches, first 10, pageSize 10 gives the sublist
                        // 10..12, which holds two rows. The copy keeps the returned page separate
                        // from the full match list.
                        list = new ArrayList<>(list.subList(Math.min(first, count), Math.min(first + pageSize, count)));
                    }
                    // Keeps the count shown on the page equal to the grid's row count.
                    flowCount = count;
                    
                    this.setRowCount(count);
                    return list;
                }
            };
        }
        return model;
    }

    public String getFlowName() {
        return flowName;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public long getFlowCount() {
        return flowCount;
    }

    public void setFlowCount(long flowCount) {
        this.flowCount = flowCount;
    }

}
