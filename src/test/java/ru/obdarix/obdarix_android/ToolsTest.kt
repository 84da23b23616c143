/*
 * Calls the tools channel through MainActivity and delivers broadcasts to ToolAlarmReceiver. Three
 * things are read back: the alarms that the AlarmManager shadow holds, the notifications posted,
 * and the JSON entries that ToolAlarms stores in shared preferences keyed by id. Snoozes are
 * stored under 1_000_000 + id and 2_000_000 + id, with "origin" naming the first entry. A
 * repeating alarm is set again when it fires, a one-off is disabled, and restore acts differently
 * after boot than after a clock change.
 */
package ru.obdarix.obdarix_android

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.time.LocalDate
import java.util.SimpleTimeZone
import java.util.TimeZone

/** The tools channel as the Dart side calls it, and the broadcasts that Android delivers to ToolAlarmReceiver. */
@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every test gets a fresh activity, with no grants until grant() runs.
     */
    private val activity = launch().get()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Keys are ids as strings, and values are the stored JSON entries.
     */
    private val store get() = app.getSharedPreferences("obdarix_tool_alarms_v1", Context.MODE_PRIVATE)
    /**
     * One hour ahead, the default time for schedule.
     */
    private val later = System.currentTimeMillis() + 3_600_000
    /**
     * Saved so that restoreZone can undo the zones that the repeating-alarm test installs.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    private fun tools(method: String, id: Int) = activity.call(TOOLS, method, mapOf("id" to id))

    private fun schedule(id: Int, kind: String = "alarm", at: Long = later, more: String = "") =
        activity.call(TOOLS, "schedule", mapOf("json" to """{"id":$id,"kind":"$kind","title":"T$id","at":$at$more}""")).toString()

    /**
     * The alarm is matched by the id extra on its PendingIntent; single fails if none or several
     * match.
     */
    private fun alarm(id: Int) = alarms.single { shadowOf(it.operation).savedIntent.getIntExtra("id", 0) == id }

    private fun stored(id: Int) = store.getString("$id", null)?.let(::JSONObject)

    private fun deliver(intent: Intent) {
        app.sendBroadcast(intent)
        // The broadcast is only queued, so the looper is run once before the results are read.
        idle(0)
    }

    private fun deliver(action: String, id: Int) = deliver(Intent(app, ToolAlarmReceiver::class.java).setAction(action).putExtra("id", id))

    @Test
    fun statusFollowsTheGrants() {
        assertEquals(mapOf("notifications" to false, "exact" to false), activity.call(TOOLS, "status").value)
        grant()
        assertEquals(mapOf("notifications" to true, "exact" to true), activity.call(TOOLS, "status").value)
    }

    @Test
    fun scheduleSetsEachKindOnItsClockAndRefusesPastTimesAndMissingGrants() {
        // Without the grants, scheduling is refused.
        assertEquals("error schedule: Разрешите уведомления и точные сигналы", schedule(1))
        grant()
        // A time even 1 ms in the past is refused.
        assertEquals("error schedule: Время сигнала уже прошло", schedule(1, at = System.currentTimeMillis() - 1))
        for ((id, kind, type) in listOf(
            Triple(1, "alarm", AlarmManager.RTC_WAKEUP),
            Triple(2, "timer", AlarmManager.ELAPSED_REALTIME_WAKEUP),
            Triple(3, "diary", AlarmManager.RTC_WAKEUP),
        )) {
            assertEquals("success null", schedule(id, kind))
            assertEquals(true, stored(id)!!.getBoolean("enabled"))
            // Alarms and diary entries go on RTC_WAKEUP and timers on ELAPSED_REALTIME_WAKEUP.
            assertEquals(kind, type, alarm(id).type)
            // Only the "alarm" kind carries alarmClockInfo, with the same trigger time.
            assertEquals(kind, kind == "alarm", alarm(id).alarmClockInfo?.triggerTime == later)
        }
        // The timer's wall-clock time is carried over to the elapsed-realtime clock: one hour
        // ahead, within 5 s.
        assertEquals(3_600_000.0, (alarm(2).triggerAtTime - SystemClock.elapsedRealtime()).toDouble(), 5_000.0)
        assertEquals(later, alarm(3).triggerAtTime)
    }

    @Test
    fun cancelStopAndRemaining() {
        grant()
        schedule(1)
        // The snooze makes entry 1_000_001, and cancel then removes it along with entry 1 and
        // every alarm.
        deliver(ToolAlarms.SNOOZE, 1)
        tools("cancel", 1)
        assertNull(stored(1))
        assertNull(stored(1_000_001))
        assertTrue(alarms.isEmpty())

        // Days 1 to 7 make alarm 2 repeat on every weekday.
        schedule(2, more = ""","days":[1,2,3,4,5,6,7],"hour":7,"minute":0""")
        deliver(ToolAlarms.SNOOZE, 2)
        deliver(ToolAlarms.FIRE, 2)
        // stop clears the notification and the snooze, but keeps the repeating entry and one
        // alarm.
        tools("stop", 2)
        assertNull(notifications.getNotification(2))
        assertNull(stored(1_000_002))
        assertNotNull(stored(2))
        assertEquals(1, alarms.size)

        schedule(3, "timer", System.currentTimeMillis() + 60_000)
        // A 60 s timer read back right away reports between 55 and 60 s left.
        assertTrue((tools("remaining", 3).value as Long) in 55_000..60_000)
        deliver(ToolAlarms.FIRE, 3)
        // A fired timer reports 0, and an unknown id answers success with null.
        assertEquals(0L, tools("remaining", 3).value)
        assertEquals("success null", tools("remaining", 99).toString())
    }

    @Test
    fun fireSetsARepeatingAlarmForItsNextMatchingDay() {
        grant()
        for (days in 0L..6L) {
            // A zone where it is noon 0.9 s from now: within next()'s one-second skip, so today's
            // weekday moves on a week; the other weekdays are the coming days.
            val noon = System.currentTimeMillis() + 900
            // floorMod(-noon, 86_400_000) brings noon up to a UTC midnight, and taking away 12 h
            // makes local time 12:00 at that moment. For example, noon at 30_000_000 ms into a UTC
            // day gives an offset of 56_400_000 - 43_200_000 = 13_200_000, and 30_000_000 +
            // 13_200_000 = 43_200_000, which is 12:00.
            val offset = Math.floorMod(-noon, 86_400_000L) - 43_200_000
            TimeZone.setDefault(SimpleTimeZone(offset.toInt(), "test"))
            // The ISO weekday (1 for Monday) of the local day, days ahead.
            val day = LocalDate.ofEpochDay(Math.floorDiv(noon + offset, 86_400_000L)).plusDays(days).dayOfWeek.value
            val id = 10 + days.toInt()
            schedule(id, more = ""","days":[$day],"hour":12,"minute":0""")
            deliver(ToolAlarms.FIRE, id)
            // For days 3 the expected time is noon + 259_200_000; for days 0 it is a week on.
            val next = noon + (if (days == 0L) 7 else days) * 86_400_000
            assertEquals("day $days", next, stored(id)!!.getLong("at"))
            assertEquals(next, alarm(id).alarmClockInfo!!.triggerTime)
        }
    }

    @Test
    fun fireDisablesAOneOffAndShowsTheNotificationOfItsKind() {
        grant()
        for ((id, kind, tab) in listOf(Triple(1, "alarm", "alarms"), Triple(2, "timer", "timer"), Triple(3, "diary", "diary"))) {
            schedule(id, kind)
            deliver(ToolAlarms.FIRE, id)
            assertEquals(false, stored(id)!!.getBoolean("enabled"))
            val shown = notifications.getNotification(id)
            val diary = kind == "diary"
            // Diary entries post on their own channel, auto-cancel and have no actions. Alarms and
            // timers are insistent, with two actions.
            assertEquals(if (diary) "obdarix_diary_v1" else "obdarix_local_alarm_v1", shown.channelId)
            assertEquals(if (diary) 0 else 2, shown.actions?.size ?: 0)
            assertEquals(!diary, shown.flags and Notification.FLAG_INSISTENT != 0)
            assertEquals(diary, shown.flags and Notification.FLAG_AUTO_CANCEL != 0)
            val tap = shadowOf(shown.contentIntent).savedIntent
            assertEquals(MainActivity::class.java.name, tap.component!!.className)
            // Tapping the notification opens MainActivity on the tools tab of that kind.
            assertEquals("/tools?tab=$tab", tap.getStringExtra("toolRoute"))
        }
    }

    @Test
    fun snoozeCopiesTheAlarmFiveMinutesOnAndStopEndsItsSnoozes() {
        grant()
        schedule(1)
        deliver(ToolAlarms.SNOOZE, 1)
        // Snoozing the snooze makes 2_000_001, whose origin is still 1, not 1_000_001.
        deliver(ToolAlarms.SNOOZE, 1_000_001)
        val snooze = stored(1_000_001)!!
        assertEquals(300_000.0, (snooze.getLong("at") - System.currentTimeMillis()).toDouble(), 5_000.0)
        assertEquals(1, snooze.getInt("origin"))
        assertEquals(1, stored(2_000_001)!!.getInt("origin"))
        deliver(ToolAlarms.FIRE, 1)
        deliver(ToolAlarms.STOP, 1)
        assertNull(notifications.getNotification(1))
        // Fire and then stop on 1 remove both snoozes, leaving only the original entry.
        assertEquals(setOf("1"), store.all.keys)
        deliver(ToolAlarms.SNOOZE, 42)
        deliver(ToolAlarms.STOP, 42)
        // A snooze and a stop for an id that was never stored leave the store unchanged and the
        // alarm count at one.
        assertEquals(setOf("1"), store.all.keys)
        assertEquals(1, alarms.size)
    }

    @Test
    fun bootSetsEnabledAlarmsAgainAndATimeChangeLeavesTimers() {
        grant()
        val now = System.currentTimeMillis()
        for ((id, kind, at) in listOf(Triple(1, "alarm", later), Triple(2, "diary", now - 1), Triple(3, "timer", later))) {
            // Entries are written straight to the store, bypassing schedule, and commit makes them
            // visible before the broadcast.
            store.edit().putString("$id", """{"id":$id,"kind":"$kind","at":$at,"enabled":true}""").commit()
        }
        deliver(Intent(Intent.ACTION_TIME_CHANGED))
        // After a clock change only the alarm is set again: the timer is left, and the diary entry
        // whose time has passed is disabled.
        assertEquals(listOf(AlarmManager.RTC_WAKEUP), alarms.map { it.type })
        assertEquals(false, stored(2)!!.getBoolean("enabled"))
        deliver(Intent(Intent.ACTION_BOOT_COMPLETED))
        // After boot the timer is set on the elapsed clock as well.
        assertEquals(setOf(AlarmManager.RTC_WAKEUP, AlarmManager.ELAPSED_REALTIME_WAKEUP), alarms.map { it.type }.toSet())
    }
}
