package org.taltanex.chat.call

/** Human label for the in-call status ("via ..."). Display-only, never parsed. */
fun routeLabel(r: AudioRoute): String =
    when (r.kind) {
        RouteKind.Earpiece -> "Phone"
        RouteKind.Speaker -> "Speaker"
        // A blank or whitespace-only name falls back to the kind's generic label.
        RouteKind.Bluetooth -> r.name.trim().ifEmpty { "Bluetooth" }
        RouteKind.Wired -> "Wired headset"
        RouteKind.Other -> r.name.trim().ifEmpty { "Other" }
    }

/**
 * Lower rank sorts first; sortRoutes and toggleSpeakerTarget depend on this order.
 */
private fun routeRank(kind: RouteKind): Int =
    when (kind) {
        RouteKind.Bluetooth -> 0
        RouteKind.Wired -> 1
        RouteKind.Earpiece -> 2
        RouteKind.Speaker -> 3
        RouteKind.Other -> 4
    }

/**
 * Dedupe by id and order by kind — Bluetooth, wired headset, earpiece, speaker,
 * then anything else — with the device name as the tie-break.
 */
fun sortRoutes(routes: List<AudioRoute>): List<AudioRoute> =
    routes.distinctBy { it.id }.sortedWith(compareBy({ routeRank(it.kind) }, { it.name }))

/**
 * True when there's a real choice (a headset/other device besides the built-in
 * earpiece+speaker) — the cue for the audio button to open a picker instead of
 * just toggling speaker.
 */
fun routesNeedPicker(routes: List<AudioRoute>): Boolean =
    routes.any { it.kind != RouteKind.Earpiece && it.kind != RouteKind.Speaker }

/**
 * What a speaker toggle should re-route to: to speaker if not already there,
 * otherwise to the best route that isn't speaker (a connected headset if there
 * is one, else the earpiece).
 */
fun toggleSpeakerTarget(routes: List<AudioRoute>, current: AudioRoute?): AudioRoute? =
    if (current?.kind == RouteKind.Speaker) {
        // Sorted so that turning speaker off prefers Bluetooth, then wired, then earpiece; null
        // when speaker is the only route.
        sortRoutes(routes).firstOrNull { it.kind != RouteKind.Speaker }
    } else {
        // Unsorted: takes the first speaker entry in the given order, or null if none is listed.
        routes.firstOrNull { it.kind == RouteKind.Speaker }
    }

/**
 * Re-route for video: from the earpiece (or no current route) to speaker. Any
 * other current route is left alone. Null = no re-route needed.
 */
fun routeForVideo(routes: List<AudioRoute>, current: AudioRoute?): AudioRoute? =
    if (current == null || current.kind == RouteKind.Earpiece) {
        // Still null when no speaker route is listed.
        routes.firstOrNull { it.kind == RouteKind.Speaker }
    } else {
        null
    }
