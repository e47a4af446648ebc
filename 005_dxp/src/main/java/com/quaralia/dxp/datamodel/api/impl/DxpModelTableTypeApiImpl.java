/*
 * Exposes model table-type management, table lookups filtered by role, user, org unit and admin
 * flag, guide-model steps and model data preview. Each method builds a new
 * DxpModelTableTypeService and forwards the call, so this class holds no state and adds no checks
 * of its own. Paged lists come with matching counts: the type list with
 * getDxpModelTableTypeListCount, and the preview data with getPreviewDataCount.
 */
package com.quaralia.dxp.datamodel.api.impl;

import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableTypeApi;
import com.quaralia.dxp.doman.DxpGuideModelStep;
import com.quaralia.dxp.doman.DxpModelTableType;
import com.quaralia.dxp.service.DxpModelTableTypeService;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableStruct;

import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Component
@Service
public class DxpModelTableTypeApiImpl implements DxpModelTableTypeApi
{

    /**
     * first and pageSize page the types filtered by typeName; call getDxpModelTableTypeListCount
     * with the same typeName for the total.
     */
    @Override
    public List<DxpModelTableType> getDxpModelTableTypeList(int first, int pageSize, String typeName)
    {
        DxpModelTableTypeService dxpModelService = new DxpModelTableTypeService();
        return dxpModelService.getDxpModelTableTypeList(first, pageSize, typeName);
    }

    @Override
    public int getDxpModelTableTypeListCount(String typeName)
    {
        DxpModelTableTypeService dxpModelService = new DxpModelTableTypeService();
        return dxpModelService.getDxpModelTableTypeListCount(typeName);
    }

    @Override
    public DxpModelTableType findDxpModelTableType(String guid)
    {
        DxpModelTableTypeService dxpModelService = new DxpModelTableTypeService();
        return dxpModelService.findDxpModelTableType(guid);
    }

    /**
     * Update and insert accept any Record subtype and hand it to the service as is.
     */
    @Override
    public <T extends Record> void update(T dataBean)
    {
        DxpModelTableTypeService dxpModelService = new DxpModelTableTypeService();
        dxpModelService.update(dataBean);
    }

    /**
     * Deletes the type by guid. This method does not call isRelate itself, so any in-use check is
     * left to the caller.
     */
    @Override
    public void delete(String guid)
    {
        DxpModelTableTypeService dxpModelService = new DxpModelTableTypeService();
        dxpModelService.delete(guid);
    }

    @Override
    public void deleteGuidModelStep(String modelGuid)
    {
        DxpModelTableTypeService dxpModelService = new DxpModelTableTypeService();
        dxpModelService.deleteGuidModelStep(modelGuid);
    }

    @Override
    public Boolean isRelate(String guid)
    {
        DxpModelTableTypeService dxpModelService = new DxpModelTableTypeService();
        return dxpModelService.isRelate(guid);
    }

    @Override
    public boolean isHaveSameType(String typeGuid, String typeName)
    {
        DxpModelTableTypeService dxpModelService = new DxpModelTableTypeService();
        return dxpModelService.isHaveSameType(typeGuid, typeName);
    }

    @Override
    public <T extends Record> void insert(T dataBean)
    {
        DxpModelTableTypeService dxpModelService = new DxpModelTableTypeService();
        dxpModelService.insert(dataBean);
    }

    /**
     * The role, user and org-unit guids and the isAdmin flag pass through unchanged, and the
     * filtering by them happens in the service. The two getTableListByType variants below take the
     * same four.
     */
    @Override
    public List<TableBasicInfo> getTableList(String connName, String tableName, String roleGuid, String userGuid,
            String ouGuid, boolean isAdmin)
    {
        DxpModelTableTypeService dxpModelService = new DxpModelTableTypeService();
        return dxpModelService.getTableList(connName, tableName, roleGuid, userGuid, ouGuid, isAdmin);
    }

    @Override
    public List<TableBasicInfo> getTableListByType(String tableType, String roleGuid, String userGuid, String ouGuid,
            boolean isAdmin)
    {
        DxpModelTableTypeService dxpModelService = new DxpModelTableTypeService();
        return dxpModelService.getTableListByType(tableType, roleGuid, userGuid, ouGuid, isAdmin);
    }

    @Override
    public List<TableBasicInfo> getTableListByTypeAndSearch(String tableType, String search, String roleGuid,
            String userGuid, String ouGuid, boolean isAdmin)
    {
        DxpModelTableTypeService dxpModelService = new DxpModelTableTypeService();
        return dxpModelService.getTableListByTypeAndSearch(tableType, search, roleGuid, userGuid, ouGuid, isAdmin);
    }

    /**
     * Passes the table guid and the type guid through to assign the table to that type.
     * clearTableType below takes only a type guid.
     */
    @Override
    public void updateOrInsertTableType(String tableGuid, String guid)
    {
        DxpModelTableTypeService dxpModelService = new DxpModelTableTypeService();
        dxpModelService.updateOrInsertTableType(tableGuid, guid);
    }

    @Override
    public void clearTableType(String typeGuid)
    {
        DxpModelTableTypeService dxpModelService = new DxpModelTableTypeService();
        dxpModelService.clearTableType(typeGuid);
    }

    @Override
    public List<DxpModelTableType> getTableTypeList()
    {
        DxpModelTableTypeService dxpModelService = new DxpModelTableTypeService();
        return dxpModelService.getTableTypeList();
    }

    @Override
    public List<TableStruct> getTableStructList(String tableId)
    {
        DxpModelTableTypeService dxpModelService = new DxpModelTableTypeService();
        return dxpModelService.getTableStructList(tableId);
    }
    
    /**
     * Picks one step of a guide model by its step index string.
     */
    @Override
    public DxpGuideModelStep getGuidModelStep(String guidModelGuid, String stepIndex) {
        return new DxpModelTableTypeService().getGuidModelStep(guidModelGuid,stepIndex);
    }

    /**
     * Passes an empty string as the second argument to the service, where getGuidModelStep passes
     * a step index.
     */
    @Override
    public List<DxpGuideModelStep> getGuidModelStepList(String guidModelGuid) {
        return new DxpModelTableTypeService().getGuidModelStepList(guidModelGuid,"");
    }
    /**
     * first and pageSize page the model's preview rows. getPreviewDataCount gives their total and
     * getPreviewField the columns to show them under.
     */
    @Override
    public List<Record> getPreviewData(String modelGuid ,int first, int pageSize) {
        return new DxpModelTableTypeService().getPreviewData(modelGuid,first,pageSize);
    }
    
    @Override
    public int getPreviewDataCount(String modelGuid) {
        return new DxpModelTableTypeService().getPreviewDataCount(modelGuid);
    }

    @Override
    public List<Record> getPreviewField(String modelGuid) {
        return new DxpModelTableTypeService().getPreviewField(modelGuid);
    }

}
