// Stand-in for the vendor framework's Parameter: a SQL fragment with its '?' values.
package com.quaralia.database.jdbc;

import java.util.ArrayList;
import java.util.List;

public class Parameter {
    private final String sql;
    private final List<Object> paramValue;

    public Parameter(String sql, List<Object> paramValue) {
        this.sql = sql;
        this.paramValue = paramValue == null ? new ArrayList<>() : paramValue;
    }

    public String getSql() {
        return sql;
    }

    public List<Object> getParamValue() {
        return paramValue;
    }
}
