// Stand-in for the Kettle engine class JobEntryPluginType.
package org.pentaho.di.core.plugins;

/**
 * A fixed singleton that finds no plugins, unlike Kettle's.
 */
public class JobEntryPluginType implements PluginTypeInterface {
    private static final JobEntryPluginType INSTANCE = new JobEntryPluginType();

    public static JobEntryPluginType getInstance() {
        return INSTANCE;
    }

    @Override
    public String getId() {
        return "JOBENTRY";
    }

    @Override
    public String getName() {
        return "JobEntryPluginType";
    }
}
