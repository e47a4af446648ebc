/*
 * Manages notification templates, sent-message records and push settings in three tables, and
 * fills a template with alarm data to produce message text. List and count methods share private
 * dealConditionSql overloads so their filters match, and caller-supplied sort columns must pass
 * isSafeSort before they are appended to the SQL. updateStatus refuses to start a template when
 * the selection or the table already holds a started template of the same templateType. sendMsg
 * combines the template with the alarm's flow, node and user name, loading the flow and node
 * through services that share this class's dao.
 */
package com.quaralia.dxp.service;

import com.quaralia.basic.bizlogic.orga.user.service.FrameUserService9;
import com.quaralia.core.EpointFrameDsManager;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.doman.DxpAlarm;
import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.DxpNode;
import com.quaralia.dxp.doman.DxpSendMsg;
import com.quaralia.dxp.doman.DxpSendMsgSetting;
import com.quaralia.dxp.doman.DxpSendMsgTemplate;
import com.quaralia.dxp.node.service.DxpNodeService;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

public class DxpSendMsgService
{
    /**
     * Also handed to the DxpFlowInfoService and DxpNodeService that sendMsg creates, so those
     * lookups go through the same dao.
     */
    private ICommonDao dao;

    public DxpSendMsgService() {
        dao = CommonDao.getInstance();
    }

    public DxpSendMsgService(DataSourceConfig dataSource) {
        dao = CommonDao.getInstance(dataSource);
    }

    public DxpSendMsgService(ICommonDao dao) {
        this.dao = dao;
    }

    public void close() {
        dao.close();
    }

    public ICommonDao getDao() {
        return dao;
    }

    /**
     * 获取通知模板列表
     * @param templateName  模板名称
     * @param first  开始下标
     * @param pageSize   条数
     * @param sortField   排序字段
     * @param sortOrder  排序规则
     * @return
     */
    public List<DxpSendMsgTemplate> getTemplateList(String templateName, String templateType, int first, int pageSize, String sortField, String sortOrder) {
        StringBuilder sql = new StringBuilder("select * from dxp_sendmsg_template where 1=1");
        List<Object> conditionList = new ArrayList<>();
        // Adds the name and type filters; getTemplateCount calls the same overload, so totals
        // match the page.
        dealConditionSql(sql,conditionList,templateName,templateType);

        sql.append(" order by ");
        // Ordering falls back to rowguid desc when no field is given or the pair fails isSafeSort,
        // for example sortField "templatename" with sortOrder "sideways".
        if (StringUtil.isBlank(sortField) || !isSafeSort(sortField, sortOrder)) {
            sql.append(" rowguid desc");
        }
        else {
            sql.append(sortField);
            sql.append(" ");
            sql.append(sortOrder);
        }

        return dao.findList(sql.toString(), first, pageSize, DxpSendMsgTemplate.class, conditionList.toArray());
    }

    /**
     * 获取模板数量
     * @param templateName
     * @return
     */
    public int getTemplateCount(String templateName, String templateType) {
        StringBuilder sql = new StringBuilder("select count(1) from dxp_sendmsg_template where 1=1");
        List<Object> conditionList = new ArrayList<>();
        dealConditionSql(sql,conditionList,templateName,templateType);
        return dao.queryInt(sql.toString(), conditionList.toArray());
    }

    /**
     * 删除模板
     * @param rowGuid
     */
    public void deleteTemplate(String rowGuid) {
        StringBuilder sql = new StringBuilder("delete from dxp_sendmsg_template where rowguid=?");
        dao.execute(sql.toString(), rowGuid);
    }

    public void deleteSelTemplate(List<String> rowGuids) {
        StringBuilder sql = new StringBuilder("delete from dxp_sendmsg_template where rowguid in (");
        // One placeholder per id: three ids give "in (?,?,?)", and the ids are bound in list
        // order.
        for (int i = 0; i < rowGuids.size(); i++) {
            if (i == rowGuids.size() - 1) {
                sql.append("?");
            }
            else {
                sql.append("?,");
            }
        }
        sql.append(")");
        dao.execute(sql.toString(), rowGuids.toArray());
    }

