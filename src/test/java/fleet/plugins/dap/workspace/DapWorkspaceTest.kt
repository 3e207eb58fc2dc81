/*
 * Runs the plug-in against a real debug adapter and a small C program compiled on first use,
 * driving sessions through the host's debug backend. The lazy backend loads the plug-ins once and
 * contributes the adapter under the id lldb. startDebugging creates a run node, launches the
 * program with a breakpoint set before it runs, and waits until the session is suspended. Session
 * holds the session id, the command channel the backend reads, and helpers that wait on flows for
 * at most 20 seconds. The last test drives the DAP client directly with a fake server to check
 * progress, cancel and runInTerminal handling.
 */
package fleet.plugins.dap.workspace

import com.jetbrains.rhizomedb.byEntityType
import fleet.api.*
import fleet.common.SimpleProgressProvider
import fleet.common.debug.*
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.*
import fleet.kernel.change
import fleet.kernel.plugins.*
import fleet.kernel.queryAsFlow
import fleet.protocol.code.completion.*
import fleet.protocol.debug.*
import fleet.util.UID
import fleet.workspace.run.api.*
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.*
import kotlinx.serialization.json.JsonPrimitive
import org.eclipse.lsp4j.debug.*
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The plug-in loaded through its start with lldb-vscode-14 contributed, and a C program built with gcc -g. */
val backend by lazy {
  // Lazy, so every test shares one load; each test touches backend, directly or through
  // startDebugging, before it queries the host.
  Host.loadPlugins()
  Host.load(object : Plugin {
    override fun ContributionScope.load() {
      // The adapter's path is fixed, and each session starts a new process of it.
      dapDebugger(DebuggerId("lldb")) { FleetDapDebuggerSupport { ProcessBuilder("/usr/bin/lldb-vscode-14").start() } }
    }
  })
  // single() fails unless exactly one debug backend was registered.
  Host.debugBackends.single()
}
val answer: String by lazy {
  val dir = Files.createTempDirectory("dap").toFile()
  File(dir, "answer.c").writeText("#include <stdio.h>\nint main(void) {\n  int answer = 42;\n  printf(\"answer %d\\n\", answer);\n}\n")
  // A failed compile fails whichever test first needs the program.
  check(ProcessBuilder("gcc", "-g", "-o", "answer", "answer.c").directory(dir).inheritIO().start().waitFor() == 0)
  File(dir, "answer").path
}
/**
 * Made without a change, so the store never holds it; it is only passed to startSession.
 */
val root = SharedProjectRootEntity().apply { fileAddress = FileAddress("local", ProtocolPath("/tmp")) }

class Session(val runNode: RunNodeEntity) {
  val id = UID.random()
  /**
   * Unlimited, so send() never suspends waiting for the backend to collect.
   */
  val commands = Channel<DebugSessionCommand>(Channel.UNLIMITED)
  lateinit var state: StateFlow<DebugSessionState>

  /**
   * Each wait fails with a timeout after 20 seconds instead of hanging the test.
   */
  suspend fun <T> await(flow: Flow<T>, until: (T) -> Boolean) = withTimeout(20_000) { flow.first(until) }

  suspend fun stopped() = await(queryAsFlow { runNode.status }) { it == RunNodeStatus.STOPPED }

  /**
   * The watch entity must exist first, since evaluateWatch looks the expression up by this id.
   */
  suspend fun evaluate(expression: String): DebugQueryResult<DebugVariable> {
    val expressionId = UID.random()
    change { new(DebugWatchEntity::class) { this.expressionId = expressionId; this.expression = expression } }
    return backend.evaluateWatch(id, expressionId)
  }

  /**
   * The shown value on success and null on failure, so a poll can keep trying.
   */
  suspend fun value(expression: String) = (evaluate(expression) as? DebugQueryResult.Success)?.value?.presentation?.value
}

/**
 * Each run node gets its own standard output entity, where the program's output is checked.
 */
