/*
 * Runs MainActivity under Robolectric against a local HTTP server on the loopback address, port
 * 8080, and checks the texts in its Compose semantics tree. A test calls serve to choose the
 * answer, then start or loaded to create an activity and wait. Activities started in the same test
 * share the saved schedule file, which is how the saved-copy cases are built. Frames are paused
 * and the main looper is advanced in 50 ms steps. finish tears down every started activity. Clicks
 * and typing invoke semantics actions on nodes found under the window's ViewRootForTest.
 */
package dev.jalrivex.highlandsranch

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1200dp")
class MainActivityTest {
    /**
     * Builds one movie's JSON with every key parseSchedule requires. The title doubles as the id,
     * and times become the showtimes string array.
     */
    private fun movie(title: String, band: String, score: Int, cast: String, foreign: Boolean, vararg times: String) =
        """{"id":"$title","title":"$title","band":"$band","score":$score,"rating":"PG","runtimeMinutes":90,"genre":"Drama",
           "cast":"$cast","summary":"","poster":"","foreign":$foreign,"showtimes":[${times.joinToString(",") { "\"$it\"" }}]}"""

    /**
     * Day one has scores 95, 80 and 30, with one foreign movie. Day two repeats only Alpha Heist,
     * so the tabs count 3 and 1 showings.
     */
    private val schedule = """{"title":"Cinema","address":"Main St","updated":"now","days":[
        {"date":"2020-01-06","movies":[${movie("Alpha Heist", "fresh", 80, "Ann Lee", false, "18:00", "21:00")},
            ${movie("Zulu Dawn", "elite", 95, "Bo Smith", false, "19:00")}, ${movie("Le Voyage", "rotten", 30, "Cy Roux", true, "20:00")}]},
        {"date":"2020-01-07","movies":[${movie("Alpha Heist", "fresh", 80, "Ann Lee", false, "17:00")}]}]}"""
    /**
     * rows keeps only texts equal to these titles, so it reads the listed movies in order and
     * skips times and header texts.
     */
    private val titles = setOf("Alpha Heist", "Zulu Dawn", "Le Voyage")
    private val updating = "  Updating showtimes…"
    private var server: HttpServer? = null
    /**
     * JUnit makes a new instance per test, so each test gets a fresh latch. Once it is counted
     * down, any later held answer is sent at once.
     */
    private val hold = CountDownLatch(1)
    private lateinit var activity: MainActivity

