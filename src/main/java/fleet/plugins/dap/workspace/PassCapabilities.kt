/*
 * Returns the given adapter capabilities unchanged, as a suspend pass-through.
 */
package fleet.plugins.dap.workspace

import org.eclipse.lsp4j.debug.Capabilities

internal suspend fun passCapabilities(capabilities: Capabilities) = capabilities
