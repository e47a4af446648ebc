// Stand-in for the vendor framework's system-parameter services: frame_config rows, then the settings files.
package com.quaralia.frame.service.metadata.systemparameters.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.metadata.systemparameters.api.IConfigCateGoryService;
import com.quaralia.frame.service.metadata.systemparameters.api.IConfigServiceInternal;
import com.quaralia.frame.service.metadata.systemparameters.entity.FrameConfig;
import com.quaralia.frame.service.metadata.systemparameters.entity.FrameConfigCateGory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class ConfigServiceImpl implements IConfigServiceInternal, IConfigCateGoryService
{
    @Override
    public String getFrameConfigValue(String configName) {
        ICommonDao dao = CommonDao.getInstance();
        try {
            FrameConfig c = dao.find("select * from frame_config where configname = ?", FrameConfig.class,
                    configName);
            return c != null ? c.getConfigValue() : ConfigUtil.getConfigValue(configName);
        }
        finally {
            dao.close();
        }
    }

    @Override
    public String getFrameConfigValueByNameWithDefault(String configName, String defaultValue) {
        String v = getFrameConfigValue(configName);
        return v == null || v.isEmpty() ? defaultValue : v;
    }

    @Override
    public FrameConfig getFrameConfigByGuid(String sysGuid) {
        ICommonDao dao = CommonDao.getInstance();
        try {
            return dao.find("select * from frame_config where sysguid = ?", FrameConfig.class, sysGuid);
        }
        finally {
            dao.close();
        }
    }

    @Override
    public String isExist(String configName) {
        ICommonDao dao = CommonDao.getInstance();
        try {
            return dao.queryString("select sysguid from frame_config where configname = ?", configName);
        }
        finally {
            dao.close();
        }
    }

    @Override
    public void insertConfig(FrameConfig config) {
        if (config.getSysGuid() == null || config.getSysGuid().isEmpty()) {
            config.setSysGuid(UUID.randomUUID().toString());
        }
        ICommonDao dao = CommonDao.getInstance();
        try {
            dao.insert(config);
        }
        finally {
            dao.close();
        }
    }

    @Override
    public void updateConfigValue(String configName, String configValue) {
        ICommonDao dao = CommonDao.getInstance();
        try {
            dao.execute("update frame_config set configvalue = ? where configname = ?", configValue, configName);
        }
        finally {
            dao.close();
        }
    }

    @Override
    public void deleteConfig(String configName) {
        ICommonDao dao = CommonDao.getInstance();
        try {
            dao.execute("delete from frame_config where configname = ?", configName);
        }
        finally {
            dao.close();
        }
    }

    @Override
    public PageData<FrameConfig> paginatorFrameConfig(String configName, String categoryGuid, int first,
            int pageSize, String sortField, String sortOrder) {
        String where = " from frame_config where configname like ?"
                + (categoryGuid == null || categoryGuid.isEmpty() ? "" : " and categoryguid = ?");
        List<Object> args = new ArrayList<>();
        args.add("%" + (configName == null ? "" : configName) + "%");
        if (categoryGuid != null && !categoryGuid.isEmpty()) {
            args.add(categoryGuid);
        }
        String order = sortField != null && sortField.matches("\\w+")
                ? " order by " + sortField + ("desc".equalsIgnoreCase(sortOrder) ? " desc" : " asc")
                : " order by ordernumber, configname";
        ICommonDao dao = CommonDao.getInstance();
        try {
            PageData<FrameConfig> page = new PageData<>();
            page.setList(pageSize < 0 ? dao.findList("select *" + where + order, FrameConfig.class, args.toArray())
                    : dao.findList("select *" + where + order, first, pageSize, FrameConfig.class, args.toArray()));
            page.setRowCount(dao.queryInt("select count(1)" + where, args.toArray()));
            return page;
        }
        finally {
            dao.close();
        }
    }

    @Override
    public List<FrameConfigCateGory> getFrameConfigCateGoryConditon() {
        ICommonDao dao = CommonDao.getInstance();
        try {
            return dao.findList("select * from frame_config_category order by ordernumber", FrameConfigCateGory.class);
        }
        finally {
            dao.close();
        }
    }
}
