/*
 * Keeps the registrar's two attribute ids and, as the EntityFactory, builds each entity from an
 * eid, an initialized flag and itself.
 */
package fleet.plugins.dap.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class FleetDapDebuggerSupportEntityGeneratedSchema(
  val dapDebuggerAttr: Long,
  val debuggerIdAttr: Long,
) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity {
    return FleetDapDebuggerSupportEntityGeneratedImpl(
      eid,
      initialized,
      this,
    )
  }
}
