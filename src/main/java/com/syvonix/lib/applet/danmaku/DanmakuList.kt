/*
 * Keeps danmaku items ordered by timeInMillis so a player can pull the ones that fall inside a time
 * window. insertSorted finds a position by bisection and replaceItems swaps in a whole list.
 * collectInRange hands back a new list only while isEnabled is true and no pause call is waiting
 * on a resume.
 */
package com.syvonix.lib.applet.danmaku

import com.syvonix.lib.applet.media.video.player.model.PlayerOptions

class DanmakuList {

    /**
     * When false, collectInRange returns without calling its callback at all.
     */
    var isEnabled = false

    private val items: ArrayList<PlayerOptions.DanmakuItem> = arrayListOf()
    /**
     * Set by pause and cleared by resume; while set, collectInRange skips its callback just as it
     * does when isEnabled is false.
     */
    private var paused = false

    fun pause() {
        paused = true
    }

    fun resume() {
        paused = false
    }

    fun replaceItems(list: List<PlayerOptions.DanmakuItem>) {
        items.clear()
        items.addAll(list)
    }

    fun insertSorted(danmakuItem: PlayerOptions.DanmakuItem) {

        // Returns the index to insert at, or -1 to mean append; it assumes items are already
        // ascending by timeInMillis.
        fun search(dmItem: PlayerOptions.DanmakuItem, left: Int, right: Int): Int {
            if (items.isEmpty()) return -1
            if (items.size == 1) return if (dmItem.timeInMillis < items[0].timeInMillis) 0 else 1
            // The bisection below only finds gaps between two items, so handle both ends first
            if (dmItem.timeInMillis < items[0].timeInMillis) return 0
            // A time equal to the last item's appends, and the m1t <= dt test below also puts
            // equal times after existing ones, so ties keep arrival order.
            if (dmItem.timeInMillis >= items[items.size - 1].timeInMillis) return -1
            if (right - left == 1) return right

            val middle = (left + right) / 2
            val m1 = items[middle]
            val m2 = items[middle + 1]

            val m1t = m1.timeInMillis
            val m2t = m2.timeInMillis
            val dt = dmItem.timeInMillis
            // Example: times [10,20,30,40], insert 35: middle 1 gives 20 and 30, no match, so it
            // recurses on (1,3); middle 2 gives 30 and 40, and it returns 3.
            return if (m1t <= dt && m2t > dt) {
                middle + 1
            } else {
                if (danmakuItem.timeInMillis < m1.timeInMillis) {
                    search(dmItem, left, middle)
                } else {
                    search(dmItem, middle, right)
                }
            }
        }

        val index = search(danmakuItem, 0, items.size - 1)
        if (index < 0) {
            items.add(danmakuItem)
        } else {
            items.add(index, danmakuItem)
        }
    }

    /**
     * The window is half-open, start <= time < end, so an item exactly at end waits for the next
     * window.
     */
    fun collectInRange(start: Int, end: Int, callback: (List<PlayerOptions.DanmakuItem>) -> Unit) {
        if (!isEnabled) return
        if (paused) return

        callback(ArrayList<PlayerOptions.DanmakuItem>().apply {
            items.forEach {
                val time = it.timeInMillis
                if (start <= time && end > time) {
                    add(it)
                }
            }
        })
    }
}
