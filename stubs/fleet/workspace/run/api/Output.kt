// Stand-in for the host editor's run output API: not the product.
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.lookupOne
import fleet.common.run.api.RunNodeEntity

/** What a run node has written to its standard output. */
class StandardOutputEntity : LegacyEntity {
  lateinit var runNode: RunNodeEntity
  var text = ""
}

fun RunNodeEntity.getStandardOutputEntity() = lookupOne(StandardOutputEntity::runNode, this)

fun StandardOutputEntity.appendStdout(output: String) {
  text += output
}
