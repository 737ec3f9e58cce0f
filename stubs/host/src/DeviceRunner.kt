// Stand-in for the device's process start and system (stubs/, not app code). On a device, Android's ActivityThread
// installs the content providers of the app's manifest before Application.onCreate; Robolectric's runner leaves that
// step off unless its test environment is told to take it. This runner tells it, so androidx.startup's
// InitializationProvider from the manifest starts ProcessLifecycleOwner before ElleRelApp.onCreate, as on a device,
// and it adds ShadowDeviceServices, which runs the services the app starts. Used by the tests that start the app
// and by AppLauncher.
package com.ellerel.stubs.host

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

class DeviceRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    override fun getExtraShadows(method: FrameworkMethod): Array<Class<*>> =
        super.getExtraShadows(method) + ShadowDeviceServices::class.java
}
