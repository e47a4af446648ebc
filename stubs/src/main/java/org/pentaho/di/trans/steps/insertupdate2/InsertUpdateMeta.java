// Stand-in for the maker's Kettle step InsertUpdateMeta: the settings of the Kettle insert/update step, under its own plug-in id.
package org.pentaho.di.trans.steps.insertupdate2;

import org.pentaho.di.core.annotations.Step;

@Step(id = "InsertUpdate2")
public class InsertUpdateMeta extends org.pentaho.di.trans.steps.insertupdate.InsertUpdateMeta {
}
