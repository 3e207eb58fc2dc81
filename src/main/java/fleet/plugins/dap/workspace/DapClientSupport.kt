package fleet.plugins.dap.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.protocol.debug.DebugQueryResult
import fleet.util.logging.logger
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch

internal object DapClient {
  val log = logger<DapClient>()
}

/**
 * Makes the change without waiting for it. It starts at once on the calling thread, so changes
 * made from the adapter's thread keep the order of its events.
 */
internal fun PluginScope.changeAsync(body: ChangeScope.() -> Unit): Job =
  launch(start = CoroutineStart.UNDISPATCHED) { change(body).await().getOrThrow() }

/**
 * Awaits the response and transforms it; a failed request becomes a DebugQueryFailure.Failure.
 */
internal suspend fun <T, R> CompletableFuture<T>.toDebugQueryResult(transform: suspend (T) -> R): DebugQueryResult<R> =
  try {
    DebugQueryResult.Success(transform(await()))
  }
  catch (e: CancellationException) {
    throw e
  }
  catch (e: Throwable) {
    DebugQueryResult.Failed(ThrowableToQueryFailure(e))
  }
