/*
 * Sets two UI page orders and the default skin at startup, based on the SSO login URL. When
 * login_url ends with "loginga", "dataintegrate" gets order 1, "datacenter" gets 100, and the
 * model skin is copied. Otherwise the orders are swapped and the dataintegrate skin is copied.
 * Either skin is copied to skins/default/skin.css, and any exception is printed without stopping
 * startup.
 */
package com.quaralia.dxp.init;

import com.quaralia.basic.bizlogic.ui.service.FrameUiService9;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.di.util.StringUtil;
import com.quaralia.frame.service.ui.entity.FrameUi;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * 模型皮肤初始化监听器
 * 
 */
public class ModelThemeInitListener implements ServletContextListener
{
    @Override
    public void contextInitialized(ServletContextEvent sce) {
        try {
            String loginUrl = ConfigUtil.getConfigValue("EpointSSOClient", "login_url");
            String targetSkinPath = ClassPathUtil.getDeployWarPath() + "frame/fui/mutableui/skins/default/";
            // isNotBlank is checked first, so a missing login_url takes the else branch instead of
            // failing on endsWith.
            if (StringUtil.isNotBlank(loginUrl) && loginUrl.endsWith("loginga")) {
                FrameUiService9 uiService9 = new FrameUiService9();
                FrameUi uiDataIntegration = uiService9.getFrameUiByPageId("dataintegrate", true);
                // A page with no stored record is skipped, and the other page is still updated.
                if (uiDataIntegration != null) {
                    uiDataIntegration.setOrderNumber(1);
                    uiService9.updateFrameUi(uiDataIntegration);
                }
                FrameUi uiDataCenter = uiService9.getFrameUiByPageId("datacenter", true);
                if (uiDataCenter != null) {
                    uiDataCenter.setOrderNumber(100);
                    uiService9.updateFrameUi(uiDataCenter);
                }
                // The DAO is closed after both page updates and before the skin file copy.
                uiService9.getDao().close();
                String sourceSkinPath = ClassPathUtil.getDeployWarPath() + "frame/fui/mutableui/skins/model/skin.css";
                FileManagerUtil.copyFile(sourceSkinPath, targetSkinPath, "skin.css", false);
            }
            else {
                FrameUiService9 uiService9 = new FrameUiService9();
                FrameUi uiDataCenter = uiService9.getFrameUiByPageId("datacenter", true);
                if (uiDataCenter != null) {
                    uiDataCenter.setOrderNumber(1);
                    uiService9.updateFrameUi(uiDataCenter);
                }
                FrameUi uiDataIntegration = uiService9.getFrameUiByPageId("dataintegrate", true);
                if (uiDataIntegration != null) {
                    uiDataIntegration.setOrderNumber(100);
                    uiService9.updateFrameUi(uiDataIntegration);
                }
                uiService9.getDao().close();
                String sourceSkinPath = ClassPathUtil.getDeployWarPath() + "frame/fui/mutableui/skins/dataintegrate/skin.css";
                FileManagerUtil.copyFile(sourceSkinPath, targetSkinPath, "skin.css", false);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
    }

}
