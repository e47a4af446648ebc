// Stand-in for the maker's Kettle step TableLink: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.epointsynchronizeaftermergeforcdc;

public class TableLink {
}
