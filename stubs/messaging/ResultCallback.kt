// Stand-in for the message channel's reply.
package messaging

fun interface ResultCallback {
    fun reply(reply: Any?)
}
