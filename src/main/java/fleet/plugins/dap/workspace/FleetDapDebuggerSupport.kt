package fleet.plugins.dap.workspace

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.lookupOne

import fleet.kernel.plugins.ContributionPoint
import fleet.kernel.plugins.ContributionScope
import fleet.protocol.debug.DebuggerId

@ContributionPoint
fun ContributionScope.dapDebugger(
  debuggerId: DebuggerId,
  dapDebuggerFactory: () -> FleetDapDebuggerSupport,
) {
  // The factory runs immediately, once for each contribution.
  new(FleetDapDebuggerSupportEntity::class) {
    this.debuggerId = debuggerId
    this.dapDebugger = dapDebuggerFactory()
  }
}

/**
 * Returns null when no debugger was contributed for this id.
 */
fun DebuggerId.getDapDebugger(): FleetDapDebuggerSupport? {
  return lookupOne(FleetDapDebuggerSupportEntity::debuggerId, this)?.dapDebugger
}

/**
 * One entry per entity, so an id contributed twice appears twice.
 */
fun getDapDebuggerIds(): List<DebuggerId> {
  return byEntityType(FleetDapDebuggerSupportEntity::class).map { it.debuggerId }
}

fun getDapDebuggers(): List<FleetDapDebuggerSupport> {
  return byEntityType(FleetDapDebuggerSupportEntity::class).map { it.dapDebugger }
}

/**
 * What a plug-in contributes for a debugger: how to start its debug adapter, which then speaks DAP
 * on the process's standard input and output.
 */
fun interface FleetDapDebuggerSupport {
  fun startDebugAdapter(): Process
}
