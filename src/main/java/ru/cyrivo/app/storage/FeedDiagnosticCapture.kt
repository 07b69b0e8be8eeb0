/*
 * Builds a JSON snapshot of an accessibility node with three parts: a summary of the node itself,
 * its visible direct children each with a shallow structural tree, and a de-duplicated list of
 * resource ids found within a few levels below it. Every node read goes through runCatching
 * helpers that turn failures into empty strings, false or skipped children, so one unreadable node
 * does not abort the snapshot. The caps on children, depth and id count bound the size of the
 * output.
 */
package ru.cyrivo.app.storage

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import org.json.JSONArray
import org.json.JSONObject

/**
 * Captures compact structural facts about an accessibility node tree.
 *
 * This deliberately does not serialize text or content descriptions.
 */
object FeedDiagnosticCapture {
    private const val MAX_TOP_LEVEL_CHILDREN = 14
    private const val MAX_DESCENDANT_IDS = 48
    private const val MAX_SIGNATURE_DEPTH = 3

    /**
     * Returns null for a null source, and also when building the object throws outside the guarded
     * reads.
     */
    fun capture(source: AccessibilityNodeInfo?): JSONObject? {
        source ?: return null
        return runCatching {
            JSONObject().apply {
                put("captureVersion", 1)
                put("source", nodeSummary(source))
                put("visibleTopLevelChildren", topLevelChildren(source))
                put("descendantViewIds", descendantViewIds(source))
            }
        }.getOrNull()
    }

    /**
     * The slot keeps the child's original index, so hidden or unreadable children leave gaps; if
     * child 1 is hidden, the entries carry slots 0 and 2. Only the first 14 children are examined,
     * whether visible or not.
     */
    private fun topLevelChildren(source: AccessibilityNodeInfo): JSONArray {
        val array = JSONArray()
        val count = minOf(source.childCount, MAX_TOP_LEVEL_CHILDREN)
        for (index in 0 until count) {
            val child = source.safeChild(index) ?: continue
            if (!child.safeVisible()) continue

            array.put(JSONObject().apply {
                put("slot", index)
                put("node", nodeSummary(child))
                put("structure", structureSignature(child, depth = 0))
            })
        }
        return array
    }

    private fun descendantViewIds(source: AccessibilityNodeInfo): JSONArray {
        // An insertion-ordered set yields ids in depth-first pre-order with repeats dropped.
        val ids = linkedSetOf<String>()
        collectIds(source, depth = 0, ids)
        val array = JSONArray()
        ids.forEach(array::put)
        return array
    }

    private fun collectIds(
        node: AccessibilityNodeInfo,
        depth: Int,
        ids: MutableSet<String>,
    ) {
        // The source is at depth 0, so ids come from four levels (0 to 3). This size check and the
        // one in the loop stop the walk as soon as 48 distinct ids are held.
        if (depth > MAX_SIGNATURE_DEPTH || ids.size >= MAX_DESCENDANT_IDS) return
        node.safeViewId().takeIf { it.isNotBlank() }?.let(ids::add)
        // At most 16 children per node are visited.
        val count = minOf(node.childCount, 16)
        for (index in 0 until count) {
            if (ids.size >= MAX_DESCENDANT_IDS) return
            node.safeChild(index)?.let { collectIds(it, depth + 1, ids) }
        }
    }

    /**
     * Recurses while depth is below 3, so objects at depth 3 have no "children" key. childCount
     * still reports the full count, although at most 10 children are listed.
     */
    private fun structureSignature(node: AccessibilityNodeInfo, depth: Int): JSONObject {
        return JSONObject().apply {
            put("class", node.className?.toString().orEmpty())
            put("viewId", node.safeViewId())
            put("childCount", node.childCount)
            put("bounds", node.bounds())
            if (depth < MAX_SIGNATURE_DEPTH) {
                val children = JSONArray()
                val count = minOf(node.childCount, 10)
                for (index in 0 until count) {
                    node.safeChild(index)?.let {
                        children.put(structureSignature(it, depth + 1))
                    }
                }
                put("children", children)
            }
        }
    }

    private fun nodeSummary(node: AccessibilityNodeInfo): JSONObject {
        return JSONObject().apply {
            put("class", node.className?.toString().orEmpty())
            put("viewId", node.safeViewId())
            put("bounds", node.bounds())
            put("childCount", node.childCount)
            put("clickable", safeBoolean { node.isClickable })
            put("scrollable", safeBoolean { node.isScrollable })
            put("focusable", safeBoolean { node.isFocusable })
            put("visible", node.safeVisible())
            put("selected", safeBoolean { node.isSelected })
            // collectionItemInfo is null for nodes outside a collection, which leaves the key out.
            // A throw here also just omits the key and keeps the fields already put.
            runCatching {
                node.collectionItemInfo?.let {
                    put("collectionItem", JSONObject().apply {
                        put("rowIndex", it.rowIndex)
                        put("rowSpan", it.rowSpan)
                        put("columnIndex", it.columnIndex)
                        put("columnSpan", it.columnSpan)
                    })
                }
            }
        }
    }

    /**
     * If getBoundsInScreen throws, the untouched Rect is reported, giving all-zero bounds.
     */
    private fun AccessibilityNodeInfo.bounds(): JSONObject {
        val rect = Rect()
        runCatching { getBoundsInScreen(rect) }
        return JSONObject().apply {
            put("left", rect.left)
            put("top", rect.top)
            put("right", rect.right)
            put("bottom", rect.bottom)
            put("width", rect.width())
            put("height", rect.height())
        }
    }

    private fun AccessibilityNodeInfo.safeChild(index: Int): AccessibilityNodeInfo? =
        runCatching { getChild(index) }.getOrNull()

    private fun AccessibilityNodeInfo.safeViewId(): String =
        runCatching { viewIdResourceName.orEmpty() }.getOrDefault("")

    /**
     * Visibility that cannot be read counts as not visible, so topLevelChildren skips such
     * children.
     */
    private fun AccessibilityNodeInfo.safeVisible(): Boolean =
        runCatching { isVisibleToUser }.getOrDefault(false)

    private inline fun safeBoolean(block: () -> Boolean): Boolean =
        runCatching { block() }.getOrDefault(false)
}
