package fleet.plugins.dap.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.attributeValue
import com.jetbrains.rhizomedb.impl.setAttributeValue
import fleet.protocol.debug.DebuggerId

/**
 * One contributed debugger, declared to the store by FleetDapDebuggerSupportEntityGeneratedRegistrar.
 */
interface FleetDapDebuggerSupportEntity : LegacyEntity {
  var debuggerId: DebuggerId
  var dapDebugger: FleetDapDebuggerSupport
}

/**
 * Reads and writes the entity's attributes in the store by the ids that the schema holds.
 */
class FleetDapDebuggerSupportEntityGeneratedImpl(
  val eid: Int,
  val initialized: Boolean,
  private val schema: FleetDapDebuggerSupportEntityGeneratedSchema,
) : FleetDapDebuggerSupportEntity {
  override var debuggerId: DebuggerId
    get() = attributeValue(eid, schema.debuggerIdAttr) as DebuggerId
    set(value) = setAttributeValue(eid, schema.debuggerIdAttr, value)

  override var dapDebugger: FleetDapDebuggerSupport
    get() = attributeValue(eid, schema.dapDebuggerAttr) as FleetDapDebuggerSupport
    set(value) = setAttributeValue(eid, schema.dapDebuggerAttr, value)
}
