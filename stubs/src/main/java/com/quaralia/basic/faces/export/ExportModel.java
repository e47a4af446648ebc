// Stand-in for the vendor framework's ExportModel: what a grid export writes (fields, their titles and the rows).
package com.quaralia.basic.faces.export;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExportModel implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Comma-separated field names, paired by position with the titles. */
    private String fields;

    private String titles;

    /** The rows to write, as field -> value maps (the page posts them with the model). */
    private List<Map<String, Object>> rows = new ArrayList<>();

    public ExportModel() {
    }

    public ExportModel(String fields, String titles) {
        this.fields = fields;
        this.titles = titles;
    }

    public String getFields() {
        return fields;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public String getTitles() {
        return titles;
    }

    public void setTitles(String titles) {
        this.titles = titles;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public void setRows(List<Map<String, Object>> rows) {
        this.rows = rows;
    }
}
