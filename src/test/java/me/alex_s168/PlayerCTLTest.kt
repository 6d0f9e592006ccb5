/*
 * Tests the mod that follows a media player through playerctl and draws its track on the HUD. The
 * companion loads the mod through its fabric.mod.json entrypoint. Tests either start real mpv
 * players on songs generated by sox and wait for PlayerCTL.active to follow them, or set
 * PlayerCTL.active directly. Each frame is a fresh class_332 that the HUD callback draws on; tests
 * read fills[0] as the box, fills[1] as the bar, and texts as title then artist. Tests hold
 * PlayerCTL.activeLock while reading or setting the active player. sox, mpv and mkfifo must be on
 * the PATH.
 */
package me.alex_s168

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback
import net.minecraft.class_310
import net.minecraft.class_332

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PlayerCTLTest {
    companion object {
        // Loads the mod as the host does: the entrypoint that fabric.mod.json names.
        @JvmStatic
        @BeforeAll
        fun load() {
            val modJson = PlayerCTLTest::class.java.getResource("/fabric.mod.json")!!.readText()
            // Takes the first "value" string in the JSON, and only matches that exact spacing; the
            // class must have a static INSTANCE field.
            val entrypoint = Regex("\"value\": \"([^\"]+)\"").find(modJson)!!.groupValues[1]
            (Class.forName(entrypoint).getField("INSTANCE").get(null) as ModInitializer).onInitialize()
        }

        /**
         * Same screen size and tickDelta as the Host stub, so one call advances the HUD by 20
         * ticks.
         */
        fun frame() = class_332(854, 480).also { HudRenderCallback.EVENT.invoker().onHudRender(it, 20f) }

        // Frames drawn for this player; the lock keeps the playerctl threads from replacing it meanwhile.
        fun framesOf(player: PlayerCTL.Player, count: Int) = synchronized(PlayerCTL.activeLock) {
            PlayerCTL.active = player
            // The finally resets active even if drawing throws, so no later test sees the fake
            // player.
            try { List(count) { frame() } } finally { PlayerCTL.active = null }
        }

        fun waitFor(what: String, condition: () -> Boolean) {
            // Polls every 100 ms and fails the test once 20 seconds pass.
            val end = System.currentTimeMillis() + 20_000
            while (!condition()) {
                assertTrue(System.currentTimeMillis() < end, "timed out waiting for $what")
                Thread.sleep(100)
            }
        }

        fun play(dir: File, title: String): Process {
            val song = File(dir, "$title.ogg").path
            ProcessBuilder("sox", "-n", "-r", "44100", "-c", "2", "--comment", "TITLE=$title",
                "--add-comment", "ARTIST=The Testers", song, "synth", "120", "sine", "440").inheritIO().start().waitFor()
            // Plays with no audio output; the caller must destroy the process.
            return ProcessBuilder("mpv", "--no-video", "--cover-art-auto=no", "--ao=null", "--no-terminal", song).start()
        }
    }

    @Test
    fun followsAPlayerAndDrawsItsTrack(@TempDir dir: File) {
        // The first player's cover is a pipe, so its download blocks until the pipe is written.
        val slowCover = File(dir, "cover.png")
        ProcessBuilder("mkfifo", slowCover.path).start().waitFor()
        val nextDir = File(dir, "next").apply { mkdir() }
        ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", File(nextDir, "cover.png"))
        var mpv = play(dir, "Tiny Song")
        try {
            waitFor("the first player") {
                PlayerCTL.active?.run {
                    kv["xesam:title"] == "Tiny Song" && kv["xesam:artist"] == "The Testers" && "mpris:artUrl" in kv && position > 0
                } == true
            }
            synchronized(PlayerCTL.activeLock) {
                val position = PlayerCTL.active!!.position
                val screen = frame()
                assertEquals(listOf("Tiny Song", "The Testers"), screen.texts)
                val (box, bar) = screen.fills
                // Treats bar[0] as the margin on each side of the box; e.g. a 200-pixel bar at
                // position 30 of 120 seconds should fill 50 pixels, within 1 pixel for rounding.
                val barWidth = box[2] - 2 * bar[0]
                assertEquals(barWidth * position / 120, (bar[2] - bar[0]).toDouble(), 1.0)
            }

            mpv.destroy()
            mpv.waitFor()
            waitFor("the player to go") { PlayerCTL.active == null }
            mpv = play(nextDir, "Other Song")
            waitFor("the next player") { PlayerCTL.active?.run { kv["xesam:title"] == "Other Song" && image != null } == true }
            // The first player's cover, arriving late, must not replace the next player's.
            slowCover.writeBytes(ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray())
            // Gives the late cover time to land if it would replace the image.
            Thread.sleep(1000)
            assertEquals(4, PlayerCTL.active?.image?.width)
        } finally {
            mpv.destroy()
        }
    }

    @Test
    fun longTitleScrollsInsideTheBox() {
        val title = "A Title Much Too Long To Fit Inside The Box"
        // MPRIS lengths are in microseconds, so this is a 60-second track.
        val player = PlayerCTL.Player("test", 30.0, null, hashMapOf("xesam:title" to title, "mpris:length" to "60000000"))
        val font = class_310.method_1551().field_1772
        val shown = framesOf(player, 10).map { screen ->
            val (box, bar) = screen.fills
            val text = screen.texts[0]
            // The stub font is 6 pixels per character, so this 43-character title (258 pixels)
            // must be cut to fit.
            assertTrue(font.method_1727(text) <= box[2] - 2 * bar[0], "\"$text\" is wider than the box")
            assertEquals("Unknown Artist", screen.texts[1])
            text
        }
        // Ten frames, 20 ticks apart, must not all show the same slice of the title.
        assertTrue(shown.toSet().size > 1, "the title did not scroll")
    }

    @Test
    fun unknownLengthDrawsAnEmptyBar() {
        // With no metadata, the placeholders show and the bar must stay inside the box's margins.
        val (screen) = framesOf(PlayerCTL.Player("test", 30.0, null, hashMapOf()), 1)
        val (box, bar) = screen.fills
        assertEquals(listOf("Unknown Title", "Unknown Artist"), screen.texts)
        assertTrue(bar[2] in bar[0]..box[2] - bar[0], "the bar ends at ${bar[2]}, outside ${bar[0]}..${box[2] - bar[0]}")
    }

    @Test
    fun lerpAndInvLerp() {
        // (3 - 2) / (6 - 2) = 0.25, and lerp maps 0.25 back to 3.
        assertEquals(0.25f, invLerp(2f, 6f, 3f))
        assertEquals(3f, lerp(2f, 6f, 0.25f))
    }
}
