/*
 * Helpers for linear interpolation: lerp maps a fraction t onto a range, and invLerp maps a value
 * back to its fraction of that range.
 */
package me.alex_s168

fun invLerp(from: Float, to: Float, value: Float) =
    (value - from) / (to - from)

fun lerp(from: Float, to: Float, t: Float) =
    from + (to - from) * t
