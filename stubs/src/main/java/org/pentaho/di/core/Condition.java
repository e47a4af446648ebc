// Stand-in for the Kettle engine class Condition (a tree of field comparisons joined by operators).
package org.pentaho.di.core;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.core.row.ValueMetaAndData;

public class Condition implements Cloneable {
    public static final String[] functions = {"=", "<>", "<", "<=", ">", ">=", "REGEXP", "IS NULL", "IS NOT NULL",
        "IN LIST", "CONTAINS", "STARTS WITH", "ENDS WITH", "LIKE", "TRUE"};

    public static final int FUNC_EQUAL = 0;
    public static final int FUNC_NOT_EQUAL = 1;
    public static final int FUNC_SMALLER = 2;
    public static final int FUNC_SMALLER_EQUAL = 3;
    public static final int FUNC_LARGER = 4;
    public static final int FUNC_LARGER_EQUAL = 5;
    public static final int FUNC_REGEXP = 6;
    public static final int FUNC_NULL = 7;
    public static final int FUNC_NOT_NULL = 8;
    public static final int FUNC_IN_LIST = 9;
    public static final int FUNC_CONTAINS = 10;
    public static final int FUNC_STARTS_WITH = 11;
    public static final int FUNC_ENDS_WITH = 12;
    public static final int FUNC_LIKE = 13;
    public static final int FUNC_TRUE = 14;

    public static final String[] operators = {"-", "OR", "AND", "NOT", "OR NOT", "AND NOT", "XOR"};

    public static final int OPERATOR_NONE = 0;
    public static final int OPERATOR_OR = 1;
    public static final int OPERATOR_AND = 2;
    public static final int OPERATOR_NOT = 3;
    public static final int OPERATOR_OR_NOT = 4;
    public static final int OPERATOR_AND_NOT = 5;
    public static final int OPERATOR_XOR = 6;

    private boolean negated;
    private int operator;
    private int function;
    private String leftValuename;
    private String rightValuename;
    private ValueMetaAndData rightExact;
    private List<Condition> children = new ArrayList<>();

    public Condition() {
    }

    public static int getFunction(String description) {
        for (int i = 0; i < functions.length; i++) {
            if (functions[i].equalsIgnoreCase(description)) {
                return i;
            }
        }
        return FUNC_EQUAL;
    }

    public static int getOperator(String description) {
        for (int i = 0; i < operators.length; i++) {
            if (operators[i].equalsIgnoreCase(description)) {
                return i;
            }
        }
        return OPERATOR_NONE;
    }

    public boolean isComposite() {
        return !children.isEmpty();
    }

    /**
     * This only appends the child, whereas Kettle's addCondition first moves an atomic condition
     * that has a left field name into a new child, so that adding turns it composite.
     */
    public void addCondition(Condition condition) {
        children.add(condition);
    }

    public List<Condition> getChildren() {
        return children;
    }

    public boolean isNegated() {
        return negated;
    }

    public void setNegated(boolean negated) {
        this.negated = negated;
    }

    public int getOperator() {
        return operator;
    }

    public void setOperator(int operator) {
        this.operator = operator;
    }

    public int getFunction() {
        return function;
    }

    public void setFunction(int function) {
        this.function = function;
    }

    public String getLeftValuename() {
        return leftValuename;
    }

    public void setLeftValuename(String leftValuename) {
        this.leftValuename = leftValuename;
    }

    public String getRightValuename() {
        return rightValuename;
    }

    public void setRightValuename(String rightValuename) {
        this.rightValuename = rightValuename;
    }

    public ValueMetaAndData getRightExact() {
        return rightExact;
    }

    public void setRightExact(ValueMetaAndData rightExact) {
        this.rightExact = rightExact;
    }

    @Override
    public Object clone() {
        try {
            Condition c = (Condition) super.clone();
            // The children are cloned deeply, but rightExact stays shared with the original,
            // whereas Kettle's clone also clones rightExact.
            c.children = new ArrayList<>();
            for (Condition child : children) {
                c.children.add((Condition) child.clone());
            }
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
