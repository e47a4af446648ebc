package com.quaralia.dxp.util;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.log.LogUtil;
import com.quaralia.di.cdc.EpointCdcMeta;
import com.quaralia.di.cdc.EpointCdcSiteMeta;
import com.quaralia.di.cdc.EpointCdcWriteMeta;
import com.quaralia.dxp.assembly.domain.ColumnLink;
import com.quaralia.dxp.trans.step.datats.EpointDatatsMeta;
import com.quaralia.etl.trans.steps.epointcdctoes.EpointCdcToESMeta;
import java.net.URI;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.pentaho.di.core.Condition;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.StepPluginType;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.epointsynchronizeaftermergeforcdc.EpointSynchronizeAfterMergeForCdcMeta;
import org.pentaho.di.trans.steps.epointsynchronizeaftermergeforcdc.FieldLink;
import org.pentaho.di.trans.steps.epointsynchronizeaftermergeforcdc.TableLink;
import org.pentaho.di.trans.steps.epointwritetoes.EpointWriteToESMeta;
import org.pentaho.di.trans.steps.epointwritetoesforcdc.EpointWriteToESForCdcMeta;
import org.pentaho.di.trans.steps.groupby.GroupByMeta;
import org.pentaho.di.trans.steps.joinrows.JoinRowsMeta;
import org.pentaho.di.trans.steps.kafkaoffset.KafkaOffsetMeta;
import org.pentaho.di.trans.steps.webservices.WebServiceField;
import org.pentaho.di.trans.steps.webservices.WebServiceMeta;
import org.pentaho.di.trans.steps.webservices.wsdl.ComplexType;
import org.pentaho.di.trans.steps.webservices.wsdl.Wsdl;
import org.pentaho.di.trans.steps.webservices.wsdl.WsdlOpParameter;
import org.pentaho.di.trans.steps.webservices.wsdl.WsdlOpParameterContainer;
import org.pentaho.di.trans.steps.webservices.wsdl.WsdlOperation;
import org.pentaho.di.trans.steps.webservices.wsdl.WsdlOperationContainer;
import org.pentaho.di.trans.steps.webservices.wsdl.WsdlParamContainer;

public class TransAssemblyUtil {

	private static final Logger logger = LogUtil.getLog(TransAssemblyUtil.class);

