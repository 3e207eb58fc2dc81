// Stand-in for the host editor's plug-in loading and contributions: not the product.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.*
import fleet.common.run.api.runRequestedTasks
import fleet.protocol.code.completion.CompletionApi
import fleet.protocol.debug.DebugBackendApi
import fleet.protocol.debug.DebuggerId
import java.util.ServiceLoader
import kotlinx.coroutines.*

/** Marks a function that other plug-ins call to contribute. */
annotation class ContributionPoint

/** Where a plug-in's coroutines run while it is loaded. */
class PluginScope(scope: CoroutineScope) : CoroutineScope by scope

/** The start of a plug-in, named in its META-INF/services/fleet.kernel.plugins.Plugin. */
interface Plugin {
  fun ContributionScope.load()
}

/** The change in which a plug-in loads, and what it hands to the host. */
class ContributionScope(val pluginScope: PluginScope) : ChangeScope() {
  fun supportedDebuggers(provider: () -> List<DebuggerId>) { Host.supportedDebuggersProviders += provider }
  fun debugBackend(backend: DebugBackendApi) { Host.debugBackends += backend }
  fun completionApi(api: CompletionApi) { Host.completionApis += api }
}

/** Runs the handler in the scope when the entity is deleted. */
fun Entity.onDispose(scope: CoroutineScope, handler: () -> Unit) {
  synchronized(Store) { Store.disposeHandlers.getOrPut(this) { mutableListOf() } += { scope.launch { handler() } } }
}

/** The host: its loaded plug-ins' scope and what they handed to it. */
object Host {
  val pluginScope = PluginScope(CoroutineScope(SupervisorJob() + Dispatchers.Default))
  val supportedDebuggersProviders = mutableListOf<() -> List<DebuggerId>>()
  val debugBackends = mutableListOf<DebugBackendApi>()
  val completionApis = mutableListOf<CompletionApi>()

  init {
    pluginScope.launch { runRequestedTasks() }
  }

  fun load(plugin: Plugin) = Store.change(ContributionScope(pluginScope)) { with(plugin) { load() } }

  /** Loads each plug-in start that the class path names. */
  fun loadPlugins() = ServiceLoader.load(Plugin::class.java).forEach(::load)
}
