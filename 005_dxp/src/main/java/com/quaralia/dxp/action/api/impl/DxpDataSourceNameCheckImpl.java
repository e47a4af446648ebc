/*
 * Checks a data-source name on save. It returns an error message when the name is rejected, or
 * null when it may be used.
 */
package com.quaralia.dxp.action.api.impl;

import com.quaralia.database.jdbc.config.DataSourceFactory;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.dxp.service.DataSourceExtendInfoService;
import com.quaralia.frame.service.metadata.datasource.api.IDataSourceNameCheck;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;

import org.springframework.stereotype.Component;

@Component
public class DxpDataSourceNameCheckImpl implements IDataSourceNameCheck
{

    public String check(DataSource dataSource, DataSource exist, boolean edit) {
        String message = null;
        // The framework data source's name, defined by the container, is refused on every node.
        if (dataSource.getDsName().equals(DataSourceFactory.getFrameDs().getDsName())) {
            message = "不允许使用容器定义的框架数据源名称！";
        }
        else if (exist != null) {
            DataSourceExtendInfoService extendInfoService = new DataSourceExtendInfoService();
            ViewDataSource viewExistDataSource = extendInfoService.getDsInfoById(String.valueOf(exist.getDsID()));
            // A clash counts only when the existing source sits on the same node, comparing the
            // "nodeguid" attribute with the existing source's node guid. On edit, finding the
            // record itself under that name is not a clash. Ids are compared as int values.
            if ((edit && exist.getDsID().intValue() != dataSource.getDsID().intValue() || !edit)
                    && dataSource.getStr("nodeguid").equals(viewExistDataSource.getNodeGuid())) {
                message = "该数据源名称已经被使用,请修改！";
            }
        }
        return message;
    }
}