	/**
	 * create WebService meta
	 * 
	 * @param trans
	 *            trans
	 * @param plugin
	 *            plugin
	 * @param name
	 *            name
	 * @param url
	 *            url
	 * @param operationName
	 *            operationName
	 * @param operationRequestName
	 *            operationRequestName
	 * @param callStep
	 *            callStep
	 * @param passDataToServletOutput
	 *            passDataToServletOutput
	 * @param compatible
	 *            compatible
	 * @param repeatingElementName
	 *            repeatingElementName
	 * @param returningReplyAsString
	 *            returningReplyAsString
	 * @param httpLogin
	 *            httpLogin
	 * @param httpPassword
	 *            httpPassword
	 * @param proxyHost
	 *            proxyHost
	 * @param proxyPort
	 *            proxyPort
	 * @param fieldsIn
	 *            fieldsIn
	 * @param fieldsOut
	 *            fieldsOut
	 * @param x
	 *            x
	 * @param y
	 *            y
	 * @return StepMeta
	 */
	public static StepMeta createWebServiceMeta(TransMeta trans, PluginRegistry plugin, String name, String url,
			String operationName, String operationRequestName, int callStep, boolean passDataToServletOutput,
			boolean compatible, String repeatingElementName, boolean returningReplyAsString, String httpLogin,
			String httpPassword, String proxyHost, String proxyPort, List<WebServiceField> fieldsIn,
			List<WebServiceField> fieldsOut, int x, int y) {
		// 开始WebService 步骤
		WebServiceMeta meta = new WebServiceMeta();
		// Defaults are applied first so that every explicit setter below overrides them.
		meta.setDefault();

		meta.setUrl(url);
		meta.setOperationName(operationName);
		meta.setOperationRequestName(operationRequestName);
		meta.setCallStep(callStep);
		// This is only called when the flag is true. False leaves whatever setDefault chose rather
		// than clearing it.
		if (passDataToServletOutput) {
			meta.passDataToServletOutput();
		}
		// Only true is pushed, so passing false keeps the default from setDefault.
		if (compatible) {
			meta.setCompatible(compatible);
		}
		meta.setRepeatingElementName(repeatingElementName);
		meta.setReturningReplyAsString(returningReplyAsString);
		meta.setHttpLogin(httpLogin);
		meta.setHttpPassword(httpPassword);
		meta.setProxyHost(proxyHost);
		meta.setProxyPort(proxyPort);
		meta.setFieldsIn(fieldsIn);
		meta.setFieldsOut(fieldsOut);
		try {

			// The WSDL is read from the same url given to the meta, using the HTTP login and
			// password. A malformed url fails here and is handled by the catch below.
			Wsdl wsdl = new Wsdl(new URI(url), null, null, httpLogin, httpPassword);
			WsdlOperation wsdlOperation = null;
			WsdlParamContainer wsdlParamContainer = null;
			WsdlParamContainer wsdlOperationContainer = null;
			if (wsdl != null) {
				Iterator<WsdlOperation> vItOperation = wsdl.getOperations().iterator();
				// The first operation whose local name equals operationName is kept and the search
				// stops. The namespace is not compared, so two operations sharing a local name
				// resolve to the first one listed.
				while (vItOperation.hasNext() && wsdlOperation == null) {
					WsdlOperation vCurrentOperation = vItOperation.next();
					if (vCurrentOperation.getOperationQName().getLocalPart().equals(operationName)) {
						wsdlOperation = vCurrentOperation;
					}
				}

			}
			WsdlOpParameter param;
			if (wsdlOperation != null) {
				for (int cpt = 0; cpt < wsdlOperation.getParameters().size(); cpt++) {
					param = (WsdlOpParameter) wsdlOperation.getParameters().get(cpt);
					if (param.isArray()) {

						// An array parameter with no item type is skipped entirely and fills
						// neither container.
						if (param.getItemXmlType() != null) {
							// Parameters in IN, INOUT or UNDEFINED mode always take this first
							// branch, so only OUT parameters reach the output branch below.
							if (WsdlOpParameter.ParameterMode.IN.equals(param.getMode())
									|| WsdlOpParameter.ParameterMode.INOUT.equals(param.getMode())
									|| WsdlOpParameter.ParameterMode.UNDEFINED.equals(param.getMode())) {

								if (wsdlParamContainer != null) {
									// Only one array parameter may serve as the input container. A
									// second one throws, the catch below swallows it, and the
									// input container name and namespace are never set.
									throw new RuntimeException();
								}

								wsdlParamContainer = new WsdlOpParameterContainer(param);
							} else if (WsdlOpParameter.ParameterMode.OUT.equals(param.getMode())
									|| WsdlOpParameter.ParameterMode.INOUT.equals(param.getMode())
									|| WsdlOpParameter.ParameterMode.UNDEFINED.equals(param.getMode())) {

								if (wsdlOperationContainer != null) {
									throw new RuntimeException();
								}

								wsdlOperationContainer = new WsdlOpParameterContainer(param);
							}
						}
					} else {
						if (WsdlOpParameter.ParameterMode.IN.equals(param.getMode())
								|| WsdlOpParameter.ParameterMode.INOUT.equals(param.getMode())
								|| WsdlOpParameter.ParameterMode.UNDEFINED.equals(param.getMode())) {
							// A non-array input parameter may follow an earlier non-array one,
							// each replacing the last with a container for the whole operation. It
							// may not follow an array input container, which throws and ends the
							// lookup.
							if (wsdlParamContainer != null && (!(wsdlParamContainer instanceof WsdlOperationContainer))) {
								throw new RuntimeException();
							}
							wsdlParamContainer = new WsdlOperationContainer(wsdlOperation, param.getMode());

						} else if (WsdlOpParameter.ParameterMode.OUT.equals(param.getMode())
								|| WsdlOpParameter.ParameterMode.INOUT.equals(param.getMode())
								|| WsdlOpParameter.ParameterMode.UNDEFINED.equals(param.getMode())) {

							if (wsdlOperationContainer != null
									&& (!(wsdlOperationContainer instanceof WsdlOperationContainer))) {
								throw new RuntimeException();
							}

							wsdlOperationContainer = new WsdlOperationContainer(wsdlOperation, param.getMode());

						} else {
							// Parameters in any other mode are only logged and do not affect
							// either container.
							logger.info("Parameter : " + param.getName().getLocalPart() + ", mode=" + param.getMode().toString()
									+ ", is not considered");
						}
					}
				}

				if (wsdlOperation.getReturnType() != null) {

					// A declared return type always replaces any output container taken from OUT
					// parameters above, so the return element wins over an OUT parameter as the
					// output container name.
					wsdlOperationContainer = new WsdlOpParameterContainer(wsdlOperation.getReturnType());

					if (wsdlOperation.getReturnType().isArray()) {
						if (wsdlOperation.getReturnType().getItemXmlType() != null) {

							// every element of the returned complex type must be an XML Schema type
							ComplexType type = wsdlOperation.getReturnType().getItemComplexType();
							if (type != null) {
								String attributeName;
								QName attributeType;
								Iterator<String> itrType = type.getElementNames().iterator();
								while (itrType.hasNext()) {
									attributeName = itrType.next();
									attributeType = type.getElementType(attributeName);
									// A single element outside the XML Schema namespace throws and
									// ends the lookup. The out container name set just above is
									// then never copied to the meta.
									if (!"http://www.w3.org/2001/XMLSchema".equals(attributeType.getNamespaceURI())) {
										throw new RuntimeException();
									}
								}

							}

						}
					}

				}
			}
			// The output container name is optional and is only set when a return type or OUT
			// parameter supplied one.
			if (wsdlOperationContainer != null) {
				meta.setOutFieldContainerName(wsdlOperationContainer.getContainerName());
			}
			meta.setInFieldContainerName(wsdlParamContainer.getContainerName());
			meta.setOperationNamespace(wsdlOperation.getOperationQName().getNamespaceURI());
		} catch (Exception e) {
			// Any failure from reading the WSDL down to setting the namespace is only printed
			// here. The step is still built and added, carrying just the values set before the
			// try, so a wrong url or operation name does not stop the transformation from being
			// assembled.
			e.printStackTrace();
		}
		// The plugin id is looked up from the meta's class. Each factory below follows the same
		// steps: resolve the id, place the step at x,y, mark it drawn and add it to trans. Hops
		// are left to the caller.
		StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
		step.setLocation(x, y);
		step.setDraw(true);
		trans.addStep(step);
		return step;
	}

