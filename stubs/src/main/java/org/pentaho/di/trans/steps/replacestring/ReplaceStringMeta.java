// Stand-in for the Kettle step ReplaceStringMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.replacestring;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class ReplaceStringMeta extends BaseStepMeta implements StepMetaInterface {
    private int[] caseSensitive = new int[0];
    private String[] fieldInStream = new String[0];
    private String[] fieldOutStream = new String[0];
    private String[] fieldReplaceByString = new String[0];
    private String[] replaceByString = new String[0];
    private String[] replaceString = new String[0];
    private int[] useRegEx = new int[0];
    private int[] wholeWord = new int[0];
    private boolean[] setEmptyString = new boolean[0];
    private int[] unicode = new int[0];

    public int[] getCaseSensitive() {
        return caseSensitive;
    }

    public String[] getFieldInStream() {
        return fieldInStream;
    }

    public String[] getFieldOutStream() {
        return fieldOutStream;
    }

    public String[] getFieldReplaceByString() {
        return fieldReplaceByString;
    }

    public String[] getReplaceByString() {
        return replaceByString;
    }

    public String[] getReplaceString() {
        return replaceString;
    }

    public int[] getUseRegEx() {
        return useRegEx;
    }

    public int[] getWholeWord() {
        return wholeWord;
    }

    public boolean[] isSetEmptyString() {
        return setEmptyString;
    }

    public int[] isUnicode() {
        return unicode;
    }

    public void allocate(int n) {
        caseSensitive = new int[n];
        fieldInStream = new String[n];
        fieldOutStream = new String[n];
        fieldReplaceByString = new String[n];
        replaceByString = new String[n];
        replaceString = new String[n];
        useRegEx = new int[n];
        wholeWord = new int[n];
        setEmptyString = new boolean[n];
        unicode = new int[n];
    }
}
