package `in`.syncgaze.app_mail

import accounts.AccountBridge
import android.content.Intent
import android.os.Bundle
import app.bridge.MultiHandler
import channel.MethodChannel
import host.FlutterActivity
import host.FlutterEngine

class MainActivity : FlutterActivity() {
    /** The link of the VIEW intent the app was started with, until the Dart side takes it. */
    var initialLink: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        initialLink = intent?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString
        super.onCreate(savedInstanceState)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        flutterEngine.addPlugin(AccountBridge())
        MethodChannel(flutterEngine.messenger, CHANNEL).setMethodCallHandler(MultiHandler(16, this))
    }

    companion object {
        const val CHANNEL = "in.syncgaze.app_mail/app"
    }
}
