// Stand-in for the maker's date helper shipped with its Kettle formula library: formats dates.
package org.pentaho.libformula.editor.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EpointDateUtil {
    public static String convertDate2String(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    public static String getCurrentDate(String pattern) {
        return convertDate2String(new Date(), pattern);
    }
}
