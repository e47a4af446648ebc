// Stand-in for the Kettle engine interface SharedObjectInterface.
package org.pentaho.di.shared;

public interface SharedObjectInterface {
    String getName();
}
