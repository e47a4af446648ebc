// Stand-in for the Kettle engine class Plugin.
package org.pentaho.di.core.plugins;

import java.util.HashMap;
import java.util.Map;

public class Plugin implements PluginInterface {
    private final String[] ids;
    private final Class<? extends PluginTypeInterface> pluginType;
    private final Class<?> mainType;
    private final String name;
    private final String description;
    private final String imageFile;
    private final Map<Class<?>, String> classMap = new HashMap<>();

    /**
     * Takes one class name for the main type instead of Kettle's full class map, and has no
     * category, libraries or class-loader settings.
     */
    public Plugin(String[] ids, Class<? extends PluginTypeInterface> pluginType, Class<?> mainType, String name,
            String description, String imageFile, String className) {
        this.ids = ids;
        this.pluginType = pluginType;
        this.mainType = mainType;
        this.name = name;
        this.description = description;
        this.imageFile = imageFile;
        classMap.put(mainType, className);
    }

    @Override
    public String[] getIds() {
        return ids;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getImageFile() {
        return imageFile;
    }

    @Override
    public Class<? extends PluginTypeInterface> getPluginType() {
        return pluginType;
    }

    @Override
    public Class<?> getMainType() {
        return mainType;
    }

    @Override
    public Map<Class<?>, String> getClassMap() {
        return classMap;
    }
}
