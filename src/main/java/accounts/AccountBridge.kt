package accounts

import android.accounts.AccountManager
import android.content.Context
import android.content.SharedPreferences
import app.bridge.MultiHandler
import blockstore.BackupStore
import channel.MethodChannel
import host.BinaryMessenger
import host.FlutterPlugin

/** The plugin behind the accounts channel: system accounts and their Block Store backup. */
class AccountBridge : FlutterPlugin {
    lateinit var accountManager: AccountManager
    lateinit var prefs: SharedPreferences
    lateinit var backupStore: BackupStore

    override fun onAttachedToEngine(context: Context, messenger: BinaryMessenger) {
        accountManager = AccountManager.get(context)
        prefs = context.getSharedPreferences("accounts", Context.MODE_PRIVATE)
        backupStore = BackupStore()
        MethodChannel(messenger, CHANNEL).setMethodCallHandler(MultiHandler(18, this))
    }

    companion object {
        const val CHANNEL = "in.syncgaze.app_mail/accounts"

        /** Set when the system asked the authenticator to add an account. */
        @Volatile
        var addAccountRequested = false
    }
}
