// Stand-in for the Kettle Hadoop file input step: a text file input whose files lie on HDFS.
package org.pentaho.big.data.kettle.plugins.hdfs.trans;

import org.pentaho.di.trans.steps.fileinput.text.TextFileInputMeta;

public class HadoopFileInputMeta extends TextFileInputMeta {
}
