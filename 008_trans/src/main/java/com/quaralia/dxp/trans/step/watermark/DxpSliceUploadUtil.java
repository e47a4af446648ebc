/*
 * Wraps either an in-memory byte array or a file as an OkHttp request body, so an upload can
 * stream its content. The byte array wins: when it is non-null, the file is ignored both for the
 * reported length and for the bytes written. Content is copied to the sink through an Okio buffer
 * in reads of at most 2048 bytes.
 */
package com.quaralia.dxp.trans.step.watermark;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class DxpSliceUploadUtil {

    /**
     * 分片大小
     */
    public int             sliceSize            = 2048 * 1000;// 2MB

    public <T> RequestBody createProgressRequestBody(final MediaType contentType, final byte[] mfileData,
                                                     final File file) {
    	
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
            	// Uses the same null check as writeTo, so the declared length matches the bytes
            	// sent; with both arguments null, file.length() throws NullPointerException.
            	if(null != mfileData){
            		return mfileData.length;
            	}else{
            		return file.length();
            	}
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                Source source = null;
                try {
                	if(null != mfileData){
                		source = Okio.source(new ByteArrayInputStream(mfileData));
                    	Buffer buf = new Buffer();
                        long readCount;
                        // read returns -1 at end of input, and each chunk of up to 2048 bytes is
                        // moved into the sink before the next read.
                        while ((readCount = source.read(buf, 2048)) != -1) {
                            sink.write(buf, readCount);
                        }
                	}else{
                        source = Okio.source(file);
                        Buffer buf = new Buffer();
                        long readCount;
                        while ((readCount = source.read(buf, 2048)) != -1) {
                            sink.write(buf, readCount);
                        }
                	}
                } catch (Exception e) {
                    e.printStackTrace();
                    // Rethrows after printing, so OkHttp sees the failure; the finally block still
                    // closes the source on both paths.
                    throw e;
                } finally {
                    if (source != null) {
                        source.close();
                    }
                }
            }
        };
    }

}
