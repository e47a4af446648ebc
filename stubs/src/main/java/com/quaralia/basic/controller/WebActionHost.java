// Stand-in for the vendor framework's web-action dispatcher: POST /rest/{bean}/{method} runs a request-scoped BaseController bean.
package com.quaralia.basic.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;
import com.quaralia.authenticator.session.OnlineUserHandler;
import com.quaralia.basic.faces.dataimport.DataImportModel9;
import com.quaralia.basic.faces.fileupload.AttachStorage;
import com.quaralia.basic.faces.fileupload.FileUploadModel9;
import com.quaralia.basic.faces.fileupload.MultipartRequest;
import com.quaralia.core.dto.base.TreeNode;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.dto.model.TreeModel;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.ClassUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * The body is a JSON object. Its top-level keys set the action's fields of the same name (converted
 * to the field's type; a posted bean goes into the bean pageLoad made, after pageLoad; a string or number
 * field is set before pageLoad and again after it, over what pageLoad loaded); they and the query
 * string answer getRequestParameter. "params" (an array)
 * holds the method's arguments, "cmdParams" the command parameters, "viewData" the view data the
 * last answer carried, "grids" what the page posts back for a grid (by getter name: selectKeys,
 * wrappedData, feedbackdata) or a tree (selectNode), and first/pageSize/sortField/sortOrder page a grid; "node" is the
 * tree node to expand. The method "pageLoad" loads the page (isPostback false); any other runs after
 * pageLoad. The answer holds callbackParams, viewData and the method's result: rows and rowCount
 * for a DataGridModel, TreeModel or list, else result. A method that streamed a download answers
 * nothing more. A multipart request (an upload) takes its form fields as the body and hands each
 * file to the upload model (FileUploadModel9 / DataImportModel9) the method answers; the answer
 * holds that model's extraDatas. The project's own REST classes keep their more specific mappings
 * under /rest.
 */
@RestController
public class WebActionHost
{
    private final ApplicationContext context;

    public WebActionHost(ApplicationContext context) {
        this.context = context;
    }

    @PostMapping(value = "/rest/{bean}/{method}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> run(@PathVariable("bean") String bean, @PathVariable("method") String method,
            @RequestBody(required = false) String body, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        JSONObject in = body == null || body.trim().isEmpty() ? new JSONObject() : JSON.parseObject(body);
        return run(bean, method, in, null, request, response);
    }

