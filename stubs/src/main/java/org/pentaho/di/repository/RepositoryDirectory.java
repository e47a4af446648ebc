// Stand-in for the Kettle engine class RepositoryDirectory (the root directory "/").
package org.pentaho.di.repository;

public class RepositoryDirectory implements RepositoryDirectoryInterface {
    @Override
    public String getPath() {
        // Always the root; Kettle's gives each directory's own path.
        return "/";
    }
}
