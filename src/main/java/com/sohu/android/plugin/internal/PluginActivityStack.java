/*
 * Tracks plugin activities hosted by proxy activities as a stack of weak references, with the
 * newest on top. launchActivity first calls resolveActivity, which applies the CLEAR_TASK,
 * CLEAR_TOP, SINGLE_TOP and REORDER_TO_FRONT intent flags to find an existing instance to reuse.
 * When none is found, createActivity builds one through the plugin's loader and pushes it. Entries
 * whose activity has been collected are dropped whenever a scan meets them, and removeActivity
 * lets an activity take itself out.
 */
package com.sohu.android.plugin.internal;

import android.content.ComponentName;
import android.content.Intent;

import com.sohu.android.plugin.app.BaseProxyActivity;
import com.sohu.android.plugin.app.PluginActivity;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Stack;

public class PluginActivityStack {
    /**
     * Holds WeakReference entries to PluginActivity. Iterating a Stack runs from bottom to top,
     * which is why CLEAR_TOP picks the oldest match.
     */
    private Stack activityStack = new Stack();
    /**
     * Read when the object is built, so the manager singleton must already exist by then.
     */
    private SHPluginMananger pluginManager = SHPluginMananger.mananger;

    PluginActivityStack() {
    }

    /**
     * Returns an activity to reuse, or null when a new one must be created; later flag branches
     * run only while no target has been found. Example: CLEAR_TOP with stack [A, B, C], where B
     * matches, makes B the target, and C is finished and removed, leaving [A, B].
     */
    private PluginActivity resolveActivity(Intent intent) {
        WeakReference entry = null;
        ComponentName cp = intent.getComponent();
        String packageName = cp.getPackageName();
        String className = cp.getClassName();

        int flags = intent.getFlags();
        // Every tracked activity is finished and the stack cleared.
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            finishAll();
        }
        PluginActivity target = null;
        // The oldest match becomes the target, and every live activity above it is finished and
        // dropped.
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            synchronized (this.activityStack) {
                Iterator iter = this.activityStack.iterator();
                while (iter.hasNext()) {
                    entry = (WeakReference) iter.next();
                    PluginActivity a = (PluginActivity) entry.get();
                    if (a == null) {
                        iter.remove();
                        continue;
                    }
                    if (target != null) {
                        iter.remove();
                        a.setPluginActivityManager(null);
                        a.getProxy().finish();
                        continue;
                    }
                    if (isSameComponent(packageName, className, a)) {
                        target = a;
                    }
                }
            }
        }
        // Reuse only when the top live entry is this component.
        if ((target == null) && ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) {
            // findTopActivity also pops collected entries off the top as a side effect.
            target = findTopActivity(cp);
        }
        if (target == null) {//单例模式
            // The first match is moved to the top.
            if ((flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
                synchronized (this.activityStack) {
                    Iterator iter = this.activityStack.iterator();
                    while (iter.hasNext()) {
                        entry = (WeakReference) iter.next();
                        PluginActivity a = (PluginActivity) entry.get();
                        if (a == null) {
                            iter.remove();
                        } else {
                            if (isSameComponent(packageName, className, a)) {
                                target = a;
                                iter.remove();
                                break;
                            }
                        }
                    }
                    // entry still holds the matched reference because the loop broke right after
                    // removing it, so this push moves that same reference to the top.
                    if (target != null) {
                        this.activityStack.push(entry);
                    }
                }
            }
        }
        return target;
    }

    /**
     * 通过插件加载器创建PluginActivity对象，并将WeakReference保存到activityStack
     */
    private PluginActivity createActivity(String packageName, String className) {
        // Any load or cast failure is rethrown unchecked, so this method never returns null.
        try {
            SHPluginLoader loader = pluginManager.loadPlugin(packageName);
            PluginActivity targetActivity = (PluginActivity) loader.newComponent(className);
            activityStack.push(new WeakReference(targetActivity));
            return targetActivity;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 结束并删除所有
     */
    private void finishAll() {
        // Collected entries are skipped here; live and dead entries alike are dropped by the clear
        // below.
        for (Object ref : activityStack) {
            PluginActivity activity = (PluginActivity) ((WeakReference) ref).get();
            if (activity == null) {
                continue;
            }
            activity.setPluginActivityManager(null);
            activity.getProxy().finish();
        }
        activityStack.clear();
    }


    /**
     * Needs both the plugin package name and the exact runtime class name to match; a subclass
     * under another name does not match.
     */
    private boolean isSameComponent(String packageName, String className, PluginActivity a) {
        return (a.getPackageName().equals(packageName)) && (a.getClass().getName().equals(className));
    }

    /**
     * <h1>启动一个标准的PluginActivity</h1>
     * 会把新建的PluginActivity的基础上下文替换为插件的上下文
     *
     * @param loader  插件加载器
     * @param newBase 当前启动的目标ProxyActivity
     */
    public BaseProxyActivity launchActivity(SHPluginLoader loader, BaseProxyActivity newBase, Intent intent) {
        // Returns null when a new PluginActivity was created and bound to newBase. Otherwise it
        // returns the proxy that already hosts the reused target, after that proxy gets a new
        // PluginActivity with the plugin's base context and newBase is handed the reused target.
        ComponentName cp = intent.getComponent();
        String packageName = cp.getPackageName();
        String className = cp.getClassName();

        PluginActivity target = resolveActivity(intent);
        if (target == null) {
            // createActivity throws on failure, so target is non-null past this point.
            target = createActivity(packageName, className);
            //保存PluginActivity
            newBase.setPluginActivity(target);
            //设置上下文为插件的
            target.attachBaseContext(pluginManager.loadPlugin(packageName).getPluginBaseContext());
            //保存PluginActivityStack
            target.setPluginActivityManager(this);
        } else {
            BaseProxyActivity proxy = target.getProxy();
            PluginActivity a = new PluginActivity();
            a.attachBaseContext(pluginManager.loadPlugin(packageName).getPluginBaseContext());
            //设置PluginActivity引用
            proxy.setPluginActivity(a);
            //设置ProxyActivity引用
            newBase.setPluginActivity(target);
            return proxy;
        }
        return null;
    }

    /**
     * 从activityStack栈顶获取activity，栈顶不是指定组件时返回null
     */
    public PluginActivity findTopActivity(ComponentName cp) {
        WeakReference ref = null;
        PluginActivity a = null;
        // Pops collected references until a live one is at the top. That first live entry decides
        // the result and is left on the stack; an empty stack yields null.
        while ((a == null) && (!this.activityStack.isEmpty())) {
            ref = (WeakReference) this.activityStack.peek();
            a = (PluginActivity) ref.get();
            if (a == null) {
                this.activityStack.pop();
            } else {
                if (!isSameComponent(cp.getPackageName(), cp.getClassName(), a))
                    a = null;
                break;
            }
        }
        return a;
    }

    /**
     * 删除指定的PluginActivity弱引用
     *
     * @param a
     */
    public void removeActivity(PluginActivity a) {
        // Compares by identity, so every entry referring to this exact instance is removed, and
        // collected references met along the way are purged too.
        Iterator iter = this.activityStack.iterator();
        while (iter.hasNext()) {
            WeakReference entry = (WeakReference) iter.next();
            PluginActivity activity = (PluginActivity) entry.get();
            if ((activity == null) || (activity == a))
                iter.remove();
        }
    }
}