    /**
     * 将同批次多选模板状态设置为启动或停止
     * @param rowGuids
     * @param flag  1启动，0停止
     * @return
     */
    public String updateStatus(List<String> rowGuids, int flag) {
        boolean status = false;  //默认为停止
        if (flag == 1) {
            status = true;    //点击启动按钮，将状态设置为启动

            //判断所选择的模板类型
            List<DxpSendMsgTemplate> templateList = this.getTemplateListByRowguid(rowGuids);
            // Two templates of one type in the same selection would both end up started, so this
            // pairwise check rejects the batch before any row is updated; types "A","A" fail here,
            // while "A","B" go on to the table check below.
            for (DxpSendMsgTemplate dxpSendMsgTemplate : templateList) {
                for (DxpSendMsgTemplate dxpSendMsgTemplate1 : templateList) {
                    // Skipping equal rowguids keeps a template from being compared with itself.
                    if (dxpSendMsgTemplate.getRowGuid().equals(dxpSendMsgTemplate1.getRowGuid())) {
                        continue;
                    }
                    if (dxpSendMsgTemplate.getTemplateType().equals(dxpSendMsgTemplate1.getTemplateType())) {
                        // The failure is returned as text rather than thrown, and no row has been
                        // changed yet at this point.
                        return "启动失败！由于选择的模板中存在相同类型模板，每种模板仅允许一个处于启动状态";
                    }
                }
            }
        }

        // Each row is loaded again by rowguid so its current type is checked against the table
        // just before that row is updated.
        for (String rowguid : rowGuids) {
            DxpSendMsgTemplate template = this.getTemplateByRowguid(rowguid);
            if (flag == 1) {
                // Counts other templates of this type that already have status 1, excluding the
                // row being started.
                int count = this.getTemplateCountByType(rowguid, template.getTemplateType());
                if (count > 0) {
                    // Rows earlier in rowGuids have already been passed to dao.update by this
                    // point, so rollback is called before the failure message is returned.
                    EpointFrameDsManager.rollback();
                    return "启动失败！由于已经存在一个启动中的相同类型模板，故[" + template.getTemplateName() + "]无法启动";
                }
            }
            // Stopping (any flag other than 1) skips both checks and writes status false to each
            // row.
            template.setStatus(status);
            dao.update(template);
        }
        if (flag == 1) {
            // The success text depends only on flag, since every failure has returned earlier.
            return "启动成功";
        }
        else {
            return "停止成功";
        }
    }

    public DxpSendMsgTemplate getTemplateByRowguid(String rowGuid) {
        StringBuilder sql = new StringBuilder("select * from dxp_sendmsg_template where rowguid=?");
        return dao.find(sql.toString(), DxpSendMsgTemplate.class, rowGuid);
    }

    public List<DxpSendMsgTemplate> getTemplateListByRowguid(List<String> rowGuid) {
        StringBuilder sql = new StringBuilder("select * from dxp_sendmsg_template where rowguid in (");
        // Placeholders are collected in a separate builder and appended afterwards; the result
        // matches the "in (?,?,?)" form used by the delete methods.
        StringBuilder rowguids = new StringBuilder();
        for (int i = 0; i < rowGuid.size(); i++) {
            if (i == rowGuid.size() - 1) {
                rowguids.append("?");
            }
            else {
                rowguids.append("?,");
            }
        }
        sql.append(rowguids.toString());
        sql.append(")");
        return dao.findList(sql.toString(), DxpSendMsgTemplate.class, rowGuid.toArray());
    }

    public int getTemplateCountByType(String rowGuid, String msgType) {
        // Only templates with status 1 are counted; a blank rowGuid or msgType drops that
        // condition, so getTemplateCountByType(null, null) counts every started template.
        StringBuilder sql = new StringBuilder("select count(1) from dxp_sendmsg_template where status=1");
        List<Object> conditions = new ArrayList<>();
        if (StringUtil.isNotBlank(rowGuid)) {
            sql.append(" and rowguid!=?");
            conditions.add(rowGuid);
        }
        if (StringUtil.isNotBlank(msgType)) {
            sql.append("  and  templatetype=?");
            conditions.add(msgType);
        }
        return dao.queryInt(sql.toString(), conditions.toArray());
    }

