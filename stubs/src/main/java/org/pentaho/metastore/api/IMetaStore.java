// Stand-in for the Kettle metastore interface IMetaStore (type only).
package org.pentaho.metastore.api;

/**
 * This stub declares no methods; the metastore API's IMetaStore declares methods for namespaces
 * and elements.
 */
public interface IMetaStore {
}
