/*
 * Shows the media playing through the playerctl command line tool in a HUD box with the title, the
 * artist and a progress bar. One background thread follows playerctl's metadata output. It adopts
 * the first player seen as active, merges that player's later key-value lines into its map, and
 * starts a separate download thread whenever a cover art URL arrives. A second thread polls the
 * active player's position once a second and clears the player when a poll fails. The HUD callback
 * takes a snapshot of the active player under activeLock and draws only from that snapshot.
 */
package me.alex_s168

import java.awt.image.BufferedImage
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL

import javax.imageio.ImageIO

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback
import net.minecraft.class_310
import net.minecraft.class_332

import org.slf4j.LoggerFactory

object PlayerCTL: ModInitializer {
    private val logger = LoggerFactory.getLogger("playerctl")

    // this backs the HUD
    data class Player(
        val name: String,
        var position: Double, // seconds
        var image: BufferedImage?,
        // metadata from playerctl, e.g. mpris:length in microseconds
        var kv: HashMap<String, String>
    )

    // the player whose metadata is shown in the HUD
    var active: Player? = null
    /**
     * Monitor that the threads and the HUD callback synchronize on around reads and writes of
     * active and its fields.
     */
    val activeLock = Any()

    /**
     * Download thread for the current cover art; it is interrupted and dropped when a new player
     * is adopted or a newer art URL arrives.
     */
    private var imageDownloadThread: Thread? = null

    override fun onInitialize() {
        Thread {
            runCatching {
                // -F keeps following metadata changes and -a covers all players, so this process
                // is expected to run indefinitely.
                val proc = ProcessBuilder("playerctl", "-F", "-a", "metadata").start()
                val reader = BufferedReader(InputStreamReader(proc.inputStream))
                while (proc.isAlive) {
                    val line = reader.readLine()
                    // A null line means the output stream ended; the loop then waits in two-second
                    // steps until proc.isAlive turns false.
                    if (line == null) {
                        Thread.sleep(2000)
                        continue
                    }

                    // Each line of playerctl output is "player key value", separated by runs of
                    // spaces; the value may contain spaces, so it is split into at most three parts.
                    // A line with fewer than three parts, such as the empty line printed when the
                    // last player quits, is passed over.
                    val (p, k, v) = line.split(Regex(" +"), limit = 3).map { it.trim() }
                        .takeIf { it.size == 3 } ?: continue
                    // Set only when the line belongs to the active player, so art downloads start
                    // only for that player.
                    var ok = false
                    synchronized(activeLock) {
                        val activeVal = active
                        // With no active player, the line's player becomes active holding just
                        // this one key; its earlier metadata is not replayed.
                        if (activeVal == null) {
                            ok = true
                            active = Player(p, 0.0, null, hashMapOf(k to v))
                            try {
                                imageDownloadThread?.interrupt()
                                imageDownloadThread = null
                            } catch (e: Exception) {
                            }
                        } else {
                            // Lines from other players are ignored while one player is active.
                            if (p != activeVal.name) {
                                return@synchronized
                            }

                            ok = true
                            // The map is replaced by a copy before the write, so a snapshot taken
                            // by the HUD callback keeps a map that this thread no longer changes.
                            activeVal.kv = HashMap(activeVal.kv)
                            activeVal.kv[k] = v
                        }
                    }
                    if (ok) { when (k) {
                        "mpris:artUrl" -> {
                            runCatching {
                                imageDownloadThread?.interrupt()
                                imageDownloadThread = null
                            }

                            // The downloaded image is stored on whichever player is active when
                            // the download finishes.
                            imageDownloadThread = Thread {
                                runCatching {
                                    val url = URL(v)
                                    val img = ImageIO.read(url)
                                    synchronized(activeLock) {
                                        // The player may have been cleared, or this download
                                        // replaced by a newer one, while the image was downloading.
                                        if (active == null || Thread.currentThread().isInterrupted) return@runCatching
                                        active!!.image = img
                                    }
                                }
                            }.also { it.start() }
                        }
                        else -> {}
                    } }
                }
                // The metadata thread ends after this, so no new player is adopted afterwards.
                active = null
                logger.error("playerctl exited??")
            }.exceptionOrNull()?.let {
                // An exception from starting or reading playerctl ends this thread as well.
                logger.error("playerctl status thread failed: $it")
            }
        }.start()

        Thread {
            while (true) {
                // Waits its second also while no player is active.
                val name = synchronized(activeLock) { active?.name } ?: run { Thread.sleep(1000); continue }
                runCatching {
                    // The output is parsed as seconds, for example "42.5".
                    val proc = ProcessBuilder("playerctl", "position", "-p", name).start()
                    val output = proc.inputStream.readAllBytes().decodeToString()
                    synchronized(activeLock) {
                        active?.position = output.trim().toDouble()
                    }
                }.onFailure {
                    // A failed start or parse clears active, so the next metadata line can adopt a
                    // player.
                    synchronized(activeLock) {
                        active = null
                    }
                }
                Thread.sleep(1000)
            }
        }.start()

        // Accumulated across frames; scrolling derives its scroll offset from this value.
        var elapsed = 0f
        HudRenderCallback.EVENT.register { ctx, tickDelta ->
            val player = synchronized(activeLock) { active?.copy() } ?: return@register
            val client = class_310.method_1551()

            elapsed += tickDelta

            // Padding is 1.2% of method_51443, for example 500 gives 6.
            val padY = (0.012 * ctx.method_51443()).toInt()
            val padX = padY
            val beginX = 0
            val beginY = 0
            val width = floor(0.3 * ctx.method_51421()).toInt()
            val barHeight = (0.01 * ctx.method_51443()).toInt()
            // Two text rows, each followed by padding, between top padding and the bar; for
            // example padY 6, line height 9 and bar 5 give 6+30+5+6 = 47.
            val height = padY + (client.field_1772.field_2000 + padY) * 2 + barHeight + padY
            // The colour has alpha 0xA0, so the background is partly transparent.
            ctx.method_25294(beginX, beginY, beginX + width, beginY + height, 0xA0000000u.toInt())

            val songName = player.kv["xesam:title"] ?: "Unknown Title"
            scrolling(client, ctx, elapsed, songName, beginX + padX, beginY + padY, width - padX - padX)

            val artist = player.kv["xesam:artist"] ?: "Unknown Artist"
            scrolling(client, ctx, elapsed, artist, beginX + padX, beginY + padY + (client.field_1772.field_2000 + padY), width - padX - padX)

            val barBeginY = beginY + padY + (client.field_1772.field_2000 + padY) * 2
            val barBeginX = beginX + padX
            val barWidth = width - padX - padX

            // mpris:length is in microseconds, e.g. 180000000 gives 180 seconds. Missing gives 0,
            // which shows an empty bar.
            val songLen = (player.kv["mpris:length"]?.toDouble() ?: 0.0) / 1_000_000
            // For example, a position of 90 with a length of 180 gives barT 0.5, which fills half
            // of barWidth.
            var barT = player.position
            // The position is clamped so the bar never extends past its full width.
            if (barT > songLen) barT = songLen
            barT = if (songLen > 0) barT / songLen else 0.0

            ctx.method_25294(
                barBeginX,
                barBeginY,
                (barBeginX + barWidth.toFloat() * barT.toFloat()).toInt(),
                barBeginY + barHeight, 0xFFFFFFFFu.toInt()
            )
        }
    }

