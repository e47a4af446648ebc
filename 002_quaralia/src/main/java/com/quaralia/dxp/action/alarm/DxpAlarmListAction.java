/*
 * Lists flows with one count column per alarm type and offers a flat tree of nodes. pageLoad sets
 * a default filter only when none was bound, and copies the user's OU guids, which the grid and
 * tree queries use for scoping. Each grid page loads flows with that filter, loads the alarm
 * counts for the same filter once, and merges each flow with its counts in getFlowRecord. The tree
 * shows one root with every node as a leaf under it, and a search reduces that set by name.
 */
package com.quaralia.dxp.action.alarm;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.base.TreeNode;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.TreeModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.di.util.StringUtil;
import com.quaralia.dxp.action.alarm.api.DxpAlarmApi;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.node.api.DxpNodeApi;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpNode;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 按流程统计告警数量的列表页面
 * 
 */
@RestController("dxpalarmlistaction")
@Scope("request")
public class DxpAlarmListAction extends BaseController
{
    /**
     * Created lazily; fetchData sets its row count from a count query that uses the same filter as
     * the list.
     */
    private DataGridModel<Record> model;
    @Autowired
    private DxpFlowInfoApi flowInfoApi;
    @Autowired
    private DxpAlarmApi alarmApi;
    @Autowired
    private DxpNodeApi nodeApi; 
    /**
     * Filter for flows and alarm counts; it is replaced only when null, so a bean given by
     * setDataBean is kept.
     */
    private DxpFlowInfo dataBean;
    private TreeModel treeModel;
    /**
     * Copied from the session on each pageLoad and passed to the flow queries; the node query uses
     * ouguid only.
     */
    private String ouguid;
    private String baseouguid;

    @Override
	public void pageLoad()
	{
    	if(dataBean==null) {
    		dataBean = new DxpFlowInfo();
    		dataBean.setFlowType("01");
            if(StringUtil.isBlank(dataBean.getIntegrationType())){
            	dataBean.setIntegrationType("1");
            }
    	}
        ouguid = userSession.getOuGuid();
    	baseouguid = userSession.getBaseOUGuid();
	}

