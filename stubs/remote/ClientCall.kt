// Stand-in for the Block Store calls that delete (22) and retrieve (23) entries.
package remote

import blockstore.BackupStore
import calls.RemoteCall
import requests.DeleteRequest
import requests.RetrieveRequest

class ClientCall(private val store: BackupStore, private val request: Any, private val kind: Int) : RemoteCall {
    /** 22 answers whether any key was there; 23 answers the stored entries of the keys. */
    override fun invoke(): Any = when (kind) {
        22 -> (request as DeleteRequest).keys.count { store.entries.remove(it) != null } > 0
        else -> store.entries.filterKeys { it in (request as RetrieveRequest).keys }
    }
}
