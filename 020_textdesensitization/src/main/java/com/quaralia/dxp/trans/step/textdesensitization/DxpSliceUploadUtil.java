/*
 * Builds an OkHttp request body whose bytes come from a byte array when one is given, otherwise
 * from a file. The body reports its length from that same source and copies it to the sink in
 * reads of at most 2048 bytes, so the declared length matches what is written.
 */
package com.quaralia.dxp.trans.step.textdesensitization;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/** 大文件分片上传 */

public class DxpSliceUploadUtil
{
    /**
     * Public, mutable slice length in bytes, 2048000 by default.
     */
    public int sliceSize = 2048000;

    // 请求体内容取自字节数组，为空时取自文件
    public <T> RequestBody createProgressRequestBody(final MediaType contentType, final byte[] mfileData, final File file) {
        // The anonymous body captures all three arguments; a non-null mfileData always wins, so
        // file must be non-null only when mfileData is null, otherwise contentLength and writeTo
        // fail with a NullPointerException.
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return contentType;
            }

            // 重写调用实际的响应体的contentLength
            @Override
            public long contentLength() {
                // Must equal the byte count writeTo produces; File.length() returns 0 for a file
                // that does not exist.
                if (mfileData != null) {
                    return mfileData.length;
                }
                else {
                    // 获取文件总长度
                    return file.length();
                }

            }

            // 重写进行写入

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                try {
                    if (mfileData != null) {
                        Source source;

                        source = Okio.source(new ByteArrayInputStream(mfileData));
                        Buffer buf = new Buffer();
                        long readCount;

                        // Each read moves up to 2048 bytes into buf and sink.write takes exactly
                        // readCount bytes back out, so buf is drained every pass; a 5000-byte
                        // array goes as 2048, 2048 and 904, then read returns -1.
                        while ((readCount = source.read(buf, 2048)) != -1) {
                            sink.write(buf, readCount);
                        }
                    }
                    else {
                        Source source;
                        // Opening the file source throws FileNotFoundException if the file is
                        // missing; the finally below closes it even when a write fails.
                        source = Okio.source(file);
                        Buffer buf = new Buffer();
                        long readCount;

                        try {
                            while ((readCount = source.read(buf, 2048)) != -1) {
                                sink.write(buf, readCount);
                            }
                        }
                        finally {
                            source.close();
                        }
                    }

                }
                catch (Exception e) {
                    e.printStackTrace();
                    // The exception is printed and rethrown unchanged; precise rethrow lets a
                    // caught Exception pass as the declared IOException.
                    throw e;
                }
            }

        };
    }
}
