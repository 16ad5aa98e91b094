package com.dorsazo.litePlayer.scheduler

import ashy.earl.player_normal.data.Section

/**
 * Plays sections by their order in the schedule.
 */
object SectionComparator : Comparator<Section> {
    override fun compare(a: Section, b: Section) = a.order.compareTo(b.order)
}
