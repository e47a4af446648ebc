/*
 * Spring component that implements the subassembly API, mostly by handing each call to a freshly
 * built DxpDevSubasseblyService or DxpSubassemblyRightService. Some persistence goes straight
 * through the CommonDao singleton. Hive UDF registration and removal instead run SQL on a DAO
 * bound to a caller-supplied data source, with the function name quoted by a local helper. Rights
 * and special-subassembly parameters are saved in two steps: existing rows are deleted first, then
 * new rows are inserted. No fields are declared, so nothing is shared between calls.
 */
package com.quaralia.dxp.action.development.api.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.dto.model.TreeModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.development.api.DxpDevelopSubassemblyApi;
import com.quaralia.dxp.doman.DxpModelSpecialSubassembly;
import com.quaralia.dxp.doman.DxpModelSpecialSubassemblyParameter;
import com.quaralia.dxp.doman.DxpModelSubassembly;
import com.quaralia.dxp.doman.DxpSubassembly;
import com.quaralia.dxp.doman.DxpSubassemblyGroup;
import com.quaralia.dxp.doman.DxpSubassemblyRight;
import com.quaralia.dxp.node.service.DxpSubassemblyRightService;
import com.quaralia.dxp.service.DxpDevSubasseblyService;
import com.quaralia.frame.service.metadata.datasource.api.IDataSourceService;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;

import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * Holds no state; every method builds its own service or DAO handle, so any instance can serve
 * concurrent calls.
 */
@Component
@Service
public class DxpDevelopSubassemblyApiImpl implements DxpDevelopSubassemblyApi {

    @Override
    public List<DxpSubassembly> getDxpSubassembly(String groupGuid, String name, int enable, int first, int pageSize) {
        // The first and pageSize arguments pass through unchanged, so the service decides how
        // paging and the enable filter are read.
        return new DxpDevSubasseblyService().getDxpSubassembly(groupGuid, name, enable, first, pageSize);
    }

    @Override
    public List<DxpSubassembly> getDxpSubassemblyWithRight(String ouguid, boolean isAdmin, String groupGuid,
            String name, int enable, int first, int pageSize) {
        return new DxpDevSubasseblyService().getDxpSubassemblyWithRight(ouguid, isAdmin, groupGuid, name, enable, first,
                pageSize);
    }

    @Override
    public int getDxpSubassemblyCount(String groupGuid, String name, int enable) {
        return new DxpDevSubasseblyService().getDxpSubassemblyCount(groupGuid, name, enable);
    }

    @Override
    public List<DxpModelSubassembly> getDxpModelSubassembly(String groupGuid, String name, int enable, int first,
            int pageSize) {
        return new DxpDevSubasseblyService().getDxpModelSubassembly(groupGuid, name, enable, first, pageSize);
    }

    @Override
    public List<DxpModelSubassembly> getDxpModelSubassemblyWithRight(String ouguid, boolean isAdmin, String groupGuid,
            String name, int enable, int first, int pageSize) {
        return new DxpDevSubasseblyService().getDxpModelSubassemblyWithRight(ouguid, isAdmin, groupGuid, name, enable,
                first, pageSize);
    }

    @Override
    public int getDxpModelSubassemblyCount(String groupGuid, String name, int enable) {
        return new DxpDevSubasseblyService().getDxpModelSubassemblyCount(groupGuid, name, enable);
    }

    @Override
    public List<DxpSubassemblyGroup> getDxpSubassemblyGroupList(String plugintype, String groupName) {
        // Filters only by plugin type and group name, leaving the third filter empty; the -1 and 0
        // paging arguments go to the service as they are.
        return new DxpDevSubasseblyService().getDxpSubassemblyGroupList(plugintype, groupName, "", -1, 0);
    }

    @Override
    public int getDxpSubassemblyGroupCount(String plugintype, String groupName) {
        // Uses the same filters as the list method above with the same empty third argument, so
        // the count matches that list.
        return new DxpDevSubasseblyService().getDxpSubassemblyGroupCount(plugintype, groupName, "");
    }

    @Override
    public DxpSubassembly getSubassembly(String guid) {
        return new DxpDevSubasseblyService().getSubassembly(guid);
    }

    @Override
    public <T extends Record> void update(T dataBean) {
        ICommonDao dao = CommonDao.getInstance();
        // Writes through the default-data-source DAO singleton and accepts any Record subtype.
        dao.update(dataBean);
    }

    @Override
    public <T extends Record> void insert(T dataBean) {
        ICommonDao dao = CommonDao.getInstance();
        dao.insert(dataBean);
    }

