// Stand-in for CameraX (androidx.camera.*), for running on the JVM here: CameraX is not served by
// Maven Central. Only the members the app calls; frames come from the stand-in camera
// (androidx.camera.lifecycle.StandInCamera).
package androidx.camera.core

import java.util.concurrent.Executor

/** The use case that hands camera frames to an [Analyzer] on its executor. */
class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    internal var executor: Executor? = null
    internal var analyzer: Analyzer? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    class Builder {
        fun setBackpressureStrategy(strategy: Int): Builder = this

        fun build(): ImageAnalysis = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}
