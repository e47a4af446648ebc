// Stand-in for the Kettle engine interface CheckResultInterface (type only).
package org.pentaho.di.core;

public interface CheckResultInterface {
}
