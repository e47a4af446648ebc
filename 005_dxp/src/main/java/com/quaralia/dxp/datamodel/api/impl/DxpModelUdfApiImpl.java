/*
 * Backs the UDF interface with two kinds of work: lookups, counts and deletes of jar and UDF
 * records, each handed to a fresh DxpModelUdfService, and statements sent straight to a Hive or
 * Presto data source to create, drop or list functions. registUdf reads the jar's HDFS data
 * source, its extension info and its first attachment to build a create function statement, while
 * delUdf drops a function by name and checkUdfExist searches the show functions output. Names are
 * backquoted and literal parts escaped by the two private helpers before they enter the SQL. The
 * class keeps no fields, so calls share no state.
 */
package com.quaralia.dxp.datamodel.api.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.datamodel.api.DxpModelUdfApi;
import com.quaralia.dxp.doman.DataSourceExtendInfo;
import com.quaralia.dxp.doman.DxpModelJar;
import com.quaralia.dxp.doman.DxpModelUdf;
import com.quaralia.dxp.service.DxpModelUdfService;
import com.quaralia.frame.service.attach.api.IAttachService;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.metadata.datasource.api.IDataSourceService;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;

import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * Udf接口实现类
 */
@Component
@Service
public class DxpModelUdfApiImpl implements DxpModelUdfApi
{

    /**
     * 获取Udfjar包
     * 
     * @param name
     * @param first
     * @param pageSize
     * @return
     */
    @Override
    public List<DxpModelJar> getDxpModelJarList(String name, int first, int pageSize) {
        // A new service is built on every call, so these delegating methods share nothing with one
        // another.
        DxpModelUdfService service = new DxpModelUdfService();
        return service.getDxpModelJarList(name, first, pageSize);
    }

    /**
     * 获取Udfjar包总数
     * 
     * @param name
     * @return
     */
    @Override
    public int getDxpModelJarCount(String name) {
        DxpModelUdfService service = new DxpModelUdfService();
        return service.getDxpModelJarCount(name);
    }

    /**
     * 单个jar包
     * 
     * @param rowguid
     * @return
     */
    @Override
    public DxpModelJar getDxpModelJar(String rowguid) {
        DxpModelUdfService service = new DxpModelUdfService();
        return service.getDxpModelJar(rowguid);
    }

    /**
     * 删除jar包
     * 
     * @param rowguid
     */
    @Override
    public void deleteDxpModelJar(String rowguid) {
        DxpModelUdfService service = new DxpModelUdfService();
        service.deleteDxpModelJar(rowguid);
    }

    /**
     * 校验jarname
     * 
     * @param rowguid
     * @param jarname
     * @return
     */
    @Override
    public boolean existingModelJar(String rowguid, String jarname) {
        DxpModelUdfService service = new DxpModelUdfService();
        return service.existingModelJar(rowguid, jarname);
    }

    /**
     * 获取udf配置列表
     * 
     * @param name
     * @param enable
     * @param type
     * @param first
     * @param pageSize
     * @return
     */
    @Override
    public List<DxpModelUdf> getDxpModelUdfList(String name, String enable, String type, int first, int pageSize) {
        DxpModelUdfService service = new DxpModelUdfService();
        return service.getDxpModelUdfList(name, enable, type, first, pageSize);
    }

    /**
     * udf总数
     * 
     * @param name
     * @param enable
     * @param type
     * @return
     */
    @Override
    public int getDxpModelUdfCount(String name, String enable, String type) {
        DxpModelUdfService service = new DxpModelUdfService();
        return service.getDxpModelUdfCount(name, enable, type);
    }

    /**
     * 获取单个udf配置信息
     * 
     * @param rowguid
     * @return
     */
    @Override
    public DxpModelUdf getDxpModelUdf(String rowguid) {
        DxpModelUdfService service = new DxpModelUdfService();
        return service.getDxpModelUdf(rowguid);
    }

    /**
     * udf列表
     * 
     * @param jarguid
     * @return
     */
    @Override
    public List<DxpModelUdf> getDxpModelUdfListByJarguid(String jarguid) {
        DxpModelUdfService service = new DxpModelUdfService();
        return service.getDxpModelUdfListByJarguid(jarguid);
    }

