// Stand-in for WebRTC (org.webrtc), for running on the JVM here: the served library is Android
// native code that cannot load on the JVM. The video renderer: a plain SurfaceView that draws
// nothing, since no media flows.
package org.webrtc

import android.content.Context
import android.view.SurfaceView

interface VideoSink

class RendererCommon private constructor() {
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    interface RendererEvents
}

class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) = Unit

    fun setMirror(mirror: Boolean) = Unit

    fun setScalingType(scalingType: RendererCommon.ScalingType) = Unit

    fun setEnableHardwareScaler(enabled: Boolean) = Unit

    fun release() = Unit
}