    @Override
    public DxpModelSpecialSubassembly getSpecialSubassembly(String rowguid) {
        return new DxpDevSubasseblyService().getSpecialSubassembly(rowguid);
    }

    @Override
    public List<DxpModelSpecialSubassemblyParameter> getParamterBySubassembly(String assemblyGuid) {
        return new DxpDevSubasseblyService().getParamterBySubassembly(assemblyGuid);
    }

    @Override
    public void insertOrUpdateSubassemblyParameter(String assemblyGuid, List<Record> paramter) {
        // 删除之前的参数
        new DxpDevSubasseblyService().deleteSpecialParameter(assemblyGuid);
        // Runs after the old parameters are deleted, so the call replaces them all; an empty list
        // leaves the subassembly with no parameters, and a null list throws only after the delete
        // has already run.
        for (Record record : paramter) {
            DxpModelSpecialSubassemblyParameter parameter = new DxpModelSpecialSubassemblyParameter();
            // Each inserted parameter gets a new random row GUID, so re-saving the same data never
            // reuses old keys.
            parameter.setRowGuid(UUID.randomUUID().toString());
            parameter.setAssemblyGuid(assemblyGuid);
            parameter.setName(record.getStr("name"));
            parameter.setChineseName(record.getStr("chinesename"));
            parameter.setPrompt(record.getStr("prompt"));
            parameter.setOrderNum(record.getInt("ordernum"));
            // Goes through this class's insert, so rows land in the default data source.
            insert(parameter);
        }

    }

    @Override
    public List<DxpModelSpecialSubassembly> getSpecialSubassemblyList(String name, int first, int pageSize) {
        return new DxpDevSubasseblyService().getSpecialSubassemblyList(name, first, pageSize);
    }

    @Override
    public int getSpecialSubassemblyCount(String name) {
        return new DxpDevSubasseblyService().getSpecialSubassemblyCount(name);
    }

    @Override
    public void deleteSpecialSubAssembly(String guid) {
        new DxpDevSubasseblyService().deleteSpecialSubAssembly(guid);
    }

    @Override
    public DxpSubassemblyGroup getSubassemblyGroup(String guid) {
        ICommonDao dao = CommonDao.getInstance();
        // Primary-key lookup by GUID on the default DAO rather than through the service.
        return dao.find(DxpSubassemblyGroup.class, guid);
    }

    @Override
    public void delSel(String guid) {
        new DxpDevSubasseblyService().delete(guid);
    }

    @Override
    public List<DxpSubassemblyGroup> getDxpSubassemblyGroupList(String type, int first, int pageSize) {
        // The counterpart of the name-based overload: both name filters are left empty and only
        // the type and paging are used.
        return new DxpDevSubasseblyService().getDxpSubassemblyGroupList("", "", type, first, pageSize);
    }

    @Override
    public int getDxpSubassemblyGroupCount(String type) {
        // Same empty name filters as the list above, so count and page agree.
        return new DxpDevSubasseblyService().getDxpSubassemblyGroupCount("", "", type);
    }

    @Override
    public void delSelGroup(String guid) {
        new DxpDevSubasseblyService().deleteGroup(guid);
    }

    @Override
    public DxpModelSubassembly getHiveSubassembly(String guid) {
        return new DxpDevSubasseblyService().getHiveSubassembly(guid);
    }

    @Override
    public DxpModelSubassembly getHiveSubassemblyByIntroduce(String introduce) {
        return new DxpDevSubasseblyService().getHiveSubassemblyByIntroduce(introduce);
    }

    @Override
    public void delSelHiveassembly(String guid) {
        new DxpDevSubasseblyService().deleteHiveAssembly(guid);
    }

    @Override
    public void registUdf(DataSource hiveDs, DataSource hdfsDs, DxpModelSubassembly dxpSubassembly, String hdfsPath) {
        // The DAO is built from the Hive data source's config, so these statements run on Hive,
        // not on the default database.
        ICommonDao dao = CommonDao.getInstance(IDataSourceService.changeDsToDatasourceConfig(hiveDs));
        String hadoopprincipal = ConfigUtil.getConfigValue("hadoopprincipal");
        String hdpType = ConfigUtil.getConfigValue("hdpType");
        // The admin role is set only when hdpType is not "tbds" and a principal is configured; for
        // example, with hdpType "tbds" it is skipped even if a principal exists.
        if (!"tbds".equals(hdpType) && StringUtil.isNotBlank(hadoopprincipal)) {
            dao.execute("set role admin");
        }
        
        StringBuffer sql = new StringBuffer();
        // The function name is quoted by hand, while the class path and jar location are bound as
        // the two statement parameters.
        sql.append("create function ").append(quoteFunctionName(dxpSubassembly.getPluginName()))
                .append(" as ? using jar ?");
        dao.execute(sql.toString(), dxpSubassembly.getClassPath(), "hdfs://" + hdfsDs.getServerName() + hdfsPath);
    }

