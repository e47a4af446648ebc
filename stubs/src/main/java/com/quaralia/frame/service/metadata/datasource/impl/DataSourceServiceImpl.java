// Stand-in for the vendor framework's data-source services: reads and maintains the table datasource.
package com.quaralia.frame.service.metadata.datasource.impl;

import com.quaralia.basic.bizlogic.sysconf.code.service.CodeItemsService9;
import com.quaralia.basic.bizlogic.sysconf.datasource.service.DataSourceService9;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.metadata.datasource.api.IDataSourceNameCheck;
import com.quaralia.frame.service.metadata.datasource.api.IDataSourceService;
import com.quaralia.frame.service.metadata.datasource.api.IDataSourceServiceInternal;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataSourceServiceImpl implements IDataSourceService, IDataSourceServiceInternal
{
    /** The name checks the program registers (none is required). */
    @Autowired(required = false)
    private List<IDataSourceNameCheck> nameChecks = Collections.emptyList();

    @Override
    public DataSource getDataSourceByID(String dsId) {
        return new DataSourceService9().getDataSourceByID(dsId);
    }

    @Override
    public List<DataSource> listDataSource(String dsType) {
        return new DataSourceService9().listDataSource(dsType);
    }

    @Override
    public String insertDataSource(DataSource dataSource) {
        String refused = check(dataSource, false);
        if (refused != null) {
            return refused;
        }
        ICommonDao dao = CommonDao.getInstance();
        try {
            dataSource.remove("dsid");
            dao.insert(dataSource);
            dataSource.setDsID(dao.find("select max(dsid) from datasource where dsname = ?", Long.class,
                    dataSource.getDsName()));
            return null;
        }
        finally {
            dao.close();
        }
    }

    @Override
    public String updateDataSource(DataSource dataSource) {
        String refused = check(dataSource, true);
        if (refused != null) {
            return refused;
        }
        ICommonDao dao = CommonDao.getInstance();
        try {
            dao.update(dataSource);
            return null;
        }
        finally {
            dao.close();
        }
    }

    @Override
    public void deleteDataSource(String dsId) {
        ICommonDao dao = CommonDao.getInstance();
        try {
            dao.execute("delete from datasource where dsid = ?", dsId);
        }
        finally {
            dao.close();
        }
    }

    @Override
    public PageData<DataSource> paginatorDataSource(String dsName, String dsType, String sortField, int first,
            int pageSize) {
        String where = " from datasource where dsname like ?" + (dsType == null || dsType.isEmpty() ? ""
                : " and dstype = ?");
        List<Object> args = new ArrayList<>();
        args.add("%" + (dsName == null ? "" : dsName) + "%");
        if (dsType != null && !dsType.isEmpty()) {
            args.add(dsType);
        }
        String order = " order by " + (sortField != null && sortField.matches("\\w+") ? sortField + ", " : "")
                + "ordernumber, dsid";
        ICommonDao dao = CommonDao.getInstance();
        try {
            PageData<DataSource> page = new PageData<>();
            page.setList(pageSize < 0 ? dao.findList("select *" + where + order, DataSource.class, args.toArray())
                    : dao.findList("select *" + where + order, first, pageSize, DataSource.class, args.toArray()));
            page.setRowCount(dao.queryInt("select count(1)" + where, args.toArray()));
            return page;
        }
        finally {
            dao.close();
        }
    }

    @Override
    public List<Map<String, Object>> getDataSourceType() {
        return new CodeItemsService9().listCodeItemMaps("数据源类型");
    }

    private String check(DataSource dataSource, boolean edit) {
        DataSource exist = new DataSourceService9().getDataSourceByName(dataSource.getDsName());
        for (IDataSourceNameCheck c : nameChecks) {
            String msg = c.check(dataSource, exist, edit);
            if (msg != null) {
                return msg;
            }
        }
        return null;
    }
}
