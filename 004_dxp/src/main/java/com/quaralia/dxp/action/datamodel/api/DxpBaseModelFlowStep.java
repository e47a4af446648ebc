/*
 * Declares the contract for one model-flow step: building a ModelStepMeta inside a ModelTransMeta
 * from records, and deriving the step's SQL and previous-step fields from entry and hop record
 * lists; every method may throw a checked Exception.
 */
package com.quaralia.dxp.action.datamodel.api;

import com.quaralia.core.grammar.Record;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;

import java.util.List;

public interface DxpBaseModelFlowStep {
    public ModelStepMeta createFlowStep(ModelTransMeta oTransMeta,Record oRecord,List<Record> oStepRecordList,List<Record> oTableInfoList)throws Exception;
    
    /**
     * Takes only the trans meta and one record, without the step and table-info lists that
     * createFlowStep receives.
     */
    public ModelStepMeta createEasyFlowStep(ModelTransMeta oTransMeta,Record oRecord)throws Exception;
    
    public List<String> getSql(ModelTransMeta oTransMeta,ModelStepMeta oStepMeta,Record stepDetail,List<Record> entrys,List<Record> hops)throws Exception;
    
    public List<Record> getPrevStepFields(ModelTransMeta oTransMeta,ModelStepMeta oStepMeta,List<String> sql,List<Record> entrys,List<Record> hops,Record stepDetail)throws Exception;
}
