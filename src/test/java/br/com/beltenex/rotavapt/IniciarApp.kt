/*
 * The app's start, as its host does it; an example, not a test (surefire's default run leaves it
 * out, README runs it). It launches SplashActivity under Robolectric with no session saved, lets
 * the 2 s splash pass, opens the screen the splash started and prints its name and texts.
 */
package br.com.beltenex.rotavapt

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class IniciarApp {

    @Test
    fun iniciar() {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val classe = Class.forName(intent.component!!.className) as Class<Activity>
        val tela = Robolectric.buildActivity(classe, intent).setup().get()
        println("Tela aberta: ${classe.simpleName}")
        textos(tela.window.decorView).forEach { println("  $it") }
    }

    private fun textos(v: View): List<String> = when {
        v is TextView -> listOf(v.text.ifEmpty { v.hint ?: "" }.toString()).filter { it.isNotBlank() }
        v is ViewGroup && v.isShown -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
        else -> emptyList()
    }
}
