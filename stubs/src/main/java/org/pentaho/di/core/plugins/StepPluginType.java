// Stand-in for the Kettle engine class StepPluginType.
package org.pentaho.di.core.plugins;

/**
 * A fixed singleton that finds no plugins, unlike Kettle's.
 */
public class StepPluginType implements PluginTypeInterface {
    private static final StepPluginType INSTANCE = new StepPluginType();

    public static StepPluginType getInstance() {
        return INSTANCE;
    }

    @Override
    public String getId() {
        return "STEP";
    }

    @Override
    public String getName() {
        return "StepPluginType";
    }
}
