/*
 * Converts a debug adapter completions response into one chunk of completion events: an
 * Initialized metadata entry with a fresh random session id and the source position, then one
 * basic item per target, delivered as a single-element RPC flow.
 */
package fleet.plugins.dap.workspace

import fleet.api.SourcePosition
import fleet.protocol.code.completion.CompletionEventChunk
import fleet.protocol.code.completion.CompletionItem
import fleet.protocol.code.completion.CompletionMetadata
import fleet.rpc.core.RpcFlow
import fleet.rpc.core.toRpc
import fleet.util.UID
import kotlinx.coroutines.flow.flowOf
import org.eclipse.lsp4j.debug.CompletionsResponse

internal suspend fun CompletionsResponse.toCompletionEvents(
    sourcePosition: SourcePosition,
    column: Long,
): RpcFlow<CompletionEventChunk> {
    val chunks = buildList {
        add(
            CompletionMetadata.Initialized(
                sessionId = UID.random(),
                sourcePosition = sourcePosition
            )
        )
        for (item in targets) {
            // Targets without a start fall back to the caller's column, and startOffset subtracts
            // one, so a start of 5 gives offset 4.
            val start = item.start ?: column.toInt()

            // Sort text is the insert text, or the label when text is null.
            add(
                CompletionItem.Basic(
                    uid = UID.random(),
                    sortTexts = setOf(item.text ?: item.label),
                    label = item.label,
                    insertText = item.text,
                    documentation = null,
                    description = item.detail,
                    icon = null,
                    shortcut = false,
                    badges = emptySet(),
                    startOffset = start - 1,
                    ownerVersion = 0,
                    identifierActualAtCompletionOffset = 0
                )
            )
        }
    }

    return flowOf(CompletionEventChunk(chunks)).toRpc()
}
