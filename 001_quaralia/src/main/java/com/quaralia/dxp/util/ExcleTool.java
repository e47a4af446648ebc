package com.quaralia.dxp.util;

import com.quaralia.core.utils.log.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Excle文件工具类
 * 用于读取excel数据
 */
public class ExcleTool
{
    private static final Logger logger = LogUtil.getLog(ExcleTool.class);
    
    /**
     * 获取Excel里面的数据
     * @param is Excel输入流
     * @param breakNum 打断   -1表示不打断  格式 a,b,c,d.....
     * @param startRowNum 开始读取的行数  从0开始
     * @param endRowNum 结束读取的行数    结束从0开始计算长度  读取到页面末尾就是sheet.getLastRowNum()
     * @param excelType 类型
     * @return
     */
    public static List<String[]> getExcelData(InputStream is, String breakNum, int startRowNum, int endRowNum,
            String excelType) {
        Workbook hssfWorkbook = null;
        Sheet hssfSheet = null;
        List<String[]> rowDatas = new ArrayList<String[]>();// 存在excel中的数据
        try {
            if ("xls".equals(excelType)) {
                hssfWorkbook = new HSSFWorkbook(is);
            }
            else if ("xlsx".equals(excelType)) {
                hssfWorkbook = new XSSFWorkbook(is);
            }
            else {
                throw new RuntimeException("导入的问题不是excel格式");
            }

            hssfSheet = hssfWorkbook.getSheetAt(0);

        }
        catch (IOException e) {
            logger.info(">>>>>>>>>>>>>>>>>> 导入Excel时发生了IO异常 <<<<<<<<<<<<<<<<<<<<<");
            e.printStackTrace();
        }
        int size = hssfSheet.getLastRowNum();

        if (size > endRowNum)
            size = endRowNum;

        for (int rowNum = startRowNum; rowNum <= size; rowNum++) {
            Row hssfRow = hssfSheet.getRow(rowNum);
            String[] buffer = new String[hssfRow.getLastCellNum()];
            for (int cellNum = 0; cellNum < hssfRow.getLastCellNum(); cellNum++) {

                if (!isHave(breakNum, cellNum)) {
                    try {
                        buffer[cellNum] = hssfRow.getCell(cellNum).toString();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
            rowDatas.add(buffer);
        }
        return rowDatas;

    }

    private static boolean isHave(String breakNum, int num) {
        String[] res = breakNum.split("\\,");
        for (String string : res) {
            if (string.equals(String.valueOf(num)))
                return true;
        }
        return false;

    }

}
