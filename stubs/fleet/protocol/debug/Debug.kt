// Stand-in for the host editor's debug protocol types: not the product.
package fleet.protocol.debug

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.RunNodeEntity
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

data class DebuggerId(val id: String)

data class DebugSuspensionId(val uid: UID)

sealed interface DebugSessionState {
  data object Running : DebugSessionState

  data class Suspended(val suspensionId: DebugSuspensionId) : DebugSessionState
}

sealed interface DebugSessionCommand {
  data object Resume : DebugSessionCommand
  data object Pause : DebugSessionCommand
  data object StepOver : DebugSessionCommand
  data object StepInto : DebugSessionCommand
  data object StepOut : DebugSessionCommand
  data object Stop : DebugSessionCommand
}

data class DebugVariableId(val uid: UID)

data class DebugVariablePresentation(
  val name: String,
  val value: String,
  val type: String?,
  val separator: String,
  val kindIcon: String?,
  val expandable: Boolean,
)

data class DebugVariable(
  val id: DebugVariableId,
  val order: Int,
  val parentId: DebugVariableId?,
  val presentation: DebugVariablePresentation,
  /** How long the evaluation took, in milliseconds. */
  val evaluationTime: Long? = null,
)

sealed interface DebugQueryFailure {
  data class Failure(val message: String?) : DebugQueryFailure
}

sealed interface DebugQueryResult<out T> {
  data class Success<T>(val value: T) : DebugQueryResult<T>

  data class Failed(val failure: DebugQueryFailure) : DebugQueryResult<Nothing>
}

/** What the host asks of a debugger backend. */
interface DebugBackendApi {
  /** Starts a session that runs the host's commands; its state flows back. */
  suspend fun startSession(
    debugSessionId: UID,
    debuggerId: DebuggerId,
    startSessionParametersJson: String,
    runNode: RunNodeEntity,
    projectRoot: SharedProjectRootEntity,
    commands: Flow<DebugSessionCommand>,
  ): StateFlow<DebugSessionState>

  suspend fun frameVariables(debugSessionId: UID): DebugQueryResult<List<DebugVariable>>

  suspend fun children(debugSessionId: UID, parentId: DebugVariableId): DebugQueryResult<List<DebugVariable>>

  suspend fun evaluateWatch(debugSessionId: UID, expressionId: UID): DebugQueryResult<DebugVariable>
}
