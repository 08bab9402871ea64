/*
 * Checks under Robolectric that MainActivity's Compose content renders the greeting. It finds the
 * Compose root view in the window and reads texts from its semantics tree instead of using a
 * Compose test rule.
 */
package es.i2a.cronos

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ComposeMainActivityTest {

    /**
     * Depth-first search of the view tree that returns the first Compose root found, or null when
     * there is none.
     */
    private fun composeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) }
        }

    /**
     * Walks the node and all its descendants, putting parent texts first. Nodes without a Text
     * property add nothing.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } +
            node.children.flatMap { texts(it) }

    @Test
    fun showsTheGreeting() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs pending main-looper work so that composition has finished before the tree is read.
        ShadowLooper.idleMainLooper()
        val root = composeRoot(activity.window.decorView)!!
        assertTrue(texts(root.semanticsOwner.unmergedRootSemanticsNode).contains("Hello Android!"))
    }
}