	/**
	 * create EpointCdc meta
	 * 
	 * @param trans
	 *            trans
	 * @param plugin
	 *            plugin
	 * @param name
	 *            name
	 * @param dbMeta
	 *            dbMeta
	 * @param tableNames
	 *            tableNames
	 * @param tryTimes
	 *            tryTimes
	 * @param x
	 *            x
	 * @param y
	 *            y
	 * @return StepMeta
	 */
	public static StepMeta createEpointCdc(TransMeta trans, PluginRegistry plugin, String name, DatabaseMeta dbMeta,
			String tableNames, String tryTimes, int x, int y) {
		EpointCdcMeta meta = new EpointCdcMeta();
		meta.setDatabaseMeta(dbMeta);
		// tableNames is passed through as one string. Any splitting into separate tables is left
		// to the meta.
		meta.setTableNames(tableNames);
		meta.setTryTimes(tryTimes);
		StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
		step.setLocation(x, y);
		step.setDraw(true);
		trans.addStep(step);
		return step;
	}

	/**
	 * create EpointCdcWrite meta
	 * 
	 * @param trans
	 *            trans
	 * @param plugin
	 *            plugin
	 * @param name
	 *            name
	 * @param dbMeta
	 *            dbMeta
	 * @param tableNames
	 *            tableNames
	 * @param x
	 *            x
	 * @param y
	 *            y
	 * @return StepMeta
	 */
	public static StepMeta createEpointCdcWrite(TransMeta trans, PluginRegistry plugin, String name, DatabaseMeta dbMeta,
			String tableNames, int x, int y) {
		EpointCdcWriteMeta meta = new EpointCdcWriteMeta();
		meta.setDatabaseMeta(dbMeta);
		meta.setTableNames(tableNames);
		StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
		step.setLocation(x, y);
		step.setDraw(true);
		trans.addStep(step);
		return step;
	}

