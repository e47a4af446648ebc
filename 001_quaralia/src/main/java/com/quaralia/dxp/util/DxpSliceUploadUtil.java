/*
 * Uploads a file in fixed-size slices, skipping slices the server already reports, and supplies an
 * OkHttp request body that streams either a byte array or a file. saveBlocks parses the existing
 * slice indexes, computes an offset and length for every missing slice, and submits one
 * UploadThread per slice to a five-thread pool. It then waits on the futures in submission order.
 * The first result without code "200" and text "true", or any exception, makes it return false.
 */
package com.quaralia.dxp.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class DxpSliceUploadUtil {

    /**
     * Slice length in bytes (2,048,000); public, so a caller can change it before calling
     * saveBlocks.
     */
    public int      sliceSize = 2000 * 1024;
    private int     threadNum = 5;

    public boolean saveBlocks(String url, File file, String existFileParts, String fileMD5,String flowGuid,String fileName) {
        boolean uploadresult = true;
        List<Integer> existsfilePartIndexArray = new ArrayList<Integer>();
        // An empty string means no slices exist yet. Each comma-separated entry must parse as an
        // int; a parse error is thrown here, outside the try, so it escapes instead of yielding
        // false.
        if (!"".equals(existFileParts)) {
            String[] existsfilePartIndexes = existFileParts.split(",");
            for (String existsfilePartIndex : existsfilePartIndexes) {
                existsfilePartIndexArray.add(Integer.parseInt(existsfilePartIndex));
            }
        }
        Map<Integer, long[]> filePartsIndex = new HashMap<>();
        long length = file.length();
        // A zero-length file produces no slices, so nothing is submitted and the method returns
        // true.
        if (length > 0) {
            // Example with length 5,000,000: count is 2, slices 0 and 1 get 2,048,000 bytes each,
            // and slice 2 gets 5,000,000 − 4,096,000 = 904,000. For an exact multiple such as
            // 4,096,000, the last slice has size 0 and the size check drops it.
            long count = length / sliceSize;
            for (int i = 0; i <= count; i++) {
                if (!existsfilePartIndexArray.contains(i)) {
                    long start = (long) i * sliceSize;
                    long size = 0;
                    if (i == count) {
                        size = length - (long) i * sliceSize;
                    }
                    else {
                        size = sliceSize;
                    }
                    long[] index = { start, size };
                    if (size > 0) {
                        filePartsIndex.put(i, index);
                    }
                }
            }
        }
        List<Future<Map<String, Object>>> results = new ArrayList<>();
        ExecutorService es = Executors.newFixedThreadPool(threadNum);
        try {
            // filePartsIndex is a HashMap, so slices are submitted in its iteration order, not
            // necessarily by index.
            for (Map.Entry<Integer, long[]> entry : filePartsIndex.entrySet()) {
                if (!existsfilePartIndexArray.contains(entry.getKey())) {
                    int fileBlockSqNo = entry.getKey();
                    results.add(es.submit(new UploadThread(url, file, fileBlockSqNo, entry.getValue(),fileName,flowGuid,fileMD5)));
                }
            }
            for (Future<Map<String, Object>> result : results) {
                Map<String, Object> resultMap = result.get();
                // Both fields are compared as strings; the code must be "200" and the text "true".
                if ("200".equals(resultMap.get("code"))) {
                    if (!"true".equals(resultMap.get("text"))) {
                        uploadresult = false;
                        // This throw is caught below, so the remaining futures are not awaited.
                        // shutdown() in finally lets tasks already submitted keep running.
                        throw new RuntimeException(file.getPath() + "文件片上传失败：" + resultMap.get("text"));
                    }
                }
                else {
                    uploadresult = false;
                    throw new RuntimeException(file.getPath() + "文件片上传失败：" + resultMap.get("text"));
                }
            }
        }
        catch (Exception e) {
            uploadresult = false;
            e.printStackTrace();
        }
        finally {
            es.shutdown();
        }
        return uploadresult;
    }

    /**
     * The byte array wins when non-null, and the file is used only otherwise; contentLength
     * follows the same choice.
     */
    public <T> RequestBody createProgressRequestBody(final MediaType contentType, final byte[] mfileData, final File file) {
        return new RequestBody() {

            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                if (mfileData != null) {
                    return mfileData.length;
                }
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                Source source = null;
                try {
                    if (mfileData != null) {
                        source = Okio.source(new ByteArrayInputStream(mfileData));
                        Buffer buf = new Buffer();
                        contentLength();
                        long readCount = 0;
                        long current = 0;
                        // Copies in reads of up to 2048 bytes. Exceptions are printed and
                        // rethrown.
                        while ((readCount = source.read(buf, 2048)) != -1) {
                            sink.write(buf, readCount);
                            current += readCount;
                        }
                    }
                    else {
                        source = Okio.source(file);
                        Buffer buf = new Buffer();
                        contentLength();
                        long readCount = 0;
                        long current = 0;
                        while ((readCount = source.read(buf, 2048)) != -1) {
                            sink.write(buf, readCount);
                            current += readCount;
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
                finally {
                    // The source is closed whether the copy succeeds or throws.
                    if (source != null) {
                        source.close();
                    }
                }
            }
        };
    }
}
