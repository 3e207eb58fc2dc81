// Stand-in for the host editor's completion protocol: not the product.
package fleet.protocol.code.completion

import fleet.api.FileDescriptor
import fleet.api.SourcePosition
import fleet.rpc.core.RpcFlow
import fleet.util.UID
import kotlinx.coroutines.channels.ReceiveChannel

sealed interface CompletionEvent

data class CompletionEventChunk(val events: List<CompletionEvent>)

sealed interface CompletionMetadata : CompletionEvent {
  data class Initialized(val sessionId: UID, val sourcePosition: SourcePosition) : CompletionMetadata
}

sealed interface CompletionItem : CompletionEvent {
  data class Basic(
    val uid: UID,
    val sortTexts: Set<String>,
    val label: String,
    val insertText: String?,
    val documentation: String?,
    val description: String?,
    val icon: String?,
    val shortcut: Boolean,
    val badges: Set<String>,
    val startOffset: Int,
    val ownerVersion: Int,
    val identifierActualAtCompletionOffset: Int,
  ) : CompletionItem
}

data class CompletionOptions(val sourcePosition: SourcePosition)

class InsertionOffsets

class InsertionResult

sealed interface NewPrefixResponse {
  data object Ignore : NewPrefixResponse
}

interface CompletionApi {
  suspend fun getCompletionItems(
    sessionCancellation: ReceiveChannel<Unit>,
    options: CompletionOptions,
  ): RpcFlow<CompletionEventChunk>?

  suspend fun handleNewPrefix(sessionId: UID, newCaretPosition: SourcePosition, newPrefix: String): NewPrefixResponse

  suspend fun getDocumentation(fileDescriptor: FileDescriptor, elementId: UID): String?

  suspend fun handleInsert(
    elementId: UID,
    fileDescriptor: FileDescriptor,
    mainCaretOffset: InsertionOffsets,
    auxiliaryCaretOffsets: List<InsertionOffsets>,
    completionChar: Char,
  ): InsertionResult?

  suspend fun cleanup(sessionId: UID)

  suspend fun completeStatement(sourcePosition: SourcePosition): InsertionResult?
}
