// Stand-in (stubs/host, not app code) for the system's service lifecycle, which Robolectric leaves out: there a
// started service is only recorded. Here, as on a device, startService / startForegroundService create the service
// once and deliver each start to it on the main thread, a service that stopped itself is destroyed (a VPN service's
// later stopSelf() comes here through ShadowDeviceVpnService), and stopService destroys it. Robolectric still
// records every start. DeviceRunner adds it to the runs that start the app.
package com.ellerel.stubs.host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowDeviceServices extends ShadowContextImpl {
    private static final Map<String, ServiceController<? extends Service>> RUNNING = new HashMap<>();
    private static int startId;

    /** startForegroundService comes here too (Robolectric's ShadowContextImpl). */
    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        ComponentName name = super.startService(service);
        deliver(new Intent(service));
        return name;
    }

    @Implementation
    @Override
    protected boolean stopService(Intent name) {
        boolean recorded = super.stopService(name);
        ComponentName component = name.getComponent();
        if (component != null) main(() -> finish(component.getClassName()));
        return recorded;
    }

    @Resetter
    public static void reset() {
        RUNNING.clear();
        startId = 0;
    }

    private static void deliver(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) return;
        main(() -> {
            String name = component.getClassName();
            ServiceController<? extends Service> service = RUNNING.get(name);
            if (service != null && stoppedSelf(service)) {
                finish(name);
                service = null;
            }
            if (service == null) {
                service = Robolectric.buildService(serviceClass(name), intent).create();
                RUNNING.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
            if (stoppedSelf(service)) finish(name);
        });
    }

    /** A service that stops itself later, outside a start command (ShadowDeviceVpnService), is destroyed too. */
    static void destroyOnceStopped(String name) {
        main(() -> {
            ServiceController<? extends Service> service = RUNNING.get(name);
            if (service != null && stoppedSelf(service)) finish(name);
        });
    }

    private static boolean stoppedSelf(ServiceController<? extends Service> service) {
        return ((ShadowService) Shadow.extract(service.get())).isStoppedBySelf();
    }

    private static void finish(String name) {
        ServiceController<? extends Service> service = RUNNING.remove(name);
        if (service != null) service.destroy();
    }

    private static void main(Runnable work) {
        new Handler(Looper.getMainLooper()).post(work);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) RuntimeEnvironment.getApplication().getClassLoader().loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
