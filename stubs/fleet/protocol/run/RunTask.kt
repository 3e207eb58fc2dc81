// Stand-in for the host editor's run protocol types: not the product.
package fleet.protocol.run

import fleet.api.FileAddress
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

data class RunTask(
  val title: String,
  val type: String,
  val workingDirectory: FileAddress,
  /** The task of its type, as JSON. */
  val configuration: JsonElement,
  val env: Map<String, String>,
)

/** A command and its arguments, run as a process. */
@Serializable
data class CommandLineTask(val command: String, val args: List<String>) {
  companion object {
    const val TYPE = "command-line"
  }
}
