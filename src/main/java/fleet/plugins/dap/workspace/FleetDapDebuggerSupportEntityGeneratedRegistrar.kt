/*
 * Registers the schema of FleetDapDebuggerSupportEntity and returns a factory built from its two
 * attribute ids. registerSchema first gives the builder the entity's supertypes, then ties each
 * property to its attribute where one is found, then declares both attributes by full name. It
 * finally looks the attributes up again and passes their ids to
 * FleetDapDebuggerSupportEntityGeneratedSchema.
 */
package fleet.plugins.dap.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

object FleetDapDebuggerSupportEntityGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(LegacyEntity::class)
    RTsuperclass(FleetDapDebuggerSupportEntity::class)

    // When RTfindAttribute returns null, no attribute exists yet and this binding is skipped.
    RTfindAttribute(FleetDapDebuggerSupportEntity::debuggerId)?.let { attr ->
      RTaddPropertyToAttribute(attr, FleetDapDebuggerSupportEntity::debuggerId)
    }
    RTfindAttribute(FleetDapDebuggerSupportEntity::dapDebugger)?.let { attr ->
      RTaddPropertyToAttribute(attr, FleetDapDebuggerSupportEntity::dapDebugger)
    }

    RTdeclareAttribute(FleetDapDebuggerSupportEntity::dapDebugger, "fleet.plugins.dap.workspace.FleetDapDebuggerSupportEntity/dapDebugger", RTSchemaConstructor(false, false, false, false, false, false, true, false)) // -> fleet.plugins.dap.workspace.FleetDapDebuggerSupport
    // This declaration differs from the dapDebugger one only in the fourth flag.
    RTdeclareAttribute(FleetDapDebuggerSupportEntity::debuggerId, "fleet.plugins.dap.workspace.FleetDapDebuggerSupportEntity/debuggerId", RTSchemaConstructor(false, false, false, true, false, false, true, false)) // -> fleet.protocol.debug.DebuggerId

    // The !! throws if either attribute still cannot be found after being declared.
    return FleetDapDebuggerSupportEntityGeneratedSchema(
      dapDebuggerAttr = RTfindAttribute(FleetDapDebuggerSupportEntity::dapDebugger)!!.toLong(),
      debuggerIdAttr = RTfindAttribute(FleetDapDebuggerSupportEntity::debuggerId)!!.toLong(),
    )
  }
}