	/**
	 * create EpointCdcSite meta
	 * 
	 * @param trans
	 *            trans
	 * @param plugin
	 *            plugin
	 * @param name
	 *            name
	 * @param siteType
	 *            siteType
	 * @param x
	 *            x
	 * @param y
	 *            y
	 * @return StepMeta
	 */
	public static StepMeta createEpointCdcSite(TransMeta trans, PluginRegistry plugin, String name, String siteType,
			int x, int y) {
		EpointCdcSiteMeta meta = new EpointCdcSiteMeta();
		meta.setSiteType(siteType);
		StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
		step.setLocation(x, y);
		step.setDraw(true);
		trans.addStep(step);
		return step;
	}

	/**
	 * create EpointDatats meta
	 * 
	 * @param trans
	 *            trans
	 * @param plugin
	 *            plugin
	 * @param name
	 *            name
	 * @param operateIndex
	 *            operateIndex
	 * @param operateTypeInField
	 *            operateTypeInField
	 * @param operateTypeField
	 *            operateTypeField
	 * @param level
	 *            level
	 * @param url
	 *            url
	 * @param flowNum
	 *            flowNum
	 * @param stepNum
	 *            stepNum
	 * @param ouName
	 *            ouName
	 * @param ouGuid
	 *            ouGuid
	 * @param fromTable
	 *            fromTable
	 * @param chineseFromTable
	 *            chineseFromTable
	 * @param targetTable
	 *            targetTable
	 * @param chineseTargetTable
	 *            chineseTargetTable
	 * @param operateDescribe
	 *            operateDescribe
	 * @param custom
	 *            custom
	 * @param columnLinks
	 *            columnLinks
	 * @param x
	 *            x
	 * @param y
	 *            y
	 * @return StepMeta
	 */
	public static StepMeta createEpointDatats(TransMeta trans, PluginRegistry plugin, String name, int operateIndex,
			boolean operateTypeInField, String operateTypeField, int level, String url, String flowNum, String stepNum,
			String ouName, String ouGuid, String fromTable, String chineseFromTable, String targetTable,
			String chineseTargetTable, String operateDescribe, String custom, List<ColumnLink> columnLinks, int x,
			int y) {
		EpointDatatsMeta meta = new EpointDatatsMeta();
		meta.setOperateType(operateIndex);
		meta.setOperateTypeInField(operateTypeInField);
		meta.setOperateTypeField(operateTypeField);
		meta.setLevel(level);
		meta.setDatatsUrl(url);
		meta.setFlowNum(flowNum);
		meta.setStepNum(stepNum);
		meta.setOuName(ouName);
		meta.setOuGuid(ouGuid);
		meta.setFromTable(fromTable);
		meta.setChineseFromTable(chineseFromTable);
		meta.setTargetTable(targetTable);
		meta.setChineseTargetTable(chineseTargetTable);
		meta.setOperateDescribe(operateDescribe);
		meta.setCustom(custom);
		// The meta's arrays must be sized before the indexed writes below. An empty list gives
		// zero-length arrays, and a null list throws.
		meta.allocate(columnLinks.size());
		for (int i = 0; i < columnLinks.size(); i++) {
			meta.getFieldName()[i] = columnLinks.get(i).getSourceField();
			// The primary key flag is stored as the strings "Y" or "N", at the same index as its
			// field name.
			meta.getIsPK()[i] = columnLinks.get(i).getIsPk() ? "Y" : "N";
		}
		StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
		step.setLocation(x, y);
		step.setDraw(true);
		trans.addStep(step);
		return step;
	}

