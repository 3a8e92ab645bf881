package com.belvirio.rilopos.neo

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import java.io.File
import java.util.TimeZone
import kotlin.system.exitProcess

/**
 * Backend local : le serveur RiLoPOS (backend/) tourne dans le MÊME processus,
 * hébergé par libnode.so.
 *
 * Node n'est démarré qu'une seule fois par processus. Le service au premier
 * plan (cf. NodeService) porte son cycle de vie.
 */
object NodeRuntime {
    private var started = false

    init {
        System.loadLibrary("node")
        System.loadLibrary("neo_runtime")
    }

    private external fun nativeStart(args: Array<String>, vars: Array<String>): Int

    /**
     * Mémoire V8 (--max-old-space-size) : 1/8 de la RAM totale, entre 256 et
     * 512 Mo, 384 Mo si la RAM totale est inconnue.
     */
    private fun heapLimitMb(context: Context): Int {
        val mem = ActivityManager.MemoryInfo()
        context.getSystemService(ActivityManager::class.java)
            ?.getMemoryInfo(mem)
        // Example: 4096 MB total gives 512, and 1024 MB gives 128, which is raised to 256. If the
        // service is unavailable, totalMem stays 0 and 384 is used.
        val totalMb = (mem.totalMem / (1024 * 1024)).toInt()
        return if (totalMb <= 0) 384 else (totalMb / 8).coerceIn(256, 512)
    }

    /**
     * Démarre le backend (une seule fois) dans un thread dédié. nativeStart
     * bloque tant que Node tourne ; s'il rend la main, on quitte le process
     * Android.
     */
    @Synchronized
    fun start(context: Context, session: BridgeSession, secretKey: String) {
        if (started) return
        // Set before installing, so if a later step throws, this process never retries the start.
        started = true
        val app = context.applicationContext
        val main = installBackend(app)
        val dataDir = File(app.filesDir, "data").apply { mkdirs() }

        // Flat list of name/value pairs, so each name must be followed directly by its value.
        val vars = arrayOf(
            "RILO_BRIDGE_PORT", session.port.toString(),
            "RILO_BRIDGE_TOKEN", session.token,
            "RILO_SECRET_KEY", secretKey,
            "RILO_DATA_DIR", dataDir.absolutePath,
            "RILO_NATIVE_DIR", app.applicationInfo.nativeLibraryDir,
            "RILO_APP_VERSION", app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: "0",
            "RILO_UPDATE_SLUG", "rilopos-neoandroid",
            "RILO_UPDATE_CHANNEL", BuildConfig.RILO_UPDATE_CHANNEL,
            "TZ", TimeZone.getDefault().id,
            "HOME", app.filesDir.absolutePath,
            "TMPDIR", app.cacheDir.absolutePath,
        )

        Thread({
            val args = arrayOf("node", "--max-old-space-size=${heapLimitMb(app)}", main.absolutePath)
            val code = nativeStart(args, vars)
            Log.e("RiLoNeo", "Node s'est arrêté (code $code) : redémarrage du processus")
            // Node cannot be started again in this process, so the whole process exits.
            exitProcess(1)
        }, "rilo-node").start()
    }

    /**
     * Node exécute du JS présent sur le disque : on synchronise
     * assets/backend/ vers filesDir/backend/. On ne recopie que si la date de
     * mise à jour de l'app a changé.
     */
    private fun installBackend(context: Context): File {
        val root = File(context.filesDir, "backend")
        val stamp = File(root, ".version")
        val version = context.packageManager
            .getPackageInfo(context.packageName, 0).lastUpdateTime.toString()
        // The stamp is written only after a full copy, so an interrupted copy is redone on the
        // next start.
        if (stamp.exists() && stamp.readText() == version) {
            return File(root, "main.js")
        }
        // Clears files left by a previous install that the new assets no longer contain.
        root.deleteRecursively()
        copyAssets(context, "backend", root)
        stamp.writeText(version)
        return File(root, "main.js")
    }

    private fun copyAssets(context: Context, from: String, to: File) {
        val children = context.assets.list(from) ?: emptyArray()
        // An asset path with no children is copied as a single file.
        if (children.isEmpty()) {
            to.parentFile?.mkdirs()
            context.assets.open(from).use { input ->
                to.outputStream().use { output -> input.copyTo(output) }
            }
        } else {
            to.mkdirs()
            children.forEach { copyAssets(context, "$from/$it", File(to, it)) }
        }
    }
}
