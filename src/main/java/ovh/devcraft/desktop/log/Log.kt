/*
 * Logs debug and warning messages alike by printing them to standard output.
 */
package ovh.devcraft.desktop.log

object Log {
    fun d(message: String) = println(message)

    fun w(message: String) = println(message)
}
