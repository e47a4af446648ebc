// Stand-in for the Kettle-on-Spark transformation description: holds the .ktr file name.
package com.quaralia.bigdata.ktronspark.meta;

public class TransMeta
{
    private final String filename;

    public TransMeta(String filename) {
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }
}