    /**
     * 删除udf
     * 
     * @param rowguid
     */
    @Override
    public void deleteDxpModelUdf(String rowguid) {
        DxpModelUdfService service = new DxpModelUdfService();
        service.deleteDxpModelUdf(rowguid);
    }

    /**
     * 修改UDF配置
     * 
     * @param dataBean
     */
    @Override
    public <T extends Record> void update(T dataBean) {
        // update and insert go through the default CommonDao instance, not the data source
        // connection used for function statements.
        ICommonDao udfdao = CommonDao.getInstance();
        udfdao.update(dataBean);
    }

    /**
     * 新增UDF配置
     * 
     * @param dataBean
     */
    @Override
    public <T extends Record> void insert(T dataBean) {
        ICommonDao udfdao = CommonDao.getInstance();
        udfdao.insert(dataBean);
    }

    /**
     * 創建udf
     * 
     * @param hiveDs
     * @param modelJar
     * @param modeludf
     */
    @Override
    public void registUdf(DataSource hiveDs, DxpModelJar modelJar, DxpModelUdf modeludf) {

        // The three services are looked up from the container on each call rather than injected.
        IDataSourceService iDataSourceService = ContainerFactory.getContainInfo()
                .getComponent(IDataSourceService.class);
        IAttachService iAttachService = ContainerFactory.getContainInfo().getComponent(IAttachService.class);
        DataSourceExtendInfoApi dataSourceExtendInfoApi = ContainerFactory.getContainInfo()
                .getComponent(DataSourceExtendInfoApi.class);

        //获取hdfs数据源
        DataSource hdfsDs = iDataSourceService.getDataSourceByID(String.valueOf(modelJar.getHdfsdsid()));
        //获取拓展数据源
        DataSourceExtendInfo datasourceExt = dataSourceExtendInfoApi.getDataSourceExtendInfoByDsId(modelJar.getHdfsdsid());

        //获取上传文件名称
        List<FrameAttachInfo> attachList = iAttachService.getAttachInfoListByGuid(modelJar.getRowGuid());
        // The jar must have at least one attachment, and only the first one's file name is used in
        // the HDFS path; an empty list fails here, before any Hive connection is made.
        String fileName = attachList.get(0).getAttachFileName();

        //执行创建
        DataSourceConfig hiveconfig = IDataSourceService.changeDsToDatasourceConfig(hiveDs);
        hiveconfig.setCloseAuto(false);//设置手动提交事务
        ICommonDao dao = CommonDao.getInstance(hiveconfig);
        
        
        //set role admin
        String hadoopprincipal = ConfigUtil.getConfigValue("hadoopprincipal");
        String hdpType = ConfigUtil.getConfigValue("hdpType");
        try {
			// The admin role is set only when hdpType is not "tbds" and a hadoopprincipal is
			// configured; a failure here is printed and ignored, so the create still runs.
			if(!"tbds".equals(hdpType) && StringUtil.isNotBlank(hadoopprincipal)) {
				String roleSql = "set role admin";
				dao.execute(roleSql);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        
        StringBuffer sql = new StringBuffer();
        //扩展信息中集群名称不为空时使用集群名称，否则使用数据源的服务名
        String serverName = hdfsDs.getServerName();
        // For example, with a cluster name of c1 in the extension info, the host part of the path
        // becomes c1 even if the HDFS data source's server name differs.
        if(StringUtil.isNotBlank(datasourceExt.getClusterName())){
            serverName = datasourceExt.getClusterName();
        }
        //生成createsql
        //默认路径为/epoint/udfjar/，当页面设置路径后取页面的设置
        String targetPath = "";
        // A blank target path falls back to a fixed default directory; otherwise a trailing slash
        // is added when missing, so /data/jars becomes /data/jars/ and the file name can be
        // appended directly.
        if(StringUtil.isBlank(modelJar.getTargetPath())){
            targetPath = "/epoint/udfjar/";
        }else{
            if(!modelJar.getTargetPath().endsWith("/")){
                targetPath = modelJar.getTargetPath() + "/";
            }else{
                targetPath = modelJar.getTargetPath();
            }
        }
        sql.append("create function ").append(quoteFunctionName(modeludf.getFunctionName())).append(" as \"")
                .append(escapeLiteral(modeludf.getJarClassPath())).append("\" USING JAR " + "'hdfs://")
                .append(escapeLiteral(serverName)).append(escapeLiteral(targetPath + fileName)).append("'");
        try {
            dao.execute(sql.toString());
            // The connection was set to manual commit above, so the create only takes effect
            // through this explicit commit; a failed create reaches the caller after the finally
            // closes the connection.
            dao.commitTransaction();
        } finally {
            dao.close();
        }
    }

    /**
     * 删除udf
     * 
     * @param dataSource
     * @param oldFunctionName
     */
    @Override
    public void delUdf(DataSource dataSource, String oldFunctionName) {
    	
    	DataSourceConfig hiveconfig = IDataSourceService.changeDsToDatasourceConfig(dataSource);
    	
    	hiveconfig.setCloseAuto(false);//设置手动提交事务
    	ICommonDao dao = CommonDao.getInstance(hiveconfig);
    	
    	String hdpType = ConfigUtil.getConfigValue("hdpType");
    	//set role admin
    	String hadoopprincipal = ConfigUtil.getConfigValue("hadoopprincipal");
    	
    	try {
    		// Same admin-role rule as in registUdf, but here the role step and the drop share one
    		// try, so a role failure skips the drop.
    		if(!"tbds".equals(hdpType) && StringUtil.isNotBlank(hadoopprincipal)) {
    			String roleSql = "set role admin";
    			dao.execute(roleSql);
    		}
    		
    		StringBuffer sql = new StringBuffer();
    		sql.append("drop function ").append(quoteFunctionName(oldFunctionName));
    		dao.execute(sql.toString());
    		dao.commitTransaction();
    	} catch (Exception e) {
    		// Any failure, including a failed drop, is printed and swallowed, so callers cannot
    		// tell whether the function was removed.
    		e.printStackTrace();
    	}finally {
    		dao.close();
    	}
    	
    }

    /**
     * 判断函数是否存在
     * 
     * @param prestoDs
     * @param functionName
     * @return
     */
    @Override
    public boolean checkUdfExist(DataSource prestoDs, String functionName) {
        DataSourceConfig prestoconfig = IDataSourceService.changeDsToDatasourceConfig(prestoDs);
        ICommonDao dao = CommonDao.getInstance(prestoconfig);
        //isUdfExists
        StringBuffer sql = new StringBuffer();
        sql.append("show functions");
        try {
            // Each row of show functions is read as a string; the result is true only when one row
            // equals functionName exactly, including case and any database prefix.
            List<String> list = dao.findList(sql.toString(), String.class);
            return list.contains(functionName);
        } finally {
            dao.close();
        }
    }

    /**
     * Returns UDFs of the given type by passing empty name and enable filters, first 0 and
     * pageSize -1 to the paged service query.
     */
    @Override
    public List<DxpModelUdf> getDxpModelUdfList(String type) {
        DxpModelUdfService service = new DxpModelUdfService();
        return service.getDxpModelUdfList("", "", type, 0, -1);
    }

    /**
     * 函数名按库名.函数名逐段加反引号
     */
    private static String quoteFunctionName(String name) {
        if (name == null) {
            return null;
        }
        // The -1 limit keeps empty segments, so "db." gives `db`.`` and a name without dots gives
        // a single quoted segment.
        String[] parts = name.split("\\.", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            // Backquotes inside a segment are doubled, so f`n becomes `f``n`.
            sb.append('`').append(parts[i].replace("`", "``")).append('`');
        }
        return sb.toString();
    }

    /**
     * 转义字符串常量中的特殊字符
     */
    private static String escapeLiteral(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added for quotes are not escaped again;
        // a'b becomes a\'b and a"b becomes a\"b.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
    }

}
