// Stand-in for Gson's reflection helper; hands on to Gson's own.
package reflection

import com.google.gson.internal.reflect.ReflectionHelper
import java.lang.reflect.Constructor

object ReflectionUtils {
    fun describeConstructor(constructor: Constructor<*>): String = ReflectionHelper.constructorToString(constructor)
}
