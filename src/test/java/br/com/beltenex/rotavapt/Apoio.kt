/*
 * What the tests share: the application, the screens it was asked to open, the last toast, the
 * main looper, a MockWebServer standing for the backend, and waiting for OkHttp's callbacks, which
 * reach the screens through runOnUiThread.
 */
package br.com.beltenex.rotavapt

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

val app: Application get() = RuntimeEnvironment.getApplication()

/** The class name of the next screen the app was asked to open, or null. */
fun proximaTela(): String? = shadowOf(app).nextStartedActivity?.component?.className

fun ultimoToast(): String? = ShadowToast.getTextOfLatestToast()

fun rodarLooper(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun esperar(condicao: () -> Boolean) {
    repeat(200) {
        rodarLooper()
        if (condicao()) return
        Thread.sleep(25)
    }
    fail("a condição não chegou em 5 s")
}

/** Starts a MockWebServer with these answers and points the setting `propriedade` at it. */
fun servidor(vararg respostas: String, propriedade: String = "rotavapt.api", status: Int = 200) =
    MockWebServer().apply {
        respostas.forEach { enqueue(MockResponse().setResponseCode(status).setBody(it)) }
        start()
        System.setProperty(propriedade, url("/api").toString())
    }

fun Activity.preencher(id: Int, texto: String) = findViewById<EditText>(id).setText(texto)
fun Activity.clicar(id: Int) = findViewById<View>(id).performClick()
fun Activity.texto(id: Int) = findViewById<TextView>(id).text.toString()
