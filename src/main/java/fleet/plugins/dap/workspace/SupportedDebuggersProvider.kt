/*
 * Supplies the DAP debugger ids on each call, building and logging a trace message only when trace
 * logging is enabled.
 */
package fleet.plugins.dap.workspace

import fleet.protocol.debug.DebuggerId

internal object SupportedDebuggersProvider : () -> List<DebuggerId> {
    override fun invoke(): List<DebuggerId> =
        getDapDebuggerIds().also {
            if (DapDebugBackendService.log.isTraceEnabled) {
                DapDebugBackendService.log.trace("new getSupportedDebuggers: $it")
            }
        }
}
