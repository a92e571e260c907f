/*
 * Checks MultiHandler, which does different work depending on the kind number and target it is
 * built with. That work covers registering bridge instances, turning new-instance replies into
 * ApiError failures, building objects, matching views, and cancelling or releasing pending work.
 * Each test builds handlers directly and reads back the target's state or the collected replies.
 */
package app.bridge

import android.content.Intent
import android.os.PowerManager
import android.webkit.WebStorage
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import registry.ComponentLookup
import service.IntentUtils
import service.ServiceRequest
import tasks.PendingTask
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class MultiHandlerTest {
    class Built
    class Failing { init { throw IllegalStateException("no") } }
    class WithoutDefault(val size: Int)

    @Test
    fun instancesAreRegisteredUnderFreeIdentifiers() {
        val registrar = ApiRegistrar()
        val replies = ArrayList<Any?>()
        MultiHandler(5, WebStorageApi(registrar)).invokeWithResult(listOf(1L), replies::add)
        assertTrue(registrar.instanceManager.instances[1L] is WebStorage)
        val api = ApiHolder(registrar)
        /**
         * Identifier 1 is already taken by the WebStorage, so the require in
         * InstanceManager.addInstance fails. The reply is then a list led by the exception's
         * simple class name.
         */
        MultiHandler(8, api).invokeWithResult(listOf(1L), replies::add)
        MultiHandler(8, api).invokeWithResult(listOf(2L), replies::add)
        assertSame(api, (registrar.instanceManager.instances[2L] as ApiInstance).api)
        /**
         * A successful registration replies with a list holding one null.
         */
        assertEquals(listOf(null), replies[0])
        assertEquals("IllegalArgumentException", (replies[1] as List<*>)[0])
        assertEquals(listOf(null), replies[2])
    }

    @Test
    fun newInstanceRepliesBecomeFailures() {
        val results = ArrayList<Result<Unit>>()
        val holder = CallbackHolder { results.add(it) }
        // Kind 0 turns a three-element reply into an ApiError with that code, message and details.
        // A one-element reply becomes a channel-error whose message names the pigeon_newInstance
        // channel.
        MultiHandler(0, holder).handleReply(listOf("code", "message", "details"))
        MultiHandler(0, holder).handleReply(listOf(null))
        // Kind 6 hands a null reply to no callback, as the final size check of 2 shows.
        MultiHandler(6, holder).handleReply(null)
        val errors = results.map { it.exceptionOrNull() as ApiError }
        assertEquals(listOf("code", "message", "details"), errors[0].let { listOf(it.code, it.message, it.details) })
        assertEquals("channel-error", errors[1].code)
        assertTrue(errors[1].message!!.contains("'dev.flutter.pigeon.webview_flutter_android.WebView.pigeon_newInstance'"))
        assertEquals(2, errors.size)
    }

    @Test
    fun objectsAreBuiltWithOrWithoutAConstructor() {
        assertTrue(MultiHandler(15, Built::class.java.getDeclaredConstructor()).construct() is Built)
        val failure = assertThrows(RuntimeException::class.java) {
            MultiHandler(15, Failing::class.java.getDeclaredConstructor()).construct()
        }
        // The cause of the RuntimeException carries the initializer's own message.
        assertEquals("no", failure.cause!!.message)
        // Kind 14 still yields an instance of a class without a no-argument constructor, with its
        // Int field at 0.
        assertEquals(0, (MultiHandler(14, WithoutDefault::class.java).construct() as WithoutDefault).size)
    }

    @Test
    fun viewsMatchListedClassesAndTheirSubclasses() {
        val button = Button(RuntimeEnvironment.getApplication())
        // Button extends TextView, so a listed superclass counts as a match; an empty list never
        // matches.
        assertTrue(MultiHandler(10, arrayOf(ImageView::class.java, TextView::class.java)).matchesAnyClass(button))
        assertFalse(MultiHandler(10, arrayOf(ImageView::class.java)).matchesAnyClass(button))
        assertFalse(MultiHandler(10, emptyArray<Class<*>>()).matchesAnyClass(button))
        assertSame(button, MultiHandler(11, button).getPayload(object : ComponentLookup {}))
    }

    @Test
    fun workIsFinishedByKind() {
        val power = RuntimeEnvironment.getApplication().getSystemService(PowerManager::class.java)!!
        val lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "test").apply { acquire() }
        // Kind 12 finds the lock under the intent's wakelock_id extra in IntentUtils.heldLocks and
        // releases it.
        IntentUtils.heldLocks[7] = lock
        MultiHandler(12, Intent().putExtra("wakelock_id", 7)).cancelOrRelease(PendingTask())
        assertFalse(lock.isHeld)

        val request = ServiceRequest()
        MultiHandler(13, request).cancelOrRelease(PendingTask())
        var completedWith: Any? = "nothing"
        // Runnable::run calls the listener at once. The sentinel "nothing" turning into null shows
        // that kind 13 completed the request with null.
        request.completion.addOnSuccessListener(Runnable::run) { completedWith = it }
        assertNull(completedWith)

        val running = CountDownLatch(1)
        val executor = Executors.newSingleThreadScheduledExecutor()
        val finished = AtomicBoolean()
        val future = executor.schedule({ running.countDown(); Thread.sleep(200); finished.set(true) }, 0, TimeUnit.MILLISECONDS)
        // The latch makes sure the task is already running when it is cancelled.
        running.await()
        MultiHandler(3, future).cancelOrRelease(PendingTask())
        executor.shutdown()
        executor.awaitTermination(5, TimeUnit.SECONDS)
        // Cancelled yet finished: the cancel did not interrupt the task, since an interrupt would
        // have thrown out of Thread.sleep before finished.set.
        assertTrue(future.isCancelled && finished.get())
    }
}
