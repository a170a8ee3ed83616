// Stand-in for the phone that hosts the app: Robolectric runs MainActivity here, against the
// registry stub, and this prints what each of the four tabs shows. Run it with the README's start
// command; it is no test.
package stubs.host

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ActivityScenario
import com.zero.legalcast.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.registry.RegistryStub

@RunWith(RobolectricTestRunner::class)
class AppHost {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val stub = RegistryStub().start()
        try {
            ActivityScenario.launch(MainActivity::class.java)
            listOf("Home", "Discovery", "Sharing", "Profile").forEach { tab ->
                compose.onAllNodes(hasText(tab)).onLast().performClick()
                Thread.sleep(1_000)
                compose.waitForIdle()
                println("== $tab")
                compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes().forEach { node ->
                    node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.let { println("  $it") }
                }
            }
        } finally {
            stub.stop()
        }
    }
}
