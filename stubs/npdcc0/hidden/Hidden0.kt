// Stand-in for the code protector's class initialiser hook: does nothing and decodes nothing.
package npdcc0.hidden

object Hidden0 {
    @JvmStatic fun special_clinit_1_30(clazz: Class<*>) {}
}
