// Stand-in for the vendor framework's MultipartRequest: a multipart/form-data request with its files and form fields parsed.
package com.quaralia.basic.faces.fileupload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.Part;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.io.IOUtils;

public class MultipartRequest extends HttpServletRequestWrapper
{
    private final Map<String, FileItem> files = new LinkedHashMap<>();

    private final Map<String, String> fields = new LinkedHashMap<>();

    public MultipartRequest(HttpServletRequest request) {
        super(request);
        // The container has parsed the parts already (Spring's multipart support); each file part
        // becomes a commons-fileupload item.
        DiskFileItemFactory factory = new DiskFileItemFactory();
        try {
            for (Part part : request.getParts()) {
                if (part.getSubmittedFileName() == null) {
                    fields.put(part.getName(), IOUtils.toString(part.getInputStream(), StandardCharsets.UTF_8));
                    continue;
                }
                FileItem item = factory.createItem(part.getName(), part.getContentType(), false,
                        part.getSubmittedFileName());
                try (InputStream in = part.getInputStream(); OutputStream out = item.getOutputStream()) {
                    IOUtils.copy(in, out);
                }
                files.put(part.getName(), item);
            }
        }
        catch (IOException | ServletException e) {
            throw new IllegalArgumentException("Not a readable multipart request", e);
        }
    }

    public FileItem getFileItem(String name) {
        return files.get(name);
    }

    /** The uploaded files by form field name. */
    public Map<String, FileItem> getFileItems() {
        return files;
    }

    @Override
    public String getParameter(String name) {
        String v = fields.get(name);
        return v != null ? v : super.getParameter(name);
    }
}
