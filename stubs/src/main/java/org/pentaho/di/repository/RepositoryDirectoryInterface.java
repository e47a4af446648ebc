// Stand-in for the Kettle engine interface RepositoryDirectoryInterface.
package org.pentaho.di.repository;

public interface RepositoryDirectoryInterface {
    String getPath();
}
