/*
 * Builds and runs the settings dialog for a transformation step whose settings are held in an
 * EpointDatatsMeta object. open() lays out one column of labelled inputs and a two-column field
 * table, then calls getData() to copy the meta into the widgets. It then runs the SWT event loop
 * until ok() or cancel() disposes the shell. ok() writes every widget back into the same meta
 * object, while cancel() restores the meta's original changed flag and returns null as the step
 * name. Previous-step field names are loaded on first focus for the operate-type field combo, and
 * on a background thread for the table's field column.
 */
package com.quaralia.dxp.trans.step.datats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.util.Utils;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDialogInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.ui.core.dialog.ErrorDialog;
import org.pentaho.di.ui.core.widget.ColumnInfo;
import org.pentaho.di.ui.core.widget.TableView;
import org.pentaho.di.ui.trans.step.BaseStepDialog;
import org.pentaho.di.ui.trans.step.TableItemInsertListener;
import org.pentaho.metastore.api.IMetaStore;

//数据治理对话框
public class EpointDatatsDialog extends BaseStepDialog implements StepDialogInterface {
	/**
	 * Class whose package is used to resolve the message keys passed to BaseMessages.getString.
	 */
	private static Class<?> PKG = EpointDatatsMeta.class;

	/**
	 * Step settings shared with the caller; getData reads from this object and ok writes back into
	 * the same object.
	 */
	private EpointDatatsMeta input;

	/**
	 * Guards getFields so the previous step's field names are loaded into wOperateTypeField at
	 * most once per dialog.
	 */
	private boolean gotPreviousFields = false;

	private Label wlOperateType;

	private CCombo wOperateType;

	/**
	 * Each row has one FormData for its label and one for its input; these fields are only
	 * assigned and used while open() builds the layout.
	 */
	private FormData fdlOperateType, fdOperateType;

	private Label wlOperateTypeInField;

	/**
	 * Checkbox that decides which of wOperateType and wOperateTypeField is enabled; its state is
	 * stored through setOperateTypeInField.
	 */
	private Button wOperateTypeInField;

	private FormData fdlOperateTypeInField, fdOperateTypeInField;

	private Label wlOperateTypeField;

	private CCombo wOperateTypeField;

	private FormData fdlOperateTypeField, fdOperateTypeField;
	
	private Label wlLevel;

	private CCombo wLevel;

	private FormData fdlLevel, fdLevel;
	
	private Label wlDatatsUrl;

	private Text wDatatsUrl;

	private FormData fdlDatatsUrl, fdDatatsUrl;

	private Label wlFlowNum;

	private Text wFlowNum;

	private FormData fdlFlowNum, fdFlowNum;
	
	private Label wlStepNum;

	private Text wStepNum;

	private FormData fdlStepNum, fdStepNum;
	
	private Label wlOuName;

	private Text wOuName;

	private FormData fdlOuName, fdOuName;

	private Label wlOuGuid;

	private Text wOuGuid;

	private FormData fdlOuGuid, fdOuGuid;

	/**
	 * Maps each previous-step field name to its position in the incoming row; filled by the
	 * background thread in open() and read by setComboBoxes. A repeated name keeps only its last
	 * position.
	 */
	private Map<String, Integer> inputFields;

	private Label wlFields;

	private TableView wFields;

	private FormData fdlFields, fdFields;
	
	/**
	 * Column definitions for wFields, kept as a field so setComboBoxes can replace the field
	 * column's drop-down values after the table is built.
	 */
	private ColumnInfo[] colinf;

	private Label wlFromTable;

	private Text wFromTable;

	private FormData fdlFromTable, fdFromTable;

	private Label wlChineseFromTable;

	private Text wChineseFromTable;

	private FormData fdlChineseFromTable, fdChineseFromTable;

	private Label wlTargetTable;

	private Text wTargetTable;

	private FormData fdlTargetTable, fdTargetTable;

	private Label wlChineseTargetTable;

	private Text wChineseTargetTable;

	private FormData fdlChineseTargetTable, fdChineseTargetTable;

	private Label wlOperateDescribe;

	private Text wOperateDescribe;

	private FormData fdlOperateDescribe, fdOperateDescribe;

	private Label wlCustom;

	private Text wCustom;

	private FormData fdlCustom, fdCustom;

	/**
	 * Casts the generic step object to EpointDatatsMeta, so callers must pass that type or
	 * construction fails with a ClassCastException.
	 */
	public EpointDatatsDialog(Shell parent, Object in, TransMeta transMeta, String stepname) {
		super(parent, (BaseStepMeta) in, transMeta, stepname);
		input = (EpointDatatsMeta) in;
		inputFields = new HashMap<String, Integer>();
	}

