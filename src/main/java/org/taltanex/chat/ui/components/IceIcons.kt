/*
 * Declares the app's line icons as named values, each built by icon from a name and one or more
 * path pieces on a 24×24 grid. Icons that look alike share path strings, so they stay in line with
 * each other. The off or muted versions are the base shapes with a diagonal stroke laid on top.
 * All values are built once, when IceIcons is first used.
 */
package org.taltanex.chat.ui.components

/** The app's line icons, drawn on the 24×24 grid with round caps and joins. */
object IceIcons {
    /**
     * The handset outline, shared by calls and phone, so those two icons are drawn the same way.
     */
    private const val HANDSET = "M5 4 H9 L10.5 8.5 L8 10 C9 12.5 11.5 15 14 16 L15.5 13.5 L20 15 V19 " +
        "A1 1 0 0 1 19 20 C11 20 4 13 4 5 A1 1 0 0 1 5 4 Z"
    /**
     * The mic stand arc and stem, shared by mic and micOff.
     */
    private const val MIC_ARC = "M5.5 11 A6.5 6.5 0 0 0 18.5 11 M12 17.5 V21"
    /**
     * The camera side piece, shared by video and videoOff, next to the same body rectangle.
     */
    private const val CAMERA_TAIL = "M15.5 10.5 L21 7.5 V16.5 L15.5 13.5"

