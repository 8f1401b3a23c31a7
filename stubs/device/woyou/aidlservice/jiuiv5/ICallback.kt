/*
 * Stand-in for the Sunmi IWoyou print callback (a device's SDK): the four calls the printer
 * service makes back.
 */
package woyou.aidlservice.jiuiv5

interface ICallback {
    fun onRunResult(isSuccess: Boolean)
    fun onReturnString(result: String?)
    fun onRaiseException(code: Int, msg: String?)
    fun onPrintResult(code: Int, msg: String?)

    abstract class Stub : ICallback
}
