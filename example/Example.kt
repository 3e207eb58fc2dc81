// The example: the host's part and no more. It loads the plug-in through its start, plays another
// plug-in that contributes a debugger, starts a session and turns typed lines into the host's calls.
package example

import com.jetbrains.rhizomedb.byEntityType
import fleet.api.*
import fleet.common.SimpleProgressProvider
import fleet.common.debug.*
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.*
import fleet.kernel.change
import fleet.kernel.plugins.*
import fleet.kernel.queryAsFlow
import fleet.plugins.dap.workspace.*
import fleet.protocol.code.completion.*
import fleet.protocol.debug.*
import fleet.protocol.debug.DebugSessionCommand.*
import fleet.util.UID
import fleet.workspace.run.api.*
import kotlin.system.exitProcess
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.*
import kotlinx.serialization.json.JsonPrimitive

/**
 * The id under which the debugger is contributed and the session started; the adapterId in the
 * JSON below is a separate field.
 */
val debuggerId = DebuggerId("lldb")

// Arguments: the adapter command, then Launch or Attach and the DAP arguments as JSON.
fun main(args: Array<String>): Unit = runBlocking {
  // Plug-ins are loaded before the debugger is contributed; the backend lookup below expects
  // exactly one debug backend among them.
  Host.loadPlugins()
  Host.load(object : Plugin {
    override fun ContributionScope.load() {
      dapDebugger(debuggerId) {
        // Each start runs args[0] as a new process whose stderr goes to this console, while its
        // stdin and stdout carry the DAP messages.
        FleetDapDebuggerSupport { ProcessBuilder(args[0]).redirectError(ProcessBuilder.Redirect.INHERIT).start() }
      }
    }
  })
  println("supported debuggers: " + Host.supportedDebuggersProviders.flatMap { it() }.joinToString { it.id })
  // Without a request type and DAP JSON nothing is debugged, so the run ends after the listing.
  if (args.size < 3) exitProcess(0)

  val debugSessionId = UID.random()
  // One change creates every entity the session needs; getOrThrow() ends main with the change's
  // failure.
  val (runNode, projectRoot, console) = change {
    val runNode = new(RunNodeEntity::class) {}
    new(StandardOutputEntity::class) { this.runNode = runNode }
    val projectRoot = new(SharedProjectRootEntity::class) {
      // The project root is the working directory on the local host.
      fileAddress = FileAddress("local", ProtocolPath(System.getProperty("user.dir")))
    }
    val session = new(DebugSessionEntity::class) { this.debugSessionId = debugSessionId }
    // The console document is tied to a session entity that carries the same id later passed to
    // startSession.
    Triple(runNode, projectRoot, new(DebugConsoleDocumentEntity::class) {
      documentId = UID.random()
      debugSessionEntity = session
    })
  }.await().getOrThrow()
  val backend = Host.debugBackends.single()
  // A rendezvous channel: send() in the input loop suspends until the session's flow takes the
  // command.
  val commands = Channel<DebugSessionCommand>()
  // JsonPrimitive makes args[2] a quoted JSON string, e.g. {"program":"a.out"} becomes
  // "{\"program\":\"a.out\"}"; args[1] must be Launch or Attach to decode.
  val parameters = """{"requestType":"${args[1]}","adapterId":"lldb","dapParametersJson":${JsonPrimitive(args[2])}}"""
  // Any failure to start, such as an unknown debugger or a refused launch, is printed and ends the
  // process with status 1.
  val state = runCatching { backend.startSession(debugSessionId, debuggerId, parameters, runNode, projectRoot, commands.consumeAsFlow()) }
    .getOrElse { println("cannot start: ${it.message}"); exitProcess(1) }
  launch { state.collect { println("state: $it") } }
  launch { queryAsFlow { runNode.status }.collect { println("run node: $it") } }
  launch {
    var printed = 0
    // Each emission is the whole output text, and only the part past the printed count is printed:
    // "ab" then "abcd" prints "ab" then "cd". This relies on the text only growing.
    queryAsFlow { runNode.getStandardOutputEntity()?.text ?: "" }.collect {
      print(it.substring(printed))
      printed = it.length
    }
  }
  launch {
    // All progresses of all providers are printed again whenever the query's result changes.
    queryAsFlow { byEntityType(SimpleProgressProvider::class).flatMap { it.progresses.orEmpty() } }.collect { progresses ->
      progresses.forEach { println("progress: ${it.title}: ${it.message} ${it.fraction ?: ""}") }
    }
  }

  // A success holds one variable or a list; each is printed on a line, and an expandable one shows
  // the id that expand takes.
  fun show(result: DebugQueryResult<*>) = when (result) {
    is DebugQueryResult.Success -> (result.value as? List<*> ?: listOf(result.value)).filterIsInstance<DebugVariable>().forEach {
      println("${it.presentation.name} = ${it.presentation.value}" + if (it.presentation.expandable) "  [${it.id.uid}]" else "")
    }
    is DebugQueryResult.Failed -> println("failed: ${result.failure}")
  }

  val commandWords = mapOf("resume" to Resume, "pause" to Pause, "over" to StepOver, "into" to StepInto, "out" to StepOut, "stop" to Stop)
  while (true) {
    // Reading on the IO dispatcher keeps runBlocking's thread free for the watchers; end of input
    // leaves the loop.
    val line = withContext(Dispatchers.IO) { readlnOrNull() } ?: break
    // Everything after the first space, or empty when there is none: "watch a + b" gives "a + b".
    val argument = line.substringAfter(' ', "")
    when (val word = line.substringBefore(' ')) {
      in commandWords -> commands.send(commandWords.getValue(word))
      "vars" -> show(backend.frameVariables(debugSessionId))
      "expand" -> show(backend.children(debugSessionId, DebugVariableId(UID.fromString(argument))))
      "watch" -> {
        // The watch is stored first because evaluateWatch looks the expression up by this id.
        val expressionId = UID.random()
        change { new(DebugWatchEntity::class) { this.expressionId = expressionId; expression = argument } }
        show(backend.evaluateWatch(debugSessionId, expressionId))
      }
      "complete" -> {
        // The caret goes at the end of the argument, e.g. offset 3 for "ans", which the backend
        // sends as DAP column 4.
        change { console.text = argument }
        val position = SourcePosition(FileDescriptor.Document(console.documentId), argument.length)
        // A null flow means no completions.
        Host.completionApis.single().getCompletionItems(Channel(), CompletionOptions(position))?.collect { chunk ->
          chunk.events.filterIsInstance<CompletionItem.Basic>().forEach { println("completion: ${it.label}") }
        } ?: println("no completions")
      }
      "cancel" -> change { byEntityType(SimpleProgressProvider::class).forEach { delete(it) } }
      else -> println("?")
    }
  }
  // Input ended: a scripted run waits a little for the session to end.
  withTimeoutOrNull(5000) { queryAsFlow { runNode.status }.first { it == RunNodeStatus.STOPPED } }
  // Exits whether or not the stop came within 5 seconds, which also ends the watchers.
  exitProcess(0)
}
