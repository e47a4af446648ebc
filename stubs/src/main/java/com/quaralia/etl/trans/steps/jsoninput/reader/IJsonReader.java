// Stand-in for the maker's Kettle JSON input reader interface: reads the configured fields from a JSON stream into rows.
package com.quaralia.etl.trans.steps.jsoninput.reader;

import com.quaralia.etl.trans.steps.jsoninput.EpointJsonInputField;
import java.io.InputStream;
import org.pentaho.di.core.RowSet;
import org.pentaho.di.core.exception.KettleException;

public interface IJsonReader {
    void setFields(EpointJsonInputField[] fields) throws KettleException;

    void setIgnoreMissingPath(boolean ignoreMissingPath);

    RowSet parse(InputStream in) throws KettleException;
}
