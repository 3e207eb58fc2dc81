// Stand-in for the host editor's progress entity: not the product.
package fleet.common

import com.jetbrains.rhizomedb.LegacyEntity
import fleet.api.BackendProgress

/** Shows its progresses in the host while it exists. */
class SimpleProgressProvider : LegacyEntity {
  var progresses: List<BackendProgress>? = null
}