suspend fun newRunNode() = change { new(RunNodeEntity::class) {}.also { new(StandardOutputEntity::class) { runNode = it } } }.await().getOrThrow()

/** Starts a session of [program] and awaits its stop at [line] of main; [arguments] go into the launch's. */
suspend fun startDebugging(arguments: String = "", line: Int = 3, debugger: String = "lldb", program: String = answer): Session {
  val session = Session(newRunNode())
  // The launch JSON is built as text, so arguments must begin with a comma, e.g.
  // ,"runInTerminal":true; JsonPrimitive then quotes the whole object as the dapParametersJson
  // string.
  val launch = JsonPrimitive("""{"program":"$program","preRunCommands":["breakpoint set -l $line"]$arguments}""")
  session.state = backend.startSession(session.id, DebuggerId(debugger), """{"requestType":"Launch","adapterId":"lldb","dapParametersJson":$launch}""",
                                       session.runNode, root, session.commands.consumeAsFlow())
  // Returns only once the adapter reports a stop, which the breakpoint brings.
  session.await(session.state) { it is DebugSessionState.Suspended }
  return session
}

class DapWorkspaceTest {
  @Test
  fun `contributed debuggers are listed to the host and found by id`() {
    backend
    // Two supports that are only registered and compared, never started.
    val supports = List(2) { FleetDapDebuggerSupport { ProcessBuilder("true").start() } }
    Host.load(object : Plugin {
      override fun ContributionScope.load() = supports.forEachIndexed { i, it -> dapDebugger(DebuggerId("debugger$i")) { it } }
    })
    assertTrue(Host.supportedDebuggersProviders.flatMap { it() }.containsAll(List(2) { DebuggerId("debugger$it") }))
    // Lookup by id gives back the same instance, and an unknown id gives null instead of throwing.
    supports.forEachIndexed { i, it -> assertSame(it, DebuggerId("debugger$i").getDapDebugger()) }
    assertNull(DebuggerId("unknown").getDapDebugger())
  }

  @Test
  fun `a launched program stops in main, prints after resume and its run node stops`() = runBlocking<Unit> {
    val session = startDebugging()
    // The main thread's id is the process id, whose program is the one launched.
    assertEquals(answer, File("/proc/${(session.state.value as DebugSessionState.Suspended).suspensionId.uid}/exe").canonicalPath)
    session.commands.send(DebugSessionCommand.Resume)
    // The program's output reaches the run node's standard output entity after the resume.
    session.await(queryAsFlow { session.runNode.getStandardOutputEntity()!!.text }) { "answer 42" in it }
    session.stopped()
  }

  @Test
  fun `a step runs the line and stop ends the run node`() = runBlocking<Unit> {
    val session = startDebugging()
    session.commands.send(DebugSessionCommand.StepOver)
    // No event tells that the step has ended: the value tells.
    session.await(flow { while (true) emit(session.value("answer")).also { delay(100) } }) { it == "42" }
    session.commands.send(DebugSessionCommand.Stop)
    session.stopped()
  }

  @Test
  fun `runInTerminal runs the program through the host and gives back its pid`() = runBlocking<Unit> {
    // With runInTerminal the program is started on the adapter's request, and the single process
    // info entity must hold the launched program's pid.
    val session = startDebugging(""","runInTerminal":true""")
    assertEquals(answer, File("/proc/${byEntityType(ProcessInfoEntity::class).single().pid}/exe").canonicalPath)
    session.commands.send(DebugSessionCommand.Stop)
    session.stopped()
  }

  @Test
  fun `an unknown debugger or a refused launch is an error`() {
    // The backend's error() for an uncontributed id is an IllegalStateException whose message
    // names the id.
    val unknown = assertThrows<IllegalStateException> { runBlocking { startDebugging(debugger = "none") } }
    assertTrue("none" in unknown.message!!)
    // A missing program makes the adapter refuse the launch, and that error comes out of
    // startSession.
    assertThrows<ResponseErrorException> { runBlocking { startDebugging(program = "/no/such/program") } }
  }

