/*
 * Wraps any throwable as a query failure that carries only its message, which may be null.
 */
package fleet.plugins.dap.workspace

import fleet.protocol.debug.DebugQueryFailure

internal object ThrowableToQueryFailure : (Throwable) -> DebugQueryFailure.Failure {
    override fun invoke(throwable: Throwable): DebugQueryFailure.Failure =
        DebugQueryFailure.Failure(throwable.message)
}
