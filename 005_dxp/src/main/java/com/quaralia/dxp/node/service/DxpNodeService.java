/*
 * Queries and maintains node rows in dxp_node, together with their servers in dxp_node_detail,
 * their department grants in dxp_node_right and their linked flows in dxp_flow_info. Methods build
 * SQL with ? placeholders and a parallel parameter list. Each optional filter is appended only
 * when its argument is non-blank, so placeholder order always matches list order. The department
 * filter is one EXISTS clause that admits a node granted either to the given ouguid or to 'ALL',
 * and it is skipped for admins. getRightNodeListForSdk adds to each node a status derived from its
 * servers.
 */
package com.quaralia.dxp.node.service;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.doman.DxpNode;
import com.quaralia.dxp.doman.DxpNodeDetail;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行节点列表 Service服务类
 *
 */
public class DxpNodeService
{
    /**
     * Set once by a constructor; every query in the class goes through it.
     */
    private ICommonDao dao;

    public DxpNodeService() {
        dao = CommonDao.getInstance();
    }

    public DxpNodeService(String dataSourceName) {
        dao = CommonDao.getInstance(dataSourceName);
    }

    public DxpNodeService(DataSourceConfig dataSource) {
        dao = CommonDao.getInstance(dataSource);
    }

    public DxpNodeService(ICommonDao dao) {
        this.dao = dao;
    }

    public ICommonDao getDao() {
        return dao;
    }

    public void close() {
        dao.close();
    }

    /**
     * 根据节点主键获取到节点信息
     *
     * @param nodeguid
     *            节点唯一标识
     * @return 节点信息
     */
    public DxpNode getNodeByGuid(String nodeguid) {
        // Looks the node up by primary key, the rowguid that deleteNodeByGuid and the grant
        // subqueries also use.
        return dao.find(DxpNode.class, nodeguid);
    }

    /**
     * 删除节点信息
     *
     * @param nodeguid
     */
    public void deleteNodeByGuid(String nodeguid) {
        // Removes only the node row. Its servers and grants live in other tables and need
        // deleteNodeDetailByNodeguid and DxpNodeRightService.deleteRightByNodeguid.
        String sql = "delete from dxp_node where rowguid=?";
        dao.execute(sql, nodeguid);
    }

    /**
     * 删除节点的服务器明细信息
     *
     * @param nodeguid
     */
    public void deleteNodeDetailByNodeguid(String nodeguid) {
        String sql = "delete from dxp_node_detail where nodeguid=?";
        dao.execute(sql, nodeguid);
    }

    /**
     * 获取构件服务器数
     *
     * @param nodeguid
     * @return
     */
    public int getNodeServerNum(String nodeguid) {
        String sql = "select count(*) from dxp_node_detail where nodeguid=?";
        return dao.queryInt(sql, nodeguid);
    }

    /**
     * 获取构件服务器异常数
     *
     * @param nodeguid
     * @return
     */
    public int getNodeServerErrorNum(String nodeguid) {
        // Status 0 counts as an error here. A node with 3 servers, one of them at status 0, gives
        // 1 from this method and 3 from getNodeServerNum.
        String sql = "select count(*) from dxp_node_detail where nodeguid=? and status=0";
        return dao.queryInt(sql, nodeguid);
    }

    /**
     * 节点关联的业务数
     *
     * @param nodeguid
     * @return
     */
    public int getNodeTaskNum(String nodeguid) {
        // The IS NULL branch is needed because in SQL a NULL publishstatus compared with != is
        // unknown, which would drop flows that were never given a status. Only flows with status
        // -2 are left out.
        String sql = "select count(*) from dxp_flow_info where nodeguid=? and  (publishstatus is NULL or publishstatus!=?)";
        return dao.queryInt(sql, nodeguid, -2);
    }

    /**
     * 获取节点列表数据
     *
     * @param nodeName
     * @return
     */
    public List<DxpNode> getNodeList(String nodeName) {
        String sql = "select * from dxp_node where 1=1";
        List<Object> param = new ArrayList<Object>();
        // A blank name adds no filter, so the list holds every node, newest createtime first.
        if (StringUtil.isNotBlank(nodeName)) {
            sql += " and nodename like ?";
            // Wrapping the value in % lets it match anywhere in the name, so 'gate' finds
            // 'east-gateway'.
            param.add("%" + nodeName + "%");
        }
        sql += " order by createtime desc";
        return dao.findList(sql, DxpNode.class, param.toArray());
    }

    /**
     * 获取主节点（第一条节点记录）
     * 
     * @return
     */
    public DxpNode getMainNode() {
        // There is no WHERE or ORDER BY, so the row returned is whichever the database hands to
        // find first.
        String sql = "select * from dxp_node ";
        return dao.find(sql, DxpNode.class);
    }

