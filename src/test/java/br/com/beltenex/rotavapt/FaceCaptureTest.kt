/*
 * These tests cover the face capture screen under Robolectric, where no camera exists. Detection
 * is driven by calling atualizarDeteccao with hand-made Face objects sized as fractions of the
 * preview. The tests check the instructions shown for distance, steady holding, progress and
 * blinking, then a capture that fails for lack of a camera. gerarDescriptor is checked on landmark
 * layouts: the same proportions in another place and size give the same numbers, and different
 * proportions move the descriptor further than 0.1.
 */
package br.com.beltenex.rotavapt

import android.Manifest.permission.CAMERA
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.graphics.PointF
import android.graphics.Rect
import android.view.View
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceLandmark
import java.io.File
import kotlin.math.sqrt
import org.junit.Assert.assertArrayEquals
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FaceCaptureTest {

    @Test
    fun comPermissaoTentaACameraSemElaPedeEFechaSeRecusada() {
        // With permission granted, the screen tries to open a camera and reports the failure in a
        // toast.
        shadowOf(app).grantPermissions(CAMERA)
        Robolectric.buildActivity(FaceCaptureActivity::class.java).setup()
        // There is no camera here: the activity's own catch tells it.
        esperar { ultimoToast()?.startsWith("Erro: No available camera") == true }

        shadowOf(app).denyPermissions(CAMERA)
        val tela = Robolectric.buildActivity(FaceCaptureActivity::class.java).setup().get()
        // With permission denied, the screen asks for CAMERA, and a refusal in the result finishes
        // it.
        val pedido = shadowOf(tela).lastRequestedPermission
        assertArrayEquals(arrayOf(CAMERA), pedido.requestedPermissions)
        tela.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        assertTrue(tela.isFinishing)
    }

    @Test
    fun deteccaoPedeAjusteSegurarEPiscarAntesDeCapturar() {
        val tela = Robolectric.buildActivity(FaceCaptureActivity::class.java).setup().get()
        val preview = tela.findViewById<View>(R.id.previewView)
        // The square's area is the fraction tamanho of the preview's area. For a 1000×800 preview,
        // tamanho 0.3 gives sqrt(240000), a side of 489.
        fun rosto(tamanho: Double, olhos: Float? = 0.9f): List<Face> {
            val lado = sqrt(tamanho * preview.width * preview.height).toInt()
            return listOf(Face(Rect(0, 0, lado, lado), olhos, olhos, emptyList()))
        }
        fun ver(faces: List<Face>, instrucao: String) {
            tela.atualizarDeteccao(faces)
            assertEquals(instrucao, tela.texto(R.id.txtInstrucao))
        }
        // A face covering 2% of the preview is too far away, and one covering 75% is too close.
        ver(rosto(0.02), "📏 Aproxime mais o rosto")
        ver(rosto(0.75), "📏 Afaste um pouco o rosto")
        ver(emptyList(), "🔴 Posicione seu rosto no oval")
        // Eight steady frames at 30% fill the progress to 100%.
        repeat(8) { ver(rosto(0.3), "🟢 Segure firme...") }
        assertEquals("100%", tela.texto(R.id.txtProgresso))
        // The blink step is only asked for after this wait.
        Thread.sleep(1200)
        ver(rosto(0.3), "😉 Pisque para confirmar")
        ver(emptyList(), "⚠️ Rosto fora do oval")
        // A missing eye probability, or 0.4, does not count as closed. 0.3 does.
        ver(rosto(0.3, null), "😉 Pisque para confirmar")
        ver(rosto(0.3, 0.4f), "😉 Pisque para confirmar")
        ver(rosto(0.3, 0.3f), "👁 Fechou... agora abra!")
        // 0.7 is not yet open, but 0.8 is, and that completes the blink.
        ver(rosto(0.3, 0.7f), "👁 Fechou... agora abra!")
        // With no camera there is nothing to take the photo with, and the screen starts over.
        ver(rosto(0.3, 0.8f), "Posicione seu rosto no oval")
        // The log in filesDir shows that capture began before the missing camera reset the screen.
        assertTrue(File(tela.filesDir, "face_log.txt").readText().contains("capturarFoto() iniciado"))
    }

    @Test
    fun descriptorGuardaAsProporcoesDoRostoNaoOndeEleEsta() {
        val tela = Robolectric.buildActivity(FaceCaptureActivity::class.java).setup().get()
        // Eyes, nose and mouth as fractions of the face's box, placed in a box at (x, y) of that side.
        fun descriptor(x: Int, y: Int, lado: Int, olhoX: Float): DoubleArray {
            val pontos = listOf(FaceLandmark.LEFT_EYE to PointF(olhoX, 0.4f), FaceLandmark.RIGHT_EYE to PointF(1 - olhoX, 0.4f),
                FaceLandmark.NOSE_BASE to PointF(0.5f, 0.6f), FaceLandmark.MOUTH_BOTTOM to PointF(0.5f, 0.8f))
            val face = Face(Rect(x, y, x + lado, y + lado), 0.9f, 0.9f,
                pontos.map { (tipo, p) -> FaceLandmark(tipo, PointF(x + p.x * lado, y + p.y * lado)) })
            return JSONArray(tela.gerarDescriptor(face)).let { a -> DoubleArray(a.length()) { a.getDouble(it) } }
        }
        val joao = descriptor(100, 120, 300, 0.30f)
        // The same face further off and nearer the camera.
        assertArrayEquals(joao, descriptor(250, 60, 450, 0.30f), 1e-6)
        // Another face, with its eyes closer together, in João's place: further than the backend's 0.1.
        val outro = descriptor(100, 120, 300, 0.38f)
        // The Euclidean distance between the two descriptors must exceed 0.1.
        assertTrue(sqrt(joao.indices.sumOf { (joao[it] - outro[it]).let { d -> d * d } }) > 0.1)
    }
}
