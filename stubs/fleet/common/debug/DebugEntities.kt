// Stand-in for the host editor's debug entities: not the product.
package fleet.common.debug

import com.jetbrains.rhizomedb.LegacyEntity
import fleet.util.UID

class DebugSessionEntity : LegacyEntity {
  lateinit var debugSessionId: UID
}

/** The document that a debug session's console types into. */
class DebugConsoleDocumentEntity : LegacyEntity {
  lateinit var documentId: UID
  var debugSessionEntity: DebugSessionEntity? = null
  var text = ""
}

class DebugWatchEntity : LegacyEntity {
  lateinit var expressionId: UID
  var expression = ""
}
