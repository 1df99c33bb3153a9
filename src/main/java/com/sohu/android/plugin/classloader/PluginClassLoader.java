package com.sohu.android.plugin.classloader;

import com.sohu.android.plugin.internal.SHPluginMananger;

/**
 * Loads a class from the parent first, then from each named plugin's own class loader in turn.
 */
public class PluginClassLoader extends ClassLoader {
    private final SHPluginMananger manager;
    private final String[] plugins;

    public PluginClassLoader(SHPluginMananger manager, ClassLoader parent, String... plugins) {
        super(parent);
        this.manager = manager;
        this.plugins = plugins;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        for (String plugin : plugins) {
            try {
                return manager.loadPlugin(plugin).getClassLoader().loadClass(name);
            } catch (ClassNotFoundException e) {
            }
        }
        throw new ClassNotFoundException(name);
    }
}
