/*
 * Base class for data-source controllers. It supplies the data-source type options for selection
 * lists. Types named in the "hiddenDataSource" config value, which is read once when the class
 * loads, are left out.
 */
package com.quaralia.dxp.action.datasource;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.faces.util.DataUtil;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.metadata.datasource.api.IDataSourceServiceInternal;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 数据源对应的Action的父类，处理公共资源。
 *
 */
public abstract class DxpDataSourceBaseController extends BaseController {

    /**
     * 静态化隐藏了的数据源（页面不体现）
     */
    protected static String hiddenDataSource;

    /**
     * Filled on the first call to getDataSourceTypeList and reused afterwards by this instance.
     */
    protected List<SelectItem> dataSourceTypeList;
    @Autowired
    private IDataSourceServiceInternal dataSourceService;

    static {
        if (hiddenDataSource == null) {
            hiddenDataSource = ConfigUtil.getConfigValue("hiddenDataSource");
        }
    }

    protected List<SelectItem> getDataSourceTypeList() {
        if (dataSourceTypeList == null) {
            dataSourceTypeList = new ArrayList<>();
            List<SelectItem> selectItemList = DataUtil.convertMap2ComboBox(dataSourceService.getDataSourceType());
            if (selectItemList != null && !selectItemList.isEmpty()) {
                for (SelectItem type : selectItemList) {
                    // When no types are configured as hidden, every type is kept. Otherwise a type
                    // is dropped when its value appears anywhere in the config string, so
                    // "oracle,mysql" hides both of those types.
                    if (StringUtil.isBlank(hiddenDataSource)
                            || !hiddenDataSource.contains(String.valueOf(type.getValue()))) {
                        dataSourceTypeList.add(type);
                    }
                }
            }

        }
        return dataSourceTypeList;
    }
}
