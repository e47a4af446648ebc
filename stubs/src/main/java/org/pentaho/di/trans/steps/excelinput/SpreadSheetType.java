// Stand-in for the Kettle step SpreadSheetType: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.excelinput;

public enum SpreadSheetType {
    JXL, POI, SAX_POI, ODS
}
