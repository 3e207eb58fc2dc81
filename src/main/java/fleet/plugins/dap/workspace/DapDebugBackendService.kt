package fleet.plugins.dap.workspace

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.FileDescriptor
import fleet.api.OS
import fleet.api.SourcePosition
import fleet.common.debug.DebugConsoleDocumentEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.RunNodeEntity
import fleet.kernel.plugins.PluginScope
import fleet.protocol.code.completion.CompletionEventChunk
import fleet.protocol.debug.DebugBackendApi
import fleet.protocol.debug.DebugQueryResult
import fleet.protocol.debug.DebugSessionCommand
import fleet.protocol.debug.DebugSessionState
import fleet.protocol.debug.DebugVariable
import fleet.protocol.debug.DebugVariableId
import fleet.protocol.debug.DebugVariablePresentation
import fleet.protocol.debug.DebuggerId
import fleet.rpc.core.RpcFlow
import fleet.util.UID
import fleet.util.logging.logger
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.TimeSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.future.await
import kotlinx.coroutines.future.future
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.eclipse.lsp4j.debug.CompletionsArguments
import org.eclipse.lsp4j.debug.ConfigurationDoneArguments
import org.eclipse.lsp4j.debug.EvaluateArguments
import org.eclipse.lsp4j.debug.InitializeRequestArguments
import org.eclipse.lsp4j.debug.ScopesArguments
import org.eclipse.lsp4j.debug.StackTraceArguments
import org.eclipse.lsp4j.debug.Variable
import org.eclipse.lsp4j.debug.VariablesArguments
import org.eclipse.lsp4j.debug.launch.DSPLauncher

/**
 * Starts the sessions of the contributed debuggers and answers the host's queries on them.
 */
internal class DapDebugBackendService(private val pluginScope: PluginScope) : DebugBackendApi {
  // The live sessions by the host's debug session id.
  private val sessions = ConcurrentHashMap<UID, DebugSession>()

  override suspend fun startSession(
    debugSessionId: UID,
    debuggerId: DebuggerId,
    startSessionParametersJson: String,
    runNode: RunNodeEntity,
    projectRoot: SharedProjectRootEntity,
    commands: Flow<DebugSessionCommand>,
  ): StateFlow<DebugSessionState> {
    val dapDebugger = debuggerId.getDapDebugger() ?: error("No debugger was contributed for '${debuggerId.id}'")
    val parameters = Json.decodeFromString(StartSessionParameters.serializer(), startSessionParametersJson)
    val adapter = dapDebugger.startDebugAdapter()
    try {
      val debugSessionDeferred = CompletableDeferred<DebugSession>()
      val client = newDapClient(runNode, debugSessionDeferred, pluginScope)
      val launcher = DSPLauncher.createClientLauncher(client, adapter.inputStream, adapter.outputStream)
      val debugSession = DebugSession(launcher.remoteProxy, projectRoot, OS.current)
      // The client's first event waits for this.
      debugSessionDeferred.complete(debugSession)
      launcher.startListening()
      val server = debugSession.dapServer
      passCapabilities(server.initialize(InitializeRequestArguments().apply {
        adapterID = parameters.adapterId
        supportsRunInTerminalRequest = true
        supportsProgressReporting = true
      }).await())
      // JSON integers stay integers, e.g. the pid to attach to.
      val arguments = gson.fromJson<Map<String, Any>>(parameters.dapParametersJson, Map::class.java)
      val started = when (parameters.requestType) {
        RequestType.Launch -> server.launch(arguments)
        RequestType.Attach -> server.attach(arguments)
      }
      // configurationDone waits for launch's answer: lldb-vscode-14 would run it while launch waits
      // for runInTerminal, and the program then dies.
      started.await()
      server.configurationDone(ConfigurationDoneArguments()).await()
      sessions[debugSessionId] = debugSession
      val commandsJob = pluginScope.launch { collectSessionCommands(commands, debugSession) }
      adapter.onExit().thenRun {
        sessions.remove(debugSessionId)
        commandsJob.cancel()
      }
      return debugSession.state
    }
    catch (e: Throwable) {
      adapter.destroy()
      throw e
    }
  }