	/**
	 * Creates the shell, wires listeners, fills the widgets and blocks in the event loop; returns
	 * the edited step name after OK, or null after cancel or closing the window.
	 */
	public String open() {
		Shell parent = getParent();
		Display display = parent.getDisplay();

		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.MIN);
		props.setLook(shell);
		setShellImage(shell, input);

		// Shared by the text widgets and the field table: any text edit marks the meta as changed.
		ModifyListener lsMod = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				input.setChanged();
			}
		};
		// Combos and the checkbox report selections rather than text edits, so they need this
		// separate listener to mark the meta changed.
		SelectionAdapter lsSelMod = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				input.setChanged();
			}
		};
		// The flag is captured before the widgets are filled, because getData fires the modify
		// listeners; it is put back after getData and again on cancel, so merely opening the
		// dialog does not leave the meta marked changed.
		changed = input.hasChanged();

		FormLayout formLayout = new FormLayout();
		formLayout.marginWidth = 5;
		formLayout.marginHeight = 5;

		shell.setLayout(formLayout);
		shell.setText("新点溯源");

		// Labels take the area left of the middle percentage and inputs the area right of it. Each
		// row's top attaches to the control above with a 4-pixel margin, so inserting a row means
		// re-pointing the next row's top attachment.
		int middle = props.getMiddlePct();
		int margin = 4;

		// Stepname line
		wlStepname = new Label(shell, SWT.RIGHT);
		wlStepname.setText("步骤名称");
		props.setLook(wlStepname);
		fdlStepname = new FormData();
		fdlStepname.left = new FormAttachment(0, 0);
		fdlStepname.right = new FormAttachment(middle, -margin);
		fdlStepname.top = new FormAttachment(0, margin);
		wlStepname.setLayoutData(fdlStepname);
		wStepname = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		wStepname.setText(stepname);
		props.setLook(wStepname);
		wStepname.addModifyListener(lsMod);
		fdStepname = new FormData();
		fdStepname.left = new FormAttachment(middle, 0);
		fdStepname.top = new FormAttachment(0, margin);
		fdStepname.right = new FormAttachment(100, 0);
		wStepname.setLayoutData(fdStepname);

		// operateType
		wlOperateType = new Label(shell, SWT.RIGHT);
		wlOperateType.setText("操作类型");
		props.setLook(wlOperateType);
		fdlOperateType = new FormData();
		fdlOperateType.left = new FormAttachment(0, 0);
		fdlOperateType.right = new FormAttachment(middle, -margin);
		fdlOperateType.top = new FormAttachment(wStepname, margin);
		wlOperateType.setLayoutData(fdlOperateType);

		wOperateType = new CCombo(shell, SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER);
		// The item index is what gets stored: getData selects by input.getOperateCode() and ok
		// saves getSelectionIndex(), so the order of getOperateTypeCodes() must match the stored
		// codes.
		wOperateType.setItems(EpointDatatsMeta.getOperateTypeCodes());
		props.setLook(wOperateType);
		fdOperateType = new FormData();
		fdOperateType.left = new FormAttachment(middle, 0);
		fdOperateType.top = new FormAttachment(wStepname, margin);
		fdOperateType.right = new FormAttachment(100, 0);
		wOperateType.setLayoutData(fdOperateType);
		wOperateType.addSelectionListener(lsSelMod);

		// operateTypeInField
		wlOperateTypeInField = new Label(shell, SWT.RIGHT);
		wlOperateTypeInField.setText("从字段中获取操作类型");
		fdlOperateTypeInField = new FormData();
		fdlOperateTypeInField.left = new FormAttachment(0, 0);
		fdlOperateTypeInField.top = new FormAttachment(wOperateType, margin);
		fdlOperateTypeInField.right = new FormAttachment(middle, -margin);
		wlOperateTypeInField.setLayoutData(fdlOperateTypeInField);
		
		wOperateTypeInField = new Button(shell, SWT.CHECK);
		props.setLook(wOperateTypeInField);
		fdOperateTypeInField = new FormData();
		fdOperateTypeInField.left = new FormAttachment(middle, 0);
		fdOperateTypeInField.top = new FormAttachment(wOperateType, margin);
		fdOperateTypeInField.right = new FormAttachment(100, 0);
		wOperateTypeInField.setLayoutData(fdOperateTypeInField);
		// Toggling the checkbox swaps which operate-type control is enabled and marks the meta
		// changed.
		wOperateTypeInField.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				activeOperateTypeField();
				input.setChanged();
			}
		});
		
		// OperateTypeField
		wlOperateTypeField = new Label(shell, SWT.RIGHT);
		wlOperateTypeField.setText("操作类型字段");
		props.setLook(wlOperateTypeField);
		fdlOperateTypeField = new FormData();
		fdlOperateTypeField.left = new FormAttachment(0, 0);
		fdlOperateTypeField.top = new FormAttachment(wOperateTypeInField, margin);
		fdlOperateTypeField.right = new FormAttachment(middle, -margin);
		wlOperateTypeField.setLayoutData(fdlOperateTypeField);
		wOperateTypeField = new CCombo(shell, SWT.BORDER | SWT.READ_ONLY);
		// Created read-only and then made editable, so the user can type a field name as well as
		// pick one from the list that getFields fills.
		wOperateTypeField.setEditable(true);
		props.setLook(wOperateTypeField);
		wOperateTypeField.addModifyListener(lsMod);
		fdOperateTypeField = new FormData();
		fdOperateTypeField.left = new FormAttachment(middle, 0);
		fdOperateTypeField.top = new FormAttachment(wOperateTypeInField, margin);
		fdOperateTypeField.right = new FormAttachment(100, 0);
		wOperateTypeField.setLayoutData(fdOperateTypeField);
		wOperateTypeField.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent e) {
			}

			// Loads field names on focus (only the first call does any work). The wait cursor is
			// disposed here because an SWT Cursor holds a native resource that its creator must
			// free.
			public void focusGained(FocusEvent e) {
				Cursor busy = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
				shell.setCursor(busy);
				getFields();
				shell.setCursor(null);
				busy.dispose();
			}
		});
		
		// level
		wlLevel = new Label(shell, SWT.RIGHT);
		wlLevel.setText("告警级别");
		props.setLook(wlLevel);
		fdlLevel = new FormData();
		fdlLevel.left = new FormAttachment(0, 0);
		fdlLevel.right = new FormAttachment(middle, -margin);
		fdlLevel.top = new FormAttachment(wOperateTypeField, margin);
		wlLevel.setLayoutData(fdlLevel);

		wLevel = new CCombo(shell, SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER);
		// As with the operate type, the position in this list is the stored level value, read back
		// through getLevelStatusByDesc().getStatus().
		wLevel.setItems(DatatsLevelCodes.getDatatsLevelDescriptions());
		props.setLook(wLevel);
		fdLevel = new FormData();
		fdLevel.left = new FormAttachment(middle, 0);
		fdLevel.top = new FormAttachment(wOperateTypeField, margin);
		fdLevel.right = new FormAttachment(100, 0);
		wLevel.setLayoutData(fdLevel);
		wLevel.addSelectionListener(lsSelMod);
		
		
		// datatsUrl
		wlDatatsUrl = new Label(shell, SWT.RIGHT);
		wlDatatsUrl.setText("服务地址");
		props.setLook(wlDatatsUrl);
		fdlDatatsUrl = new FormData();
		fdlDatatsUrl.left = new FormAttachment(0, 0);
		fdlDatatsUrl.top = new FormAttachment(wLevel, margin);
		fdlDatatsUrl.right = new FormAttachment(middle, -margin);
		wlDatatsUrl.setLayoutData(fdlDatatsUrl);

		wDatatsUrl = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(wDatatsUrl);
		wDatatsUrl.addModifyListener(lsMod);
		fdDatatsUrl = new FormData();
		fdDatatsUrl.left = new FormAttachment(middle, 0);
		fdDatatsUrl.top = new FormAttachment(wLevel, margin);
		fdDatatsUrl.right = new FormAttachment(100, 0);
		wDatatsUrl.setLayoutData(fdDatatsUrl);
		
		// flowNum
		wlFlowNum = new Label(shell, SWT.RIGHT);
		wlFlowNum.setText("流程编号");
		props.setLook(wlFlowNum);
		fdlFlowNum = new FormData();
		fdlFlowNum.left = new FormAttachment(0, 0);
		fdlFlowNum.top = new FormAttachment(wDatatsUrl, margin);
		fdlFlowNum.right = new FormAttachment(middle, -margin);
		wlFlowNum.setLayoutData(fdlFlowNum);

		wFlowNum = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(wFlowNum);
		wFlowNum.addModifyListener(lsMod);
		fdFlowNum = new FormData();
		fdFlowNum.left = new FormAttachment(middle, 0);
		fdFlowNum.top = new FormAttachment(wDatatsUrl, margin);
		fdFlowNum.right = new FormAttachment(100, 0);
		wFlowNum.setLayoutData(fdFlowNum);
		
		// stepNum
		wlStepNum = new Label(shell, SWT.RIGHT);
		wlStepNum.setText("步骤编号");
		props.setLook(wlStepNum);
		fdlStepNum = new FormData();
		fdlStepNum.left = new FormAttachment(0, 0);
		fdlStepNum.top = new FormAttachment(wFlowNum, margin);
		fdlStepNum.right = new FormAttachment(middle, -margin);
		wlStepNum.setLayoutData(fdlStepNum);

		wStepNum = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(wStepNum);
		wStepNum.addModifyListener(lsMod);
		fdStepNum = new FormData();
		fdStepNum.left = new FormAttachment(middle, 0);
		fdStepNum.top = new FormAttachment(wFlowNum, margin);
		fdStepNum.right = new FormAttachment(100, 0);
		wStepNum.setLayoutData(fdStepNum);
		
		// ouName
		wlOuName = new Label(shell, SWT.RIGHT);
		wlOuName.setText("部门名称");
		props.setLook(wlOuName);
		fdlOuName = new FormData();
		fdlOuName.left = new FormAttachment(0, 0);
		fdlOuName.top = new FormAttachment(wStepNum, margin);
		fdlOuName.right = new FormAttachment(middle, -margin);
		wlOuName.setLayoutData(fdlOuName);

		wOuName = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(wOuName);
		wOuName.addModifyListener(lsMod);
		fdOuName = new FormData();
		fdOuName.left = new FormAttachment(middle, 0);
		fdOuName.top = new FormAttachment(wStepNum, margin);
		fdOuName.right = new FormAttachment(100, 0);
		wOuName.setLayoutData(fdOuName);

		// ouGuid
		wlOuGuid = new Label(shell, SWT.RIGHT);
		wlOuGuid.setText("部门编号");
		props.setLook(wlOuGuid);
		fdlOuGuid = new FormData();
		fdlOuGuid.left = new FormAttachment(0, 0);
		fdlOuGuid.top = new FormAttachment(wOuName, margin);
		fdlOuGuid.right = new FormAttachment(middle, -margin);
		wlOuGuid.setLayoutData(fdlOuGuid);

		wOuGuid = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(wOuGuid);
		wOuGuid.addModifyListener(lsMod);
		fdOuGuid = new FormData();
		fdOuGuid.left = new FormAttachment(middle, 0);
		fdOuGuid.top = new FormAttachment(wOuName, margin);
		fdOuGuid.right = new FormAttachment(100, 0);
		wOuGuid.setLayoutData(fdOuGuid);


		// fromTable
		wlFromTable = new Label(shell, SWT.RIGHT);
		wlFromTable.setText("来源表英文名");
		props.setLook(wlFromTable);
		fdlFromTable = new FormData();
		fdlFromTable.left = new FormAttachment(0, 0);
		fdlFromTable.top = new FormAttachment(wOuGuid, margin);
		fdlFromTable.right = new FormAttachment(middle, -margin);
		wlFromTable.setLayoutData(fdlFromTable);

		wFromTable = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(wFromTable);
		wFromTable.addModifyListener(lsMod);
		fdFromTable = new FormData();
		fdFromTable.left = new FormAttachment(middle, 0);
		fdFromTable.top = new FormAttachment(wOuGuid, margin);
		fdFromTable.right = new FormAttachment(100, 0);
		wFromTable.setLayoutData(fdFromTable);

		// chineseFromTable
		wlChineseFromTable = new Label(shell, SWT.RIGHT);
		wlChineseFromTable.setText("来源表中文名");
		props.setLook(wlChineseFromTable);
		fdlChineseFromTable = new FormData();
		fdlChineseFromTable.left = new FormAttachment(0, 0);
		fdlChineseFromTable.top = new FormAttachment(wFromTable, margin);
		fdlChineseFromTable.right = new FormAttachment(middle, -margin);
		wlChineseFromTable.setLayoutData(fdlChineseFromTable);

		wChineseFromTable = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(wChineseFromTable);
		wChineseFromTable.addModifyListener(lsMod);
		fdChineseFromTable = new FormData();
		fdChineseFromTable.left = new FormAttachment(middle, 0);
		fdChineseFromTable.top = new FormAttachment(wFromTable, margin);
		fdChineseFromTable.right = new FormAttachment(100, 0);
		wChineseFromTable.setLayoutData(fdChineseFromTable);

		// targetTable
		wlTargetTable = new Label(shell, SWT.RIGHT);
		wlTargetTable.setText("目标表英文名");
		props.setLook(wlTargetTable);
		fdlTargetTable = new FormData();
		fdlTargetTable.left = new FormAttachment(0, 0);
		fdlTargetTable.top = new FormAttachment(wChineseFromTable, margin);
		fdlTargetTable.right = new FormAttachment(middle, -margin);
		wlTargetTable.setLayoutData(fdlTargetTable);

		wTargetTable = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(wTargetTable);
		wTargetTable.addModifyListener(lsMod);
		fdTargetTable = new FormData();
		fdTargetTable.left = new FormAttachment(middle, 0);
		fdTargetTable.top = new FormAttachment(wChineseFromTable, margin);
		fdTargetTable.right = new FormAttachment(100, 0);
		wTargetTable.setLayoutData(fdTargetTable);

		// chineseTargetTable
		wlChineseTargetTable = new Label(shell, SWT.RIGHT);
		wlChineseTargetTable.setText("目标表中文名");
		props.setLook(wlChineseTargetTable);
		fdlChineseTargetTable = new FormData();
		fdlChineseTargetTable.left = new FormAttachment(0, 0);
		fdlChineseTargetTable.top = new FormAttachment(wTargetTable, margin);
		fdlChineseTargetTable.right = new FormAttachment(middle, -margin);
		wlChineseTargetTable.setLayoutData(fdlChineseTargetTable);

		wChineseTargetTable = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(wChineseTargetTable);
		wChineseTargetTable.addModifyListener(lsMod);
		fdChineseTargetTable = new FormData();
		fdChineseTargetTable.left = new FormAttachment(middle, 0);
		fdChineseTargetTable.top = new FormAttachment(wTargetTable, margin);
		fdChineseTargetTable.right = new FormAttachment(100, 0);
		wChineseTargetTable.setLayoutData(fdChineseTargetTable);
		

		// operateDescribe
		wlOperateDescribe = new Label(shell, SWT.RIGHT);
		wlOperateDescribe.setText("操作描述");
		props.setLook(wlOperateDescribe);
		fdlOperateDescribe = new FormData();
		fdlOperateDescribe.left = new FormAttachment(0, 0);
		fdlOperateDescribe.top = new FormAttachment(wChineseTargetTable, margin);
		fdlOperateDescribe.right = new FormAttachment(middle, -margin);
		wlOperateDescribe.setLayoutData(fdlOperateDescribe);

		wOperateDescribe = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(wOperateDescribe);
		wOperateDescribe.addModifyListener(lsMod);
		fdOperateDescribe = new FormData();
		fdOperateDescribe.left = new FormAttachment(middle, 0);
		fdOperateDescribe.top = new FormAttachment(wChineseTargetTable, margin);
		fdOperateDescribe.right = new FormAttachment(100, 0);
		wOperateDescribe.setLayoutData(fdOperateDescribe);

		// custom
		wlCustom = new Label(shell, SWT.RIGHT);
		wlCustom.setText("自定义治理规则");
		props.setLook(wlCustom);
		fdlCustom = new FormData();
		fdlCustom.left = new FormAttachment(0, 0);
		fdlCustom.top = new FormAttachment(wOperateDescribe, margin);
		fdlCustom.right = new FormAttachment(middle, -margin);
		wlCustom.setLayoutData(fdlCustom);

		wCustom = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(wCustom);
		wCustom.addModifyListener(lsMod);
		fdCustom = new FormData();
		fdCustom.left = new FormAttachment(middle, 0);
		fdCustom.top = new FormAttachment(wOperateDescribe, margin);
		fdCustom.right = new FormAttachment(100, 0);
		wCustom.setLayoutData(fdCustom);

		// THE BUTTONS
		wOK = new Button(shell, SWT.PUSH);
		wOK.setText(BaseMessages.getString("System.Button.OK"));
		wGet = new Button(shell, SWT.PUSH);
		wGet.setText(BaseMessages.getString(PKG, "System.Button.GetFields"));
		wCancel = new Button(shell, SWT.PUSH);
		wCancel.setText(BaseMessages.getString("System.Button.Cancel"));
		// Buttons sit along the bottom of the shell; the field table's bottom is attached to wOK
		// further down, so the table stretches to fill the space between the last text row and the
		// buttons.
		setButtonPositions(new Button[] { wOK, wGet, wCancel }, margin, null);

		// Table with fields
		wlFields = new Label(shell, SWT.NONE);
		wlFields.setText("字段配置");
		props.setLook(wlFields);
		fdlFields = new FormData();
		fdlFields.left = new FormAttachment(0, 0);
		fdlFields.top = new FormAttachment(wCustom, margin);
		wlFields.setLayoutData(fdlFields);

		// The table starts with one row per stored field, and getData then fills those rows.
		final int FieldsCols = 2;
		final int FieldsRows = input.getFieldName().length;

		colinf = new ColumnInfo[FieldsCols];
		// Table column 0 holds the row number, so this first ColumnInfo maps to TableItem text
		// index 1 and the second to index 2, which is how getData and ok address them. The single
		// empty combo value is replaced by setComboBoxes once field names arrive.
		colinf[0] = new ColumnInfo("字段", ColumnInfo.COLUMN_TYPE_CCOMBO, new String[] { "" }, false);
		colinf[1] = new ColumnInfo("是否为主键", ColumnInfo.COLUMN_TYPE_CCOMBO, new String[] { "Y", "N" });

		wFields = new TableView(transMeta, shell, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI, colinf, FieldsRows, lsMod, props);

		fdFields = new FormData();
		fdFields.left = new FormAttachment(0, 0);
		fdFields.top = new FormAttachment(wlFields, margin);
		fdFields.right = new FormAttachment(100, 0);
		// The negative offset keeps the table two margins above the OK button.
		fdFields.bottom = new FormAttachment(wOK, -2 * margin);
		wFields.setLayoutData(fdFields);

		// Field names of the previous step are fetched on a separate thread, so opening the dialog
		// does not wait for them. If the step is not found nothing is loaded, and a
		// KettleException is only logged, leaving the field column with its single empty entry.
		new Thread(new Runnable() {
			public void run() {
				// Load the previous step's field names into the field column's combo
				StepMeta stepMeta = transMeta.findStep(stepname);
				if (stepMeta != null) {
					try {
						RowMetaInterface row = transMeta.getPrevStepFields(stepMeta);
						// Each incoming field name is mapped to its position in the row;
						// setComboBoxes then turns the names into a sorted list.
						for (int i = 0; i < row.size(); i++) {
							inputFields.put(row.getValueMeta(i).getName(), i);
						}
						setComboBoxes();
					} catch (KettleException e) {
						logError(BaseMessages.getString(PKG, "System.Dialog.GetFieldsFailed.Message"));
					}
				}
			}
		}).start();

		// Add listeners
		lsOK = new Listener() {
			public void handleEvent(Event e) {
				ok();
			}
		};

		lsCancel = new Listener() {
			public void handleEvent(Event e) {
				cancel();
			}
		};

		lsGet = new Listener() {
			public void handleEvent(Event e) {
				get();
			}
		};

		// OK saves and closes, Cancel discards, and Get appends fields from the previous step to
		// the table.
		wCancel.addListener(SWT.Selection, lsCancel);
		wOK.addListener(SWT.Selection, lsOK);
		wGet.addListener(SWT.Selection, lsGet);

		// Pressing Enter in the step name box (the default selection) behaves like clicking OK.
		lsDef = new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
				ok();
			}
		};

		wStepname.addSelectionListener(lsDef);

		// Detect X or ALT-F4 or something that kills this window...
		shell.addShellListener(new ShellAdapter() {
			public void shellClosed(ShellEvent e) {
				cancel();
			}
		});

		// Sizes the shell, using 800 by 550 pixels as the minimum dimensions.
		setSize(shell, 800, 550, true);

		// getData runs before the shell is shown, and the setChanged(changed) call right after it
		// undoes the changed mark raised by filling the widgets.
		getData();
		input.setChanged(changed);

		shell.open();
		// Dispatches events until ok() or cancel() disposes the shell, then returns the step name
		// that either method set.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return stepname;
	}

	/**
	 * Repository and metastore are not used by this dialog; both setters ignore their argument.
	 */
	@Override
	public void setRepository(Repository repository) {
		// 不实现
	}

	@Override
	public void setMetaStore(IMetaStore metaStore) {
		// 不实现
	}

	// Read data from step
	private void getData() {
		// Copies every setting from the meta into the widgets. Text widgets are set only when the
		// meta value is non-null, so a null value leaves the widget empty.
		wOperateType.select(input.getOperateCode());
		wOperateTypeInField.setSelection(input.getOperateTypeInField());
		if (input.getOperateTypeField() != null) {
			wOperateTypeField.setText(input.getOperateTypeField());
		}
		if(input.getDatatsUrl() != null){
			wDatatsUrl.setText(input.getDatatsUrl());
		}
		// The level combo is selected by the numeric status. An index outside the item range
		// leaves no selection, which ok then saves as level 0.
		wLevel.select(input.getLevelStatusByDesc().getStatus());
		
		if (input.getDatatsUrl() != null) {
			wDatatsUrl.setText(input.getDatatsUrl());
		}
		
		if (input.getFlowNum() != null) {
			wFlowNum.setText(input.getFlowNum());
		}

		if (input.getStepNum() != null) {
			wStepNum.setText(input.getStepNum());
		}

		if (input.getOuName() != null) {
			wOuName.setText(input.getOuName());
		}

		if (input.getOuGuid() != null) {
			wOuGuid.setText(input.getOuGuid());
		}
		
		if (input.getFromTable() != null) {
			wFromTable.setText(input.getFromTable());
		}
		if (input.getChineseFromTable() != null) {
			wChineseFromTable.setText(input.getChineseFromTable());
		}
		if (input.getTargetTable() != null) {
			wTargetTable.setText(input.getTargetTable());
		}
		if (input.getChineseTargetTable() != null) {
			wChineseTargetTable.setText(input.getChineseTargetTable());
		}
		if (input.getOperateDescribe() != null) {
			wOperateDescribe.setText(input.getOperateDescribe());
		}
		if (input.getCustom() != null) {
			wCustom.setText(input.getCustom());
		}
		// Stored rows replace the table's initial rows only when there is at least one stored
		// field; with none, the table keeps the rows TableView created.
		Table table = wFields.table;
		if (input.getFieldName().length > 0) {
			table.removeAll();
		}
		for (int i = 0; i < input.getFieldName().length; i++) {
			TableItem ti = new TableItem(table, SWT.NONE);
			// Text index 0 is the row number, 1 the field name and 2 the primary-key flag, with a
			// null flag shown as empty text; for example, stored field i = 2 becomes row number 3.
			ti.setText(0, "" + (i + 1));
			ti.setText(1, input.getFieldName()[i]);
			ti.setText(2, input.getIsPK()[i] == null ? "" : input.getIsPK()[i]);
		}

		// Renumbers the rows and sizes the columns to their content, then puts the cursor in the
		// step name with its text selected.
		wFields.setRowNums();
		wFields.optWidth(true);
		wStepname.selectAll();
		wStepname.setFocus();
		// Matches activeOperateTypeField for the checked case: the field combo and its label are
		// enabled, and the fixed operate-type combo and its label are disabled.
		if(wOperateTypeInField.getSelection()) {
			wlOperateTypeField.setEnabled(true);
			wOperateTypeField.setEnabled(true);
			wlOperateType.setEnabled(false);
			wOperateType.setEnabled(false);
		}
	}

	// Cancel
	private void cancel() {
		// A null step name tells the caller of open() that nothing was accepted, and the changed
		// flag goes back to its value from before the dialog opened.
		stepname = null;
		input.setChanged(changed);
		dispose();
	}

	// Save data to step
	private void ok() {
		// An empty step name keeps the dialog open behind an error box; nothing is written to the
		// meta in that case.
		if (Utils.isEmpty(wStepname.getText())) {
			MessageBox mb = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			mb.setMessage("步骤名称不能为空");
			mb.setText("提示");
			mb.open();
			return;
		}
		stepname = wStepname.getText(); // return value
		// No selection (index -1) is saved as 0, so the meta always receives a non-negative index.
		if (wOperateType.getSelectionIndex() < 0) {
			input.setOperateType(0);
		} else {
			input.setOperateType(wOperateType.getSelectionIndex());
		}

		input.setOperateTypeInField(wOperateTypeInField.getSelection());
		// Every text setting follows the same rule: empty text is stored as an empty string, any
		// other text as typed, so these setters never receive null from this dialog.
		if (wOperateTypeField.getText() != null && wOperateTypeField.getText().length() > 0) {
			input.setOperateTypeField(wOperateTypeField.getText());
		} else {
			input.setOperateTypeField("");
		}

		// The level follows the same rule as the operate type: no selection is saved as 0.
		if (wLevel.getSelectionIndex() < 0) {
			input.setLevel(0);
		} else {
			input.setLevel(wLevel.getSelectionIndex());
		}
		
		if (wDatatsUrl.getText() != null && wDatatsUrl.getText().length() > 0) {
			input.setDatatsUrl(wDatatsUrl.getText());
		} else {
			input.setDatatsUrl("");
		}
		
		if (wFlowNum.getText() != null && wFlowNum.getText().length() > 0) {
			input.setFlowNum(wFlowNum.getText());
		} else {
			input.setFlowNum("");
		}
		
		if (wStepNum.getText() != null && wStepNum.getText().length() > 0) {
			input.setStepNum(wStepNum.getText());
		} else {
			input.setStepNum("");
		}

		if (wOuName.getText() != null && wOuName.getText().length() > 0) {
			input.setOuName(wOuName.getText());
		} else {
			input.setOuName("");
		}

		if (wOuGuid.getText() != null && wOuGuid.getText().length() > 0) {
			input.setOuGuid(wOuGuid.getText());
		} else {
			input.setOuGuid("");
		}
		
		if (wFromTable.getText() != null && wFromTable.getText().length() > 0) {
			input.setFromTable(wFromTable.getText());
		} else {
			input.setFromTable("");
		}
		if (wChineseFromTable.getText() != null && wChineseFromTable.getText().length() > 0) {
			input.setChineseFromTable(wChineseFromTable.getText());
		} else {
			input.setChineseFromTable("");
		}
		if (wTargetTable.getText() != null && wTargetTable.getText().length() > 0) {
			input.setTargetTable(wTargetTable.getText());
		} else {
			input.setTargetTable("");
		}
		if (wChineseTargetTable.getText() != null && wChineseTargetTable.getText().length() > 0) {
			input.setChineseTargetTable(wChineseTargetTable.getText());
		} else {
			input.setChineseTargetTable("");
		}
		if (wOperateDescribe.getText() != null && wOperateDescribe.getText().length() > 0) {
			input.setOperateDescribe(wOperateDescribe.getText());
		} else {
			input.setOperateDescribe("");
		}
		if (wCustom.getText() != null && wCustom.getText().length() > 0) {
			input.setCustom(wCustom.getText());
		} else {
			input.setCustom("");
		}

		// Only non-empty rows are saved. allocate receives their count, and the i-th non-empty row
		// is copied into slot i of the field-name and primary-key arrays, so blank rows in between
		// are dropped; for example, rows 1 and 3 filled with row 2 blank give two entries.
		int nrfields = wFields.nrNonEmpty();

		input.allocate(nrfields);
		for (int i = 0; i < nrfields; i++) {
			TableItem ti = wFields.getNonEmpty(i);
			input.getFieldName()[i] = ti.getText(1);
			input.getIsPK()[i] = ti.getText(2);

		}

		// Marks the meta changed even if every value matches what was loaded.
		input.setChanged();

		dispose();
	}

	/**
	 * Sorts the names collected in inputFields and installs them as the drop-down values of the
	 * table's field column; because the names come from map keys, each one appears only once.
	 */
	protected void setComboBoxes() {
		final Map<String, Integer> fields = new HashMap<String, Integer>();

		// Add the input fields...
		fields.putAll(inputFields);

		Set<String> keySet = fields.keySet();
		List<String> entries = new ArrayList<String>(keySet);

		String[] fieldNames = (String[]) entries.toArray(new String[entries.size()]);
		Const.sortStrings(fieldNames);
		colinf[0].setComboValues(fieldNames);
	}

	/**
	 * Adds the previous step's fields to the table through getFieldsFromPrevious. If the fields
	 * cannot be read, the failure is shown in an error dialog and the table is left as it was.
	 */
	private void get() {
		try {
			RowMetaInterface r = transMeta.getPrevStepFields(stepname);
			if (r != null) {
				// The listener returns true for every field, so no incoming field is skipped.
				TableItemInsertListener insertListener = new TableItemInsertListener() {
					public boolean tableItemInserted(TableItem tableItem, ValueMetaInterface v) {
						return true;
					}
				};
				// Key column 1 is the field name, which getFieldsFromPrevious uses to match rows
				// already present. Names are written to column 1, and no type, length or precision
				// column is filled.
				BaseStepDialog.getFieldsFromPrevious(r, wFields, 1, new int[] { 1 }, new int[] {}, -1, -1, insertListener);
			}
		} catch (KettleException ke) {
			new ErrorDialog(shell, BaseMessages.getString(PKG, "System.Dialog.GetFieldsFailed.Title"),
					BaseMessages.getString(PKG, "System.Dialog.GetFieldsFailed.Message"), ke);
		}
	}

	/**
	 * Keeps the two operate-type inputs mutually exclusive: when checked, the field combo and its
	 * label are enabled and the fixed combo and its label are disabled; when unchecked, the
	 * reverse.
	 */
	private void activeOperateTypeField() {
		wlOperateTypeField.setEnabled(wOperateTypeInField.getSelection());
		wOperateTypeField.setEnabled(wOperateTypeInField.getSelection());
		wlOperateType.setEnabled(!wOperateTypeInField.getSelection());
		wOperateType.setEnabled(!wOperateTypeInField.getSelection());
	}
	
	/**
	 * Fills wOperateTypeField with the previous step's field names the first time it is called.
	 */
	private void getFields() {
		if (!gotPreviousFields) {
			try {
				// The current text is read before setItems and put back afterwards, so a name
				// already typed or loaded by getData is still shown once the list is replaced.
				String field = wOperateTypeField.getText();

				RowMetaInterface r = transMeta.getPrevStepFields(stepname);
				if (r != null) {
					wOperateTypeField.setItems(r.getFieldNames());
				}
				if (field != null)
					wOperateTypeField.setText(field);
			} catch (KettleException ke) {
				// The error dialog takes its title and message from keys resolved through PKG.
				new ErrorDialog(shell, BaseMessages.getString(PKG, "SynchronizeAfterMergeDialog.FailedToGetFields.DialogTitle"),
						BaseMessages.getString(PKG, "SynchronizeAfterMergeDialog.FailedToGetFields.DialogMessage"), ke);
			}
			// Set after the try block, so a lookup that failed is not retried on later focus
			// events either.
			gotPreviousFields = true;
		}
	}
}
