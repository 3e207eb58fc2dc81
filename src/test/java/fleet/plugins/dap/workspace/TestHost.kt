package fleet.plugins.dap.workspace

import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Host
import fleet.kernel.plugins.Plugin
import fleet.kernel.queryAsFlow
import fleet.protocol.debug.DebugSessionCommand
import fleet.protocol.debug.DebugSessionState
import fleet.protocol.debug.DebuggerId
import fleet.util.UID
import fleet.workspace.run.api.StandardOutputEntity
import fleet.workspace.run.api.getStandardOutputEntity
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonPrimitive

/**
 * The host of the tests: the plug-in loaded through its start, lldb-vscode-14 contributed, and a
 * C program built with gcc -g whose line 4 runs after `answer` is set.
 */
object TestHost {
  val lldb = DebuggerId("lldb-vscode-14")
  val backend by lazy {
    Host.loadPlugins()
    Host.load(object : Plugin {
      override fun ContributionScope.load() {
        dapDebugger(lldb) { FleetDapDebuggerSupport { ProcessBuilder("/usr/bin/lldb-vscode-14").start() } }
      }
    })
    Host.debugBackends.single()
  }
  val program: String by lazy {
    val dir = Files.createTempDirectory("dap").toFile()
    File(dir, "answer.c").writeText(
      "#include <stdio.h>\nint main(void) {\n  int answer = 42;\n  printf(\"answer %d\\n\", answer);\n  return 0;\n}\n")
    check(ProcessBuilder("gcc", "-g", "-O0", "-o", "answer", "answer.c").directory(dir).inheritIO().start().waitFor() == 0)
    File(dir, "answer").path
  }

  class Session(val id: UID, val runNode: RunNodeEntity) {
    val commands = Channel<DebugSessionCommand>(Channel.UNLIMITED)
    lateinit var state: StateFlow<DebugSessionState>
    val stdout get() = runNode.getStandardOutputEntity()!!.text

    suspend fun suspended() = withTimeout(20_000) { state.first { it is DebugSessionState.Suspended } }

    suspend fun stopped() = withTimeout(20_000) { queryAsFlow { runNode.status }.first { it == RunNodeStatus.STOPPED } }
  }

  /** Starts a session of the program that stops at [line] of main; [arguments] go into the launch's. */
  suspend fun launch(arguments: String = "", line: Int = 3, debuggerId: DebuggerId = lldb): Session {
    val session = change {
      val runNode = new(RunNodeEntity::class) {}
      new(StandardOutputEntity::class) { this.runNode = runNode }
      Session(UID.random(), runNode)
    }.await().getOrThrow()
    val root = change { new(SharedProjectRootEntity::class) { fileAddress = FileAddress("local", ProtocolPath("/tmp")) } }
    val launch = """{"program":"$program","preRunCommands":["breakpoint set --file answer.c --line $line"]$arguments}"""
    val parameters = """{"requestType":"Launch","adapterId":"lldb","dapParametersJson":${JsonPrimitive(launch)}}"""
    session.state = backend.startSession(session.id, debuggerId, parameters, session.runNode,
                                         root.await().getOrThrow(), session.commands.consumeAsFlow())
    return session
  }
}
