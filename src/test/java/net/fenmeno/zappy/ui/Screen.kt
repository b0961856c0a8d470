package net.fenmeno.zappy.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Starts MainActivity; finds Compose nodes by text in its window and an open dialog's, and acts on them. */
class Screen(vararg granted: String) {
    val app = RuntimeEnvironment.getApplication()!!
    val activity: MainActivity

    init {
        // The view model factory is a static singleton holding the first test's Application: drop it.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // Granted before the activity is built, so it sees them from its first check.
        shadowOf(app).grantPermissions(*granted)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    /**
     * Three 100 ms steps, so work posted during one step still runs before the call returns.
     */
    fun idle() = repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    /**
     * Every Compose root in the view tree; one window may hold several.
     */
    private fun roots(v: View): List<RootForTest> = when (v) {
        is RootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun tree(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::tree)

    /**
     * The latest dialog counts only while showing, so a dismissed one's texts are not found.
     */
    fun nodes() = (listOf(activity.window.decorView) +
        listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView))
        .flatMap(::roots).flatMap { tree(it.semanticsOwner.rootSemanticsNode) }

    /**
     * A text node may carry several strings; a text field keeps its content in EditableText
     * instead.
     */
    fun texts(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)

    /**
     * Needs an exact match and throws NoSuchElementException when no node shows the text.
     */
    fun node(text: String) = nodes().first { text in texts(it) }

    /** Whether a shown text contains [part]. */
    fun shows(part: String) = nodes().any { n -> texts(n).any { part in it } }

    fun click(n: SemanticsNode) { n.config[SemanticsActions.OnClick].action!!(); idle() }

    fun click(text: String) = click(node(text))

    /** Scrolls [text]'s node into view through its scrolling parent; asserts it then lies inside the window. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun scrollTo(text: String) {
        // A device lays the screen out as it draws each frame; Robolectric draws none.
        fun layout() = roots(activity.window.decorView).forEach { it.measureAndLayoutForTest() }
        fun bottom(n: SemanticsNode) = n.positionInWindow.y + n.size.height // unclipped, unlike boundsInWindow
        layout()
        val scroller = generateSequence(node(text)) { it.parent }.first { SemanticsActions.ScrollBy in it.config }
        // Scrolls by how far the node's bottom lies below the scroller's: node bottom 1200 and
        // scroller bottom 800 scroll 400.
        scroller.config[SemanticsActions.ScrollBy].action!!(0f, bottom(node(text)) - bottom(scroller))
        idle()
        // Laid out again so positions reflect the scroll.
        layout()
        val n = node(text)
        assertTrue(n.positionInWindow.y >= 0 && bottom(n) <= activity.window.decorView.height)
    }

    fun type(label: String, value: String) {
        node(label).config[SemanticsActions.SetText].action!!(AnnotatedString(value)); idle()
    }

    /** Lets work on other threads (Room, the export) reach the screen. */
    fun waitFor(cond: () -> Boolean) {
        // At most 100 tries of 20 ms real sleep plus an idle each, then the last assertion reports
        // the failure.
        repeat(100) { if (cond()) return; Thread.sleep(20); idle() }
        assertTrue(cond())
    }
}
