// Stand-in for the host editor's core API types: not the product.
package fleet.api

import fleet.util.UID

enum class OS {
  Unix,
  Windows;

  companion object {
    /** The OS that this backend runs on. */
    val current = if (System.getProperty("os.name").startsWith("Windows")) Windows else Unix
  }
}

/** A path as the protocol carries it, always with forward slashes. */
data class ProtocolPath(val path: String) {
  companion object {
    fun of(path: String, os: OS) = ProtocolPath(if (os == OS.Windows) path.replace('\\', '/') else path)
  }
}

data class FileAddress(val hostId: String, val path: ProtocolPath)

sealed interface FileDescriptor {
  data class Document(val documentId: UID) : FileDescriptor
}

data class SourcePosition(val file: FileDescriptor, val offset: Int)

data class BackendProgressId(val uid: UID)

enum class BackendProgressState { RUNNING }

data class BackendProgress(
  val id: BackendProgressId,
  val title: String,
  val message: String,
  val entityId: String,
  val state: BackendProgressState,
  val indeterminate: Boolean,
  val cancellable: Boolean,
  val fraction: Double?,
)
