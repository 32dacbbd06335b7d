/*
 * Runs a front-camera face check: CameraX streams frames to a fast ML Kit detector, and
 * atualizarDeteccao drives a two-phase state machine that first waits for a face of usable size
 * held steady, then asks for a blink. A completed blink triggers capturarFoto, which takes one
 * still and runs an accurate detector with landmarks. gerarDescriptor turns the first face found
 * into a JSON descriptor, which is posted to the server to be stored or compared, depending on
 * modo. Flags and counters such as processando, pedindoPiscar and estadoPiscada are shared by
 * these steps, and resetar returns all of them to the start after any failure or timeout. A
 * successful server answer marks the session as validated and replaces the task with the driver
 * home screen.
 */
package br.com.beltenex.rotavapt

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.face.FaceLandmark

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

class FaceCaptureActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "FaceCapture"
        /**
         * The mean of both eyes' open probabilities must rise above OLHO_ABERTO to count as
         * reopened and fall below OLHO_FECHADO to count as closed; a reading between 0.35 and 0.70
         * changes nothing.
         */
        private const val OLHO_ABERTO = 0.70f
        private const val OLHO_FECHADO = 0.35f
        /**
         * Full progress, this frame count and TEMPO_ESTAVEL_MS must all be met before the blink
         * request starts; a badly sized frame restarts both counters.
         */
        private const val FRAMES_ROSTO_OK_PARA_PISCAR = 8
        private const val TEMPO_ESTAVEL_MS = 1200L
    }

    private lateinit var previewView: PreviewView
    private lateinit var faceMask: FaceMaskView
    private lateinit var txtInstrucao: TextView
    private lateinit var txtProgresso: TextView
    private lateinit var progressBarra: ProgressBar
    private lateinit var progressFace: ProgressBar
    private lateinit var btnCapturar: Button

    private var imageCapture: ImageCapture? = null
    private var detectorRapido: FaceDetector? = null
    private lateinit var cameraExecutor: ExecutorService

    /**
     * Selects the phase in atualizarDeteccao: false while the face is being positioned, true once
     * the blink has been requested.
     */
    private var pedindoPiscar = false
    /**
     * 0 waits for the eyes to close, 1 waits for them to reopen.
     */
    private var estadoPiscada = 0
    /**
     * Score from 0 to 100 shown on the mask and bar; it rises by 15 per well-sized frame and falls
     * by 3 to 5 otherwise.
     */
    private var progressoSuave = 0
    private var framesRostoOk = 0
    /**
     * Wall-clock time of the first good frame in the current run, with 0 meaning no run has
     * started.
     */
    private var tempoRostoOk = 0L
    /**
     * True from capturarFoto until resetar; while set, the analyzer skips frames,
     * atualizarDeteccao returns at once and a second capture is refused.
     */
    private var processando = false
    /**
     * Limits the blink prompt to one spoken line per attempt; resetar clears it.
     */
    private var jaFalouPedidoPiscar = false

    private var tts: TextToSpeech? = null
    /**
     * Set only by the TextToSpeech init callback on success; falar stays silent until then.
     */
    private var ttsPronto = false

    private lateinit var sessao: SessionManager
    private var timeoutHandler: Handler? = null
    /**
     * Last request sent, kept so the watchdog can cancel it.
     */
    private var chamada: Call? = null
    /**
     * cadastrar posts the descriptor to save it; any other value posts it for comparison.
     */
    var modo = "cadastrar"
    private val client = OkHttpClient()
    /**
     * Base endpoint, which the rotavapt.api system property can replace; the action is added as
     * the acao query parameter.
     */
    private val API = System.getProperty("rotavapt.api", "https://app.example/api.php")

    /**
     * Writes each message to logcat and appends it with a millisecond timestamp to face_log.txt in
     * app storage; errors from either are swallowed so logging cannot interrupt the flow.
     */
    fun logar(msg: String) {
        try { Log.d(TAG, msg) } catch (_: Exception) {}
        try {
            val f = File(filesDir, "face_log.txt")
            val agora = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())
            f.appendText("[$agora] $msg\n")
        } catch (_: Exception) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_face_capture)

        sessao = SessionManager(this)
        modo = intent.getStringExtra("modo") ?: "cadastrar"

        // Truncates the log file so it holds only the current session.
        try { File(filesDir, "face_log.txt").writeText("") } catch (_: Exception) {}
        logar("========== NOVA SESSÃO ==========")
        logar("onCreate modo=${modo} id=${sessao.id}")
        logar("Log em: ${File(filesDir, "face_log.txt").absolutePath}")

        previewView = findViewById(R.id.previewView)
        faceMask = findViewById(R.id.faceMask)
        txtInstrucao = findViewById(R.id.txtInstrucao)
        txtProgresso = findViewById(R.id.txtProgresso)
        progressBarra = findViewById(R.id.progressBarra)
        progressFace = findViewById(R.id.progressFace)
        btnCapturar = findViewById(R.id.btnCapturar)

        txtInstrucao.text = "Posicione seu rosto no oval"
        btnCapturar.visibility = View.GONE
        // The single background thread on which the analyzer receives frames.
        cameraExecutor = Executors.newSingleThreadExecutor()

        // TTS em português
        tts = TextToSpeech(this) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts?.language = Locale("pt", "BR")
                ttsPronto = true
                logar("TTS pronto")
            } else {
                Log.e(TAG, "TTS falhou: $status")
            }
        }

        // The camera starts at once if already permitted; otherwise the launcher asks, and a
        // refusal closes the screen.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) {
            iniciarCamera()
        } else {
            pedirPermissao.launch(Manifest.permission.CAMERA)
        }
    }

    /**
     * QUEUE_FLUSH drops anything still being spoken, so the newest prompt wins.
     */
    private fun falar(texto: String) {
        if (!ttsPronto) { Log.w(TAG, "TTS não pronto, não falou: $texto"); return }
        tts?.speak(texto, TextToSpeech.QUEUE_FLUSH, null, "face_tts")
        logar("TTS falou: $texto")
    }

    /**
     * Registered as a property initializer so it exists before onCreate can launch it.
     */
    private val pedirPermissao = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { ok -> if (ok) iniciarCamera() else finish() }

    /**
     * Binds preview, still capture and frame analysis to this activity's lifecycle once the
     * provider is ready; the listener runs on the main executor, so the Toast inside runs on the
     * main thread.
     */
    private fun iniciarCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            try {
                val cameraProvider = cameraProviderFuture.get()
                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(previewView.surfaceProvider)
                }
                imageCapture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build()

                // KEEP_ONLY_LATEST drops frames that arrive while one is still open, so detection
                // works on the newest frame.
                val analyzer = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()

                // Fast mode with classification only: eye-open probabilities are needed here,
                // landmarks are not.
                val options = FaceDetectorOptions.Builder()
                    .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                    .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
                    .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
                    .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                    .setMinFaceSize(0.1f).build()
                // One detector for every frame, closed in onDestroy.
                val detector = FaceDetection.getClient(options).also { detectorRapido = it }

                analyzer.setAnalyzer(cameraExecutor) { imageProxy ->
                    val mediaImage = imageProxy.image
                    // Each frame is closed exactly once, either after detection completes or at
                    // once when there is no image or a capture is in progress. Results go to the
                    // main thread because they touch views.
                    if (mediaImage != null && !processando) {
                        val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
                        detector.process(image)
                            .addOnSuccessListener { faces -> runOnUiThread { atualizarDeteccao(faces) } }
                            .addOnCompleteListener { imageProxy.close() }
                    } else imageProxy.close()
                }

                val selector = CameraSelector.DEFAULT_FRONT_CAMERA
                // unbindAll clears earlier bindings so these three use cases are the only ones
                // bound.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(this, selector, preview, imageCapture, analyzer)
            } catch (e: Exception) {
                Log.e(TAG, "Erro camera: ${e.message}", e)
                Toast.makeText(this, "Erro: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Called on the main thread for each analyzed frame; only the first face in the list is used.
     */
    fun atualizarDeteccao(faces: List<Face>) {
        if (processando) return

        // With no face, progress decays by 4 and the stability counters restart in either phase,
        // while the blink state is kept.
        if (faces.isEmpty()) {
            progressoSuave = max(0, progressoSuave - 4)
            framesRostoOk = 0; tempoRostoOk = 0L
            if (!pedindoPiscar) atualizarUI("🔴 Posicione seu rosto no oval")
            else atualizarUI("⚠️ Rosto fora do oval")
            atualizarProgressoUI(); return
        }

        val face = faces[0]
        val vw = previewView.width.toFloat().coerceAtLeast(1f)
        val vh = previewView.height.toFloat().coerceAtLeast(1f)
        // Face box area as a fraction of the preview view area; for example, a 300x400 box in a
        // 1080x1920 view gives 120000/2073600 ≈ 0.058, inside the accepted 0.03 to 0.70 band.
        // coerceAtLeast keeps the divisor non-zero before layout.
        val tamanhoRel = (face.boundingBox.width() * face.boundingBox.height()) / (vw * vh)

        if (!pedindoPiscar) {
            when {
                tamanhoRel < 0.03 -> {
                    progressoSuave = max(0, progressoSuave - 5)
                    framesRostoOk = 0; tempoRostoOk = 0L
                    atualizarUI("📏 Aproxime mais o rosto")
                }
                tamanhoRel > 0.70 -> {
                    progressoSuave = max(0, progressoSuave - 3)
                    framesRostoOk = 0; tempoRostoOk = 0L
                    atualizarUI("📏 Afaste um pouco o rosto")
                }
                else -> {
                    // From 0, seven good frames reach 100 (7x15 = 105, capped), but the frame
                    // count needs eight and the clock needs 1.2 s, so the slowest of the three
                    // decides.
                    progressoSuave = min(100, progressoSuave + 15)
                    framesRostoOk++
                    if (tempoRostoOk == 0L) tempoRostoOk = System.currentTimeMillis()

                    val progressoOk = progressoSuave >= 100
                    val framesOk = framesRostoOk >= FRAMES_ROSTO_OK_PARA_PISCAR
                    val tempoOk = System.currentTimeMillis() - tempoRostoOk >= TEMPO_ESTAVEL_MS

                    if (progressoOk && framesOk && tempoOk) {
                        // Entering the blink phase with estadoPiscada at 0, so a full
                        // close-then-open is required from here.
                        pedindoPiscar = true; estadoPiscada = 0
                        atualizarUI("😉 Pisque para confirmar")
                        // ✅ Fala UMA VEZ SÓ quando entra em modo piscar
                        if (!jaFalouPedidoPiscar) {
                            jaFalouPedidoPiscar = true
                            falar("Por favor, pisque para confirmar")
                        }
                        logar("→ pedindo piscada")
                    } else atualizarUI("🟢 Segure firme...")
                }
            }
        } else {
            // Nullable values; they are filled only when the detector can judge the eyes.
            val probEsq = face.leftEyeOpenProbability
            val probDir = face.rightEyeOpenProbability

            // LOG SEMPRE — para diagnóstico
            logar("olhos esq=${probEsq} dir=${probDir} estado=$estadoPiscada")

            // Without both eye values the frame is ignored and the blink state stays where it was.
            if (probEsq == null || probDir == null) {
                atualizarUI("😉 Pisque para confirmar")
                atualizarProgressoUI(); return
            }

            // Both eyes are averaged: 0.20 and 0.30 give 0.25, below 0.35, so the state moves to
            // 1. A later 0.80 and 0.90 give 0.85, above 0.70, and the capture starts.
            val media = (probEsq + probDir) / 2f
            when (estadoPiscada) {
                0 -> if (media < OLHO_FECHADO) {
                    estadoPiscada = 1; progressoSuave = 100
                    atualizarUI("👁 Fechou... agora abra!")
                    logar("olho fechou")
                }
                1 -> if (media > OLHO_ABERTO) {
                    logar("✔ PISCADA DETECTADA — capturando")
                    atualizarUI("✅ Piscada detectada! Capturando...")
                    falar("Confirmado")
                    // Returns before atualizarProgressoUI; capturarFoto sets processando, so later
                    // frames are ignored.
                    capturarFoto(); return
                }
            }
        }
        atualizarProgressoUI()
    }

    private fun atualizarProgressoUI() {
        faceMask.progresso = progressoSuave
        txtProgresso.text = "$progressoSuave%"
        progressBarra.progress = progressoSuave
        // Colour bands: 0–29 red, 30–59 orange, 60–99 amber, 100 green.
        val cor = when {
            progressoSuave >= 100 -> "#4CAF50"
            progressoSuave >= 60 -> "#FFC107"
            progressoSuave >= 30 -> "#FF9800"
            else -> "#E63946"
        }
        txtProgresso.setTextColor(Color.parseColor(cor))
    }

    private fun atualizarUI(instrucao: String) { txtInstrucao.text = instrucao }

    /**
     * Guarded by processando so that one capture runs at a time; every failure path ends in
     * resetar, and success ends in irParaHome.
     */
    private fun capturarFoto() {
        if (processando) return
        processando = true
        progressFace.visibility = View.VISIBLE

        logar("📸 capturarFoto() iniciado")

        // Timeout 5s — se travar, reseta a tela (NÃO avança)
        timeoutHandler?.removeCallbacksAndMessages(null)
        // Five-second watchdog: if still processing, it cancels the pending request and resets the
        // screen. Both success paths and resetar remove it first.
        timeoutHandler = Handler(Looper.getMainLooper()).also { handler ->
            handler.postDelayed({
                if (processando) {
                    logar("⏱️ TIMEOUT 5s — resetando tela (não avança)")
                    chamada?.cancel()
                    Toast.makeText(this, "⚠️ Tempo esgotado. Tente novamente.",
                        Toast.LENGTH_LONG).show()
                    resetar()
                }
            }, 5000)
        }

        // imageCapture stays null until the camera is bound.
        val capture = imageCapture ?: run {
            logar("❌ imageCapture nulo")
            resetar(); return
        }

        capture.takePicture(ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(image: ImageProxy) {
                    logar("✅ onCaptureSuccess")
                    val mediaImage = image.image
                    if (mediaImage == null) {
                        image.close(); logar("❌ mediaImage nulo")
                        runOnUiThread { resetar() }; return
                    }

                    val input = InputImage.fromMediaImage(mediaImage, image.imageInfo.rotationDegrees)
                    // A separate accurate detector with all landmarks is created per capture and
                    // closed when its task completes; the descriptor needs landmark positions,
                    // which the fast detector is set not to produce.
                    val options = FaceDetectorOptions.Builder()
                        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                        .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                        .build()

                    val detector = FaceDetection.getClient(options)
                    detector.process(input)
                        .addOnSuccessListener { faces ->
                            image.close()
                            // The still is closed before branching, so it is released whether or
                            // not a face is found.
                            logar("✅ FaceDetection terminou faces=${faces.size}")
                            if (faces.isEmpty()) {
                                runOnUiThread {
                                    txtInstrucao.text = "❌ Nenhum rosto. Tente novamente."
                                    resetar()
                                }
                                return@addOnSuccessListener
                            }
                            val descriptor = gerarDescriptor(faces[0])
                            logar("✅ descriptor (${descriptor.length} chars)")
                            // Both network calls are asynchronous; processando stays set until
                            // their callbacks reset the screen or leave it.
                            if (modo == "cadastrar") salvarFace(descriptor)
                            else validarFace(descriptor)
                        }
                        .addOnFailureListener { e ->
                            image.close(); logar("❌ detect falhou: ${e.message}")
                            runOnUiThread { resetar() }
                        }
                        .addOnCompleteListener { detector.close() }
                }

                override fun onError(exception: ImageCaptureException) {
                    logar("❌ capture error: ${exception.message}")
                    runOnUiThread { resetar() }
                }
            })
    }

    /**
     * Returns every piece of capture and blink state to the start and removes the watchdog, so the
     * next frames begin a fresh positioning phase.
     */
    fun resetar() {
        timeoutHandler?.removeCallbacksAndMessages(null); timeoutHandler = null
        processando = false; progressFace.visibility = View.GONE
        progressoSuave = 0; framesRostoOk = 0; tempoRostoOk = 0L
        pedindoPiscar = false; estadoPiscada = 0
        jaFalouPedidoPiscar = false  // reseta flag de fala
        atualizarUI("Posicione seu rosto no oval")
    }

    // Vai para a home após sucesso
    private fun irParaHome() {
        // NEW_TASK with CLEAR_TASK removes this screen and anything beneath it, so back does not
        // return here.
        runOnUiThread {
            logar("🚀 irParaHome() — indo pra DriverHomeActivity")
            try {
                startActivity(Intent(this, DriverHomeActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            } catch (e: Exception) {
                Log.e(TAG, "❌ erro irParaHome: ${e.message}", e)
            }
        }
    }

    /**
     * Builds a JSON array of at least 192 numbers. Each of eight landmarks adds x and y as
     * fractions of the face box: a left eye at x 150 in a box starting at 100 with width 200 gives
     * 0.25. A missing landmark adds 0.0, 0.0.
     */
    fun gerarDescriptor(face: Face): String {
        val arr = JSONArray()
        // Landmarks as fractions of the face's box: its proportions, wherever it is in the frame.
        val box = face.boundingBox
        for (tipo in listOf(FaceLandmark.LEFT_EAR, FaceLandmark.RIGHT_EAR, FaceLandmark.LEFT_EYE,
                FaceLandmark.RIGHT_EYE, FaceLandmark.NOSE_BASE, FaceLandmark.MOUTH_LEFT,
                FaceLandmark.MOUTH_RIGHT, FaceLandmark.MOUTH_BOTTOM)) {
            face.getLandmark(tipo)?.let { lm ->
                arr.put((lm.position.x - box.left) / box.width().toDouble())
                arr.put((lm.position.y - box.top) / box.height().toDouble())
            } ?: run { arr.put(0.0); arr.put(0.0) }
        }
        // Pads from index 16 up to 191 with sin(i*0.1)*0.5+0.5, which depends only on the index
        // (i=16 gives about 0.9998), so these entries are the same for every face.
        while (arr.length() < 192) {
            val i = arr.length(); arr.put(sin(i * 0.1) * 0.5 + 0.5)
        }
        return arr.toString()
    }

    /**
     * Sends the descriptor with the session id and liveness flag to the save action; callbacks run
     * on an OkHttp thread, so all UI work goes through runOnUiThread.
     */
    fun salvarFace(descriptor: String) {
        val body = FormBody.Builder()
            .add("id", sessao.id.toString()).add("descriptor", descriptor).add("liveness", "1").build()
        client.newCall(Request.Builder().url("$API?acao=salvar_face").post(body).build())
            .also { chamada = it }.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (call.isCanceled()) return  // the timeout cancelled it and reset the screen
                    Log.e(TAG, "salvarFace onFailure: ${e.message}")
                    runOnUiThread {
                        txtInstrucao.text = "⚠️ Sem conexão. Tente novamente."
                        Toast.makeText(this@FaceCaptureActivity, "⚠️ Sem conexão. Tente novamente.", Toast.LENGTH_LONG).show()
                        resetar()
                    }
                }
                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        // The body is read once inside use, which closes the response afterwards;
                        // a null body becomes an empty string.
                        val b = response.body?.string() ?: ""
                        logar("salvarFace response: $b")
                        // Any non-2xx status counts as a failed registration, whatever the body
                        // says.
                        if (!response.isSuccessful) {
                            runOnUiThread {
                                txtInstrucao.text = "❌ Erro ao cadastrar. Tente novamente."
                                Toast.makeText(this@FaceCaptureActivity, "❌ Erro ao cadastrar. Tente novamente.", Toast.LENGTH_LONG).show()
                                resetar()
                            }
                            return
                        }
                        runOnUiThread {
                            // The watchdog is removed before navigating so it cannot reset the
                            // screen during the switch.
                            timeoutHandler?.removeCallbacksAndMessages(null); timeoutHandler = null
                            sessao.marcarFaceValidada()
                            Toast.makeText(this@FaceCaptureActivity, "✅ Face cadastrada!", Toast.LENGTH_LONG).show()
                            irParaHome()
                        }
                    }
                }
            })
    }

    /**
     * Same request as salvarFace but for the compare action; success is decided by the match field
     * of the JSON body, not by the HTTP status.
     */
    fun validarFace(descriptor: String) {
        val body = FormBody.Builder()
            .add("id", sessao.id.toString()).add("descriptor", descriptor).add("liveness", "1").build()
        client.newCall(Request.Builder().url("$API?acao=validar_face").post(body).build())
            .also { chamada = it }.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (call.isCanceled()) return  // the timeout cancelled it and reset the screen
                    logar("validarFace onFailure: ${e.message}")
                    runOnUiThread {
                        txtInstrucao.text = "⚠️ Sem conexão. Tente novamente."
                        resetar()
                    }
                }
                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        val b = response.body?.string() ?: ""
                        logar("validarFace response: $b")
                        runOnUiThread {
                            try {
                                // A missing match field counts as false; a body that is not a JSON
                                // object, including an empty one, throws and lands in the catch
                                // below.
                                val match = JSONObject(b).optBoolean("match", false)
                                if (match) {
                                    timeoutHandler?.removeCallbacksAndMessages(null); timeoutHandler = null
                                    sessao.marcarFaceValidada()
                                    Toast.makeText(this@FaceCaptureActivity, "✅ Reconhecido!", Toast.LENGTH_LONG).show()
                                    irParaHome()
                                } else {
                                    txtInstrucao.text = "❌ Rosto não reconhecido. Tente novamente."
                                    Toast.makeText(this@FaceCaptureActivity, "❌ Rosto não confere com o cadastro.", Toast.LENGTH_LONG).show()
                                    resetar()
                                }
                            } catch (e: Exception) {
                                logar("parse error: ${e.message}")
                                txtInstrucao.text = "❌ Erro ao validar. Tente novamente."
                                resetar()
                            }
                        }
                    }
                }
            })
    }

    /**
     * Stops speech, stops the analyzer thread from taking new work and closes the fast detector; a
     * capture-time detector closes itself when its task completes.
     */
    override fun onDestroy() {
        super.onDestroy()
        try { tts?.stop(); tts?.shutdown() } catch (_: Exception) {}
        cameraExecutor.shutdown()
        detectorRapido?.close()
    }
}
