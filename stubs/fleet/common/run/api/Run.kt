// Stand-in for the host editor's run machinery: runs a requested command line as a process, not the product.
package fleet.common.run.api

import com.jetbrains.rhizomedb.*
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.change
import fleet.kernel.queryAsFlow
import fleet.protocol.run.CommandLineTask
import fleet.protocol.run.RunTask
import java.io.File
import kotlinx.serialization.json.Json

enum class RunNodeStatus { RUNNING, STOPPED }

class RunNodeEntity : LegacyEntity {
  var status = RunNodeStatus.RUNNING
}

class RunTaskConfigurationEntity : LegacyEntity {
  lateinit var runTask: RunTask
}

/** Asks the run machinery to run a task. */
class RunTaskRequestEntity : LegacyEntity {
  lateinit var runTask: RunTask
  var hidden = false
  var runConfigEntity: RunTaskConfigurationEntity? = null
}

/** The process that a request started. */
class ProcessInfoEntity : LegacyEntity {
  lateinit var request: RunTaskRequestEntity
  var pid = 0
}

fun RunTaskRequestEntity.getProcessInfoEntity() = lookupOne(ProcessInfoEntity::request, this)

suspend fun getOrCreateRunTaskConfiguration(
  runTask: RunTask,
  projectRoot: SharedProjectRootEntity,
  workspaceRoot: SharedProjectRootEntity,
): RunTaskConfigurationEntity =
  change {
    byEntityType(RunTaskConfigurationEntity::class).firstOrNull { it.runTask == runTask }
    ?: new(RunTaskConfigurationEntity::class) { this.runTask = runTask }
  }.await().getOrThrow()

/** Runs each new command line request as a process with its directory and environment, and records its pid. */
internal suspend fun runRequestedTasks() {
  val started = HashSet<RunTaskRequestEntity>()
  queryAsFlow { byEntityType(RunTaskRequestEntity::class) }.collect { requests ->
    for (request in requests.filter(started::add)) {
      val task = request.runTask
      val commandLine = Json.decodeFromJsonElement(CommandLineTask.serializer(), task.configuration)
      val process = ProcessBuilder(listOf(commandLine.command) + commandLine.args)
        .directory(File(task.workingDirectory.path.path))
        .inheritIO()
        .redirectInput(File("/dev/null"))
        .apply { environment().putAll(task.env) }
        .start()
      change { new(ProcessInfoEntity::class) { this.request = request; pid = process.pid().toInt() } }
    }
  }
}
