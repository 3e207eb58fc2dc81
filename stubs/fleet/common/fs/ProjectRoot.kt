// Stand-in for the host editor's project root entity: not the product.
package fleet.common.fs

import com.jetbrains.rhizomedb.LegacyEntity
import fleet.api.FileAddress

class SharedProjectRootEntity : LegacyEntity {
  lateinit var fileAddress: FileAddress
}
