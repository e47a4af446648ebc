/*
 * Edits one principal's existing grant on a Kafka topic, for one request. pageLoad reads the
 * principal's current right rows, sets the authorization, sends the group names joined by
 * semicolons, and keeps a per-page upload folder name in view data. edit requires a newly uploaded
 * keytab in that folder and checks that it authenticates. It then either refreshes the producer
 * ACL and date, or replaces every consumer ACL and row with the new group set, then swaps the
 * stored keytab attachment and deletes the folder. The upload handler also records the written
 * file's path in keytabPath.
 */
package com.quaralia.dxp.action.kafka.manager;

import com.quaralia.basic.faces.fileupload.AttachStorage;
import com.quaralia.basic.faces.fileupload.FileUploadModel9;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.hadoop.EpointKafkaHelper;
import com.quaralia.core.utils.hadoop.EpointKafkaTopicUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.dxp.action.kafka.DxpKafkaBaseController;
import com.quaralia.dxp.action.kafka.api.DxpKafkaConsumeGroupApi;
import com.quaralia.dxp.action.kafka.api.DxpKafkaTopicApi;
import com.quaralia.dxp.kafka.domian.DxpKafkaConsumeGroup;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopic;
import com.quaralia.dxp.kafka.domian.DxpKafkaTopicRight;
import com.quaralia.dxp.util.DxpCommonUtil;
import com.quaralia.dxp.util.FlowFileUploadHandlerImpl;
import com.quaralia.frame.service.attach.api.IAttachService;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * kerberos topic授权编辑action类
 */
@RestController("dxpkafkatopicrighteditaction")
@Scope("request")
public class DxpKafkaTopicRightEditAction extends DxpKafkaBaseController
{
    /**
     * 注入service接口
     */
    @Autowired
    private DxpKafkaTopicApi dxpKafkaTopicService;
    /**
     * Supplies the consume groups that getGroups offers to the page.
     */
    @Autowired
    DxpKafkaConsumeGroupApi dxpKafkaConsumeGroupService;
    /**
     * 用户名
     */
    private String principal;
    /**
     * 权限
     */
    private String authorization;
    /**
     * 消费组
     */
    private String groupname;
    /**
     * topic主键
     */
    private String topicGuid;
    /**
     * topic权限主键
     */
    private String rowguid;
    /**
     * Path of the uploaded keytab; the upload handler sets it, and edit sets it again from the
     * folder listing.
     */
    private String keytabPath;
    /**
     * 数据源
     */
    private String datasourceId;
    /**
     * 证书文件上传组件
     */
    private FileUploadModel9 fileUploadModel;

    /**
     * 页面初始化
     */
    public void pageLoad()
    {
        principal = getRequestParameter("principal");
        // Note the lowercase "topicguid" request parameter, unlike the add page.
        topicGuid = getRequestParameter("topicguid");
        addCallbackParam("groups", getGroups());
        List<DxpKafkaTopicRight> rightlist = dxpKafkaTopicService.getTopicRightByPrincipal(topicGuid, principal);
        // The first row's authorization stands for the whole grant, because every row of one grant
        // is created with the same value.
        authorization = rightlist.get(0).getAuthorization();
        if ("R".equals(authorization)) {
            groupname = rightlist.get(0).getGroupName();
        }
        if (!rightlist.isEmpty()) {
            if ("R".equals(authorization)) {
                // Joins the group names of all rows, e.g. rows for g1, g2, g3 give "g1;g2;g3", the
                // same format edit splits on.
                String groupnameStr = groupname;
                for (int i = 1; i < rightlist.size(); i++) {
                    groupnameStr += ";" + rightlist.get(i).getGroupName();
                }
                addCallbackParam("groupnameStr", groupnameStr);
            }
        }
        // The folder name is made once per page and reused on postbacks so the upload handler and
        // edit use the same folder.
        if (!isPostback()) {
            datasourceId = "topic_" + UUID.randomUUID().toString();
            addViewData("datasourceId", datasourceId);
        }
        else {
            datasourceId = getViewData("datasourceId");
        }

    }

