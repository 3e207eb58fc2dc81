// Stand-in for the host editor's logging API, handing on to java.util.logging: not the product.
package fleet.util.logging

import java.util.logging.Level
import java.util.logging.Logger

class KLogger(private val logger: Logger) {
  val isTraceEnabled: Boolean get() = logger.isLoggable(Level.FINEST)

  fun isDebugEnabled() = logger.isLoggable(Level.FINE)

  fun trace(message: String) = logger.finest(message)

  fun trace(message: () -> String) = logger.finest(message)

  fun debug(message: String) = logger.fine(message)

  fun warn(message: String) = logger.warning(message)
}

inline fun <reified T> logger() = KLogger(Logger.getLogger(T::class.java.name))
