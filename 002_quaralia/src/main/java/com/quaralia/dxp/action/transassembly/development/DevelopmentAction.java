/*
 * Serves a system-parameter management page with a one-level category tree, a paged parameter
 * grid, export, deletion and an on/off switch stored as the isRestJsboot parameter. pageLoad reads
 * categoryguid, sets ishid to "1" when one is given, and sends the isRestJsboot value, the
 * category and ishid to the page. The grid, export and bulk actions share one lazily built model
 * and the frameConfig bean, whose name and category filter the grid, so bulk actions work on keys
 * selected in that grid. Deletions, exports and isRestJsboot changes write a system log entry.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.RightRelation;
import com.quaralia.basic.faces.export.ExportModel;
import com.quaralia.basic.faces.export.Exporter;
import com.quaralia.basic.faces.tree.FetchHandler9;
import com.quaralia.basic.faces.tree.LazyTreeModal9;
import com.quaralia.basic.faces.tree.TreeData;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.dto.model.TreeModel;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.metadata.MetaDataLogCode;
import com.quaralia.frame.service.metadata.systemparameters.api.IConfigCateGoryService;
import com.quaralia.frame.service.metadata.systemparameters.api.IConfigServiceInternal;
import com.quaralia.frame.service.metadata.systemparameters.entity.FrameConfig;
import com.quaralia.frame.service.metadata.systemparameters.entity.FrameConfigCateGory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 配置类管理
 * 
 */
@RightRelation(RandomListAction.class)
@RestController("developmentaction")
@Scope("request")
public class DevelopmentAction extends BaseController
{

    /**
     * Supplies the category list that fills the tree.
     */
    @Autowired
    private IConfigCateGoryService configCateGoryService;

    /**
     * Reads, pages, inserts, updates and deletes system parameters; every change below goes
     * through it.
     */
    @Autowired
    private IConfigServiceInternal configService;

    /**
     * 配置类list
     */
    private DataGridModel<FrameConfig> model;

    /**
     * 导出
     */
    private ExportModel exportModel;
    
    /**
     * 数据管理树
     */
    private LazyTreeModal9 treeModel;
    
    /**
     * 树形id
     */
    private String categoryGuid = "";
    
    /**
     * 是否隐藏列表
     */
    private String ishid = "0";

    /**
     * 配置类对应实体
     */
    private FrameConfig frameConfig;
    
    /**
     * 是否开启接入js
     */
    private String isrestjsboot;
    

    @Override
    public void pageLoad() {
        // 分类id
        categoryGuid = getRequestParameter("categoryguid");
        if(StringUtil.isNotBlank(categoryGuid)) {//若分类id不为空则让列表展示且当前分类id的数据
        	ishid = "1";
        	// Only builds the grid model early; rows are fetched later when the grid asks for
        	// them.
        	getDataGridData();
        }
        //打开是否开启接入js开关
        String value = configService.getFrameConfigValue("isRestJsboot");
        // The stored parameter value is sent as is; the page reads "1" as on.
        addCallbackParam("isrestjsboot",value);
        addCallbackParam("categoryguidvalue", categoryGuid);
        addCallbackParam("ishid",ishid);
    }

    
    /**
     * 得到树
     * @return
     */
    public TreeModel getTreeData() {
        // The tree is built once: fetchChildCount is 0, so no node expands, and with
        // "pureonelevel" every category sits directly under the root.
        if (treeModel == null) {
        	FetchHandler9 handler = new FetchHandler9()
            {

                @Override
                public List<?> fetchTotalData(String condition, boolean hasUser) {
                    // No full-tree search is offered; a null list is returned.
                    return null;
                }

                @SuppressWarnings("rawtypes")
                @Override
                public List<?> fetchData(int level, int ID, TreeData obj) {
                	// Level, ID and parent are ignored, so every call returns all categories.
                	return configCateGoryService.getFrameConfigCateGoryConditon();
                }

                @Override
                public int fetchChildCount(int ID, TreeData obj) {
                    return 0;
                }

                @SuppressWarnings("rawtypes")
                @Override
                public List<TreeData> changeDBListToTreeDataList(List objlist) {
                    // Each category's guid becomes the node id and its name the title; a null list
                    // gives an empty tree.
                    List<TreeData> rntlist = new ArrayList<>();
                    if (objlist != null) {
                        for (int i = 0; i < objlist.size(); i++) {
                            TreeData td = new TreeData();
                            FrameConfigCateGory fcc = (FrameConfigCateGory) objlist.get(i);
                            td.setObjectGuid(fcc.getCateGoryGuid());
                            td.setTitle(fcc.getCateGoryName());
                            rntlist.add(td);
                        }
                    }

                    return rntlist;
                }
            };
        	treeModel = new LazyTreeModal9(handler);
        	
        	treeModel.setTreeType("pureonelevel");
        	treeModel.setRootName("所有分类");
        }
        return treeModel;
    }
    

