/*
 * Builds a watch variable from an evaluation result, named by the evaluated expression and
 * carrying the time elapsed since the given mark.
 */
package fleet.plugins.dap.workspace

import fleet.api.codeinsight.DebugProtocolIcons
import fleet.protocol.debug.DebugVariable
import fleet.protocol.debug.DebugVariableId
import fleet.protocol.debug.DebugVariablePresentation
import fleet.util.UID
import org.eclipse.lsp4j.debug.EvaluateResponse
import kotlin.time.TimeSource

internal fun EvaluateResponse.toDebugVariable(
    expression: String,
    startTime: TimeSource.Monotonic.ValueTimeMark,
): DebugVariable {
    // A positive variables reference means the result has children, so its number becomes the id
    // (reference 7 gives a UID from "7") and the entry is expandable; otherwise a random id is
    // used.
    val id: DebugVariableId = if (variablesReference > 0) {
        DebugVariableId(UID.fromString(variablesReference.toString()))
    } else {
        DebugVariableId(UID.random())
    }
    val presentation = DebugVariablePresentation(
        name = expression,
        value = result,
        type = type,
        separator = " = ",
        kindIcon = DebugProtocolIcons.watch,
        expandable = variablesReference > 0
    )

    // The last argument is the time the evaluation took, in milliseconds.
    return DebugVariable(
        id,
        0,
        null,
        presentation,
        startTime.elapsedNow().inWholeMilliseconds
    )
}
