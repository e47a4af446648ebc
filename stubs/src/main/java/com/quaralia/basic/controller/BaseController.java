// Stand-in for the vendor framework's BaseController: the base of the request-scoped web actions that WebActionHost serves.
package com.quaralia.basic.controller;

import com.quaralia.basic.authentication.UserSession;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.model.TreeModel;
import com.quaralia.frame.service.metadata.systemparameters.api.IConfigService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * bind fills the request, response, parameter and view-data maps and the postback flag, and loads
 * the user session via UserSession.getInstance. authorize refuses only when no session is bound;
 * doHandler and getTreeModel return null. sendRespose takes the given content type when it
 * contains a slash, else one guessed from the file name, else application/octet-stream, encodes
 * the name as UTF-8 with spaces as %20, and copies the content in 8192-byte blocks. Each log
 * method inserts one frame_operatelog row with a random rowguid, the session user (null without
 * one) and the current time, closing its DAO.
 */
public abstract class BaseController implements Serializable
{
    private static final long serialVersionUID = 1L;

    protected transient Logger log = Logger.getLogger(getClass());

    @Autowired(required = false)
    protected transient IConfigService configService;

    /** The current request; its getParameter also answers from the JSON body. */
    protected transient HttpServletRequest request;

    protected UserSession userSession;

    private transient HttpServletResponse response;

    private transient Map<String, String> parameters = new LinkedHashMap<>();

    private String cmdParams;

    private boolean postback;

    private final Map<String, Object> callbackParams = new LinkedHashMap<>();

    private final Map<String, String> viewData = new LinkedHashMap<>();

    /** Set by the host before the fields, pageLoad and the method. */
    void bind(HttpServletRequest request, HttpServletResponse response, Map<String, String> parameters,
            String cmdParams, Map<String, String> viewData, boolean postback) {
        this.request = request;
        this.response = response;
        this.parameters = parameters;
        this.cmdParams = cmdParams;
        this.viewData.putAll(viewData);
        this.postback = postback;
        this.userSession = UserSession.getInstance();
    }

    public void pageLoad() {
    }

    /** "" lets the command run; any other text refuses it with that message. */
    public String authorize(String cmd) {
        return userSession == null ? "未登录" : "";
    }

    /** The page phase hook; the host runs no phases, so it is only overridden. */
    public String doHandler(Phase phase) {
        return null;
    }

    /** The page's tree; a page without one has none (actions with a tree override it). */
    public TreeModel getTreeModel() {
        return null;
    }

    /** False only while the page is first loaded (the pageLoad command). */
    public boolean isPostback() {
        return postback;
    }

    public String getRequestParameter(String name) {
        return parameters.get(name);
    }

    public String getParameter(String name) {
        return getRequestParameter(name);
    }

    public void addCallbackParam(String name, Object value) {
        callbackParams.put(name, value);
    }

    Map<String, Object> getCallbackParams() {
        return callbackParams;
    }

    /** View data travels with the page: the host answers it and takes it back from the body's "viewData". */
    public void addViewData(String name, String value) {
        viewData.put(name, value);
    }

    public String getViewData(String name) {
        return viewData.get(name);
    }

    Map<String, String> getAllViewData() {
        return viewData;
    }

    public RequestContext getRequestContext() {
        return new RequestContext(request, response, cmdParams);
    }

    public String getRequestContextPath() {
        return request.getContextPath();
    }

    public String getVisitUrl() {
        String q = request.getQueryString();
        return request.getRequestURL() + (q == null ? "" : "?" + q);
    }

    /** Text as shown to the user; {0}, {1} … take the arguments. */
    public String l(String text, String... args) {
        return args == null || args.length == 0 ? text : MessageFormat.format(text, (Object[]) args);
    }

    /** Streams content (an InputStream or bytes; anything else sends an empty file) as a download. */
    public void sendRespose(Object content, String fileName, String contentType) {
        try {
            String type = contentType != null && contentType.contains("/") ? contentType
                    : URLConnection.guessContentTypeFromName(fileName);
            response.setContentType(type == null ? "application/octet-stream" : type);
            response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''"
                    + URLEncoder.encode(fileName, StandardCharsets.UTF_8.name()).replace("+", "%20"));
            InputStream in = content instanceof InputStream ? (InputStream) content
                    : new ByteArrayInputStream(content instanceof byte[] ? (byte[]) content : new byte[0]);
            OutputStream out = response.getOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            out.flush();
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void insertOperateLog(String operateType, String subSystemType, String content) {
        writeLog("operate", operateType, subSystemType, content, null, null, null, null);
    }

    public void insertOperateLog(String operateType, String subSystemType, String content, String tableName) {
        writeLog("operate", operateType, subSystemType, content, tableName, null, null, null);
    }

    public void insertOperateLog(String operateType, String subSystemType, String content, String tableName,
            String primaryKey, String moduleName, String remark) {
        writeLog("operate", operateType, subSystemType, content, tableName, primaryKey, moduleName, remark);
    }

    public void insertSystemLog(String operateType, String subSystemType, Object content) {
        writeLog("system", operateType, subSystemType, String.valueOf(content), null, null, null, null);
    }

    private void writeLog(String logType, String operateType, String subSystemType, String content, String tableName,
            String primaryKey, String moduleName, String remark) {
        ICommonDao dao = CommonDao.getInstance();
        try {
            dao.execute("insert into frame_operatelog (rowguid, logtype, operatetype, subsystemtype, content, tablename,"
                    + " primarykey, modulename, remark, operateuserguid, operateusername, operatedate)"
                    + " values (?,?,?,?,?,?,?,?,?,?,?,?)", UUID.randomUUID().toString(), logType, operateType,
                    subSystemType, content, tableName, primaryKey, moduleName, remark,
                    userSession == null ? null : userSession.getUserGuid(),
                    userSession == null ? null : userSession.getDisplayName(), new Date());
        }
        finally {
            dao.close();
        }
    }
}