    /**
     * 获取信息发送记录列表
     * @param first  开始下标
     * @param pageSize   条数
     * @param sortField   排序字段
     * @param sortOrder  排序规则
     * @return
     */
    public List<DxpSendMsg> getDxpSendMsgList(Date startDate, Date endDate, String msgType, int first, int pageSize, String sortField, String sortOrder) {
        StringBuilder sql = new StringBuilder("select * from dxp_sendmsg where 1=1");
        List<Object> conditionList = new ArrayList<>();
        // Date and type filters come from the five-argument overload, which getDxpSendMsgCount
        // uses as well.
        dealConditionSql(sql,conditionList,startDate,endDate,msgType);

        sql.append(" order by ");
        if (StringUtil.isBlank(sortField) || !isSafeSort(sortField, sortOrder)) {
            // The default ordering puts the newest senddate first.
            sql.append(" senddate desc");
        }
        else {
            sql.append(sortField);
            sql.append(" ");
            sql.append(sortOrder);
        }

        return dao.findList(sql.toString(), first, pageSize, DxpSendMsg.class, conditionList.toArray());
    }

    /**
     *
     * @param startDate 开始时间
     * @param endDate   结束时间
     * @return
     */
    public int getDxpSendMsgCount(Date startDate, Date endDate, String msgType) {
        StringBuilder sql = new StringBuilder("select count(*) from dxp_sendmsg where 1=1");
        List<Object> conditionList = new ArrayList<>();
        dealConditionSql(sql,conditionList,startDate,endDate,msgType);
        return dao.queryInt(sql.toString(), conditionList.toArray());
    }

    public void delSendMsg(List<String> rowList) {
        StringBuilder sql = new StringBuilder("delete from dxp_sendmsg where rowguid in (");
        for (int i = 0; i < rowList.size(); i++) {
            if (i == rowList.size() - 1) {
                sql.append("?");
            }
            else {
                sql.append("?,");
            }
        }
        sql.append(")");
        dao.execute(sql.toString(), rowList.toArray());
    }

    /**
     * 根据推送类型获取模板
     * @param msgType
     * @return
     */
    public DxpSendMsgTemplate getStartDxpSendMsg(String msgType) {
        // Looks up the started template of a type; updateStatus refuses starts that would leave
        // two started templates of one type.
        StringBuilder sql = new StringBuilder("select * from dxp_sendmsg_template where templatetype=? and status=1");
        return dao.find(sql.toString(), DxpSendMsgTemplate.class, msgType);
    }

    /**
     * 获取消息推送配置列表
     * @return
     */
    public List<DxpSendMsgSetting> getMsgSettingList() {
        StringBuilder sql = new StringBuilder("select * from dxp_sendmsg_setting");
        return dao.findList(sql.toString(), DxpSendMsgSetting.class);
    }

    /**
     * 获取消息推送配置总数
     * @return
     */
    public int getMsgSettingCount() {
        StringBuilder sql = new StringBuilder("select count(*) from dxp_sendmsg_setting");
        // Counts all settings with no filter, matching getMsgSettingList.
        return dao.queryInt(sql.toString());
    }

    /**
     * 改变消息推送配置状态
     * @param rowList
     * @param status
     */
    public String updateSettingStatus(List<String> rowList, String status) {
        StringBuilder sql = new StringBuilder("update dxp_sendmsg_setting set status=? where rowguid in (");
        for (int i = 0; i < rowList.size(); i++) {
            if (i == rowList.size() - 1) {
                sql.append("?");
            }
            else {
                sql.append("?,");
            }
        }
        sql.append(")");
        // Bind order matters: status fills the ? in the set clause and the ids then fill the in
        // list, so status must be added before rowList.
        List<Object> params = new ArrayList<>();
        params.add(status);
        params.addAll(rowList);
        dao.execute(sql.toString(), params.toArray());

        //关闭通知
        if ("0".equals(status)) {
            return "关闭推送成功";
        }
        //开启通知
        else {
            return "开启推送成功";
        }
    }

