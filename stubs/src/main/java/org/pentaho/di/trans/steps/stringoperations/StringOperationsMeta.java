// Stand-in for the Kettle step StringOperationsMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.stringoperations;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * Only stores the step's per-field settings. Kettle's class also reads and writes them as XML and
 * to a repository, sets defaults and reports the output fields; this stub does none of that.
 */
public class StringOperationsMeta extends BaseStepMeta implements StepMetaInterface {
    private int[] digits = new int[0];
    private String[] fieldInStream = new String[0];
    private String[] fieldOutStream = new String[0];
    private int[] initCap = new int[0];
    private int[] lowerUpper = new int[0];
    private int[] maskXML = new int[0];
    private String[] padChar = new String[0];
    private String[] padLen = new String[0];
    private int[] paddingType = new int[0];
    private int[] removeSpecialCharacters = new int[0];
    private int[] trimType = new int[0];

    public int[] getDigits() {
        return digits;
    }

    public String[] getFieldInStream() {
        return fieldInStream;
    }

    public String[] getFieldOutStream() {
        return fieldOutStream;
    }

    public int[] getInitCap() {
        return initCap;
    }

    public int[] getLowerUpper() {
        return lowerUpper;
    }

    public int[] getMaskXML() {
        return maskXML;
    }

    public String[] getPadChar() {
        return padChar;
    }

    public String[] getPadLen() {
        return padLen;
    }

    public int[] getPaddingType() {
        return paddingType;
    }

    public int[] getRemoveSpecialCharacters() {
        return removeSpecialCharacters;
    }

    public int[] getTrimType() {
        return trimType;
    }

    public void allocate(int n) {
        digits = new int[n];
        fieldInStream = new String[n];
        fieldOutStream = new String[n];
        initCap = new int[n];
        lowerUpper = new int[n];
        maskXML = new int[n];
        padChar = new String[n];
        padLen = new String[n];
        paddingType = new int[n];
        removeSpecialCharacters = new int[n];
        trimType = new int[n];
    }
}
