/*
 * Implements table-level permission checks and grants. Queries and deletes go through a new
 * DxpModelTableinfoRightService per call. A grant is built here as a DxpModelTableinfoRight row
 * and inserted through that service's DAO.
 */
package com.quaralia.dxp.datamodel.api.impl;

import com.quaralia.dxp.action.datamodel.api.DxpModelTableinfoRightApi;
import com.quaralia.dxp.datamodel.service.DxpModelTableinfoRightService;
import com.quaralia.dxp.doman.DxpModelTableinfoRight;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * 对表的CRUD权限的api接口实现类
 * 
 */
@Component
@Service
public class DxpModelTableinfoRightApiImpl implements DxpModelTableinfoRightApi
{

    @Override
    public boolean checkTableIsAllowToAll(String tableid){
        DxpModelTableinfoRightService infoRightService = new DxpModelTableinfoRightService();
        return infoRightService.checkTableIsAllowToAll(tableid);
    }


    @Override
    public void deleteTableRight(String tableid){
        DxpModelTableinfoRightService infoRightService = new DxpModelTableinfoRightService();
        infoRightService.deleteTableRight(tableid);
    }


    /**
     * A tableid containing a comma, e.g. t1,t2, returns a new empty list without querying. A
     * single id returns the service's allowed list for that operation.
     */
    @Override
    public List<String> getRightRole(String tableid, String operate){
        // 多个表时不返回授权对象
        if(tableid.contains(",")){
            return new ArrayList<>();
        }else{
            DxpModelTableinfoRightService infoRightService = new DxpModelTableinfoRightService();
            return infoRightService.getallowtolist(tableid, operate);
        }
        
    }


    /**
     * Each call gets a random UUID row guid, and this method does not look for an existing grant
     * first. Repeating it with the same table, operation and target therefore adds another row.
     */
    @Override
    public void addRight(String tableid, String operate, String allowto){
        DxpModelTableinfoRight dxpModelTableinfoRight = new DxpModelTableinfoRight();
        dxpModelTableinfoRight.setRowGuid(UUID.randomUUID().toString());
        dxpModelTableinfoRight.setTableid(tableid);
        dxpModelTableinfoRight.setAllowType(operate);
        dxpModelTableinfoRight.setAllowTo(allowto);
        new DxpModelTableinfoRightService().getDao().insert(dxpModelTableinfoRight);
    }
    
    /**
     * Passes the user, role and org-unit guids together in one service call.
     */
    @Override
    public boolean checkHasRight(String tableid, String userGuid, String roleGuid, String ouGuid){
        DxpModelTableinfoRightService infoRightService = new DxpModelTableinfoRightService();
        return infoRightService.checkHasRight(tableid, userGuid, roleGuid, ouGuid);
    }

}
