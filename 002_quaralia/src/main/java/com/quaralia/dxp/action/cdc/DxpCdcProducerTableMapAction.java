/*
 * Backs a request-scoped grid listing every table of one source data source. pageLoad takes the
 * data source id from the "tblink" request parameter, and each grid fetch resolves a DataBaseApi
 * for it and wraps each table name in a Record under "tablename".
 */
package com.quaralia.dxp.action.cdc;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.db.api.DataBaseApi;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpcdcproducertablemapaction")
@Scope("request")
public class DxpCdcProducerTableMapAction extends BaseController {

    private DataGridModel<Record> model;

    /**
     * 源端数据源
     */
    private String fromDataSource;
    /**
     * 源端数据操作API
     */
    private DataBaseApi fromDbApi;

    @Autowired
    private DxpFlowInfoApi flowApi;

    @Override
    public void pageLoad() {
        String tblink = getRequestParameter("tblink");
        // tblink is split on ";" and the second segment is taken, e.g. "x;ds01" gives "ds01"; a
        // value without ";" throws ArrayIndexOutOfBoundsException.
        this.fromDataSource = tblink.split(";")[1];
    }

    public DataGridModel<Record> getSourceGridData() {
        if (model == null) {
            model = new DataGridModel<Record>() {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<Record> result = new ArrayList<Record>();
                    PageData<Record> pageData = new PageData<Record>();
                    try {
                        // 通过源端数据源获取操作源端的API
                        if (StringUtil.isNotBlank(fromDataSource)) {
                            // The API is resolved again on every fetch; with a blank data source
                            // it stays unset and no tables are listed.
                            fromDbApi = flowApi.getDataBaseApiByDsId(fromDataSource);
                        }
                        if (fromDbApi != null) {
                            List<String> tableList = fromDbApi.getAllTables();
                            for (String table : tableList) {
                                Record map = new Record();
                                map.put("tablename", table);
                                result.add(map);
                            }
                            pageData.setList(result);

                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The first, pageSize and sort arguments are ignored: every table is returned
                    // in one page, and the row count is the number of tables.
                    setRowCount(pageData.getList().size());
                    return pageData.getList();
                }

            };
        }
        return model;
    }

}
