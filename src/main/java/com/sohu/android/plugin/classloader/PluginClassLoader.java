package com.sohu.android.plugin.classloader;

import com.sohu.android.plugin.internal.SHPluginMananger;

/**
 * Loads a class from the parent first, then from each named plugin's own class loader in turn;
 * a plugin that has none yet (unknown, or not initialised) is skipped.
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
            ClassLoader loader = manager.loadPlugin(plugin).getClassLoader();
            if (loader == null) {
                continue;
            }
            try {
                return loader.loadClass(name);
            } catch (ClassNotFoundException e) {
            }
        }
        throw new ClassNotFoundException(name);
    }
}
