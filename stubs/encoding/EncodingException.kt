// Stand-in for the encoders' failure.
package encoding

class EncodingException(message: String) : RuntimeException(message)
