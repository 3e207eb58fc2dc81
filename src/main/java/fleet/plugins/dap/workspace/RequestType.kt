/*
 * Names the two ways a session is started: Launch or Attach.
 */
package fleet.plugins.dap.workspace

enum class RequestType {
  Launch,
  Attach
}
