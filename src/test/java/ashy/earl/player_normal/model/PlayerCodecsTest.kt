/*
 * Checks that a play task parsed from fetched schedule JSON keeps its content through
 * PlayerCodecs.SCHEDULE_CONTAINER's write and read. ScheduleRequest.scheduleConverter builds the
 * task from a backend-shaped object. The codec writes that task to JSON, and the text is parsed
 * and decoded again. The decoded task must encode to the same text. The assertions then read
 * schedule types, time ranges, the video template's sizes and URLs, widget types and contents, and
 * the pre-cache snapshot's name from the decoded copy.
 */
package ashy.earl.player_normal.model

import ashy.earl.player_normal.model.PlayerConfig.VideoTemplateConfig
import ashy.earl.player_normal.model.WidgetConfig.PicListWidget
import ashy.earl.player_normal.schedule.ScheduleRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The stored play task reads back as ScheduleRequest gave it: styles, ranges, widgets; unreadable timelines drop. */
@RunWith(RobolectricTestRunner::class)
class PlayerCodecsTest {
    @Test
    fun theStoredTaskReadsBackAsFetched() {
        val fetched = ScheduleRequest.scheduleConverter.fromJson(JSONObject("""{"last_version":7,
            "schedules":[{"play_mode":"time_range","time_range":["8:00~18:00","x"],"sche_id":3,"time_start":"2026-01-01",
                "time_end":"2027-01-01 10:00:00","sections":[{"player_style":"video_tpl","cs_id":5,"etag":"e",
                "duration":7.5,"n_tpl_size":"1920x1080","video_info":{"source_url":"v.mp4","tpl_w":640,"left":10,
                "thumb_url":"t.png","full_screen":1}}]},
              {"play_mode":"single_use_range","single_use_range":"2026-12-01~2026-12-01"},
              {"play_mode":"week_range","week_range":["9~1"]}],
            "widget_sections":[{"type":1,"link_widget":"星星"},{"type":2,"main_id":"m","main_pic":"p","pic_list":["a"]},
              {"type":4,"audio_url":"au"},{"type":9}],
            "pre_cache_sections":[{"player_style":"animation_by_js","big_tpl_snap":"s.png","tpl_name":"n"}]}"""))
        val codec = PlayerCodecs.SCHEDULE_CONTAINER
        val stored = codec.toJson(fetched)
        // Going through toString and a fresh JSONObject makes the read start from plain text, with
        // no objects shared with the write.
        val task = codec.fromJson(JSONObject(stored.toString()))

        // A second encode matching the first shows that decode followed by encode loses nothing
        // the codec writes.
        assertEquals(stored.toString(), codec.toJson(task).toString())
        // Three schedules went in and two come out: the week_range one with "9~1" does not
        // survive.
        assertEquals(listOf(2, 6), task.schedules.map { it!!.type })
        // A single day's range runs to that day's end.
        val day = task.schedules[1]!!.timeRanges!![0]
        assertEquals(24 * 3600 * 1000L, day.end - day.start)
        val schedule = task.schedules[0]!!
        // Of "8:00~18:00" and "x", only the first becomes a range.
        assertEquals(1, schedule.timeRanges!!.size)
        assertEquals(true, schedule.timeRanges!![0].repeat)
        assertEquals(false, schedule.timeValid!!.repeat)
        val video = schedule.snaps!![0].playerStyle as VideoTemplateConfig
        // Read from n_tpl_size "1920x1080", tpl_w 640 and left 10 in the fetched video section.
        assertEquals(listOf(1920, 640, 10), listOf(video.width, video.videoWidth, video.offsetX))
        assertEquals(listOf("v.mp4", "t.png"), listOf(video.videoUrl, video.thumbnailUrl))
        assertEquals(7.5f, schedule.snaps!![0].duration)
        // Widget types 1, 2 and 4 read back as 1, 2 and 3, and the unknown type 9 reads back as 0.
        assertEquals(listOf(1, 2, 3, 0), task.widgets.map { it.type })
        assertEquals(mapOf("m" to "p"), (task.widgets[1].content as PicListWidget).mainPics)
        // The type 9 widget keeps its place in the list but has no content.
        assertNull(task.widgets[3].content)
        assertEquals("n", task.preCacheSnaps[0].name)
    }
}
