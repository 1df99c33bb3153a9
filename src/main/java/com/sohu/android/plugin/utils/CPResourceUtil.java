/*
 * Looks up Android resource ids by name at run time. Most lookups first reflect, through getResId,
 * on the app's generated R inner class for the type (drawable, color, id, layout, string, array,
 * style). If that yields 0 or less, they fall back to Resources.getIdentifier on the context's
 * package. Reflection failures are swallowed, some with a printed stack trace, and 0 comes back
 * when neither path finds the name.
 */
package com.sohu.android.plugin.utils;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Locale;

public class CPResourceUtil {

    /**
     * The fallback lower-cases the name with the English locale, so "Icon_Back" is looked up in
     * the resource table as "icon_back".
     */
    public static int getBitmapRes(Context context, String pDrawableName) {
        String packageName = context.getPackageName();
        int rTmp = 0;
        try {
            Class<?> rClass = Class.forName(packageName + ".R$drawable");
            rTmp = getResId(rClass, pDrawableName);
        } catch (Exception e) {
        }

        // Any result of 0 or less triggers the getIdentifier fallback, including a missing R
        // class.
        if (rTmp <= 0) {
            rTmp = context.getResources().getIdentifier(pDrawableName.toLowerCase(Locale.ENGLISH), "drawable",
                    packageName);
        }
        return rTmp;
    }

    public static int getColorRes(Context context, String pColorName) {
        String packageName = context.getPackageName();
        int rTmp = 0;
        try {
            Class<?> rClass = Class.forName(packageName + ".R$color");
            rTmp = getResId(rClass, pColorName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (rTmp <= 0) {
            // Drawable, string and array lookups lower-case the name here, but color, id, layout
            // and style pass it to getIdentifier with its case unchanged.
            rTmp = context.getResources().getIdentifier(pColorName, "color", packageName);
        }
        return rTmp;
    }

    public static int getIdRes(Context pContext, String pIdName) {
        String packageName = pContext.getPackageName();
        int rTmp = 0;
        try {
            Class<?> rClass = Class.forName(packageName + ".R$id");
            rTmp = getResId(rClass, pIdName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (rTmp <= 0) {
            rTmp = pContext.getResources().getIdentifier(pIdName, "id", packageName);
        }
        return rTmp;
    }

    /**
     * Uses reflection only, with no getIdentifier fallback, because the package and type are given
     * explicitly. For example, ("title", "string", pkg) reads pkg.R$string.title. Any failure
     * returns 0.
     */
    public static int getIdentifier(String name, String def_type, String pkgName) {
        int rTmp = 0;
        try {
            Class<?> rClass = Class.forName(pkgName + ".R$" + def_type);
            rTmp = getResId(rClass, name);
        } catch (Exception e) {
        }
        return rTmp;
    }

    public static int getLayoutRes(Context context, String layoutName) {
        String packageName = context.getPackageName();
        int rTmp = 0;
        try {
            Class<?> rClass = Class.forName(packageName + ".R$layout");
            rTmp = getResId(rClass, layoutName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (rTmp <= 0) {
            rTmp = context.getResources().getIdentifier(layoutName, "layout", packageName);
        }
        return rTmp;
    }

    /**
     * get resources id.
     * 
     * @param pRclass
     *            R.class
     * @param name
     *            resource name.
     * @return id
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static int getResId(Class pRclass, String name) {
        // Tries the exact field name first, then its lower-cased form in the default locale. The
        // static field is read with get(null). A missing field, or one whose value is not an
        // Integer, leaves 0. A null name skips both reads and only logs.
        int rTmp = 0;
        if (name != null) {
            Field field;
            try {
                field = pRclass.getField(name);
                field.setAccessible(true);
                rTmp = (Integer) field.get(null);
            } catch (Throwable tr) {
                try {
                    String lname = name.toLowerCase();
                    field = pRclass.getField(lname);
                    field.setAccessible(true);
                    rTmp = (Integer) field.get(null);
                } catch (Throwable e) {
                }
            }
        }
        // Logs every miss, including ones the caller then resolves through getIdentifier.
        if (rTmp <= 0) {
            Log.e("ResourceUtils", "resource " + pRclass.getName() + "." + name + " not found!");
        }
        return rTmp;
    }

    public static int getStringArrayRes(Context pContext, String pStringName) {
        String packageName = pContext.getPackageName();
        int rTmp = 0;
        try {
            Class<?> rClass = Class.forName(packageName + ".R$array");
            rTmp = getResId(rClass, pStringName);
        } catch (Exception localException) {
        }
        if (rTmp <= 0) {
            rTmp = pContext.getResources().getIdentifier(pStringName.toLowerCase(), "array", packageName);
        }
        return rTmp;
    }

    public static int getStringRes(Context pContext, String pStringName) {
        String packageName = pContext.getPackageName();
        int rTmp = 0;
        try {
            Class<?> rClass = Class.forName(packageName + ".R$string");
            rTmp = getResId(rClass, pStringName);
        } catch (Exception localException) {
        }
        if (rTmp <= 0) {
            // Example: for "App_Name", getResId misses both R$string.App_Name and
            // R$string.app_name. This line then asks the resource table for "app_name" of type
            // string.
            rTmp = pContext.getResources().getIdentifier(pStringName.toLowerCase(), "string", packageName);
        }
        return rTmp;
    }

    public static int getStyleRes(Context context, String styleName) {
        String packageName = context.getPackageName();
        int rTmp = 0;
        try {
            Class<?> rClass = Class.forName(packageName + ".R$style");
            rTmp = getResId(rClass, styleName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (rTmp <= 0) {
            rTmp = context.getResources().getIdentifier(styleName, "style", packageName);
        }
        return rTmp;
    }
}
