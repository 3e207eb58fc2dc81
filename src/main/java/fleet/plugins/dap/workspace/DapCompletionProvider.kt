/*
 * Shared logger for this package, named after DapCompletionApi.
 */
package fleet.plugins.dap.workspace

import fleet.util.logging.KLogger
import fleet.util.logging.logger

internal val logger: KLogger = logger<DapCompletionApi>()
