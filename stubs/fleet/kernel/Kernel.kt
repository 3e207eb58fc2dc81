// Stand-in for the host editor's kernel API: changes and queries on the in-memory store, not the product.
package fleet.kernel

import com.jetbrains.rhizomedb.*
import fleet.util.async.firstNotNull
import kotlin.reflect.KClass
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

/** Runs the change at once; its result, or what it threw, is ready to await. */
fun <T> change(body: ChangeScope.() -> T): Deferred<Result<T>> =
  CompletableDeferred(runCatching { Store.change(ChangeScope(), body) })

fun <T> ChangeScope.shared(body: ChangeScope.() -> T): T = body()

fun <E : Entity> ChangeScope.newShared(entityClass: KClass<E>, init: E.() -> Unit): E = new(entityClass, init)

/** The query's result now and after each change that alters it. */
fun <T> queryAsFlow(query: () -> T): Flow<T> = Store.version.map { query() }.distinctUntilChanged()

suspend fun <T : Any> waitForNotNullWithTimeoutOrNull(timeout: Duration = 10.seconds, query: () -> T?): T? =
  withTimeoutOrNull(timeout) { queryAsFlow(query).firstNotNull() }

fun CoroutineScope.saga(body: suspend CoroutineScope.() -> Unit): Job = launch(block = body)
