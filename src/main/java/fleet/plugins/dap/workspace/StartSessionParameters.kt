/*
 * Serializable bundle of request type, adapter id and DAP parameters kept as raw JSON text.
 */
package fleet.plugins.dap.workspace

import kotlinx.serialization.Serializable

@Serializable
internal data class StartSessionParameters(
  val requestType: RequestType,
  val adapterId: String,
  val dapParametersJson: String,
  )
