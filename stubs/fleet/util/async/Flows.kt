// Stand-in for the host editor's flow helpers: not the product.
package fleet.util.async

import kotlinx.coroutines.flow.*

suspend fun <T : Any> Flow<T?>.firstNotNull(): T = filterNotNull().first()