    /**
     * 分页获取节点列表数据
     *
     * @param first
     * @param pageSize
     * @param nodeName
     * @param ouguid
     * @param isAdmin
     * @return
     */
    public List<DxpNode> getNodeList(int first, int pageSize, String nodeName, String ouguid, Boolean isAdmin) {
        String sql = "select * from dxp_node a where 1=1";
        List<Object> param = new ArrayList<Object>();
        if (StringUtil.isNotBlank(nodeName)) {
            sql += " and a.nodename like ?";
            param.add("%" + nodeName + "%");
        }
        // Short-circuit && reads isAdmin only when ouguid is non-blank. In that case isAdmin must
        // not be null, since !isAdmin unboxes it.
        if (StringUtil.isNotBlank(ouguid) && !isAdmin) {
            // A node passes if any of its grant rows names this department or 'ALL'. Using EXISTS
            // keeps a node with several matching grants from appearing more than once.
            sql += " and exists (select 1 from dxp_node_right b where a.rowguid = b.nodeguid and (b.ouguid = ? or b.ouguid='ALL'))";
            param.add(ouguid);
        }
        sql += " order by createtime desc";
        // first and pageSize go unchanged to the dao's paged findList. The filters here must stay
        // in step with getNodeCount so that totals match the pages.
        return dao.findList(sql, first, pageSize, DxpNode.class, param.toArray());
    }

    /**
     * 获取节点列表（根据节点类型）
     *
     * @param nodeType
     * @return
     */
    public List<DxpNode> getNodeListByType(String nodeType) {
        String sql = "select * from dxp_node where 1=1";
        List<Object> param = new ArrayList<Object>();
        if (StringUtil.isNotBlank(nodeType)) {
            sql += " and nodetype = ?";
            param.add(nodeType);
        }
        return dao.findList(sql, DxpNode.class, param.toArray());
    }

    /**
     * 获取节点列表（根据节点类型）
     *
     * @param nodeType
     * @param ouguid
     * @param isAdmin
     * @return
     */
    public List<DxpNode> getNodeListByType(String[] nodeType, String ouguid, Boolean isAdmin) {
        StringBuilder sql = new StringBuilder("select * from dxp_node a where 1=1");
        List<Object> param = new ArrayList<Object>();

        if (StringUtil.isNotBlank(ouguid) && !isAdmin) {
            sql.append(" and exists (select 1 from dxp_node_right b where a.rowguid = b.nodeguid and (b.ouguid = ? or b.ouguid='ALL'))");
            param.add(ouguid);
        }
        // A null or empty array adds no type filter. Otherwise one placeholder is emitted per
        // element, so {"a","b"} yields 'nodetype in (?,?)', with both values added after any
        // ouguid parameter.
        if (nodeType != null && nodeType.length > 0) {
            sql.append(" and nodetype in (");
            for (int i = 0; i < nodeType.length; i++) {
                sql.append("?");
                param.add(nodeType[i]);
                if (i != nodeType.length - 1) {
                    sql.append(",");
                }
            }
            sql.append(")");
        }

        return dao.findList(sql.toString(), DxpNode.class, param.toArray());
    }

    /**
     * Counts with the same name and department filters as the paged getNodeList, so change both
     * together to keep page counts right.
     */
    public int getNodeCount(String nodeName, String ouguid, Boolean isAdmin) {
        StringBuilder sql = new StringBuilder("select count(*) from dxp_node a where 1=1");
        List<Object> param = new ArrayList<Object>();
        if (StringUtil.isNotBlank(nodeName)) {
            sql.append(" and a.nodename like ?");
            param.add("%" + nodeName + "%");
        }
        if (StringUtil.isNotBlank(ouguid) && !isAdmin) {
            sql.append(" and exists (select 1 from dxp_node_right b where a.rowguid = b.nodeguid and (b.ouguid = ? or b.ouguid='ALL'))");
            param.add(ouguid);
        }
        return dao.queryInt(sql.toString(), param.toArray());
    }

    /**
     * 判断名称是否存在
     *
     * @param nodename
     *            节点名称
     * @param rowguid
     *            排除的节点主键
     * @return 是否存在（true-是）
     */
    public boolean isExistsNodeName(String nodename, String rowguid) {
        // rowguid <> ? leaves out the node being edited, so saving a node under its own unchanged
        // name is not a clash.
        String sql = "select count(1) from dxp_node where nodename = ? and rowguid <> ? ";
        // 查询其他节点中是否已有同名节点
        return dao.queryBoolean(sql, nodename, rowguid);
    }