    // draws txt clipped to width, scrolling it over time when it doesn't fit
    private fun scrolling(client: class_310, ctx: class_332, elapsed: Float, txt: String, x: Int, y: Int, width: Int) {
        // The early return also prevents the division by txt.length below.
        if (txt.isEmpty()) return
        val strw = client.field_1772.method_1727(txt)
        // The average character width gives a first estimate of how many characters fit.
        val charw = strw.toDouble() / txt.length

        val nw = min(strw, width)
        // For example, width 100 and charw 6.4 (floored to 6) give 16; the loop then shrinks the
        // count until the measured prefix fits.
        var canFitChars = floor(nw / floor(charw)).toInt()
        while (client.field_1772.method_1727(txt.take(canFitChars)) > width) {
            canFitChars--
        }

        if (txt.length <= canFitChars) {
            ctx.method_25303(client.field_1772, txt, x, y, 0xFFFFFF)
        } else {
            // The start index advances one character per 15 units of elapsed and wraps at the text
            // length.
            val idx = ((elapsed / 15f) % txt.length).toInt()
            var txt0 = txt.substring(idx).take(canFitChars)
            // Two spaces and the start of the text fill the remaining slots, so the text wraps
            // around; for "abcdef" with 4 slots and idx 4, the result is "ef  ".
            txt0 += "  " + txt.take(max(0, canFitChars - txt0.length - 2))
            // The estimate can overshoot because glyph widths differ, so characters are trimmed
            // until the measured width fits.
            while (client.field_1772.method_1727(txt0) > width) {
                txt0 = txt0.dropLast(1)
            }
            ctx.method_25303(client.field_1772, txt0, x, y, 0xFFFFFF)
        }
    }
}
