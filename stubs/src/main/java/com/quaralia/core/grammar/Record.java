// Stand-in for the vendor framework's Record: a row whose column names match regardless of case.
package com.quaralia.core.grammar;

import java.math.BigDecimal;
import java.util.Date;

import org.springframework.util.LinkedCaseInsensitiveMap;

import com.quaralia.core.annotation.Entity;

public class Record extends LinkedCaseInsensitiveMap<Object> {
    private static final long serialVersionUID = 1L;

    private transient String sqlTableName;

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) super.get(key);
    }

    public void set(String key, Object value) {
        put(key, value);
    }

    /** The value as text; a date and time reads yyyy-MM-dd HH:mm:ss, a date yyyy-MM-dd. */
    public String getStr(String key) {
        Object v = super.get(key);
        if (v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof java.sql.Time)) {
            return com.quaralia.core.utils.date.EpointDateUtil.convertDate2String((Date) v,
                    com.quaralia.core.utils.date.EpointDateUtil.DEFAULT_FORMAT);
        }
        return v == null ? null : v.toString();
    }

    public Integer getInt(String key) {
        Object v = super.get(key);
        if (v == null || v instanceof Integer) {
            return (Integer) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s).intValue();
    }

    public Long getLong(String key) {
        Object v = super.get(key);
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s).longValue();
    }

    public Double getDouble(String key) {
        Object v = super.get(key);
        if (v == null || v instanceof Double) {
            return (Double) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : Double.valueOf(s);
    }

    public Float getFloat(String key) {
        Double d = getDouble(key);
        return d == null ? null : d.floatValue();
    }

    public Boolean getBoolean(String key) {
        Object v = super.get(key);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public Date getDate(String key) {
        Object v = super.get(key);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        if (v instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) v);
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return com.quaralia.core.utils.date.EpointDateUtil.convertString2Date(v.toString());
    }

    /** The table that insert/update write to; an @Entity class names its own. */
    public String getSql_TableName() {
        if (sqlTableName == null) {
            Entity e = getClass().getAnnotation(Entity.class);
            return e == null ? null : e.table();
        }
        return sqlTableName;
    }

    public void setSql_TableName(String sqlTableName) {
        this.sqlTableName = sqlTableName;
    }

    /** The key column of update/delete: the @Entity id, else rowguid. */
    public String getPrimaryKey() {
        Entity e = getClass().getAnnotation(Entity.class);
        return e == null ? "rowguid" : e.id();
    }

    @Override
    public Record clone() {
        Record r;
        try {
            r = getClass().getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e) {
            r = new Record();
        }
        r.putAll(this);
        r.sqlTableName = sqlTableName;
        return r;
    }
}
