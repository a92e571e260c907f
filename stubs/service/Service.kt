// Stand-ins for the messaging library's wakeful-intent helper and service request.
package service

import android.content.Intent
import android.os.PowerManager
import tasks.PendingTask

object IntentUtils {
    /** Wake locks held for wakeful intents, by the intent's "wakelock_id" extra. */
    val heldLocks = HashMap<Int, PowerManager.WakeLock>()

    fun finishIntent(intent: Intent) {
        heldLocks.remove(intent.getIntExtra("wakelock_id", -1))?.release()
    }
}

class ServiceRequest {
    val completion = PendingTask()
}