	/**
	 * create groupByMeta
	 * 
	 * @param trans
	 *            trans
	 * @param plugin
	 *            plugin
	 * @param name
	 *            name
	 * @param passAllRows
	 *            passAllRows
	 * @param directory
	 *            directory
	 * @param prefix
	 *            prefix
	 * @param addingLineNrInGroup
	 *            addingLineNrInGroup
	 * @param lineNrInGroupField
	 *            lineNrInGroupField
	 * @param groupFields
	 *            groupFields
	 * @param aggregateFields
	 *            aggregateFields
	 * @param alwaysGivingBackOneRow
	 *            alwaysGivingBackOneRow
	 * @param x
	 *            x
	 * @param y
	 *            y
	 * @return StepMeta
	 */
	public static StepMeta createGroupByMeta(TransMeta trans, PluginRegistry plugin, String name, boolean passAllRows,
			String directory, String prefix, boolean addingLineNrInGroup, String lineNrInGroupField,
			List<String> groupFields, List<Record> aggregateFields, boolean alwaysGivingBackOneRow, int x, int y) {
		GroupByMeta meta = new GroupByMeta();
		meta.setPassAllRows(passAllRows);
		meta.setDirectory(directory);
		meta.setPrefix(prefix);
		meta.setAddingLineNrInGroup(addingLineNrInGroup);
		meta.setLineNrInGroupField(lineNrInGroupField);
		// The list order is kept, which is the order the grouping fields take in the step.
		String[] groupField = new String[groupFields.size()];
		for (int i = 0; i < groupFields.size(); i++) {
			groupField[i] = groupFields.get(i);
		}
		// The four arrays are parallel, so index i in each holds the fieldname, subject, opType
		// and value of the same record. For example, three records give length 3 everywhere.
		int size = aggregateFields.size();

		String[] aggregateField = new String[size];
		String[] subjectField = new String[size];
		int[] aggregateType = new int[size];
		String[] valueField = new String[size];
		int i = 0;
		for (Record record : aggregateFields) {
			aggregateField[i] = record.getStr("fieldname");
			subjectField[i] = record.getStr("subject");
			// opType is passed straight through as the aggregate type code. The record must hold a
			// value that GroupByMeta understands.
			aggregateType[i] = record.getInt("opType");
			valueField[i] = record.getStr("value");
			i++;
		}
		meta.setGroupField(groupField);
		meta.setAggregateField(aggregateField);
		meta.setSubjectField(subjectField);
		meta.setAggregateType(aggregateType);
		meta.setValueField(valueField);
		StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
		step.setLocation(x, y);
		step.setDraw(true);
		trans.addStep(step);
		return step;
	}

	/**
	 * create joinRowsMeta
	 * 
	 * @param trans
	 *            trans
	 * @param plugin
	 *            plugin
	 * @param name
	 *            name
	 * @param directory
	 *            directory
	 * @param prefix
	 *            prefix
	 * @param cacheSize
	 *            cacheSize
	 * @param mainStepname
	 *            mainStepname
	 * @param condition
	 *            condition
	 * @param x
	 *            x
	 * @param y
	 *            y
	 * @return StepMeta
	 */
	public static StepMeta createJoinRowsMeta(TransMeta trans, PluginRegistry plugin, String name, String directory,
			String prefix, int cacheSize, String mainStepname, Condition condition, int x, int y) {
		JoinRowsMeta meta = new JoinRowsMeta();
		meta.setCacheSize(cacheSize);
		meta.setDirectory(directory);
		meta.setPrefix(prefix);
		meta.setMainStepname(mainStepname);
		meta.setCondition(condition);
		StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
		step.setLocation(x, y);
		step.setDraw(true);
		trans.addStep(step);
		return step;
	}

