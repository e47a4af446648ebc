/*
 * Uploads one block of a file as a Callable. The constructor opens the source file and records its
 * MIME type. call reads the byte range given by index, posts it to url together with the file
 * name, flow, MD5 and block number, and returns the JSON reply parsed into a map.
 */
package com.quaralia.dxp.platform.sdk.impl;

import com.quaralia.dxp.util.HttpClientUtil;
import com.quaralia.dxp.util.JsonUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.activation.MimetypesFileTypeMap;

public class UploadThread implements Callable<Map<String, Object>>
{

    private String url;

    private RandomAccessFile raf;

    /**
     * index[0] is the byte offset and index[1] the length, which is cast to int. For example,
     * {1048576, 524288} reads bytes 1048576 through 1572863.
     */
    private long[] index;

    private String contentType;

    private int fileBlockSqNo;

    private String fileName;

    private String flowGuid;

    private String fileMD5;

    public UploadThread(String url, File srcFile, int fileBlockSqNo, long[] index, String fileName, String flowGuid,
            String fileMD5)
        throws FileNotFoundException
    {

        this.url = url;
        // The file stays open from construction until call closes it.
        this.raf = new RandomAccessFile(srcFile, "r");
        this.index = index;
        this.contentType = new MimetypesFileTypeMap().getContentType(srcFile);
        this.fileBlockSqNo = fileBlockSqNo;
        this.fileName = fileName;
        this.flowGuid = flowGuid;
        this.fileMD5 = fileMD5;
    }

    @Override
    public Map<String, Object> call()
        throws Exception
    {
        raf.seek(index[0]);
        byte[] bytes = new byte[(int)index[1]];
        raf.read(bytes, 0, (int)index[1]);
        // Closing here means each instance serves one call only, because a second seek would hit a
        // closed file.
        raf.close();

        Map<String, Object> map = new HashMap<>();
        map.put("dxpFileContentType", contentType);
        map.put("dxpUploadFile", bytes);
        map.put("fileName", fileName);
        map.put("flowGuid", flowGuid);
        map.put("fileMD5", fileMD5);
        map.put("fileBlockSqNo", fileBlockSqNo);

        // The block travels as the byte array under dxpUploadFile, alongside the metadata entries.
        String jsonMap = HttpClientUtil.requestMapPostWithFile(url, map);
        return JsonUtil.jsonToMap(jsonMap);
    }
}
