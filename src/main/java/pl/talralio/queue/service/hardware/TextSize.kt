/*
 * Six text sizes a text section can request, from S to XXXL.
 */
package pl.talralio.queue.service.hardware

enum class TextSize { S, M, L, XL, XXL, XXXL }
