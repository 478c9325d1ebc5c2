// Stand-in for Google Play services' remote creator base (com.google.android.gms.b, shrunk name i):
// loads the named creator class from the installed Play services package and hands its binder to
// the subclass. No Play services package is installed here, so a(Context) fails with
// RemoteCreatorException and the callers take their fallback.
package com.google.android.gms.b;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.IBinder;

public abstract class i {

    static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private final String creatorClassName;
    private Object creator;

    protected i(String creatorClassName) {
        this.creatorClassName = creatorClassName;
    }

    /** The remote creator, loaded once. */
    protected final Object a(Context context) throws RemoteCreatorException {
        if (creator == null) {
            Context remoteContext;
            try {
                remoteContext = context.createPackageContext(PLAY_SERVICES_PACKAGE,
                        Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            } catch (PackageManager.NameNotFoundException e) {
                throw new RemoteCreatorException("Play services are not installed", e);
            }
            if (remoteContext == null || !PLAY_SERVICES_PACKAGE.equals(remoteContext.getPackageName())) {
                throw new RemoteCreatorException("Play services are not installed", null);
            }
            try {
                Object instance = remoteContext.getClassLoader().loadClass(creatorClassName).newInstance();
                creator = b((IBinder) instance);
            } catch (Exception e) {
                throw new RemoteCreatorException("Could not load " + creatorClassName, e);
            }
        }
        return creator;
    }

    /** Turns the creator's binder into its interface. */
    protected abstract Object b(IBinder binder);

    /** The remote creator cannot be had. */
    public static class RemoteCreatorException extends Exception {

        public RemoteCreatorException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