    /** Serves one answer at the schedule_url setting's address; a held one waits for hold. */
    private fun serve(status: Int, body: String, held: Boolean = false) {
        // Stopping the previous server frees port 8080 before the new one binds; a delay of 0
        // stops it immediately.
        server?.stop(0)
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0).apply {
            createContext("/schedule.json") { exchange ->
                if (held) hold.await()
                val bytes = body.toByteArray()
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }

    /** Frames wait for the clock, so the spinner's endless animation can't keep the looper busy. */
    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    /**
     * Advances the main looper's clock by 50 ms and runs the tasks that fall due, including paused
     * frames.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** Compose's dispatchers outlive a test: let every activity's pending frames run before the looper is reset. */
    @After
    fun finish() {
        // Releasing any held answer first lets a blocked handler finish before the server stops.
        hold.countDown()
        server?.stop(0)
        // Taking each activity through pause, stop and destroy cancels its lifecycleScope work.
        // The two-second idle then runs what Compose still has queued.
        started.forEach { it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    private val started = mutableListOf<ActivityController<MainActivity>>()
    private fun start(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }.get().also { activity = it }

    private fun idleUntil(done: () -> Boolean) {
        // Up to 500 rounds, each a 50 ms looper step plus 10 ms of real sleep so the IO threads
        // can progress. On timeout the failure lists the shown texts.
        repeat(500) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("still waiting; shown: ${texts()}")
    }

    /**
     * Waits until the updating status line is gone. The tests rely on this after both successful
     * and failed fetches.
     */
    private fun loaded() = start().also { idleUntil { updating !in texts() } }

    private fun nodes(): List<SemanticsNode> {
        // Depth-first search from the decor view for Compose's root view. all then flattens the
        // semantics tree in pre-order, the order the row assertions rely on.
        fun root(view: View): ViewRootForTest? = view as? ViewRootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
        return all(root(activity.window.decorView)!!.semanticsOwner.rootSemanticsNode)
    }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    private fun texts() = nodes().flatMap { it.texts() }
    private fun rows() = texts().filter { it in titles }
    /**
     * Matches a node's text or its first content description; the first match in tree order wins.
     */
    private fun node(text: String) = nodes().first { text in it.texts() || description(it) == text }
    private fun description(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.ContentDescription)?.firstOrNull()

    private fun click(text: String) {
        // Calls the OnClick action directly, so no touch is dispatched. The idle then lets the
        // state change recompose.
        node(text).config[SemanticsActions.OnClick].action!!()
        idle()
    }

    private fun type(text: String) {
        // SetText replaces the whole query, so each call starts from an empty field.
        node("Search movies").config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        idle()
    }

    @Test
    fun statusLineShowsUpdatingUntilTheScheduleArrives() {
        // The held answer keeps load waiting, so the first frames show the updating line and no
        // Filters button.
        serve(200, schedule, held = true)
        start()
        idle()
        assertTrue(updating in texts())
        assertFalse("Filters" in texts())
        hold.countDown()
        idleUntil { updating !in texts() }
        assertFalse("Saved showtimes" in texts())
        // Without a sort choice the rows follow score, highest first.
        assertEquals(listOf("Zulu Dawn", "Alpha Heist", "Le Voyage"), rows())
    }

    @Test
    fun savedCopyShowsSyncingWhileFetchingAndSavedShowtimesWhenUnreachable() {
        serve(200, schedule)
        // This activity saves the schedule file. The next one starts from that copy while its own
        // request is held.
        loaded()
        serve(200, schedule, held = true)
        start()
        idleUntil { "syncing…" in texts() }
        assertTrue(updating in texts())
        assertFalse("3 showings" in texts())
        hold.countDown()
        idleUntil { updating !in texts() }
        // With the server stopped, the connection fails with an IOException. The copy then shows
        // with the saved status and no error text.
        server!!.stop(0)
        loaded()
        assertTrue("Saved showtimes" in texts())
        assertEquals(3, rows().size)
    }

    @Test
    fun dayTabsCountTheirMoviesAndATapSelectsTheDay() {
        serve(200, schedule)
        loaded()
        assertTrue("3 showings" in texts() && "1 showings" in texts())
        assertTrue("18:00   21:00" in texts())
        // Tabs are labelled by month and day; 01-07 selects the second day, whose only time is
        // 17:00.
        click("01-07")
        assertEquals(listOf("Alpha Heist"), rows())
        assertTrue("17:00" in texts())
    }

    @Test
    fun filtersButtonShowsAndHidesTheControls() {
        serve(200, schedule)
        loaded()
        assertFalse(nodes().any { description(it) == "Search movies" })
        click("Filters")
        assertTrue(nodes().any { description(it) == "Search movies" } && "English only" in texts())
        click("Filters")
        assertFalse("English only" in texts())
    }

    @Test
    fun searchMatchesTitleOrCastIgnoringCaseAndTheCrossClearsIt() {
        serve(200, schedule)
        loaded()
        click("Filters")
        // SMITH matches Bo Smith's cast, ignoring case; voyage matches a title.
        type("SMITH")
        assertEquals(listOf("Zulu Dawn"), rows())
        type("voyage")
        assertEquals(listOf("Le Voyage"), rows())
        click("✕")
        assertEquals(3, rows().size)
        assertFalse("✕" in texts())
    }

    @Test
    fun bestSortsByScoreAndAzByTitle() {
        serve(200, schedule)
        loaded()
        click("Filters")
        click("A-Z")
        assertEquals(listOf("Alpha Heist", "Le Voyage", "Zulu Dawn"), rows())
        click("Best")
        assertEquals(listOf("Zulu Dawn", "Alpha Heist", "Le Voyage"), rows())
    }

    @Test
    fun bandChipsKeepTheirBandAndAllKeepsEvery() {
        serve(200, schedule)
        loaded()
        click("Filters")
        click("Elite")
        assertEquals(listOf("Zulu Dawn"), rows())
        // Tab counts follow the filtered movies: with only Elite kept, day two's tab reads 0
        // showings.
        assertTrue("0 showings" in texts())
        click("All")
        assertEquals(3, rows().size)
    }

    @Test
    fun englishOnlyDropsForeignMovies() {
        serve(200, schedule)
        loaded()
        click("Filters")
        click("English only")
        assertEquals(listOf("Zulu Dawn", "Alpha Heist"), rows())
        click("English only")
        assertEquals(3, rows().size)
    }

    @Test
    fun failedLoadsWithNothingSavedNameTheirCause() {
        serve(503, "busy")
        // Failed answers never write the file, so each new activity here still has no saved copy
        // and shows the error alone.
        loaded()
        assertTrue("The server answered HTTP 503" in texts())
        assertFalse("Filters" in texts())
        // A truncated body fails parsing, which yields the unreadable-schedule message.
        serve(200, "{\"days\":")
        loaded()
        assertTrue("The server sent an unreadable schedule" in texts())
        server!!.stop(0)
        loaded()
        assertTrue("Can't reach the showtimes server" in texts())
    }

    @Test
    fun errorAfterASavedCopyShowsTheCopyAndTheError() {
        serve(200, schedule)
        loaded()
        // A failed status after a saved copy exists shows both the copy and the status message.
        serve(500, "")
        loaded()
        assertTrue("The server answered HTTP 500" in texts() && "3 showings" in texts())
        assertEquals(3, rows().size)
    }
}
