// Stand-in for the Kettle engine interface StepDialogInterface (a step's settings dialog in the designer).
package org.pentaho.di.trans.step;

import org.pentaho.di.repository.Repository;
import org.pentaho.metastore.api.IMetaStore;

public interface StepDialogInterface {
    /** Shows the dialog; the step name, or null when cancelled. */
    String open();

    void setRepository(Repository repository);

    void setMetaStore(IMetaStore metaStore);
}