    	public DataGridModel<Record> getDataGridData()
        {
            if (model == null)
            {
                model = new DataGridModel<Record>()
                {

                    @Override
                    public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    	List<Record> list = new ArrayList<>();
                    	List<DxpFlowInfo> flowList = flowInfoApi.findDxpFlowInfoList(first,pageSize, dataBean, "", "", null, null, "", ouguid, baseouguid, userSession.isAdmin(), sortField, sortOrder,"");
                        // Alarm counts are fetched once for the whole page and matched per flow in
                        // memory, rather than queried per flow.
                        List<Record>  all = alarmApi.getAlarmInfoList(dataBean);
                        for (DxpFlowInfo dxpFlowInfo : flowList) {
                        	Record record = getFlowRecord(dxpFlowInfo,all);
                        	list.add(record);
                        }
                        int count = flowInfoApi.findDxpFlowInfoCount(dataBean, "", "", null,null, "", ouguid, baseouguid, userSession.isAdmin());
                        this.setRowCount(count);
                        return list;
                    }
                };
            }
            return model;
        }
    	
    	
    	    /**
    	     * Copies the flow's guid and name, then sets a count field for each alarm type code in
    	     * that flow's records. Records {X,"03",4} and {X,"05",1} for flow X give runningalarm
    	     * 4, overcountalarm 1 and 0 elsewhere.
    	     */
    	    private Record getFlowRecord(DxpFlowInfo dxpFlowInfo,List<Record> all) {
        		Record record = new Record();
        		record.put("rowguid", dxpFlowInfo.getRowGuid());
        		record.put("flowName", dxpFlowInfo.getFlowName());
        		for(Record countRec:all) {
    				// A second record with the same flow and type code overwrites the earlier
    				// count, since put replaces it.
    				if(countRec.getStr("flowGuid").equals(dxpFlowInfo.getRowGuid())){
//    					01、02、03、04、05、06  列名结构变更告警、填报程序界面变更告警、增量告警、增量数据异常告警、增量数据记录为0告警、CDC开启告警
    					 switch (countRec.getStr("alarmtype")) {
						case "01":
							record.put("tablealarm", countRec.get("count"));
							break;
						case "02":
							record.put("edxpalarm", countRec.get("count"));
							break;
						case "03":
							record.put("runningalarm", countRec.get("count"));
							break;
						case "04":
							record.put("dataalarm", countRec.get("count"));
							break;
						case "05":
							record.put("overcountalarm", countRec.get("count"));
							break;
						case "06":
							record.put("cdcalarm", countRec.get("count"));
							break;
					default:
						break;
					}
    				}
    			}
        		
        		// Fills absent counts with 0, so every row has all six fields.
        		if(!record.containsKey("tablealarm")){
        			record.put("tablealarm", 0);
    		    }
        		if(!record.containsKey("dataalarm")){
        			record.put("dataalarm", 0);
        		}
        		if(!record.containsKey("edxpalarm")){
        			record.put("edxpalarm", 0);
        		}
        		if(!record.containsKey("runningalarm")){
        			record.put("runningalarm", 0);
        		}
        		if(!record.containsKey("overcountalarm")){
        			record.put("overcountalarm", 0);
        		}
        		if(!record.containsKey("cdcalarm")){
        			record.put("cdcalarm", 0);
        		}

    			return record;
    		}

		public void setModel(DataGridModel<Record> model) {
			this.model = model;
		}

		public DxpFlowInfo getDataBean() {
			return dataBean;
		}

		public void setDataBean(DxpFlowInfo dataBean) {
			this.dataBean = dataBean;
		}
        
		public TreeModel getTreeModel() {

            if (treeModel == null)
            {
                treeModel = new TreeModel()
                {
                    @Override
                    public List<TreeNode> fetch(TreeNode treeNode) {
                        List<TreeNode> nodeList = new ArrayList<>();
                        if (treeNode == null) {
                        	//模型根目录节点
                            treeNode = new TreeNode();
                            treeNode.setText("所有节点");
                            treeNode.setId("f9root");
                            treeNode.setExpanded(true);
                            nodeList.add(treeNode);

                            //存放第一层节点，并判读是否存在子节点
                            List<DxpNode> firstLevel = nodeApi.getNodeListByType(null, ouguid,userSession.isAdmin());

                            if (firstLevel.isEmpty()) {
                                treeNode.setLeaf(true);
                            }

                            dealTreeNode("f9root", firstLevel, nodeList);
                        }
                        else {
                            // For a non-null node, only a search returns data; expanding a node
                            // returns an empty list, since every node is already a leaf.
                            if (StringUtil.isNotBlank(treeNode.getSearchCondition())) {
                            	 List<DxpNode> searchList = new ArrayList<>();
                            	 for (DxpNode dxpNode : nodeApi.getNodeListByType(null, ouguid, userSession.isAdmin())) {
                            		 // Case-sensitive substring match on node name; nodes without
                            		 // a name are skipped, and matches are attached to the root.
                            		 if (dxpNode.getNodename() != null && dxpNode.getNodename().contains(treeNode.getSearchCondition())) {
                            			 searchList.add(dxpNode);
                            		 }
                            	 }
                                 dealTreeNode("f9root", searchList, nodeList);
                                
                            }
                        }
                        return nodeList;
                    }

                    /**
                     * 处理树节点数据，作为叶子节点挂到父节点下
                     */
                    private void dealTreeNode(String parentGuid, List<DxpNode> dxpNodeList, List<TreeNode> nodeList) {
                        // Makes each node a leaf under parentGuid, with the node's row guid as its
                        // tree id, so the tree is one level deep.
                        for (DxpNode dxpNode : dxpNodeList) {
                            TreeNode node = new TreeNode();
                            node.setText(dxpNode.getNodename());
                            node.setPid(parentGuid);
                            node.setId(dxpNode.getRowguid());
                            node.setLeaf(true);
                            nodeList.add(node);

                        }
                    }
                };
            }
            return treeModel;
        }
		public void setTreeModel(TreeModel treeModel) {
			this.treeModel = treeModel;
		}
}
