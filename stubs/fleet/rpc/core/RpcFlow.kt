// Stand-in for the host editor's RPC flow type: not the product.
package fleet.rpc.core

import kotlinx.coroutines.flow.Flow

/** A flow that the host can receive from a plug-in. */
class RpcFlow<T>(flow: Flow<T>) : Flow<T> by flow

fun <T> Flow<T>.toRpc() = RpcFlow(this)