    /**
     * 授权修改
     * 
     * @param groupname
     */
    public void edit(String groupname)
    {
        // The current rows are read before any change, so the old consumer ACLs and the old keytab
        // attachment can be found and removed later.
        List<DxpKafkaTopicRight> rightlist = dxpKafkaTopicService.getTopicRightByPrincipal(topicGuid, principal);
        IAttachService attachService = ContainerFactory.getContainInfo().getComponent(IAttachService.class);
        DxpKafkaTopic topic = dxpKafkaTopicService.getTopicByGuid(topicGuid);
        DataSource datasource = dataSourceService.getDataSourceByID(topic.getDatasourceId().toString());
        String path = ClassPathUtil.getDeployWarPath() + "kafka" + File.separator + datasourceId + File.separator;
        File file = FileManagerUtil.createFile(path);
        // 从上传目录读取文件
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files.length > 0) {
                // Only the first listed file is used, so the folder is expected to hold a single
                // keytab.
                path += files[0].getName();
            }
            else {
                addCallbackParam("msg", "请上传认证文件");
                return;
            }
            keytabPath = path;
        }
        else {
            addCallbackParam("msg", "请上传认证文件");
            return;
        }
        File keyfile = FileManagerUtil.createFile(keytabPath);
        byte[] keybs = DxpCommonUtil.File2byte(keyfile);// 获取二进制文件
        EpointKafkaTopicUtil userutil = null;
        EpointKafkaTopicUtil util = null;
        // A status of 0 stops the edit before any Kafka connection is opened.
        if (topic.getStatus() == 0) {
            addCallbackParam("msg", "topic已被停用，无法授权 ");
            return;
        }
        try {
            // Connects with the principal's new keytab before any ACL is touched; on failure the
            // method returns without changing Kafka or the database.
            userutil = new EpointKafkaTopicUtil(datasource.getServerName(), EpointKafkaHelper.createUserSasl(principal, keybs));
            userutil.test();// 测试用户证书是否通过认证
        }
        catch (Exception e) {
            e.printStackTrace();
            addCallbackParam("msg", "认证失败");
            return;
        }
        finally {
            if (userutil != null) {
                userutil.close();
            }
        }
        InputStream in = null;
        try {
            // Separate connection from the base controller, used for the ACL changes.
            util = getKafkaUtil(String.valueOf(topic.getDatasourceId()));
            // A new guid, kept for read grants; a write grant replaces it with its existing
            // attachment guid.
            String keytabGuid = UUID.randomUUID().toString();
            // 生产者权限赋予
            if ("W".equals(authorization)) {
                // A write grant keeps its single row. Only the date changes, and the producer ACL
                // is created again for the name before '@'.
                DxpKafkaTopicRight right = rightlist.get(0);
                right.setSubscribeDate(new Date());
                keytabGuid = right.getKeytabAttachguid();
                util.createProducerAcl(topic.getTopicName(), principal.split("@")[0]);
                dxpKafkaTopicService.updateTopicRight(right);
            }
            // 消费者权限赋予
            else if ("R".equals(authorization)) {

                // "g1;g2;g1" gives 3 entries but a set of 2, so it is rejected before any old ACL
                // or row is removed.
                String[] groupnameStr = groupname.split(";");
                Set<String> set = new HashSet<>();
                for (int i = 0; i < groupnameStr.length; i++) {
                    set.add(groupnameStr[i]);
                }
                // 数组数量与set数量不一致说明有重复数据
                if (groupnameStr.length != set.size()) {
                    addCallbackParam("msg", "消费组名不能重复！");
                    return;
                }

                else {
                    // Every old row and its consumer ACL are removed before the new ones are
                    // added, so groups left out of the new list lose access.
                    for (DxpKafkaTopicRight right : rightlist) {
                        util.deleteConsumerAcl(topic.getTopicName(), right.getGroupName(), right.getPrincipal().split("@")[0]);
                        dxpKafkaTopicService.deleteTopicRight(right.getRowGuid());
                    }
                }
                // The new rows share one date and the new keytabGuid.
                Date now = new Date();
                for (int i = 0; i < groupnameStr.length; i++) {
                    util.createConsumerAcl(topic.getTopicName(), groupnameStr[i], principal.split("@")[0]);
                    DxpKafkaTopicRight topicRight = new DxpKafkaTopicRight();
                    topicRight.setRowGuid(UUID.randomUUID().toString());
                    topicRight.setTopicGuid(topicGuid);
                    topicRight.setPrincipal(principal);
                    topicRight.setAuthorization(authorization);
                    topicRight.setGroupName(groupnameStr[i]);
                    topicRight.setKeytabAttachguid(keytabGuid);
                    topicRight.setSubscribeDate(now);
                    dxpKafkaTopicService.insertTopicRight(topicRight);
                }

            }
            // 删除原keytab文件
            attachService.deleteAttachByGuid(rightlist.get(0).getKeytabAttachguid());
            // 上传认证文件至Attach表
            in = new FileInputStream(keyfile);// 文件流
            FrameAttachInfo attachInfo = new FrameAttachInfo();
            attachInfo.setAttachFileName(keyfile.getName());
            attachInfo.setAttachGuid(UUID.randomUUID().toString());
            attachInfo.setCliengGuid(keytabGuid);
            attachService.addAttach(attachInfo, in);
            // 删除上传目录文件
            FileManagerUtil.deleteFile(keytabPath.replace(keyfile.getName(), ""));
            addCallbackParam("success", "success");
            addCallbackParam("msg", "授权成功");
            insertOperateLog("修改", "消息队列", userSession.getDisplayName() + "修改了topic授权,topic名称:" + topic.getTopicName() + "授权用户：" + principal
                    + "," + "结果：" + "成功", "dxp_kafka");

        }
        catch (Exception e) {
            e.printStackTrace();
            // Failures from the ACL or storage steps send the exception message without the
            // success flag.
            addCallbackParam("msg", e.getMessage());
        }
        finally {
            // The ACL connection and the keytab stream are closed on both success and failure.
            if (util != null) {
                util.close();
            }
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * 获取证书文件上传控件
     * 
     * @return
     */
    public FileUploadModel9 getFileUploadModel()
    {
        if (fileUploadModel == null) {
            // Same upload handling as the add page, except that the written path is also recorded
            // in keytabPath.
            FlowFileUploadHandlerImpl handler = new FlowFileUploadHandlerImpl(datasourceId, "", "") {
                private static final long serialVersionUID = -557035193246170208L;

                @Override
                public Map<String, Object> saveAttach(AttachStorage attach)
                {
                    // 将认证文件上传至项目部署目录下的kafka文件夹内
                    String path = ClassPathUtil.getDeployWarPath() + "kafka" + File.separator + DxpKafkaTopicRightEditAction.this.datasourceId + File.separator;
                    File file = FileManagerUtil.createFile(path);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    // Keeps only the base name of the client-supplied file name, e.g.
                    // "a/b/key.keytab" becomes "key.keytab".
                    path += new File(attach.getAttachFileName()).getName();
                    File target = FileManagerUtil.createFile(path);
                    // A target whose real parent is not the upload folder is not written, and
                    // keytabPath is left unchanged.
                    if (!isDirectChild(file, target)) {
                        return new HashMap<>();
                    }
                    FileManagerUtil.writeContentToFileByStream(target, attach.getIn());
                    DxpKafkaTopicRightEditAction.this.keytabPath = path;
                    return new HashMap<>();
                }

                @Override
                public void deleteAttach(String attachGuid)
                {
                    String path = ClassPathUtil.getDeployWarPath() + "kafka" + File.separator + DxpKafkaTopicRightEditAction.this.datasourceId + File.separator;
                    // Deletes the whole upload folder, whatever attachGuid is passed.
                    FileManagerUtil.deleteFile(path);
                }

            };
            fileUploadModel = new FileUploadModel9(handler);
        }
        return fileUploadModel;
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved first. Returns true only
     * when the target's parent is exactly the folder; any IOException gives false.
     */
    private static boolean isDirectChild(File folder, File target)
    {
        try {
            File parent = target.getCanonicalFile().getParentFile();
            return parent != null && parent.equals(folder.getCanonicalFile());
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * 获取组名数据
     * 
     * @return json串
     */
    public String getGroups()
    {
        // Passes null as the topic guid. Each group name is used as both id and name, e.g.
        // [{"id":"g1","name":"g1"}].
        List<DxpKafkaConsumeGroup> groupList = dxpKafkaConsumeGroupService.getConsumeGroupByTopicGuid(null);
        List<Map<String, String>> list = new ArrayList<>();
        for (DxpKafkaConsumeGroup group : groupList) {
            Map<String, String> map = new HashMap<>();
            map.put("id", group.getGroupName());
            map.put("name", group.getGroupName());
            list.add(map);
        }
        return JsonUtil.listToJson(list);
    }

    public String getGroupname()
    {
        return groupname;
    }

    public void setGroupname(String groupname)
    {
        this.groupname = groupname;
    }

    public String getAuthorization()
    {
        return authorization;
    }

    public void setAuthorization(String authorization)
    {
        this.authorization = authorization;
    }

    public String getPrincipal()
    {
        return principal;
    }

    public void setPrincipal(String principal)
    {
        this.principal = principal;
    }

    public String getTopicGuid()
    {
        return topicGuid;
    }

    public void setTopicGuid(String topicGuid)
    {
        this.topicGuid = topicGuid;
    }

    public String getRowguid()
    {
        return rowguid;
    }

    public void setRowguid(String rowguid)
    {
        this.rowguid = rowguid;
    }
}