    @Override
    public void delUdf(DataSource dataSource, String oldFunctionName) {
        ICommonDao dao = CommonDao.getInstance(IDataSourceService.changeDsToDatasourceConfig(dataSource));
        String hdpType = ConfigUtil.getConfigValue("hdpType");
        // Here only hdpType is checked, so the admin role is set whenever the type is not "tbds",
        // whether or not a principal is configured.
        if (!"tbds".equals(hdpType)) {
            dao.execute("set role admin");
        }
        StringBuffer sql = new StringBuffer();
        sql.append("drop function ").append(quoteFunctionName(oldFunctionName));
        dao.execute(sql.toString());
    }

    /**
     * Splits a possibly qualified name on dots and wraps each part in backticks, doubling any
     * backtick inside a part; for example "db.my`fn" becomes "`db`.`my``fn`". A null name throws.
     */
    private static String quoteFunctionName(String name) {
        // The -1 limit keeps empty parts, so "db." yields "`db`.``" rather than dropping the
        // trailing part.
        String[] parts = name.split("\\.", -1);
        StringBuilder quoted = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                quoted.append('.');
            }
            quoted.append('`').append(parts[i].replace("`", "``")).append('`');
        }
        return quoted.toString();
    }

    @Override
    public List<DxpModelSubassembly> getAllUdfSubassembly() {
        return new DxpDevSubasseblyService().getUdfSubAssembly();
    }
    
    
    @Override
    public void deleteRightByOuguid(String ouguid, String type) {
        // Removes the rights of this org unit for one plugin type only.
        new DxpSubassemblyRightService().deleteRightByOuguid(ouguid, type);
    }
    
    @Override
    public String addRight(String ouguid, String toall, String type, TreeModel ouTreeModal) {
    	DxpSubassemblyRightService rightService = new DxpSubassemblyRightService();
    	String msg = "";
    	// The old rights for this org unit and type are always removed first, so the call replaces
    	// the whole set instead of adding to it.
    	rightService.deleteRightByOuguid(ouguid, type);
    	if("true".equals(toall)) {//设置全部权限
    		// Grants every plugin of the type with a single row whose plugin GUID is the "ALL"
    		// marker; the tree model is not read in this branch and may be null here.
    		DxpSubassemblyRight dxpSubassemblyRight = new DxpSubassemblyRight();
    		dxpSubassemblyRight.setOuguid(ouguid);
    		dxpSubassemblyRight.setPluginguid("ALL");
    		dxpSubassemblyRight.setRowguid(UUID.randomUUID().toString());
    		dxpSubassemblyRight.setplugintype(type);
    		rightService.addRight(dxpSubassemblyRight);
    	}else {
    		// Writes one right per selected tree node, using each node value's string form as the
    		// plugin GUID; with no selected nodes, the org unit ends up with no rights of this
    		// type.
    		for(SelectItem si:ouTreeModal.getSelectNode()) {
    			DxpSubassemblyRight dxpSubassemblyRight = new DxpSubassemblyRight();
    			if("true".equals(toall)) {
    				dxpSubassemblyRight.setPluginguid("ALL");
    			}else {
    				dxpSubassemblyRight.setPluginguid(si.getValue().toString());
    			}
    			dxpSubassemblyRight.setOuguid(ouguid);
    			dxpSubassemblyRight.setplugintype(type);
    			dxpSubassemblyRight.setRowguid(UUID.randomUUID().toString());
    			rightService.addRight(dxpSubassemblyRight);
    		}
    		
    	}
    	// The same success text is returned on every path that completes; service failures surface
    	// as exceptions rather than as a different message.
    	msg =  "设置成功";
    	
    	
		return msg;
    }
    
    @Override
    public List<DxpSubassemblyRight> getRightByOuguid(String ouguid, String type) {
        return new DxpSubassemblyRightService().getRightByOuguid(ouguid, type);
    }
    
    @Override
    public Boolean getToallRightByOuguid(String ouguid, String type) {
    	// The service decides whether an "ALL" grant exists for this org unit and type.
    	return new DxpSubassemblyRightService().getToallRightByOuguid(ouguid, type);
    }

}
