// Stand-in for the code protector's loader. The manager's functions have Kotlin bodies, so there
// is nothing to bind: this does nothing and decodes nothing.
package npdcc0

object DtcLoader {
    @JvmStatic fun registerNativesForClass(index: Int, clazz: Class<*>) {}
}
