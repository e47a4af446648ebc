// Stand-in for the Kettle engine class PluginRegistry: knows the step and job entry classes by id.
package org.pentaho.di.core.plugins;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.pentaho.di.core.annotations.JobEntry;
import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.exception.KettlePluginException;
import org.pentaho.di.job.entry.JobEntryBase;
import org.pentaho.di.job.entry.JobEntryInterface;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;

/**
 * Step ids: the id of a meta class's @Step annotation, else its simple name without "Meta" (TableInputMeta ->
 * TableInput). Job entry ids: the simple name without the "JobEntry" prefix in upper case with "_" between words
 * (JobEntryTrans -> TRANS, JobEntrySimpleEval -> SIMPLE_EVAL), or the id of its @JobEntry annotation. Classes are found on the class path under
 * org.pentaho, com.pentaho and com.quaralia.
 */
public class PluginRegistry {
    private static final String[] PACKAGES = {"org.pentaho", "com.pentaho", "com.quaralia"};

    private static final PluginRegistry INSTANCE = new PluginRegistry();

    private static volatile boolean initialized;

    private final Map<Class<?>, Map<String, PluginInterface>> byId = new ConcurrentHashMap<>();

    private final Map<Class<?>, PluginInterface> byClass = new ConcurrentHashMap<>();

    private final List<PluginTypeInterface> pluginTypes = new ArrayList<>();

    public static PluginRegistry getInstance() {
        return INSTANCE;
    }

    public static void addPluginType(PluginTypeInterface type) {
        INSTANCE.pluginTypes.add(type);
    }

    public static synchronized void init() {
        if (initialized) {
            return;
        }
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AssignableTypeFilter(StepMetaInterface.class));
        scanner.addIncludeFilter(new AssignableTypeFilter(JobEntryInterface.class));
        ClassLoader loader = Thread.currentThread().getContextClassLoader() != null
                ? Thread.currentThread().getContextClassLoader() : PluginRegistry.class.getClassLoader();
        for (String pkg : PACKAGES) {
            for (BeanDefinition bd : scanner.findCandidateComponents(pkg)) {
                try {
                    INSTANCE.register(Class.forName(bd.getBeanClassName(), false, loader));
                } catch (Throwable e) {
                    // a class whose dependencies are missing is no plug-in here
                }
            }
        }
        initialized = true;
    }

    /** Registers a step meta or job entry class under the id of the rules above. */
    public PluginInterface register(Class<?> cls) {
        PluginInterface known = byClass.get(cls);
        if (known != null || cls == BaseStepMeta.class || cls == JobEntryBase.class) {
            return known;
        }
        String name = cls.getSimpleName();
        PluginInterface plugin;
        if (StepMetaInterface.class.isAssignableFrom(cls) && !cls.isInterface()) {
            Step step = cls.getAnnotation(Step.class);
            String id = step != null ? step.id() : name.replaceFirst("Meta", "");
            plugin = new Plugin(new String[] {id}, StepPluginType.class, StepMetaInterface.class,
                    step != null ? step.name() : id, step != null ? step.description() : id,
                    step != null ? step.image() : null, cls.getName());
        } else if (JobEntryInterface.class.isAssignableFrom(cls) && !cls.isInterface()
                && !java.lang.reflect.Modifier.isAbstract(cls.getModifiers())
                && (name.startsWith("JobEntry") || cls.isAnnotationPresent(JobEntry.class))) {
            JobEntry entry = cls.getAnnotation(JobEntry.class);
            String id = entry != null ? entry.id()
                    : name.substring("JobEntry".length()).replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase();
            plugin = new Plugin(new String[] {id}, JobEntryPluginType.class, JobEntryInterface.class, id, id, null,
                    cls.getName());
        } else {
            return null;
        }
        byClass.put(cls, plugin);
        byId.computeIfAbsent(plugin.getPluginType(), k -> new ConcurrentHashMap<>()).putIfAbsent(plugin.getIds()[0], plugin);
        return plugin;
    }

    /**
     * Walks up the superclasses and registers each class on the fly until one is a plug-in;
     * Kettle's registry only matches the object's own class name against the plug-ins it already
     * has.
     */
    private PluginInterface pluginOf(Object object) {
        for (Class<?> c = object instanceof Class ? (Class<?>) object : object.getClass(); c != null && c != Object.class;
                c = c.getSuperclass()) {
            PluginInterface p = register(c);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    public String getPluginId(Class<? extends PluginTypeInterface> pluginType, Object pluginClass) {
        PluginInterface p = getPlugin(pluginType, pluginClass);
        return p == null ? null : p.getIds()[0];
    }

    public String getPluginId(Object pluginClass) {
        PluginInterface p = pluginOf(pluginClass);
        return p == null ? null : p.getIds()[0];
    }

    public PluginInterface getPlugin(Class<? extends PluginTypeInterface> pluginType, Object object) {
        PluginInterface p = pluginOf(object);
        return p != null && p.getPluginType() == pluginType ? p : null;
    }

    public PluginInterface findPluginWithId(Class<? extends PluginTypeInterface> pluginType, String pluginId) {
        if (pluginId == null) {
            return null;
        }
        Map<String, PluginInterface> ids = byId.get(pluginType);
        PluginInterface p = ids == null ? null : ids.get(pluginId);
        // On a miss before the first scan, this runs the class path scan and tries once more;
        // Kettle's findPluginWithId just returns null when the id is not registered.
        if (p == null && !initialized) {
            init();
            return findPluginWithId(pluginType, pluginId);
        }
        return p;
    }

    public List<PluginInterface> getPlugins(Class<? extends PluginTypeInterface> pluginType) {
        init();
        Map<String, PluginInterface> ids = byId.get(pluginType);
        return ids == null ? new ArrayList<>() : new ArrayList<>(ids.values());
    }

    public Object loadClass(PluginInterface plugin) throws KettlePluginException {
        return loadClass(plugin, plugin.getMainType());
    }

    public <T> T loadClass(PluginInterface plugin, Class<T> mainType) throws KettlePluginException {
        String className = plugin.getClassMap().get(mainType);
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader() != null
                    ? Thread.currentThread().getContextClassLoader() : PluginRegistry.class.getClassLoader();
            return mainType.cast(Class.forName(className, true, loader).getDeclaredConstructor().newInstance());
        } catch (Exception | LinkageError e) {
            throw new KettlePluginException("Unable to load class " + className + " of plugin " + plugin.getIds()[0], e);
        }
    }
}
