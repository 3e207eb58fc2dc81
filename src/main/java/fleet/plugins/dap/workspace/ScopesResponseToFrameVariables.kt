/*
 * Maps each scope of a scopes response to a top-level, expandable debug variable, ordered by its
 * position in the list.
 */
package fleet.plugins.dap.workspace

import fleet.protocol.debug.DebugVariable
import fleet.protocol.debug.DebugVariableId
import fleet.protocol.debug.DebugVariablePresentation
import fleet.util.UID
import org.eclipse.lsp4j.debug.ScopesResponse

internal suspend fun ScopesResponse.toFrameVariables(): List<DebugVariable> {
    // Each scope's variables reference becomes its id, which is what later fetches its children;
    // value and type stay blank.
    return scopes.mapIndexed { index, scope ->
        DebugVariable(
            id = DebugVariableId(UID.fromString(scope.variablesReference.toString())),
            order = index,
            parentId = null,
            presentation = DebugVariablePresentation(
                name = scope.name,
                value = "",
                type = null,
                kindIcon = null,
                separator = "",
                expandable = true
            )
        )
    }
}
