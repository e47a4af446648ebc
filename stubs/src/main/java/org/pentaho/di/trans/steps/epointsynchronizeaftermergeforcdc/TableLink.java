// Stand-in for the maker's Kettle step table link: one source-to-target table mapping, kept as the designer's keys.
package org.pentaho.di.trans.steps.epointsynchronizeaftermergeforcdc;

import java.util.LinkedHashMap;

public class TableLink extends LinkedHashMap<String, Object> {
}
