/*
 * Stand-in for the enums of the Sunmi PrinterX SDK (a device's SDK): the values SunmiPrinterAdapter uses.
 */
package com.sunmi.printerx.enums

enum class Align { LEFT, CENTER, RIGHT }
enum class ErrorLevel { L, M, Q, H }
enum class DividingLine { SOLID, EMPTY }
