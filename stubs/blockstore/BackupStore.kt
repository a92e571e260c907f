// Stand-in for the Google Play services Block Store client: entries kept in memory.
package blockstore

import calls.ApiCall
import features.Feature
import tasks.PendingTask

object BackupFeatures {
    val storeFeature = Feature("store_bytes", 1)
    val backupFeature = Feature("cloud_backup", 1)
    val readFeature = Feature("retrieve_bytes", 1)
    val clearFeature = Feature("delete_bytes", 1)
    val all = setOf(storeFeature, backupFeature, readFeature, clearFeature)
}

class BackupStore(private val features: Set<Feature> = BackupFeatures.all) {
    val entries = HashMap<String, ByteArray>()

    /** Runs [call] against the entries; the task fails when the store lacks a feature the call needs. */
    fun execute(methodType: Int, call: ApiCall): PendingTask {
        val task = PendingTask()
        try {
            call.features.firstOrNull { it !in features }?.let {
                throw UnsupportedOperationException("Missing feature: ${it.name}")
            }
            task.trySetResult(call.executor.invoke())
        } catch (e: Exception) {
            task.trySetException(e)
        }
        return task
    }
}
