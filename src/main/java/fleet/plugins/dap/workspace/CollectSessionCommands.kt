/*
 * Suspends until the command flow ends, handing each command in turn to a collector bound to the
 * session.
 */
package fleet.plugins.dap.workspace

import fleet.protocol.debug.DebugSessionCommand
import kotlinx.coroutines.flow.Flow

internal suspend fun collectSessionCommands(
    commandsFlow: Flow<DebugSessionCommand>,
    debugSession: DebugSession,
) = commandsFlow.collect(DebugSessionCommandCollector(debugSession))
