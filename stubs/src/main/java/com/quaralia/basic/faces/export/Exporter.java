// Stand-in for the vendor framework's Exporter: writes an ExportModel as an Excel (.xls) download.
package com.quaralia.basic.faces.export;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class Exporter
{
    public static void export(HttpServletResponse response, ExportModel model) throws IOException {
        String[] fields = model.getFields().split(",");
        String[] titles = model.getTitles().split(",");
        try (Workbook wb = new HSSFWorkbook()) {
            Sheet sheet = wb.createSheet();
            Row head = sheet.createRow(0);
            for (int i = 0; i < titles.length; i++) {
                head.createCell(i).setCellValue(titles[i]);
            }
            int r = 1;
            for (Map<String, Object> data : model.getRows()) {
                Row row = sheet.createRow(r++);
                for (int i = 0; i < fields.length; i++) {
                    Object v = data.get(fields[i]);
                    row.createCell(i).setCellValue(v == null ? "" : String.valueOf(v));
                }
            }
            response.setContentType("application/vnd.ms-excel");
            response.setHeader("Content-Disposition", "attachment; filename=export.xls");
            wb.write(response.getOutputStream());
        }
    }
}