  override suspend fun frameVariables(debugSessionId: UID): DebugQueryResult<List<DebugVariable>> =
    onTopFrame(debugSessionId) { debugSession, frameId ->
      debugSession.dapServer.scopes(ScopesArguments().apply { this.frameId = frameId })
    }.toDebugQueryResult { it.toFrameVariables() }

  // A node's id is its DAP variablesReference.
  override suspend fun children(debugSessionId: UID, parentId: DebugVariableId): DebugQueryResult<List<DebugVariable>> =
    onSuspended(debugSessionId) { debugSession, _ ->
      debugSession.dapServer.variables(VariablesArguments().apply {
        variablesReference = parentId.uid.toString().toInt()
      })
    }.toDebugQueryResult { response ->
      response.variables.mapIndexed { index, variable -> variable.toDebugVariable(parentId, index) }
    }

  override suspend fun evaluateWatch(debugSessionId: UID, expressionId: UID): DebugQueryResult<DebugVariable> {
    val startTime = TimeSource.Monotonic.markNow()
    val watch = lookupOne(debugWatchExpressionId, expressionId)
    return onTopFrame(debugSessionId) { debugSession, frameId ->
      debugSession.dapServer.evaluate(EvaluateArguments().apply {
        expression = checkNotNull(watch) { "No watch $expressionId" }.expression
        this.frameId = frameId
        context = "watch"
      })
    }.toDebugQueryResult { it.toDebugVariable(watch!!.expression, startTime) }
  }

  /**
   * Completes the debug console's text at the caret, in the top frame.
   */
  suspend fun getCompletions(
    file: FileDescriptor.Document,
    sourcePosition: SourcePosition,
    debugSessionId: UID,
  ): RpcFlow<CompletionEventChunk>? {
    val text = lookupOne(DebugConsoleDocumentEntity::documentId, file.documentId)?.text ?: return null
    // DAP columns are 1-based: the caret at offset 4 is column 5.
    val column = sourcePosition.offset + 1
    return onTopFrame(debugSessionId) { debugSession, frameId ->
      debugSession.dapServer.completions(CompletionsArguments().apply {
        this.text = text
        this.column = column
        this.frameId = frameId
      })
    }.await().toCompletionEvents(sourcePosition, column.toLong())
  }

  /**
   * Sends the request with the thread that the session is suspended in.
   */
  private fun <T> onSuspended(
    debugSessionId: UID,
    request: suspend (DebugSession, Int) -> CompletableFuture<T>,
  ): CompletableFuture<T> = pluginScope.future {
    val debugSession = sessions[debugSessionId] ?: error("No debug session $debugSessionId")
    request(debugSession, debugSession.suspendedThreadId() ?: error("The debug session is not suspended")).await()
  }

  /**
   * Sends the request for the top frame of the thread that the session is suspended in.
   */
  private fun <T> onTopFrame(
    debugSessionId: UID,
    request: (DebugSession, Int) -> CompletableFuture<T>,
  ): CompletableFuture<T> = onSuspended(debugSessionId) { debugSession, threadId ->
    val stackTrace = debugSession.dapServer.stackTrace(StackTraceArguments().apply {
      this.threadId = threadId
      levels = 1
    }).await()
    request(debugSession, stackTrace.stackFrames.first().id)
  }

  companion object {
    val log = logger<DapDebugBackendService>()

    // Reads numbers without a fraction as Long, so the adapter gets 42 and not 42.0.
    private val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
  }
}

/**
 * A child of [parentId]. As with a watch, a reference above 0 makes it expandable and is its id.
 */
internal fun Variable.toDebugVariable(parentId: DebugVariableId, order: Int) = DebugVariable(
  DebugVariableId(if (variablesReference > 0) UID.fromString(variablesReference.toString()) else UID.random()),
  order,
  parentId,
  DebugVariablePresentation(name, value, type, " = ", null, variablesReference > 0)
)
