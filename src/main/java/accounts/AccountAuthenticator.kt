/*
 * Lets the system add an account of this app's type by opening MainActivity. addAccount raises
 * AccountBridge.addAccountRequested for the accounts channel to report, then returns the launch
 * intent. Every other authenticator operation returns null. AuthenticatorService gives the system
 * a binder to a new authenticator on each bind.
 */
package accounts

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import `in`.syncgaze.app_mail.MainActivity

/** The authenticator of account type in.syncgaze.account; adding an account opens the app. */
class AccountAuthenticator(private val context: Context) : AbstractAccountAuthenticator(context) {
    override fun addAccount(
        response: AccountAuthenticatorResponse?, accountType: String?, authTokenType: String?,
        requiredFeatures: Array<out String>?, options: Bundle?
    ): Bundle {
        // Raised before the intent is returned, so the flag is already set when the Dart side of
        // the opened MainActivity asks for it.
        AccountBridge.addAccountRequested = true
        // The context here belongs to the service, not an activity, so starting MainActivity from
        // it needs FLAG_ACTIVITY_NEW_TASK.
        val intent = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A result holding KEY_INTENT tells AccountManager to launch that activity for the user.
        return Bundle().apply { putParcelable(AccountManager.KEY_INTENT, intent) }
    }

    override fun editProperties(response: AccountAuthenticatorResponse?, accountType: String?): Bundle? = null

    override fun confirmCredentials(response: AccountAuthenticatorResponse?, account: Account?, options: Bundle?): Bundle? = null

    override fun getAuthToken(response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?, options: Bundle?): Bundle? = null

    override fun getAuthTokenLabel(authTokenType: String?): String? = null

    override fun updateCredentials(response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?, options: Bundle?): Bundle? = null

    override fun hasFeatures(response: AccountAuthenticatorResponse?, account: Account?, features: Array<out String>?): Bundle? = null
}

/** Hands the system the authenticator's binder. */
class AuthenticatorService : Service() {
    override fun onBind(intent: Intent?) = AccountAuthenticator(this).iBinder
}