	/**
	 * create createEpointCdcToES
	 * 
	 * @param trans
	 *            trans
	 * @param plugin
	 *            plugin
	 * @param name
	 *            name
	 * @param esRestIpConfig
	 *            esRestIpConfig
	 * @param username
	 *            username
	 * @param password
	 *            password
	 * @param dsguid
	 *            dsguid
	 * @param indexName
	 *            indexName
	 * @param x
	 *            x
	 * @param y
	 *            y
	 * @return StepMeta
	 */
	public static StepMeta createEpointCdcToES(TransMeta trans, PluginRegistry plugin, String name, String esRestIpConfig,
			String username, String password, String dsguid, String indexName, int x, int y) {
		EpointCdcToESMeta meta = new EpointCdcToESMeta();
		meta.setEsRestIpConfig(esRestIpConfig);
		meta.setUsername(username);
		meta.setPassword(password);
		meta.setDsguid(dsguid);
		meta.setIndexName(indexName);
		// The commit interval and size are fixed here and not taken from the caller. Every step
		// built by this method gets 5000 and 100.
		meta.setCommitInterval(5000);
		meta.setCommitSize(100);
		StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
		step.setLocation(x, y);
		step.setDraw(true);
		trans.addStep(step);
		return step;
	}

	/**
	 * 增量跟随
	 * 
	 * @param trans
	 *            trans
	 * @param plugin
	 *            plugin
	 * @param name
	 *            name
	 * @param dbMeta
	 *            dbMeta
	 * @param schemaName
	 *            schemaName
	 * @param tableNameField
	 *            tableNameField
	 * @param commitSizeInt
	 *            commitSizeInt
	 * @param commitInterval
	 *            commitInterval
	 * @param tableLinks
	 *            tableLinks
	 * @param operateField
	 *            operateField
	 * @param insertField
	 *            insertField
	 * @param updateField
	 *            updateField
	 * @param deleteFieldint
	 *            deleteFieldint
	 * @param x
	 *            x
	 * @param y
	 *            y
	 * @return StepMeta
	 */
	public static StepMeta createEpointSynchronizeAfterMergeForCDC(TransMeta trans, PluginRegistry plugin, String name,
			DatabaseMeta dbMeta, String schemaName, String tableNameField, int commitSizeInt, int commitInterval,
			TableLink[] tableLinks, String operateField, String insertField, String updateField, String deleteFieldint,
			int x, int y) {
		EpointSynchronizeAfterMergeForCdcMeta meta = new EpointSynchronizeAfterMergeForCdcMeta();
		meta.setDatabaseMeta(dbMeta);
		// An empty schema name is stored as null, so "" and null behave alike. Any other value,
		// such as "dbo", is kept unchanged.
		meta.setSchemaName("".equals(schemaName) ? null : schemaName);
		// The target table is always read per row from tableNameField rather than fixed in the
		// step. Rows for several tables can then pass through one step, matched against
		// tableLinks.
		meta.settablenameInField(true);
		meta.settablenameField(tableNameField);
		meta.setCommitSize(commitSizeInt);
		meta.setCommitInterval(commitInterval);
		// Batch update is always off and lookup always on, whatever the caller wants. The ES
		// variant below sets both the same way.
		meta.setUseBatchUpdate(false);
		// These fields give the field that carries each row's operation and the order in which
		// insert, update and delete are applied.
		meta.setOperationOrderField(operateField);
		meta.setOrderInsert(insertField);
		meta.setOrderUpdate(updateField);
		meta.setOrderDelete(deleteFieldint);
		meta.setPerformLookup(true);
		meta.setTableLink(tableLinks);
		StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
		step.setLocation(x, y);
		step.setDraw(true);
		trans.addStep(step);
		return step;
	}

