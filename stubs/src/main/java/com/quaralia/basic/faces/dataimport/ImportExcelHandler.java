// Stand-in for the vendor framework's ImportExcelHandler: takes the rows of an imported Excel file.
package com.quaralia.basic.faces.dataimport;

import java.io.Serializable;

public abstract class ImportExcelHandler implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * One row: curRow counts from 0 (the header row) to totalRows (the last row's index) within the
     * sheet numbered sheet; data holds the cells' values. The answer is not used.
     */
    public abstract String saveExcelData(String fileName, String sheetName, int sheet, int curRow, int totalRows,
            Object[] data);

    /** Called once the whole file has been read. */
    public abstract void refreshTable();
}
