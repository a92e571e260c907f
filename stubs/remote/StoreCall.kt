// Stand-in for the Block Store call that stores bytes.
package remote

import blockstore.BackupStore
import calls.RemoteCall
import requests.StoreRequest

/** Stores the request's bytes under its key; answers the number of bytes stored. */
class StoreCall(private val store: BackupStore, private val request: StoreRequest) : RemoteCall {
    override fun invoke(): Any {
        store.entries[request.key] = request.bytes
        return request.bytes.size
    }
}
