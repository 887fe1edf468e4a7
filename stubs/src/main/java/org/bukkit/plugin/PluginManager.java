// Stand-in for the Bukkit API, written for this project's stand-in server: not the real thing.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads each plug-in (a jar, or a classes folder) in a class loader of its own whose parent is the
 * server's, and delivers events to the registered listeners.
 */
public class PluginManager {
    private final Server server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    /**
     * A loaded plug-in replaces one of the same name, such as a disabled copy of itself.
     */
    public Plugin loadPlugin(File file) {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, getClass().getClassLoader());
            URL descriptionUrl = loader.findResource("plugin.yml");
            if (descriptionUrl == null) {
                throw new IllegalArgumentException(file.getName() + " holds no plugin.yml");
            }
            PluginDescriptionFile description;
            try (InputStream stream = descriptionUrl.openStream()) {
                description = new PluginDescriptionFile(stream);
            }
            for (String dependency : description.getDepend()) {
                if (getPlugin(dependency) == null) {
                    throw new UnknownDependencyException(description.getName() + " needs " + dependency);
                }
            }
            JavaPlugin plugin = loader.loadClass(description.getMain()).asSubclass(JavaPlugin.class)
                    .getDeclaredConstructor().newInstance();
            plugin.init(server, description, loader);
            plugins.remove(getPlugin(description.getName()));
            plugins.add(plugin);
            return plugin;
        } catch (IOException | ReflectiveOperationException exception) {
            throw new IllegalArgumentException("Cannot load " + file.getName() + ": " + exception, exception);
        }
    }

    public void enablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(true);
    }

    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
    }

    /**
     * The plugin is ignored, so a listener stays registered after its plug-in is disabled, while
     * Bukkit drops that plug-in's listeners.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(listener);
    }

    /**
     * Calls each public @EventHandler method whose one parameter takes the event.
     */
    public void callEvent(Object event) {
        for (Listener listener : listeners) {
            // Only public methods are found here, while Bukkit also finds non-public handlers
            // declared in the listener class.
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException exception) {
                        server.print("[SEVERE] " + method + " failed: " + exception.getCause());
                    }
                }
            }
        }
    }
}
