// Stand-in for the vendor framework's ClassPathUtil: the program's folders, all under one base folder.
package com.quaralia.core.utils.classpath;

import java.io.File;

import com.quaralia.core.utils.config.ConfigUtil;

public class ClassPathUtil {
    /**
     * The base folder: setting dxp.home (a Kettle run reads the program's from the settings file in its run folder
     * &lt;home&gt;/kettle/bin), else the dxp-home folder that the working directory lies in, else dxp-home under the
     * working directory. Made on first use.
     */
    private static String base(String sub) {
        String home = ConfigUtil.getConfigValue("dxp.home");
        File cwd = new File("").getAbsoluteFile();
        while (home == null || home.isEmpty()) {
            home = cwd == null ? "dxp-home" : "dxp-home".equals(cwd.getName()) ? cwd.getPath() : null;
            cwd = cwd == null ? null : cwd.getParentFile();
        }
        File dir = new File(home, sub).getAbsoluteFile();
        dir.mkdirs();
        return dir.getPath() + File.separator;
    }

    /** The deployed program's root folder, ending with a separator. */
    public static String getDeployWarPath() {
        return base("");
    }

    /** The folder of the program's settings files, ending with a separator. */
    public static String getClassesPath() {
        return base("WEB-INF" + File.separator + "classes");
    }

    /** Where Kettle runs write their logs (the Kettle home's logs folder), without a trailing separator. */
    public static String getKettleLogPath() {
        String path = base("kettle" + File.separator + "logs");
        return path.substring(0, path.length() - 1);
    }

    /** The folder of the program's libraries and keys, ending with a separator. */
    public static String getLibPath() {
        return base("WEB-INF" + File.separator + "lib");
    }
}