    /** An upload: the form fields act as the body; each file goes to the upload model the method answers. */
    @PostMapping(value = "/rest/{bean}/{method}", consumes = MediaType.MULTIPART_FORM_DATA_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> upload(@PathVariable("bean") String bean, @PathVariable("method") String method,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        MultipartRequest multipart = new MultipartRequest(request);
        JSONObject in = new JSONObject();
        for (String name : Collections.list(multipart.getParameterNames())) {
            in.put(name, multipart.getParameter(name));
        }
        return run(bean, method, in, multipart.getFileItems().values(), request, response);
    }

    private ResponseEntity<String> run(String bean, String method, JSONObject in, Collection<FileItem> files,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (!context.containsBean(bean) || !BaseController.class.isAssignableFrom(context.getType(bean))) {
            return answer(HttpStatus.NOT_FOUND, error("No web action named " + bean));
        }
        Map<String, String> parameters = new LinkedHashMap<>();
        for (Map.Entry<String, Object> en : in.entrySet()) {
            Object v = en.getValue();
            parameters.put(en.getKey(), v == null ? null : v instanceof String ? (String) v : JSON.toJSONString(v));
        }
        for (Map.Entry<String, String[]> en : request.getParameterMap().entrySet()) {
            parameters.put(en.getKey(), en.getValue().length == 0 ? null : en.getValue()[0]);
        }
        Map<String, String> viewData = new LinkedHashMap<>();
        // an upload's form field carries the view data as JSON text
        Object posted = in.get("viewData");
        JSONObject vd = posted instanceof JSONObject ? (JSONObject) posted
                : posted instanceof String && !((String) posted).trim().isEmpty() ? JSON.parseObject((String) posted)
                : null;
        if (vd != null) {
            for (String k : vd.keySet()) {
                viewData.put(k, vd.getString(k));
            }
        }
        Object cmd = in.get("cmdParams");
        String cmdParams = cmd == null ? null : cmd instanceof String ? (String) cmd : JSON.toJSONString(cmd);

        BaseController action = (BaseController) context.getBean(bean);
        action.bind(new BodyRequest(request, parameters), response, parameters, cmdParams, viewData,
                !"pageLoad".equals(method));
        OnlineUserHandler.touch(request.getSession().getId(), action.userSession.getUserGuid(),
                action.userSession.getLoginId());
        for (String key : in.keySet()) {
            Field f = field(action.getClass(), key);
            // a posted bean goes in after pageLoad (beans), so that pageLoad makes or loads it first
            if (f != null && bindable(f.getType())
                    && !(Map.class.isAssignableFrom(f.getType()) && in.get(key) instanceof JSONObject)) {
                f.setAccessible(true);
                f.set(action, value(in, key, f.getGenericType()));
            }
        }
        String refused = action.authorize(method);
        if (refused != null && !refused.isEmpty()) {
            return answer(HttpStatus.FORBIDDEN, error(refused));
        }
        JSONObject out = new JSONObject(true);
        try {
            action.pageLoad();
            plain(action, in);
            beans(action, in);
            grids(action, in.getJSONObject("grids"));
            if (!"pageLoad".equals(method)) {
                JSONArray params = in.get("params") instanceof JSONArray ? in.getJSONArray("params") : null;
                Method m = method(action.getClass(), method, params == null ? 0 : params.size());
                if (m == null) {
                    return answer(HttpStatus.NOT_FOUND, error("No method " + method + " in " + bean));
                }
                Object[] args = new Object[m.getParameterCount()];
                for (int i = 0; i < args.length; i++) {
                    args[i] = params.getObject(i, m.getGenericParameterTypes()[i]);
                }
                m.setAccessible(true);
                Object r = m.invoke(action, args);
                if (files != null) {
                    out.put("extraDatas", upload(r, files));
                }
                else {
                    result(r, in, out);
                }
            }
        }
        catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
        if (response.isCommitted()) {
            return null;
        }
        out.put("callbackParams", action.getCallbackParams());
        out.put("viewData", action.getAllViewData());
        return answer(HttpStatus.OK, out);
    }

    /** Hands each file to the upload model (a FileUploadModel9, or a DataImportModel9's); answers its extra data. */
    private static Map<String, Object> upload(Object model, Collection<FileItem> files) throws IOException {
        FileUploadModel9 upload = model instanceof DataImportModel9 ? ((DataImportModel9) model).getUploadModel()
                : (FileUploadModel9) model;
        for (FileItem item : files) {
            AttachStorage attach = new AttachStorage();
            attach.setAttachFileName(item.getName());
            attach.setContentType(item.getContentType());
            try (InputStream content = item.getInputStream()) {
                attach.setIn(content);
                upload.upload(attach);
            }
        }
        return upload.getExtraDatas();
    }

    /**
     * "grids" maps a grid getter's name to what the page posts back for that grid: selectKeys,
     * wrappedData (rows, converted to the grid's row type) and feedbackdata; for a tree getter,
     * selectNode (the ticked nodes, as value and text).
     */
    private static void grids(BaseController action, JSONObject grids) throws ReflectiveOperationException {
        if (grids == null) {
            return;
        }
        for (String getter : grids.keySet()) {
            Method m = method(action.getClass(), getter, 0);
            if (m != null && TreeModel.class.isAssignableFrom(m.getReturnType())) {
                TreeModel tree = (TreeModel) m.invoke(action);
                JSONObject posted = grids.getJSONObject(getter);
                if (tree != null && posted != null && posted.containsKey("selectNode")) {
                    tree.setSelectNode(posted.getJSONArray("selectNode").toJavaList(SelectItem.class));
                }
                continue;
            }
            if (m == null || !DataGridModel.class.isAssignableFrom(m.getReturnType())) {
                continue;
            }
            @SuppressWarnings("unchecked")
            DataGridModel<Object> grid = (DataGridModel<Object>) m.invoke(action);
            JSONObject posted = grids.getJSONObject(getter);
            if (grid == null || posted == null) {
                continue;
            }
            if (posted.containsKey("selectKeys")) {
                grid.setSelectKeys(posted.getJSONArray("selectKeys").toJavaList(String.class));
            }
            if (posted.containsKey("wrappedData")) {
                Type row = m.getGenericReturnType() instanceof ParameterizedType
                        ? ((ParameterizedType) m.getGenericReturnType()).getActualTypeArguments()[0] : Object.class;
                List<Object> rows = new ArrayList<>();
                for (Object r : posted.getJSONArray("wrappedData")) {
                    rows.add(convert(r, row));
                }
                grid.setWrappedData(rows);
            }
            if (posted.containsKey("feedbackdata")) {
                List<Map<String, Object>> feedback = new ArrayList<>();
                for (Object o : posted.getJSONArray("feedbackdata")) {
                    feedback.add((JSONObject) o);
                }
                grid.setFeedbackdata(feedback);
            }
        }
    }

    /** Posted string and number fields again, so that an edit page's posted values win over those pageLoad loaded. */
    private static void plain(BaseController action, JSONObject in) throws IllegalAccessException {
        for (String key : in.keySet()) {
            Field f = field(action.getClass(), key);
            if (f != null && (f.getType() == String.class
                    || Number.class.isAssignableFrom(ClassUtils.resolvePrimitiveIfNecessary(f.getType())))) {
                f.setAccessible(true);
                f.set(action, value(in, key, f.getGenericType()));
            }
        }
    }

    /**
     * A posted bean (an object for a map-typed field such as the page's dataBean) goes into the bean
     * that pageLoad made or loaded, so that the page's edits land on it.
     */
    @SuppressWarnings("unchecked")
    private static void beans(BaseController action, JSONObject in) throws IllegalAccessException {
        for (String key : in.keySet()) {
            Field f = field(action.getClass(), key);
            if (f == null || !Map.class.isAssignableFrom(f.getType()) || !(in.get(key) instanceof JSONObject)
                    || !bindable(f.getType())) {
                continue;
            }
            f.setAccessible(true);
            Object bean = f.get(action);
            Object posted = value(in, key, f.getGenericType());
            if (bean instanceof Map) {
                ((Map<Object, Object>) bean).putAll((Map<Object, Object>) posted);
            }
            else {
                f.set(action, posted);
            }
        }
    }

    /** The body's value as the field's type. */
    private static Object value(JSONObject in, String key, Type type) {
        return convert(in.get(key), type);
    }

    /** A posted value as the given type; a map type (an entity bean, a row) is parsed as a map. */
    private static Object convert(Object v, Type type) {
        Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType()
                : type instanceof Class ? (Class<?>) type : Object.class;
        return Map.class.isAssignableFrom(raw) && v instanceof JSONObject
                ? JSON.parseObject(((JSONObject) v).toJSONString(), type) : TypeUtils.cast(v, type, ParserConfig.getGlobalInstance());
    }

    /** A field the body can set: not an abstract model the page cannot build (grids, trees). */
    private static boolean bindable(Class<?> type) {
        return !Modifier.isAbstract(type.getModifiers()) || type.isPrimitive() || type.isArray()
                || Collection.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type);
    }

