package org.taltanex.chat.ui.components

import android.content.Context
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * Loads the bundled sticker manifest once (assets/stickers/packs.json) and
 * exposes it. Stickers are local WebP assets referenced by `<pack>/<id>` keys.
 *
 * `all(context)` is cheap and idempotent; the file is parsed lazily on first
 * call and the result is cached.
 */
object StickerPacks {

    @Volatile private var cached: List<StickerPack>? = null
    @Volatile private var byKey: Map<String, StickerDef> = emptyMap()

    fun all(context: Context): List<StickerPack> {
        cached?.let { return it }
        synchronized(this) {
            cached?.let { return it }
            val parsed = load(context)
            // byKey is written before cached, so a reader that sees cached non-null on the fast
            // path also sees the filled map. Duplicate keys keep the last sticker.
            byKey = parsed.flatMap { it.stickers }.associateBy { it.key }
            cached = parsed
            return parsed
        }
    }

    /**
     * Resolve a (pack, sticker) pair to a sticker. Returns null when the
     * pair doesn't map to one we know.
     */
    fun find(context: Context, packId: String, stickerId: String): StickerDef? {
        // Called only to make sure byKey is filled before the lookup.
        all(context)
        return byKey["$packId/$stickerId"]
    }

    /** Look up by the canonical key produced by [StickerDef.key]. */
    fun byKey(context: Context, key: String): StickerDef? {
        all(context)
        return byKey[key]
    }

    /**
     * The sticker sets the user actually sees and their order. Packs named in
     * [order] come first, in that order; packs not in it keep their original
     * order after them. [hidden] drops packs from the result.
     */
    fun arranged(all: List<StickerPack>, order: List<String>, hidden: Set<String> = emptySet()): List<StickerPack> {
        val rank = order.withIndex().associate { it.value to it.index }
        return all.withIndex()
            .sortedBy { rank[it.value.id] ?: (order.size + it.index) }
            .map { it.value }
            .filter { it.id !in hidden }
    }

    /**
     * Search the sticker drawer. A query matches when it equals the sticker's
     * emoji (or, if longer than one char, is contained in it), or when every
     * word of it is a prefix of one of the sticker's keywords or of its id.
     * Multiple words are an AND. Returns matches across all packs, de-duplicated,
     * in catalog order; empty for a blank query.
     */
    fun search(packs: List<StickerPack>, query: String): List<StickerDef> {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return emptyList()
        // Variation selectors are removed on both sides, so an emoji typed with or without one
        // still matches.
        val qEmoji = q.stripVariation()
        val words = q.split(Regex("\\s+")).filter { it.isNotEmpty() }
        return packs.flatMap { it.stickers }.filter { s ->
            val emoji = s.emoji.stripVariation()
            // A one-char query must equal the emoji exactly; only longer queries may match a
            // substring.
            val emojiMatch = qEmoji.isNotEmpty() &&
                (emoji == qEmoji || (qEmoji.length > 1 && emoji.contains(qEmoji)))
            val wordMatch = words.all { w -> s.keywords.any { it.lowercase().startsWith(w) } || s.id.lowercase().startsWith(w) }
            emojiMatch || wordMatch
        }.distinctBy { it.key }
    }

    private fun String.stripVariation(): String = replace("\uFE0F", "").replace("\uFE0E", "")

    // --- parsing -------------------------------------------------------------

    private fun load(context: Context): List<StickerPack> = runCatching {
        val json = context.assets.open("stickers/packs.json").bufferedReader().use { it.readText() }
        parse(json)
    }.getOrElse { emptyList() }

    /**
     * Parse the manifest JSON into a pure-Kotlin representation (no Context).
     * Malformed packs/stickers are skipped rather than thrown, so one bad entry
     * can't blank the whole tray.
     */
    @Throws(JSONException::class)
    internal fun parse(json: String): List<StickerPack> {
        val doc = JSONObject(json)
        val arr = doc.optJSONArray("packs") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val p = arr.optJSONObject(i) ?: return@mapNotNull null
            // Entries without a non-blank id are skipped, for packs and for stickers alike.
            val id = p.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val stArr = p.optJSONArray("stickers")
            val stickers = (0 until (stArr?.length() ?: 0)).mapNotNull { j ->
                val s = stArr?.optJSONObject(j) ?: return@mapNotNull null
                val sid = s.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val kw = s.optJSONArray("keywords")
                StickerDef(
                    packId = id,
                    id = sid,
                    file = s.optString("file").ifBlank { "$sid.webp" },
                    emoji = s.optString("emoji"),
                    keywords = (0 until (kw?.length() ?: 0))
                        .map { k -> kw?.optString(k).orEmpty() }
                        .filter { it.isNotBlank() },
                )
            }
            // A pack is kept even when none of its stickers parsed.
            StickerPack(
                id = id,
                name = p.optString("name").ifBlank { id },
                tray = p.optString("tray").ifBlank { "tray.webp" },
                stickers = stickers,
            )
        }
    }
}
