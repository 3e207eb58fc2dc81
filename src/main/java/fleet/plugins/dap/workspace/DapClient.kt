/*
 * Builds the client side of a Debug Adapter Protocol connection for one run node and turns adapter
 * events into workspace state. Stop and continue events set the debug session's state. Exit and
 * termination mark the run node stopped, and output is appended to the node's standard output
 * entity. Progress events create, update and delete progress provider entities, which are kept in
 * a map by progress id. Handlers that need the session wait on a deferred that is completed after
 * the client exists, and runInTerminal starts a command-line run task and answers with its process
 * id.
 */
package fleet.plugins.dap.workspace

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.takeIfExists
import fleet.api.BackendProgress
import fleet.api.BackendProgressId
import fleet.api.BackendProgressState
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.common.SimpleProgressProvider
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.RunTaskRequestEntity
import fleet.common.run.api.getOrCreateRunTaskConfiguration
import fleet.common.run.api.getProcessInfoEntity
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.kernel.queryAsFlow
import fleet.kernel.saga
import fleet.kernel.shared
import fleet.kernel.waitForNotNullWithTimeoutOrNull
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.onDispose
import fleet.plugins.dap.workspace.DapClient.log
import fleet.protocol.debug.DebugSessionState
import fleet.protocol.debug.DebugSuspensionId
import fleet.protocol.run.CommandLineTask
import fleet.protocol.run.RunTask
import fleet.util.UID
import fleet.util.async.firstNotNull
import fleet.workspace.run.api.appendStdout
import fleet.workspace.run.api.getStandardOutputEntity
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.eclipse.lsp4j.debug.CancelArguments
import org.eclipse.lsp4j.debug.BreakpointEventArguments
import org.eclipse.lsp4j.debug.CapabilitiesEventArguments
import org.eclipse.lsp4j.debug.ContinuedEventArguments
import org.eclipse.lsp4j.debug.ExitedEventArguments
import org.eclipse.lsp4j.debug.InvalidatedEventArguments
import org.eclipse.lsp4j.debug.LoadedSourceEventArguments
import org.eclipse.lsp4j.debug.MemoryEventArguments
import org.eclipse.lsp4j.debug.ModuleEventArguments
import org.eclipse.lsp4j.debug.OutputEventArguments
import org.eclipse.lsp4j.debug.ProcessEventArguments
import org.eclipse.lsp4j.debug.ProgressEndEventArguments
import org.eclipse.lsp4j.debug.ProgressStartEventArguments
import org.eclipse.lsp4j.debug.ProgressUpdateEventArguments
import org.eclipse.lsp4j.debug.RunInTerminalRequestArguments
import org.eclipse.lsp4j.debug.RunInTerminalResponse
import org.eclipse.lsp4j.debug.StoppedEventArguments
import org.eclipse.lsp4j.debug.TerminatedEventArguments
import org.eclipse.lsp4j.debug.ThreadEventArguments
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient

/**
 * Suspends until the run node's standard output entity exists. The returned client's handlers
 * share that entity, the progress map and the deferred session.
 */
