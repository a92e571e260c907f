// Stand-ins for the Block Store requests.
package requests

class DeleteRequest(val keys: List<String>, val deleteAll: Boolean)

class RetrieveRequest(val keys: List<String>, val retrieveAll: Boolean)

class StoreRequest(val bytes: ByteArray, val shouldBackupToCloud: Boolean, val key: String)
