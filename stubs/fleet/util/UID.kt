// Stand-in for the host editor's id type: not the product.
package fleet.util

import java.util.UUID

/** An id; its string form is the one it was made from. */
data class UID(private val id: String) {
  override fun toString() = id

  companion object {
    fun random() = UID(UUID.randomUUID().toString())

    fun fromString(id: String) = UID(id)
  }
}
