/*
 * Describes one filter condition: the column, the filter operator, the value, and the left and
 * right fuzzy-match parts. All five are strings stored and returned unchanged.
 */
package com.quaralia.dxp.platform.sdk.domain;

public class Term
{
    // 列名
    private String termColumn;

    // 过滤方式
    private String samble;

    // 过滤值
    private String val;

    // 左模糊
    private String leftStr;

    // 右模糊
    private String rightStr;

    public String getTermColumn() {
        return termColumn;
    }

    public void setTermColumn(String termColumn) {
        this.termColumn = termColumn;
    }

    /**
     * samble holds the filter operator as text; which operators are accepted is not fixed here.
     */
    public String getSamble() {
        return samble;
    }

    public void setSamble(String samble) {
        this.samble = samble;
    }

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }

    public String getLeftStr() {
        return leftStr;
    }

    public void setLeftStr(String leftStr) {
        this.leftStr = leftStr;
    }

    public String getRightStr() {
        return rightStr;
    }

    public void setRightStr(String rightStr) {
        this.rightStr = rightStr;
    }
}
