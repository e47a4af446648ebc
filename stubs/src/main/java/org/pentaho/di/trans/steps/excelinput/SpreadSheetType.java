// Stand-in for the Kettle Excel input step's reader kinds.
package org.pentaho.di.trans.steps.excelinput;

public enum SpreadSheetType {
    /**
     * Only SAX_POI exists in this stub; Kettle's enum also has JXL, POI and ODS.
     */
    SAX_POI
}