    private static void result(Object r, JSONObject in, JSONObject out) {
        if (r instanceof DataGridModel) {
            DataGridModel<?> grid = (DataGridModel<?>) r;
            Collection<?> rows = grid.fetchData(in.getIntValue("first"),
                    in.containsKey("pageSize") ? in.getIntValue("pageSize") : 10, in.getString("sortField"),
                    in.getString("sortOrder"));
            out.put("rows", rows);
            out.put("rowCount", grid.getRowCount());
        }
        else if (r instanceof TreeModel) {
            TreeNode node = in.getObject("node", TreeNode.class);
            Collection<?> rows = ((TreeModel) r).fetch(node);
            out.put("rows", rows);
            out.put("rowCount", rows == null ? 0 : rows.size());
        }
        else if (r instanceof Collection) {
            out.put("rows", r);
            out.put("rowCount", ((Collection<?>) r).size());
        }
        else {
            out.put("result", r);
        }
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null && c != BaseController.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name) && !Modifier.isStatic(f.getModifiers())
                        && !Modifier.isFinal(f.getModifiers())) {
                    return f;
                }
            }
        }
        return null;
    }

    private static Method method(Class<?> c, String name, int argc) {
        for (Method m : c.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == argc) {
                return m;
            }
        }
        return null;
    }

    private static JSONObject error(String msg) {
        JSONObject o = new JSONObject();
        o.put("error", msg);
        return o;
    }

    private static ResponseEntity<String> answer(HttpStatus status, JSONObject o) {
        return ResponseEntity.status(status).contentType(MediaType.APPLICATION_JSON)
                .body(JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect,
                        SerializerFeature.WriteDateUseDateFormat));
    }

    /** The request as the action sees it: getParameter also answers from the JSON body. */
    private static class BodyRequest extends HttpServletRequestWrapper
    {
        private final Map<String, String> parameters;

        BodyRequest(HttpServletRequest request, Map<String, String> parameters) {
            super(request);
            this.parameters = parameters;
        }

        @Override
        public String getParameter(String name) {
            return parameters.get(name);
        }
    }
}
