/*
 * Starts MainActivity under Robolectric and plays the Dart side through the stub messenger,
 * reading each answer as Answer text. The tests cover the one-time initial link and the device
 * name. They also cover the add-account request raised by the system, and syncing system accounts
 * with the Dart side's list. The last two cover the Block Store backup, with and without its
 * features.
 */
package `in`.syncgaze.app_mail

import accounts.AccountBridge
import accounts.AuthenticatorService
import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.IAccountAuthenticator
import android.accounts.IAccountAuthenticatorResponse
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import blockstore.BackupStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = MainActivity.CHANNEL
    private val accounts = AccountBridge.CHANNEL

    private fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun MainActivity.call(channel: String, method: String, argument: Any? = null): String? {
        val answer = Answer()
        flutterEngine.messenger.send(channel, method, argument, answer)
        // Idling the main looper lets answers posted to it arrive before the text is read.
        shadowOf(Looper.getMainLooper()).idle()
        return answer.text
    }

    @Test
    fun startRegistersBothChannelsAndTheLinkIsTakenOnce() {
        val activity = start(Intent(Intent.ACTION_VIEW, Uri.parse("mail://inbox/7")))
        assertEquals("in.syncgaze.app_mail", activity.packageName)
        assertEquals("mail://inbox/7", activity.call(app, "takeInitialLink"))
        // A taken link is cleared, so the second call answers null, shown as "null".
        assertEquals("null", activity.call(app, "takeInitialLink"))
        assertEquals("not implemented", activity.call(app, "openInbox"))
        assertEquals("not implemented", activity.call(accounts, "openInbox"))
    }

    @Test
    fun deviceNameIsTheUserSetNameElseManufacturerAndModel() {
        val activity = start()
        Settings.Global.putString(activity.contentResolver, "device_name", "Work phone")
        assertEquals("Work phone", activity.call(app, "deviceName"))
        // A name that is only a space counts as unset. The name then falls back to manufacturer
        // and model, with the manufacturer capitalized: acme and X1 give Acme X1.
        Settings.Global.putString(activity.contentResolver, "device_name", " ")
        ShadowBuild.setManufacturer("acme")
        ShadowBuild.setModel("X1")
        assertEquals("Acme X1", activity.call(app, "deviceName"))
        // Here the model already begins with the manufacturer, and the answer is the model alone,
        // not Acme Acme X1.
        ShadowBuild.setModel("Acme X1")
        assertEquals("Acme X1", activity.call(app, "deviceName"))
    }

    @Test
    fun addAccountRequestFromTheSystemIsReportedOnce() {
        val activity = start()
        assertEquals("false", activity.call(accounts, "takeAddAccountRequest"))
        // AbstractAccountAuthenticator refuses binder calls from callers lacking ACCOUNT_MANAGER,
        // so the permission is granted before addAccount.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCOUNT_MANAGER)
        val binder = Robolectric.setupService(AuthenticatorService::class.java).onBind(Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT))
        val results = ArrayList<Bundle>()
        val response = object : IAccountAuthenticatorResponse.Stub() {
            override fun onResult(value: Bundle) { results.add(value) }
            override fun onRequestContinued() {}
            override fun onError(errorCode: Int, errorMessage: String?) {}
        }
        IAccountAuthenticator.Stub.asInterface(binder).addAccount(response, "in.syncgaze.account", null, null, Bundle())
        val intent = results.single().getParcelable(AccountManager.KEY_INTENT, Intent::class.java)
        assertEquals(MainActivity::class.java.name, intent!!.component!!.className)
        // The flag raised by addAccount is reported once and then cleared, so the next call
        // answers false.
        assertEquals("true", activity.call(accounts, "takeAddAccountRequest"))
        assertEquals("false", activity.call(accounts, "takeAddAccountRequest"))
    }

    @Test
    fun syncMatchesSystemAccountsAsTheCommentsExampleSays() {
        val activity = start()
        val manager = AccountManager.get(activity)
        val prefs = activity.getSharedPreferences("accounts", 0)
        prefs.edit().putStringSet("known_ids", setOf("a", "b")).commit()
        for (id in listOf("a", "z")) {
            val account = Account("$id@mail.test", "in.syncgaze.account")
            manager.addAccountExplicitly(account, null, null)
            manager.setUserData(account, "user_id", id)
        }
        val incoming = listOf(mapOf("id" to "a", "email" to "a@mail.test"), mapOf("id" to "b", "email" to "b@mail.test"), mapOf("id" to "c"))
        // Traced: a is on both sides and kept. b was known, but its system account is gone, so it
        // is returned and not recreated. c is new, so it is added with its id as name, since it
        // has no email. z is missing from the list, so it is removed. The known ids become a and
        // c.
        assertEquals("[b]", activity.call(accounts, "syncSystemAccounts", incoming))
        val system = manager.getAccountsByType("in.syncgaze.account")
        assertEquals(listOf("a@mail.test", "c"), system.map { it.name }.sorted())
        assertEquals("c", manager.getUserData(system.first { it.name == "c" }, "user_id"))
        assertEquals(setOf("a", "c"), prefs.getStringSet("known_ids", null))
    }

    @Test
    fun backupIsWrittenReadAndCleared() {
        val activity = start()
        // writeBackup answers the number of bytes stored: 5 for hello.
        assertEquals("5", activity.call(accounts, "writeBackup", "hello".toByteArray()))
        assertEquals("bytes:hello", activity.call(accounts, "readBackup"))
        assertEquals("true", activity.call(accounts, "clearBackup"))
        assertEquals("null", activity.call(accounts, "readBackup"))
        assertEquals("false", activity.call(accounts, "clearBackup"))
        // Without bytes the call answers an error; only its first word is checked.
        assertEquals("error", activity.call(accounts, "writeBackup")!!.substringBefore(" "))
    }

    @Test
    fun backupCallsAnswerErrorsWhenTheStoreLacksTheirFeature() {
        val activity = start()
        val bridge = AccountBridge()
        // BinaryMessenger keeps one handler per channel name, so adding a second bridge replaces
        // the accounts handler and the calls below reach this bridge.
        activity.flutterEngine.addPlugin(bridge)
        // A store with no features makes each Block Store task fail. ErrorReplier then answers
        // write_failed, read_failed or clear_failed with the task's message.
        bridge.backupStore = BackupStore(emptySet())
        assertEquals("error write_failed: Missing feature: store_bytes", activity.call(accounts, "writeBackup", byteArrayOf(1)))
        assertEquals("error read_failed: Missing feature: retrieve_bytes", activity.call(accounts, "readBackup"))
        assertEquals("error clear_failed: Missing feature: delete_bytes", activity.call(accounts, "clearBackup"))
    }
}