    /**
     * 构造模板信息
     * @param template
     * @param sendMsg
     * @param alarm
     * @return
     */
    public String sendMsg(DxpSendMsgTemplate template, DxpSendMsg sendMsg, DxpAlarm alarm) {
        // A null template gives an empty string; otherwise each occurrence of each placeholder is
        // replaced.
        if (template != null) {
            String msg = template.getTemplateContent();

            // Both services reuse this dao rather than obtaining their own.
            DxpFlowInfoService flowInfoService = new DxpFlowInfoService(dao);
            DxpNodeService nodeService = new DxpNodeService(dao);

            // The node is reached through the flow: alarm.getFlowGuid() finds the flow, and the
            // flow's nodeGuid finds the node.
            DxpFlowInfo flowInfo = flowInfoService.getFlowInfoByGuid(alarm.getFlowGuid());
            DxpNode node = nodeService.getNodeByGuid(flowInfo.getNodeGuid());
            //调用用户服务
            String username = new FrameUserService9().getUserNameByUserGuid(sendMsg.getUserGuid());
            // Matcher.quoteReplacement keeps $ and backslash in the inserted text literal; without
            // it a user name containing "$1" would be read as a group reference.
            msg = msg.replaceAll("\\{name\\}", Matcher.quoteReplacement(username));
            // The alarm type code is turned into display text through
            // EpointBoosterConstant.ALARM_TYPE, and the monitor date is formatted with the pattern
            // yyyy-MM-dd HH:mm:ss.
            msg = msg.replaceAll("\\{type\\}", EpointBoosterConstant.ALARM_TYPE.get(alarm.getAlarmType()));
            msg = msg.replaceAll("\\{date\\}", EpointDateUtil.convertDate2String(alarm.getMonitorDate(), "yyyy-MM-dd HH:mm:ss"));
            msg = msg.replaceAll("\\{content\\}", Matcher.quoteReplacement(alarm.getContent()));
            msg = msg.replaceAll("\\{flowname\\}", Matcher.quoteReplacement(flowInfo.getFlowName()));
            msg = msg.replaceAll("\\{nodename\\}", Matcher.quoteReplacement(node.getNodename()));
            return msg;
        }
        return "";
    }

    // 排序字段只允许为普通列名，排序规则只允许 asc/desc，防止拼接注入
    private boolean isSafeSort(String sortField, String sortOrder) {
        // Column names may hold letters, digits, underscores and dots but must not start with a
        // digit: "dsl.starttime" passes, while "1col" and "name desc" fail; sortOrder "DESC"
        // passes because case is ignored.
        return sortField.matches("[A-Za-z_][A-Za-z0-9_.]*")
                && ("asc".equalsIgnoreCase(sortOrder) || "desc".equalsIgnoreCase(sortOrder));
    }

    /**
     * Each bound that is given adds one condition; null dates and a blank msgType add nothing.
     * The start bound is moved to the start of its day, the end bound to the end of its day.
     */
    private void dealConditionSql(StringBuilder sql,List<Object> conditionList,Date startDate, Date endDate, String msgType) {
        if (startDate != null) {
            sql.append(" and senddate>=?");
            conditionList.add(EpointDateUtil.getBeginOfDate(startDate));
        }
        if (endDate != null) {
            sql.append(" and senddate<=?");
            conditionList.add(EpointDateUtil.getEndOfDate(endDate));
        }
        if (StringUtil.isNotBlank(msgType)) {
            sql.append(" and msgType=?");
            conditionList.add(msgType);
        }
    }
    /**
     * The template name is a substring match and the template type an exact match; blank values
     * add no condition.
     */
    private void dealConditionSql(StringBuilder sql,List<Object> conditionList, String templateName,String templateType) {
        if (StringUtil.isNotBlank(templateName)) {
            sql.append(" and templateName like ?");
            conditionList.add("%"+templateName+"%");
        }
        if (StringUtil.isNotBlank(templateType)){
            sql.append(" and templateType=?");
            conditionList.add(templateType);
        }
    }
}
