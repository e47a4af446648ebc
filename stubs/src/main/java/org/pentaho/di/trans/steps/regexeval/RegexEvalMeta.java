// Stand-in for the Kettle step RegexEvalMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.regexeval;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * The scalar flags, matcher, script and result field name can only be set here, with no getters,
 * unlike Kettle's class, which reads each back.
 */
public class RegexEvalMeta extends BaseStepMeta implements StepMetaInterface {
    private boolean allowCaptureGroupsFlag;
    private boolean canonicalEqualityFlag;
    private boolean caseInsensitiveFlag;
    private boolean commentFlag;
    private boolean dotAllFlag;
    private String matcher;
    private boolean multilineFlag;
    private boolean replacefields;
    private String resultFieldName;
    private String script;
    private boolean unicodeFlag;
    private boolean unixLineEndingsFlag;
    private boolean useVariableInterpolationFlag;
    private String[] fieldCurrency = new String[0];
    private String[] fieldDecimal = new String[0];
    private String[] fieldFormat = new String[0];
    private String[] fieldGroup = new String[0];
    private String[] fieldIfNull = new String[0];
    private int[] fieldLength = new int[0];
    private String[] fieldName = new String[0];
    private String[] fieldNullIf = new String[0];
    private int[] fieldPrecision = new int[0];
    private int[] fieldTrimType = new int[0];
    private int[] fieldType = new int[0];

    public void setAllowCaptureGroupsFlag(boolean value) {
        this.allowCaptureGroupsFlag = value;
    }

    public void setCanonicalEqualityFlag(boolean value) {
        this.canonicalEqualityFlag = value;
    }

    public void setCaseInsensitiveFlag(boolean value) {
        this.caseInsensitiveFlag = value;
    }

    public void setCommentFlag(boolean value) {
        this.commentFlag = value;
    }

    public void setDotAllFlag(boolean value) {
        this.dotAllFlag = value;
    }

    public void setMatcher(String value) {
        this.matcher = value;
    }

    public void setMultilineFlag(boolean value) {
        this.multilineFlag = value;
    }

    public void setReplacefields(boolean value) {
        this.replacefields = value;
    }

    public void setResultFieldName(String value) {
        this.resultFieldName = value;
    }

    public void setScript(String value) {
        this.script = value;
    }

    public void setUnicodeFlag(boolean value) {
        this.unicodeFlag = value;
    }

    public void setUnixLineEndingsFlag(boolean value) {
        this.unixLineEndingsFlag = value;
    }

    public void setUseVariableInterpolationFlag(boolean value) {
        this.useVariableInterpolationFlag = value;
    }

    public String[] getFieldCurrency() {
        return fieldCurrency;
    }

    public String[] getFieldDecimal() {
        return fieldDecimal;
    }

    public String[] getFieldFormat() {
        return fieldFormat;
    }

    public String[] getFieldGroup() {
        return fieldGroup;
    }

    public String[] getFieldIfNull() {
        return fieldIfNull;
    }

    public int[] getFieldLength() {
        return fieldLength;
    }

    public String[] getFieldName() {
        return fieldName;
    }

    public String[] getFieldNullIf() {
        return fieldNullIf;
    }

    public int[] getFieldPrecision() {
        return fieldPrecision;
    }

    public int[] getFieldTrimType() {
        return fieldTrimType;
    }

    public int[] getFieldType() {
        return fieldType;
    }

    public void allocate(int n) {
        fieldCurrency = new String[n];
        fieldDecimal = new String[n];
        fieldFormat = new String[n];
        fieldGroup = new String[n];
        fieldIfNull = new String[n];
        fieldLength = new int[n];
        fieldName = new String[n];
        fieldNullIf = new String[n];
        fieldPrecision = new int[n];
        fieldTrimType = new int[n];
        fieldType = new int[n];
    }
}
