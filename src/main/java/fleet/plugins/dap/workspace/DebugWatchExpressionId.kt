/*
 * Exposes a property reference that reads a watch entity's expression id.
 */
package fleet.plugins.dap.workspace

import fleet.common.debug.DebugWatchEntity

internal val debugWatchExpressionId = DebugWatchEntity::expressionId
