package testing

import android.os.Looper
import app.sdk.model.SdkInstance
import com.wellarix.kanmogroup.KanmoApplication
import compliance.SdkInstanceRegistry
import executor.ExecutorManager
import lifecycle.ApplicationObserver
import logger.GlobalLogAdapter
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.init.InitConfig
import stub.StubServer
import java.lang.reflect.Modifier
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Runs the app's start against the stub server, and stands for a process restart: the SDK's
 * process-wide state is dropped while what it stored stays.
 */
object Sdk {
    const val APP_ID = "KANMO_APP_ID"

    /**
     * Used whenever no stub server is given, so the app under test never reaches a real host.
     */
    private const val NO_SERVER = "http://127.0.0.1:9/"

    private val processState = listOf(
        "compliance.SdkInstanceRegistry", "compliance.SdkComponentCache", "storage2.StorageProvider",
        "logger.ModuleManager", "sdk.init.DebuggerInitialiser", "lifecycle.ApplicationObserver",
        "global.PlatformInfoCache", "app.trigger.InstanceManager",
        "com.moengage.pushbase.internal.PushController", "inapp.triggered.InAppModule", "inapp.triggered.TriggeredInAppHelper",
        "inapp.cache.InAppGlobalCache"
    )

    val app: KanmoApplication
        get() = RuntimeEnvironment.getApplication() as KanmoApplication

    /**
     * Every instance started in this JVM: a component that an earlier test cached by app id keeps
     * its instance, and queues work on it when the next test's application starts.
     */
    private val started = Collections.newSetFromMap(IdentityHashMap<SdkInstance, Boolean>())

    /**
     * Waits for the work every instance has queued.
     */
    fun idle() {
        // Two rounds, because work run in the first round can queue more, and instances registered
        // during it are only collected in the second.
        repeat(2) {
            ExecutorManager.taskExecutor.submit {}.get()
            started.addAll(SdkInstanceRegistry.getAllInstances().values)
            started.forEach { it.taskHandler.submit {}.get() }
        }
        // Runs last, so callbacks that the background work posted to the main thread also run.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Drops the process's SDK state and starts the app again against [server].
     */
    fun restart(server: StubServer?, initConfig: InitConfig = InitConfig(APP_ID)): SdkInstance? {
        // Lets the previous instance's queued work finish before its state is cleared under it.
        idle()
        resetProcess()
        System.setProperty("moe.base_url", server?.baseUrl ?: NO_SERVER)
        val instance = app.start(initConfig)
        // The next test's application starts before its own restart: it must not reach a server
        // that happens to get this one's port.
        System.setProperty("moe.base_url", NO_SERVER)
        // Returns only after the work queued by the start has run.
        return instance.also { idle() }
    }

    private fun resetProcess() {
        // Keeps the current application from calling the observer while its static state is being
        // cleared.
        app.unregisterActivityLifecycleCallbacks(ApplicationObserver)
        processState.forEach { name ->
            Class.forName(name).declaredFields.filter { Modifier.isStatic(it.modifiers) }.forEach { field ->
                field.isAccessible = true
                // Collections are cleared in place, so final fields keep their objects. Other
                // non-final fields return to false, 0 or null. Other final fields are left as they
                // are.
                when (val value = field.get(null)) {
                    is MutableMap<*, *> -> value.clear()
                    is MutableCollection<*> -> value.clear()
                    else -> if (!Modifier.isFinal(field.modifiers)) {
                        field.set(null, if (field.type == Boolean::class.java) false else if (field.type == Int::class.java) 0 else null)
                    }
                }
            }
        }
        // Only the GlobalLogAdapter entries are removed; every other adapter stays registered.
        val registry = Class.forName("logger.Logger").getDeclaredField("adapterRegistry").apply { isAccessible = true }.get(null)
        val adapters = registry.javaClass.getDeclaredField("adapters").apply { isAccessible = true }.get(registry)
        (adapters as MutableSet<*>).removeIf { it is GlobalLogAdapter }
    }
}