    /**
     * Each icon's first argument is its name, which matches the property name.
     */
    val back = icon("back", p("M15 5 L8 12 L15 19"))
    val backspace = icon("backspace",
        p("M9 5 H19 A2 2 0 0 1 21 7 V17 A2 2 0 0 1 19 19 H9 L3 12 Z"),
        p("M11.5 9.5 L16.5 14.5 M16.5 9.5 L11.5 14.5"))
    val block = icon("block", p(circle(12f, 12f, 9f)), p("M5.6 5.6 L18.4 18.4"))
    /**
     * This is the same shape as phone. Only the name differs.
     */
    val calls = icon("calls", p(HANDSET))
    val camera = icon("camera", p(rect(3f, 7f, 18f, 13f, 2.5f)), p("M8.5 7 L10 4.5 H14 L15.5 7"),
        p(circle(12f, 13.5f, 3.5f)))
    val chats = icon("chats",
        p("M4 5 H20 A1 1 0 0 1 21 6 V16 A1 1 0 0 1 20 17 H10 L6 20.5 V17 H4 A1 1 0 0 1 3 16 V6 A1 1 0 0 1 4 5 Z"))
    val check = icon("check", p("M5 12.5 L10 17.5 L19 7"))
    val close = icon("close", p("M6 6 L18 18 M18 6 L6 18"))
    val contacts = icon("contacts", p(circle(12f, 8f, 4f)),
        p("M4 20.5 C4 16.5 7.5 14 12 14 C16.5 14 20 16.5 20 20.5"))
    val download = icon("download", p("M12 4 V15 M7.5 10.5 L12 15 L16.5 10.5"), p("M5 19.5 H19"))
    val edit = icon("edit", p("M4 20 L5 15.5 L15.5 5 A2.1 2.1 0 0 1 19 8.5 L8.5 19 Z"), p("M13.5 7 L17 10.5"))
    val file = icon("file",
        p("M6 3 H14 L19 8 V20 A1 1 0 0 1 18 21 H6 A1 1 0 0 1 5 20 V4 A1 1 0 0 1 6 3 Z"), p("M14 3 V8 H19"))
    val flip = icon("flip", p("M4 12 A8 8 0 0 1 18.5 7.5 M19 4 V8 H15"), p("M20 12 A8 8 0 0 1 5.5 16.5 M5 20 V16 H9"))
    val group = icon("group", p(circle(9f, 8f, 3.5f)),
        p("M2.5 20 C2.5 16.5 5.5 14 9 14 C12.5 14 15.5 16.5 15.5 20"),
        p(circle(17f, 9f, 2.5f)), p("M17 14 C19.5 14 21.5 15.8 21.5 18.5"))
    val hangup = icon("hangup",
        p("M3 14.5 C7.5 9.5 16.5 9.5 21 14.5 L19 17.5 L15.5 16 V13.5 C13.3 12.8 10.7 12.8 8.5 13.5 V16 L5 17.5 Z"))
    val image = icon("image", p(rect(3f, 4f, 18f, 16f, 2f)), p(circle(8.5f, 9.5f, 1.8f)),
        p("M3.5 18 L9 12.5 L13 16.5 L16 13.5 L20.5 18"))
    val laptop = icon("laptop", p(rect(5f, 5f, 14f, 10f, 1.5f)), p("M2.5 18.5 H21.5"))
    val lock = icon("lock", p(rect(5f, 10.5f, 14f, 10f, 2f)), p("M8 10.5 V7.5 A4 4 0 0 1 16 7.5 V10.5"))
    val mic = icon("mic", p(rect(9f, 3f, 6f, 11f, 3f)), p(MIC_ARC))
    /**
     * The same pieces as mic, with a corner-to-corner slash added last so it is drawn over the
     * mic.
     */
    val micOff = icon("micOff", p(rect(9f, 3f, 6f, 11f, 3f)), p(MIC_ARC), p("M4 4 L20 20"))
    /**
     * Uses the same corner-to-corner slash as micOff.
     */
    val muted = icon("muted", p("M6.5 17 V11 A5.5 5.5 0 0 1 17.5 11 V17 M5 17 H19 M10 20 H14"), p("M4 4 L20 20"))
    /**
     * Shares HANDSET with calls.
     */
    val phone = icon("phone", p(HANDSET))
    val plus = icon("plus", p("M12 5 V19 M5 12 H19"))
    val qr = icon("qr", p(rect(3f, 3f, 7f, 7f, 1f)), p(rect(14f, 3f, 7f, 7f, 1f)), p(rect(3f, 14f, 7f, 7f, 1f)),
        p("M14 14 H17 V17 M20 14 V15 M14 20 H15 M17 20 H20 V17.5"))
    val relay = icon("relay", p(circle(5f, 12f, 2f)), p(circle(19f, 12f, 2f)), p(circle(12f, 5f, 2f)),
        p("M6.5 10.5 L10.5 6.5 M13.5 6.5 L17.5 10.5"))
    val search = icon("search", p(circle(10.5f, 10.5f, 6.5f)), p("M15.5 15.5 L20.5 20.5"))
    /**
     * The plane outline and its inner fold are a single path string.
     */
    val send = icon("send", p("M4 12 L20 4.5 L16 20 L11.5 13.5 Z M11.5 13.5 L20 4.5"))
    val settings = icon("settings", p(circle(12f, 12f, 3f)), p(circle(12f, 12f, 7f)),
        p("M12 2.5 V5 M12 19 V21.5 M2.5 12 H5 M19 12 H21.5 M5.3 5.3 L7 7 M17 17 L18.7 18.7 M5.3 18.7 L7 17 M17 7 L18.7 5.3"))
    val shield = icon("shield", p("M12 3 L19.5 6 V11.5 C19.5 16 16.3 19.5 12 21 C7.7 19.5 4.5 16 4.5 11.5 V6 Z"))
    val speaker = icon("speaker", p("M4 9.5 H7.5 L12 5.5 V18.5 L7.5 14.5 H4 Z"),
        p("M15.5 9 A4 4 0 0 1 15.5 15 M18 6.5 A7.5 7.5 0 0 1 18 17.5"))
    val timer = icon("timer", p(circle(12f, 13f, 8f)), p("M12 9 V13 L14.5 15.5 M9.5 2.5 H14.5"))
    val video = icon("video", p(rect(3f, 6.5f, 12.5f, 11f, 2f)), p(CAMERA_TAIL))
    /**
     * The video pieces plus a slash. This slash runs 3.5 to 20.5 vertically, unlike the 4 to 20
     * diagonal in micOff.
     */
    val videoOff = icon("videoOff", p(rect(3f, 6.5f, 12.5f, 11f, 2f)), p(CAMERA_TAIL), p("M3 3.5 L21 20.5"))
    /**
     * The only icon here whose p call takes an extra number, used for the dot below the mark.
     */
    val warning = icon("warning", p("M12 3.5 L21.5 20 H2.5 Z"), p("M12 9.5 V14"), p("M12 17 V17.2", 2.2f))
}