    /**
     * 获取列表数据
     * 
     * @return
     */
    public DataGridModel<FrameConfig> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<FrameConfig>() {

                @Override
                public List<FrameConfig> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // A category from the request overrides the bean's category; the name filter
                    // always comes from frameConfig.
                    PageData<FrameConfig> page = new PageData<>();
                    if(StringUtil.isNotBlank(categoryGuid)) {
                    	page = configService.paginatorFrameConfig(getFrameConfig().getConfigName(),
                              categoryGuid, first, pageSize,sortField,sortOrder); 
                    }else {
                    	page = configService.paginatorFrameConfig(getFrameConfig().getConfigName(),
                                getFrameConfig().getCateGoryGuid(), first, pageSize,sortField,sortOrder);
                    }
                    // Row count is the service's total, so paging works across all matches, not
                    // just this page.
                    this.setRowCount(page.getRowCount());
                    return page.getList();
                }

            };
        }
        return model;
    }

    /**
     * 导出模型
     * 
     * @return
     */
    public ExportModel getExportModel() {
        if (exportModel == null) {
            // Field keys and column titles pair by position: configname with the first title, and
            // so on.
            exportModel = new ExportModel("configname,configvalue,description", "参数名称,参数值,参数描述");
        }
        return exportModel;
    }

    /**
     * 导出
     * 
     * @param exportModel
     * @throws IOException
     */
    public void export(ExportModel exportModel) throws IOException {
        // The file is written to the response before the log entry is inserted.
        Exporter.export(getRequestContext().getRes(), exportModel);
        insertSystemLog("导出", MetaDataLogCode.getInstance().getSubSystemType(), "系统参数，导出系统参数信息列表");
    }

    /**
     * 删除 右键
     */
    public void delConfig(String configName) {
        // Deletion is by parameter name, not by guid.
        configService.deleteConfig(configName);
        insertSystemLog("删除", MetaDataLogCode.getInstance().getSubSystemType(), "删除系统参数，系统参数名称：" + configName);
        addCallbackParam("msg", l("删除成功"));
    }

    /**
     * 批量删除
     */
    public void deleteSelected() {
        // Selected keys are guids, so each is resolved to its name before deleting; one log entry
        // per parameter, one message at the end.
        List<String> select = getDataGridData().getSelectKeys();
        for (String sysguid : select) {
            String configName = configService.getFrameConfigByGuid(sysguid).getConfigName();
            configService.deleteConfig(configName);
            insertSystemLog("删除", MetaDataLogCode.getInstance().getSubSystemType(), "删除选中的系统参数，系统参数名称：" + configName);
        }
        addCallbackParam("msg", l("删除成功"));
    }

    /**
     * 获取model
     * 
     * @return
     */
    public FrameConfig getFrameConfig() {
        if (frameConfig == null) {
            frameConfig = new FrameConfig();
        }
        return frameConfig;
    }

    public void setFrameConfig(FrameConfig frameConfig) {
        this.frameConfig = frameConfig;
    }

    /**
     * 数据源类型下拉选项
     * 
     * @return
     */
    public List<SelectItem> getDsTypes() {
        List<SelectItem> dsTypes = new ArrayList<>();
        dsTypes.add(new SelectItem("oracle", "Oracle", ""));
        dsTypes.add(new SelectItem("sqlserver", "SQLServer", ""));
        dsTypes.add(new SelectItem("mysql", "MySQL", ""));
        return dsTypes;
    }

    /**
     * 导出配置文件
     */
    public void exportScript() {
        // Keys "a" and "b" give "(a,b)"; none gives "()". Keys are joined without quoting.
        List<String> select = getDataGridData().getSelectKeys();
        StringBuilder exportList = new StringBuilder();
        exportList.append("(");
        for (int i = 0; i < select.size(); i++) {
            if (i > 0) {
                exportList.append(",");
            }
            exportList.append(select.get(i));
        }
        exportList.append(")");
        addCallbackParam("exportlist", exportList.toString());
    }

    /**
     * 批量迁移
     */
    public void move() {
        List<String> keys = getDataGridData().getSelectKeys();
        // Keys "a" and "b" give "a;b;", with a trailing separator; none gives an empty string.
        StringBuilder movelist = new StringBuilder();
        for (String key : keys) {
            movelist.append(key).append(";");
        }
        addCallbackParam("movelist", movelist.toString());
    }
    
    /**
     * 是否开启接入js
     */
    public void checkIsRestJs(String val) {
    	// Only "true" and "false" act; any other value changes nothing.
    	if("true".equals(val)) {
    		upRestJsValue("1");
    	} else if("false".equals(val)) {
    		upRestJsValue("0");
    	}
    }
    
    public void upRestJsValue(String val) {
    	// A non-blank result is taken to mean the parameter exists, so it is updated in place;
    	// otherwise a new row is inserted.
    	String isExist = configService.isExist("isRestJsboot");
    	if(StringUtil.isNotBlank(isExist)) {
    		configService.updateConfigValue("isRestJsboot",val);
    		insertSystemLog("修改", MetaDataLogCode.getInstance().getSubSystemType(), "更新系统参数值，参数名称：isRestJsboot，参数值：" + val);
    	}else {
    		// 确保实体已初始化
    		getFrameConfig();
    		frameConfig.setConfigName("isRestJsboot");
    		frameConfig.setConfigValue(val);
    		// The new row gets a random guid and order number 0.
    		frameConfig.setSysGuid(UUID.randomUUID().toString());
    		frameConfig.setOrderNumber(0);
    		frameConfig.setDescription("是否开启接入js，1为开启");
    		configService.insertConfig(frameConfig);
    		insertSystemLog("增加", MetaDataLogCode.getInstance().getSubSystemType(), frameConfig);
    	}
    	
    }
    
    /**
     * 保存
     */
    public void saveAll() {
        // Sends the success flag and localized message without calling any service.
        String msg = "";
        msg = l("保存修改成功");
        addCallbackParam("success", "success");
        addCallbackParam("msg", msg);

    }

	public String getIsrestjsboot() {
		return isrestjsboot;
	}


	public void setIsrestjsboot(String isrestjsboot) {
		this.isrestjsboot = isrestjsboot;
	}


	public String getIshid() {
		return ishid;
	}


	public void setIshid(String ishid) {
		this.ishid = ishid;
	}
    
    
}