	/**
	 * 增量跟随to es
	 * 
	 * @param trans
	 *            trans
	 * @param plugin
	 *            plugin
	 * @param name
	 *            name
	 * @param esAddress
	 *            esAddress
	 * @param esUsername
	 *            esUsername
	 * @param esPassword
	 *            esPassword
	 * @param tableNameField
	 *            tableNameField
	 * @param commitSizeInt
	 *            commitSizeInt
	 * @param commitInterval
	 *            commitInterval
	 * @param tableLinks
	 *            tableLinks
	 * @param operateField
	 *            operateField
	 * @param insertField
	 *            insertField
	 * @param updateField
	 *            updateField
	 * @param deleteFieldint
	 *            deleteFieldint
	 * @param x
	 *            x
	 * @param y
	 *            y
	 * @return StepMeta
	 */
	public static StepMeta createEpointWriteToESForCDC(TransMeta trans, PluginRegistry plugin, String name, String esAddress,
			String esUsername, String esPassword, String tableNameField, int commitSizeInt, int commitInterval,
			TableLink[] tableLinks, String operateField, String insertField, String updateField, String deleteFieldint,
			int x, int y) {
		EpointWriteToESForCdcMeta meta = new EpointWriteToESForCdcMeta();
		meta.setEsAddress(esAddress);
		meta.setEsUsername(esUsername);
		meta.setEsPassword(esPassword);
		// The table name comes from a row field here too, as in the database variant above.
		meta.settablenameInField(true);
		meta.settablenameField(tableNameField);
		meta.setCommitSize(commitSizeInt);
		meta.setCommitInterval(commitInterval);
		meta.setUseBatchUpdate(false);
		meta.setOperationOrderField(operateField);
		meta.setOrderInsert(insertField);
		meta.setOrderUpdate(updateField);
		meta.setOrderDelete(deleteFieldint);
		meta.setPerformLookup(true);
		meta.setTableLink(tableLinks);
		StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
		step.setLocation(x, y);
		step.setDraw(true);
		trans.addStep(step);
		return step;
	}

	/**
	 * kafka消息偏移量步骤
	 * 
	 * @param trans
	 *            trans
	 * @param plugin
	 *            plugin
	 * @param name
	 *            name
	 * @param topic
	 *            topic
	 * @param group
	 *            group
	 * @param x
	 *            x
	 * @param y
	 *            y
	 * @return StepMeta
	 */
	public static StepMeta createKafkaOffset(TransMeta trans, PluginRegistry plugin, String name, String topic,
			String group, int x, int y) {
		KafkaOffsetMeta meta = new KafkaOffsetMeta();
		meta.setTopic(topic);
		meta.setGroup(group);
		StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
		step.setLocation(x, y);
		step.setDraw(true);
		trans.addStep(step);
		return step;
	}

	/**
	 * 写入到ES
	 * 
	 * @param trans
	 *            trans
	 * @param plugin
	 *            plugin
	 * @param name
	 *            name
	 * @param esAddress
	 *            esAddress
	 * @param esUsername
	 *            esUsername
	 * @param esPassword
	 *            esPassword
	 * @param indexName
	 *            indexName
	 * @param commitSize
	 *            commitSize
	 * @param columnLinks
	 *            columnLinks
	 * @param x
	 *            x
	 * @param y
	 *            y
	 * @return StepMeta
	 */
	public static StepMeta createEpointWriteToES(TransMeta trans, PluginRegistry plugin, String name, String esAddress,
			String esUsername, String esPassword, String indexName, int commitSize, List<ColumnLink> columnLinks, int x,
			int y) {
		EpointWriteToESMeta meta = new EpointWriteToESMeta();
		meta.setEsAddress(esAddress);
		meta.setEsUsername(esUsername);
		meta.setEsPassword(esPassword);
		// The index name is stored as the meta's table name.
		meta.setTableName(indexName);
		meta.setCommitSize(commitSize);
		// allocate sizes the meta to the link count. The FieldLink array built below is then
		// handed over whole, with one entry per ColumnLink in list order.
		meta.allocate(columnLinks.size());
		FieldLink[] fieldLink = new FieldLink[columnLinks.size()];
		for (int i = 0; i < columnLinks.size(); i++) {
			FieldLink link = new FieldLink();
			link.setFromField(columnLinks.get(i).getSourceField());
			link.setTargetField(columnLinks.get(i).getTargetField());
			// The key flag is copied per link, so the source, target and key flag of entry i all
			// come from the same ColumnLink.
			link.setIsPk(columnLinks.get(i).getIsPk());
			fieldLink[i] = link;
		}
		meta.setFieldLink(fieldLink);
		StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, meta), name, meta);
		step.setLocation(x, y);
		step.setDraw(true);
		trans.addStep(step);
		return step;
	}

}
