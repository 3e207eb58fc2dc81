/*
 * Adapts a debug session into a flow collector, handing each collected command to
 * handleDebugSessionCommand with that session.
 */
package fleet.plugins.dap.workspace

import fleet.protocol.debug.DebugSessionCommand
import kotlinx.coroutines.flow.FlowCollector

internal class DebugSessionCommandCollector(private val debugSession: DebugSession) :
    FlowCollector<DebugSessionCommand> {
    override suspend fun emit(value: DebugSessionCommand) {
        handleDebugSessionCommand(debugSession, value)
    }
}
