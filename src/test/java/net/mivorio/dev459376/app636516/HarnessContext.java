package net.mivorio.dev459376.app636516;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Test harness: where Robolectric only records started and bound services, this shadow hands them
 * to {@link Harness}, which runs the real service as Android would.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HarnessContext extends ShadowContextImpl {

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        return Harness.startService(intent) ? intent.getComponent() : super.startService(intent);
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
        return Harness.stopService(intent);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        return Harness.bindService(intent, connection);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        Harness.unbindService(connection);
    }
}
