/*
 * Lists the colours a status light can take, with OFF as its own value.
 */
package pl.talralio.queue.service.hardware

enum class StatusLightColor { RED, GREEN, BLUE, YELLOW, MAGENTA, CYAN, WHITE, OFF }
