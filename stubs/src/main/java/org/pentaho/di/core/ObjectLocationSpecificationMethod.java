// Stand-in for the Kettle engine enum ObjectLocationSpecificationMethod.
package org.pentaho.di.core;

public enum ObjectLocationSpecificationMethod {
    FILENAME, REPOSITORY_BY_NAME, REPOSITORY_BY_REFERENCE
}
