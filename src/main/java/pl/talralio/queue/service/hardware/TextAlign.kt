/*
 * Horizontal placement a section can request for text, QR codes and images.
 */
package pl.talralio.queue.service.hardware

enum class TextAlign { LEFT, CENTER, RIGHT }
