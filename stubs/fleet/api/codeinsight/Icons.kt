// Stand-in for the host editor's icon keys: not the product.
package fleet.api.codeinsight

object DebugProtocolIcons {
  const val watch = "watch"
}
