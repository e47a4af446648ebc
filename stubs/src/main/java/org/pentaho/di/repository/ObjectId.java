// Stand-in for the Kettle engine interface ObjectId.
package org.pentaho.di.repository;

public interface ObjectId {
    String getId();
}
