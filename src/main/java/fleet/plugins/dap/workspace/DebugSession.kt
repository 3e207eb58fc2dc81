package fleet.plugins.dap.workspace

import fleet.api.OS
import fleet.common.fs.SharedProjectRootEntity
import fleet.protocol.debug.DebugSessionCommand
import fleet.protocol.debug.DebugSessionState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.debug.ContinueArguments
import org.eclipse.lsp4j.debug.DisconnectArguments
import org.eclipse.lsp4j.debug.NextArguments
import org.eclipse.lsp4j.debug.PauseArguments
import org.eclipse.lsp4j.debug.StepInArguments
import org.eclipse.lsp4j.debug.StepOutArguments
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

/**
 * One session with a debug adapter. [os] gives the rules for the paths that the adapter sends.
 */
class DebugSession(
  val dapServer: IDebugProtocolServer,
  val projectRootEntity: SharedProjectRootEntity,
  val os: OS,
) {
  // Running until the adapter reports a stop.
  val state = MutableStateFlow<DebugSessionState>(DebugSessionState.Running)
}

/**
 * The DAP thread id that the session is suspended in, or null while it runs.
 */
internal fun DebugSession.suspendedThreadId(): Int? =
  (state.value as? DebugSessionState.Suspended)?.suspensionId?.uid?.toString()?.toInt()

/**
 * Sends the command to the adapter and awaits its answer. A refused command, such as a step while
 * the session runs, is logged and leaves the session as it is.
 */
internal suspend fun handleDebugSessionCommand(debugSession: DebugSession, command: DebugSessionCommand) {
  val server = debugSession.dapServer
  // A running session names no thread; 0 then, which the adapter takes as the whole process.
  val thread = debugSession.suspendedThreadId() ?: 0
  try {
    when (command) {
      DebugSessionCommand.Resume -> server.continue_(ContinueArguments().apply { threadId = thread })
      DebugSessionCommand.Pause -> server.pause(PauseArguments().apply { threadId = thread })
      DebugSessionCommand.StepOver -> server.next(NextArguments().apply { threadId = thread })
      DebugSessionCommand.StepInto -> server.stepIn(StepInArguments().apply { threadId = thread })
      DebugSessionCommand.StepOut -> server.stepOut(StepOutArguments().apply { threadId = thread })
      DebugSessionCommand.Stop -> server.disconnect(DisconnectArguments().apply { terminateDebuggee = true })
    }.await()
  }
  catch (e: ResponseErrorException) {
    DapClient.log.warn("The adapter refused $command: ${e.message}")
  }
}
