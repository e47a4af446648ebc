// Stand-in for the Kettle Hadoop file input step: a text file input whose files lie on HDFS,
// each file path kept with the name of the Hadoop cluster it is read from.
package org.pentaho.big.data.kettle.plugins.hdfs.trans;

import java.util.HashMap;
import java.util.Map;
import org.pentaho.di.trans.steps.fileinput.text.TextFileInputMeta;

public class HadoopFileInputMeta extends TextFileInputMeta {
    private final Map<String, String> clusterNames = new HashMap<>();

    public void setClusterName(String url, String clusterName) {
        clusterNames.put(url, clusterName);
    }

    public String getClusterName(String url) {
        return clusterNames.get(url);
    }
}
