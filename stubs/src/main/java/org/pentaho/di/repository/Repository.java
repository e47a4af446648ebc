// Stand-in for the Kettle engine interface Repository (no repository is used: flows are files).
package org.pentaho.di.repository;

import org.pentaho.di.core.exception.KettleException;

public interface Repository {
    String getStepAttributeString(ObjectId stepId, String code) throws KettleException;

    void saveStepAttribute(ObjectId transformationId, ObjectId stepId, String code, String value)
            throws KettleException;
}
