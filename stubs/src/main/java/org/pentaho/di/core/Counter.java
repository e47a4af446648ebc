// Stand-in for the Kettle engine class Counter (type only).
package org.pentaho.di.core;

public class Counter {
}
