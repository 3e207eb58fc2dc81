package fleet.plugins.dap.workspace

import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin

/**
 * The plug-in's start, which the host loads: declares the contributed debugger entity and hands
 * the backend and its providers to the host.
 */
class DapWorkspacePlugin : Plugin {
  override fun ContributionScope.load() {
    register(FleetDapDebuggerSupportEntityGeneratedRegistrar)
    val dapDebugBackendService = DapDebugBackendService(pluginScope)
    supportedDebuggers(SupportedDebuggersProvider)
    debugBackend(dapDebugBackendService)
    completionApi(DapCompletionApi(dapDebugBackendService))
  }
}