suspend fun newDapClient(
  runNodeEntity: RunNodeEntity,
  debugSessionDeferred: CompletableDeferred<DebugSession>,
  pluginScope: PluginScope,
): IDebugProtocolClient {
  // queryAsFlow re-evaluates the query as the database changes, and firstNotNull takes the first
  // non-null result, so this waits until the output entity has been created.
  val entityWithOutput = queryAsFlow { runNodeEntity.getStandardOutputEntity() }.firstNotNull()
  // A progress id is in this map only until progressEnd or the dispose callback removes it.
  // Whichever removes it first decides whether a cancel request is sent. It is concurrent because
  // both change blocks and the dispose coroutine touch it.
  val progressProviders = ConcurrentHashMap<String, SimpleProgressProvider>()
  return object : IDebugProtocolClient {
    // The session is completed only after the client is created, so it is resolved on first use.
    val debugSession by lazy {
      // runBlocking blocks the calling thread, not just a coroutine, so if the deferred never
      // completes, the first handler that reads the session hangs.
      runBlocking {
        debugSessionDeferred.await()
      }
    }

    override fun initialized() {
      log.trace("initialized")
      super.initialized()
    }

    override fun stopped(args: StoppedEventArguments?) {
      if (args == null) return
      log.trace { "stopped: $args" }
      // A thread id of 7 becomes UID.fromString("7"). A missing thread id gets a random UID, so
      // two such stops never share a suspension id.
      debugSession.state.value = DebugSessionState.Suspended(
        DebugSuspensionId(args.threadId?.let { UID.fromString(it.toString()) } ?: UID.random())
      )
      super.stopped(args)
    }

    override fun continued(args: ContinuedEventArguments?) {
      log.trace { "continued: $args" }
      // This runs even when args is null, because nothing in it reads them.
      debugSession.state.value = DebugSessionState.Running
      super.continued(args)
    }

    override fun exited(args: ExitedEventArguments?) {
      log.trace { "exited: $args" }
      // exited and terminated both launch this change, and setting STOPPED twice gives the same
      // result. The handler returns before the change is applied.
      pluginScope.changeAsync {
        stopRunNodeEntity(scope = this)
      }
      super.exited(args)
    }

    override fun terminated(args: TerminatedEventArguments?) {
      log.trace("terminated")
      pluginScope.changeAsync {
        stopRunNodeEntity(scope = this)
      }
      super.terminated(args)
    }

    override fun thread(args: ThreadEventArguments?) {
      if (args == null) return
      log.trace { "thread: $args" }
      super.thread(args)
    }

    override fun output(args: OutputEventArguments?) {
      if (args == null) return
      log.trace { "output: `${args.output}`" }
      pluginScope.changeAsync {
        // Every output category is appended to the same standard output entity, and the text is
        // appended as sent with no separator added.
        entityWithOutput.appendStdout(args.output)
      }
      super.output(args)
    }

    override fun breakpoint(args: BreakpointEventArguments?) {
      if (args == null) return
      log.trace { "breakpoint: $args" }
      super.breakpoint(args)
    }

    override fun module(args: ModuleEventArguments?) {
      if (args == null) return
      log.trace { "module: $args" }
      super.module(args)
    }

    override fun loadedSource(args: LoadedSourceEventArguments?) {
      if (args == null) return
      log.trace { "loadedSource: $args" }
      super.loadedSource(args)
    }

    override fun process(args: ProcessEventArguments?) {
      if (args == null) return
      log.trace { "process: $args" }
      super.process(args)
    }

    override fun capabilities(args: CapabilitiesEventArguments?) {
      if (args == null) return
      log.trace { "capabilities: $args" }
      super.capabilities(args)
    }

    override fun progressStart(args: ProgressStartEventArguments?) {
      if (args == null) return
      log.trace { "progressStart: $args" }
      // DAP percentages run from 0 to 100, so 45 becomes a fraction of 0.45 and a missing
      // percentage gives a null fraction. A missing message becomes empty, and cancellable
      // defaults to false.
      val progress = BackendProgress(
        id = BackendProgressId(UID.random()),
        title = args.title,
        message = args.message ?: "",
        entityId = "",
        state = BackendProgressState.RUNNING,
        indeterminate = false,
        cancellable = args.cancellable ?: false,
        fraction = args.percentage?.let { it / 100.0 },
      )
      pluginScope.changeAsync {
        val progressProvider = new(SimpleProgressProvider::class) {
          progresses = listOf(progress)
        }

        // Disposing a still running progress asks the debug adapter to cancel it.
        progressProvider.onDispose(pluginScope) {
          // This callback runs whenever the provider entity is deleted. After progressEnd it finds
          // no map entry and sends nothing. Any other deletion still finds the entry, removes it
          // and asks the adapter to cancel with the original progress and request ids.
          pluginScope.async {
            if (progressProviders.remove(args.progressId) != null) {
              debugSession.dapServer.cancel(CancelArguments().apply {
                progressId = args.progressId
                requestId = args.requestId
              }).toDebugQueryResult { }
            } else null
          }
        }
        // The provider is registered only inside the change, so events for this id that arrive
        // before the change applies find no entry.
        progressProviders[args.progressId] = progressProvider
      }.apply {
        // apply runs on the value changeAsync returns, so the base handler is called as soon as
        // the change is launched, not after it has applied.
        super.progressStart(args)
      }
    }

    override fun progressUpdate(args: ProgressUpdateEventArguments?) {
      if (args == null) return
      log.trace { "progressUpdate: $args" }
      pluginScope.changeAsync {
        val progressProvider = progressProviders.get(args.progressId)
        // Nothing happens when no live provider is found for the id. single() relies on the
        // provider holding exactly the one progress set at creation. The message is kept when
        // absent, but the fraction is replaced each time: 80 gives 0.8, and a missing percentage
        // clears it to null.
        progressProvider.takeIfExists()?.progresses?.single()?.let { progress ->
          progressProvider?.progresses = listOf(progress.copy(message = args.message
                                                                      ?: progress.message,
                                                              fraction = args.percentage?.let { it / 100.0 }))
        }
      }.apply {
        super.progressUpdate(args)
      }
    }

    override fun progressEnd(args: ProgressEndEventArguments?) {
      if (args == null) return
      log.trace { "progressEnd: $args" }
      pluginScope.changeAsync {
        // Removing the entry before deleting the entity makes the dispose callback skip the cancel
        // request for a progress the adapter ended itself.
        progressProviders.remove(args.progressId)?.let {
          delete(it)
        }
      }.apply {
        super.progressEnd(args)
      }
    }

    override fun invalidated(args: InvalidatedEventArguments?) {
      if (args == null) return
      log.trace { "invalidated: $args" }
      super.invalidated(args)
    }

    override fun memory(args: MemoryEventArguments?) {
      if (args == null) return
      log.trace { "memory: $args" }
      super.memory(args)
    }

    override fun runInTerminal(args: RunInTerminalRequestArguments?): CompletableFuture<RunInTerminalResponse> {
      log.trace { "runInTerminal: $args" }
      val future = CompletableFuture<RunInTerminalResponse>()
      // With null args, the future fails at once with NullPointerException and no task is started.
      if (args == null) {
        future.completeExceptionally(NullPointerException())
        return future
      }
      // If the saga throws, invokeOnCompletion fails the future with that exception. On normal
      // completion the future has already been completed inside the saga.
      pluginScope.saga {
        val projectRootEntity: SharedProjectRootEntity = debugSession.projectRootEntity

        // A null or blank cwd uses the project root. Otherwise the path is parsed with the
        // session's OS and placed on the project root's host, so "/tmp/app" becomes that host plus
        // ProtocolPath.of("/tmp/app", os).
        val cwd = if (args.cwd.isNullOrBlank()) {
          projectRootEntity.fileAddress
        }
        else {
          FileAddress(projectRootEntity.fileAddress.hostId,
                      ProtocolPath.of(args.cwd, debugSession.os))
        }

        val runTask = RunTask(
          title = args.title ?: "",
          type = CommandLineTask.TYPE,
          workingDirectory = cwd,
          configuration = Json.encodeToJsonElement(CommandLineTask.serializer(), run {
            // ["node", "app.js", "--port"] gives the command node and the arguments ["app.js",
            // "--port"]. An empty list makes first() throw, which fails the saga and so the
            // future.
            val command = args.args.first()
            val args = args.args.drop(1)
            CommandLineTask(command, args)
          }),
          env = args.env ?: emptyMap()
        )
        // The configuration is found or created first, and then a request entity refers to it.
        // getOrNull yields null when that change failed, which skips the wait below.
        val runNode = getOrCreateRunTaskConfiguration(runTask, projectRootEntity, projectRootEntity).let {
          change {
            newShared(RunTaskRequestEntity::class) {
              this.runTask = runTask
              this.hidden = false
              this.runConfigEntity = it
            }
          }.await().getOrNull()
        }?.let {
          // Waits for the started process to report its process info, and gives null if the
          // timeout passes first.
          waitForNotNullWithTimeoutOrNull {
            it.getProcessInfoEntity()
          }
        }
        future.complete(RunInTerminalResponse().apply {
          // processId stays null when the request change failed or the wait timed out.
          processId = runNode?.pid
        })
      }.invokeOnCompletion { it?.let(future::completeExceptionally) }
      return future
    }

    // The exists check keeps the async change from writing to a run node that was deleted before
    // the change ran.
    private fun stopRunNodeEntity(scope: ChangeScope) {
      scope.shared {
        if (runNodeEntity.exists()) {
          runNodeEntity.status = RunNodeStatus.STOPPED
        }
      }
    }
  }
}
