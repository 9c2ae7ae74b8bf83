package ata.stub;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stand-in for the device's service binding (android.app.ContextImpl) under Robolectric: as on a
 * device, binding a service of a package the device does not have fails at once. Robolectric would
 * report it bound and never connect it, so the Facebook SDK's wait for Google Play services'
 * advertising id at each start would hold a background thread for good.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowDeviceContext extends ShadowContextImpl {

    @RealObject
    private Context context;

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
        String pkg = service.getComponent() != null ? service.getComponent().getPackageName() : service.getPackage();
        if (pkg != null) {
            try {
                context.getPackageManager().getPackageInfo(pkg, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        return super.bindService(service, connection, flags);
    }
}