  @Test
  fun `frame variables hold main's locals`() = runBlocking<Unit> {
    val session = startDebugging(line = 4)
    // frameVariables gives the top frame's scopes, one of them named Locals.
    val locals = (backend.frameVariables(session.id) as DebugQueryResult.Success).value.single { it.presentation.name == "Locals" }
    val children = (backend.children(session.id, locals.id) as DebugQueryResult.Success).value
    assertEquals("42", children.single { it.presentation.name == "answer" }.presentation.value)
    // Each child carries the id it was asked for as its parent.
    assertEquals(locals.id, children.first().parentId)
  }

  @Test
  fun `a watch is evaluated in the top frame and a bad one fails`() = runBlocking<Unit> {
    val session = startDebugging(line = 4)
    // Evaluated in the top frame of the stopped thread: 42 * 2.
    assertEquals("84", session.value("answer * 2"))
    // An unknown name turns into a Failed result, not an exception.
    assertTrue(session.evaluate("no_such_name") is DebugQueryResult.Failed)
  }

  @Test
  fun `the debug console completes a local's name and other documents get none`() = runBlocking<Unit> {
    val session = startDebugging(line = 4)
    // The console belongs to a session entity with the test session's id, and the offset 3 used
    // below is the end of its text "ans".
    val console = change {
      val debugSession = new(DebugSessionEntity::class) { debugSessionId = session.id }
      new(DebugConsoleDocumentEntity::class) { documentId = UID.random(); debugSessionEntity = debugSession; text = "ans" }
    }.await().getOrThrow()
    suspend fun complete(documentId: UID) = Host.completionApis.single()
      .getCompletionItems(Channel(), CompletionOptions(SourcePosition(FileDescriptor.Document(documentId), 3)))
    val items = complete(console.documentId)!!.toList().flatMap { it.events }.filterIsInstance<CompletionItem.Basic>()
    assertTrue(items.any { it.insertText == "answer" }, "$items")
    // A document that is no debug console gives a null flow, not an empty one.
    assertNull(complete(UID.random()))
  }

  @Test
  fun `adapter progress shows until it ends, deleting a running one cancels it once, an empty runInTerminal fails`() = runBlocking<Unit> {
    val cancels = AtomicInteger()
    // Only cancel is overridden, and it counts its calls.
    val server = object : IDebugProtocolServer {
      override fun cancel(args: CancelArguments) = CompletableFuture.completedFuture<Void>(null).also { cancels.incrementAndGet() }
    }
    // The deferred is already complete, so the client's events need not wait for a session.
    val client = newDapClient(newRunNode(), CompletableDeferred(DebugSession(server, root, OS.current)), Host.pluginScope)
    fun progress() = byEntityType(SimpleProgressProvider::class).singleOrNull()?.progresses?.single()
    client.progressStart(ProgressStartEventArguments().apply { progressId = "1"; title = "Indexing" })
    client.progressUpdate(ProgressUpdateEventArguments().apply { progressId = "1"; message = "half"; percentage = 50.0 })
    // 50 percent becomes a fraction of 0.5.
    assertEquals(listOf("Indexing", "half", 0.5), progress()!!.let { listOf(it.title, it.message, it.fraction) })
    client.progressEnd(ProgressEndEventArguments().apply { progressId = "1" })
    // Ending the progress removes its provider.
    assertNull(progress())
    client.progressStart(ProgressStartEventArguments().apply { progressId = "2"; title = "Loading" })
    val provider = byEntityType(SimpleProgressProvider::class).single()
    // The second delete finds nothing to remove, so the adapter's progress must be cancelled once.
    repeat(2) { change { delete(provider) } }
    // A runInTerminal with no arguments has nothing to run.
    val run = client.runInTerminal(RunInTerminalRequestArguments().apply { args = arrayOf() })
    // Gives the asynchronous handling time before the checks.
    delay(500)
    assertEquals(1, cancels.get())
    assertTrue(run.isCompletedExceptionally)
  }
}
