package `in`.syncgaze.app_mail

import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Starts the app under Robolectric, then plays the Dart side:
 * mvn -q test -Dtest=AppLauncher [-Dlink=URI] -Dcalls=FILE
 * Each line of FILE is a channel, a method and an optional JSON argument; a string that starts
 * with "bytes:" goes as the UTF-8 bytes of the rest. Each answer is printed on a line.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        System.getProperty("link")?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        println("started ${activity.javaClass.name}")
        val calls = System.getProperty("calls")?.let { File(it).readLines() } ?: emptyList()
        for (line in calls.filter { it.isNotBlank() }) {
            val parts = line.trim().split(Regex("\\s+"), 3)
            val answer = Answer()
            val argument = parts.getOrNull(2)?.let { toArgument(JSONTokener(it).nextValue()) }
            activity.flutterEngine.messenger.send(parts[0], parts[1], argument, answer)
            shadowOf(Looper.getMainLooper()).idle()
            println("${parts[0]} ${parts[1]} -> ${answer.text}")
        }
    }

    private fun toArgument(json: Any?): Any? = when (json) {
        is JSONObject -> json.keys().asSequence().associateWith { toArgument(json.get(it)) }
        is JSONArray -> List(json.length()) { toArgument(json.get(it)) }
        is String -> if (json.startsWith("bytes:")) json.removePrefix("bytes:").toByteArray() else json
        JSONObject.NULL -> null
        else -> json
    }
}
