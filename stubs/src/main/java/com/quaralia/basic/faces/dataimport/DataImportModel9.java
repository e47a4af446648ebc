// Stand-in for the vendor framework's DataImportModel9: an upload control that reads an Excel file row by row into an ImportExcelHandler.
package com.quaralia.basic.faces.dataimport;

import com.quaralia.basic.faces.fileupload.AttachStorage;
import com.quaralia.basic.faces.fileupload.FileUploadModel9;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class DataImportModel9 implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final ImportExcelHandler handler;

    private final FileUploadModel9 uploadModel;

    private AttachStorage attach;

    public DataImportModel9(ImportExcelHandler handler) {
        this.handler = handler;
        this.uploadModel = new FileUploadModel9(null) {
            private static final long serialVersionUID = 1L;

            @Override
            public void upload(AttachStorage file) {
                read(file);
            }
        };
    }

    private void read(AttachStorage file) {
        this.attach = file;
        DataFormatter fmt = new DataFormatter();
        try (Workbook wb = WorkbookFactory.create(file.getIn())) {
            for (int s = 0; s < wb.getNumberOfSheets(); s++) {
                Sheet sheet = wb.getSheetAt(s);
                int last = sheet.getLastRowNum();
                for (int r = 0; r <= last; r++) {
                    Row row = sheet.getRow(r);
                    Object[] data = new Object[row == null ? 0 : Math.max(row.getLastCellNum(), 0)];
                    for (int c = 0; c < data.length; c++) {
                        Cell cell = row.getCell(c);
                        data[c] = cell == null ? null : fmt.formatCellValue(cell);
                    }
                    handler.saveExcelData(file.getAttachFileName(), sheet.getSheetName(), s, r, last, data);
                }
            }
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        handler.refreshTable();
    }

    public FileUploadModel9 getUploadModel() {
        return uploadModel;
    }

    /** The file last imported. */
    public AttachStorage getAttach() {
        return attach;
    }
}
