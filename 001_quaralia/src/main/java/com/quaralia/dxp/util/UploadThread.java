/*
 * Reads one block of a file, given as an offset and a length, and posts it with the file's
 * metadata to a URL through HttpClientUtil, returning the JSON reply as a map. Each instance is
 * one task for an executor. The constructor opens the file, and call closes it after reading, so
 * an instance can run only once.
 */
package com.quaralia.dxp.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.activation.MimetypesFileTypeMap;

public class UploadThread implements Callable<Map<String, Object>> {

    private String url;

    private RandomAccessFile raf;

    private long[] index;

    private String contentType;

    private int fileBlockSqNo;

    private String fileName;

    private String flowGuid;

    private String fileMD5;

    public UploadThread(String url, File file, int fileBlockSqNo, long[] index, String fileName, String flowGuid,
            String fileMD5)
            throws FileNotFoundException {
        this.url = url;
        // The file is opened here, so a missing file raises FileNotFoundException when the task is
        // built, not when it runs.
        this.raf = new RandomAccessFile(file, "r");
        this.index = index;
        this.contentType = new MimetypesFileTypeMap().getContentType(file);
        this.fileBlockSqNo = fileBlockSqNo;
        this.fileName = fileName;
        this.flowGuid = flowGuid;
        this.fileMD5 = fileMD5;
    }

    @Override
    public Map<String, Object> call()
            throws Exception {
        // index[0] is the block offset, index[1] its length
        this.raf.seek(index[0]);
        // The int cast means a block length must fit in an int.
        byte[] buffer = new byte[(int) index[1]];
        this.raf.read(buffer, 0, (int) index[1]);
        // The file is closed before the HTTP call, so the handle is not held open during the
        // upload.
        this.raf.close();

        Map<String, Object> map = new HashMap<>();
        map.put("dxpFileContentType", contentType);
        map.put("dxpUploadFile", buffer);
        map.put("fileName", fileName);
        map.put("flowGuid", flowGuid);
        map.put("fileMD5", fileMD5);
        map.put("fileBlockSqNo", fileBlockSqNo);

        String result = HttpClientUtil.requestMapPostWithFile(url, map);

        return JsonUtil.jsonToMap(result);
    }
}
