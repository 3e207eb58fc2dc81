/*
 * Supplies code completion for debugger console documents by forwarding requests to the DAP debug
 * backend service. getCompletionItems maps the requested document to its debug console entity and
 * that entity's debug session, then delegates using the session id. Every other completion hook
 * does nothing and returns null, Ignore or Unit.
 */
package fleet.plugins.dap.workspace

import com.jetbrains.rhizomedb.lookupOne
import fleet.api.FileDescriptor
import fleet.api.SourcePosition
import fleet.common.debug.DebugConsoleDocumentEntity
import fleet.protocol.code.completion.CompletionApi
import fleet.protocol.code.completion.CompletionEventChunk
import fleet.protocol.code.completion.CompletionOptions
import fleet.protocol.code.completion.InsertionOffsets
import fleet.protocol.code.completion.InsertionResult
import fleet.protocol.code.completion.NewPrefixResponse
import fleet.rpc.core.RpcFlow
import fleet.util.UID
import kotlinx.coroutines.channels.ReceiveChannel

internal class DapCompletionApi(val dapDebugBackendService: DapDebugBackendService)  : CompletionApi {
  override suspend fun getCompletionItems(
    sessionCancellation: ReceiveChannel<Unit>,
    options: CompletionOptions,
  ): RpcFlow<CompletionEventChunk>? {
    // The guard skips building the interpolated message when debug logging is off.
    if (logger.isDebugEnabled()) {
      logger.debug("Calling completion at ${options.sourcePosition}")
    }
    val file = options.sourcePosition.file
    if (file is FileDescriptor.Document) {
      // Finds the debug console entity whose documentId equals this file's; the result is null
      // when no console owns the document.
      val debugConsoleDocument = lookupOne(DebugConsoleDocumentEntity::documentId, file.documentId)
      val debugSession = debugConsoleDocument?.debugSessionEntity
      if (debugSession != null) {
        // The backend receives the file, position and session id, and its flow is returned
        // unchanged.
        return dapDebugBackendService.getCompletions(file,
                                                     options.sourcePosition,
                                                     debugSession.debugSessionId)
      } else {
        // A console with no debug session yields no completions.
        return null
      }
    }
    else {
      // Files that are not Document descriptors never get completions here.
      return null
    }
  }

  override suspend fun handleNewPrefix(
    sessionId: UID,
    newCaretPosition: SourcePosition,
    newPrefix: String,
  ): NewPrefixResponse {
    // Typing more characters never refilters or restarts the session here.
    return NewPrefixResponse.Ignore
  }

  override suspend fun getDocumentation(
    fileDescriptor: FileDescriptor,
    elementId: UID,
  ): String? {
    return null
  }

  override suspend fun handleInsert(
    elementId: UID,
    fileDescriptor: FileDescriptor,
    mainCaretOffset: InsertionOffsets,
    auxiliaryCaretOffsets: List<InsertionOffsets>,
    completionChar: Char,
  ): InsertionResult? {
    return null
  }

  override suspend fun cleanup(sessionId: UID) {}
  override suspend fun completeStatement(sourcePosition: SourcePosition): InsertionResult? {
    return null
  }
}
