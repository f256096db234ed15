/*
 * Gives access to another installed package's resources by name. The constructor builds a context
 * for that package once, and every getter turns a type and a name into an id through
 * getIdentifier, then reads the value from that package's Resources, so all lookups resolve
 * against the same package. Layouts are inflated with an inflater made from the package context.
 */
package com.draratro.smallapp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Resources of another package, looked up by name through a context for that package.
 */
class RemoteResources {
    private final String mPackageName;
    private final Resources mResources;
    private final LayoutInflater mInflater;

    RemoteResources(Context context, String packageName) {
        final Context packageContext;
        try {
            // Flags 0 asks for neither CONTEXT_INCLUDE_CODE nor CONTEXT_IGNORE_SECURITY, so only
            // the package's resources are loaded, not its classes.
            packageContext = context.createPackageContext(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package becomes an unchecked exception, so construction fails instead of
            // leaving an object with null fields.
            throw new RuntimeException(e);
        }
        mPackageName = packageName;
        mResources = packageContext.getResources();
        mInflater = LayoutInflater.from(packageContext);
    }

    Resources getResources() {
        return mResources;
    }

    int getIdentifier(String type, String name) {
        // Resources.getIdentifier takes the name first and the type second; it returns 0 when no
        // such resource exists.
        return mResources.getIdentifier(name, type, mPackageName);
    }

    int getDimen(String name) {
        // An unknown name yields id 0, which getDimensionPixelSize rejects with
        // Resources.NotFoundException; the other value readers fail the same way, while getId just
        // returns the 0.
        return mResources.getDimensionPixelSize(getIdentifier("dimen", name));
    }

    boolean getBoolean(String name) {
        return mResources.getBoolean(getIdentifier("bool", name));
    }

    int getInteger(String name) {
        return mResources.getInteger(getIdentifier("integer", name));
    }

    int getId(String name) {
        return getIdentifier("id", name);
    }

    Drawable getDrawable(String name) {
        return mResources.getDrawable(getIdentifier("drawable", name));
    }

    View inflate(String name, ViewGroup root) {
        return mInflater.inflate(getIdentifier("layout", name), root);
    }
}
