/*
 * Reports a version label read from dxp_update/版本更新说明.txt under the deployed WAR path. The file's
 * lines are joined with nothing between them, and the text between the marker dxpmanager： and the
 * first trunk after it is returned. A missing file, no match or any exception leaves the default
 * 开发版.
 */
package com.quaralia.dxp.action;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.file.FileManagerUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("getversion")
@Scope("request")
public class GetVersion extends BaseController
{
    /**
     * The lazy group stops at the first trunk after the marker; for example, dxpmanager：abctrunk
     * yields abc.
     */
    private static final Pattern p = Pattern.compile("dxpmanager：(.*?)trunk");
    
    public String getVersion() {
        String result = "开发版";
        // Only the WAR path goes through formatting; the relative part is appended afterwards, so
        // its slash stays forward.
        String path = formatFileSeparator(ClassPathUtil.getDeployWarPath()) + "dxp_update/版本更新说明.txt";
        try {
            File file = FileManagerUtil.createFile(path);
            if (!file.exists()) {
                return result;
            }
            FileInputStream fInputStream = new FileInputStream(file);
            InputStreamReader inputStreamReader = new InputStreamReader(fInputStream, "utf-8");
            BufferedReader in = new BufferedReader(inputStreamReader);
            String strTmp = "";
            StringBuffer sb = new StringBuffer();
            // readLine drops line breaks, so a value split across lines comes out joined together.
            while ((strTmp = in.readLine()) != null) {
                sb.append(strTmp);
            }
            Matcher m = p.matcher(sb.toString());
            if (m.find()) {
                result = m.group(1);
            }
            fInputStream.close();
            inputStreamReader.close();
            in.close();
            
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    @Override
    public void pageLoad() {
        
    }
    
    /**
     * Turns every forward slash into the platform separator; on Windows a/b becomes a\b, and
     * elsewhere the path is unchanged.
     */
    public static String formatFileSeparator(String path) {
       
        return path.replace("/", File.separator);
    }
}