    /**
     * 判断应用英文简称是否存在
     *
     * @param appName
     *            应用英文简称
     * @param rowguid
     *            排除的节点主键
     * @return 是否存在（true-是）
     */
    public boolean isExistsAppName(String appName, String rowguid) {
        String sql = "select count(1) from dxp_node where appname = ? and rowguid <> ? ";
        // 查询其他节点中是否已有相同的应用英文简称
        return dao.queryBoolean(sql, appName, rowguid);
    }

    /**
     * 获取具有权限的节点列表
     *
     * @param ouguid
     *            部门标识
     * @return
     */
    public List<DxpNode> getRightNodeList(String ouguid) {
        String sql = "select * from  dxp_node a where 1 = 1 ";
        // A blank ouguid drops the grant filter and returns every node, ordered by ordernum rather
        // than by creation time.
        if (StringUtil.isNotBlank(ouguid)) {
            sql += " and exists (select 1 from dxp_node_right b where a.rowguid = b.nodeguid and (b.ouguid = ? or b.ouguid='ALL'))";
        }
        sql += " order by ordernum";
        // The parameter array is built on the same condition as the clause, so it holds one
        // element exactly when the SQL has a placeholder.
        return dao.findList(sql, DxpNode.class, StringUtil.isNotBlank(ouguid) ? new Object[] { ouguid } : new Object[0]);
    }

    /**
     * 获取具有权限的节点列表，并标记节点状态（任一服务器正常即为1，否则为0）
     * 
     * @param ouguid
     * @return
     */
    public List<Record> getRightNodeListForSdk(String ouguid) {
        String sql = "select * from  dxp_node a where 1 = 1 ";
        if (StringUtil.isNotBlank(ouguid)) {
            sql += " and exists (select 1 from dxp_node_right b where a.rowguid = b.nodeguid and (b.ouguid = ? or b.ouguid='ALL'))";
        }
        sql += " order by ordernum";
       
        List<Record> list =dao.findList(sql, Record.class, StringUtil.isNotBlank(ouguid) ? new Object[] { ouguid } : new Object[0]); 
        if(list !=null && !list.isEmpty()){
        	for (Record record : list) {
        		String detailSql="select * from dxp_node_detail where nodeguid=?";
        		String nodeguid= (String) record.get("rowguid");
				List<DxpNodeDetail> detailList = dao.findList(detailSql,DxpNodeDetail.class,nodeguid);
				if(detailList !=null && !detailList.isEmpty()){
					// Status ends NORMAL as soon as any server is normal, because break stops
					// later servers from overwriting it; each other pass writes ABNORMAL. For
					// servers [abnormal, normal], the record is set ABNORMAL, then NORMAL, and the
					// loop stops.
					for (DxpNodeDetail dxpNodeDetail : detailList) {
						if(dxpNodeDetail.getStatus()==EpointBoosterConstant.NODE_DETAIL_NORMAL) {
						 record.set("status", EpointBoosterConstant.NODE_DETAIL_NORMAL);
						 break;
						}
						 record.set("status", EpointBoosterConstant.NODE_DETAIL_ABNORMAL);
					}
				}else {
					 record.set("status", EpointBoosterConstant.NODE_DETAIL_ABNORMAL);
				 }
			}
		 }
		return list;
    }

    /**
     * 判断节点是否有权限
     *
     * @param nodeGuid
     * @param ouguid
     * @return
     */
    public Boolean checkNodeRight(String nodeGuid, String ouguid) {
        StringBuilder sql = new StringBuilder(
                "select count(1) from dxp_node_right where  (ouguid=? or ouguid='ALL') and nodeguid=?");
        // Arguments are bound as ouguid then nodeGuid to follow the placeholder order, which is
        // the reverse of the method's parameter order.
        return dao.queryBoolean(sql.toString(), ouguid, nodeGuid);
    }

    /**
     * 添加节点
     *
     * @param node
     */
    public void addNode(DxpNode node) {
        dao.insert(node);
    }

    /**
     * 修改节点
     *
     * @param node
     */
    public void updateNode(DxpNode node) {
        dao.update(node);
    }

    /**
     * 判断节点中是否有服务器
     *
     * @param nodeGuid
     * @param serverGuid
     * @return
     */
    public int getNodeDetail(String nodeGuid, String serverGuid) {
        String sql = "select count(1) from dxp_node_detail where nodeguid=? and rowguid=?";
        // A nonzero count means this server row belongs to this node; a server under another node
        // gives 0.
        return dao.queryInt(sql, nodeGuid, serverGuid);
    }
}
