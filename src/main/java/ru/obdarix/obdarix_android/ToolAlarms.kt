/*
 * Schedules, stores and fires local alarms, timers, diary reminders and their snoozes with
 * AlarmManager, keeping each entry as a JSON string in SharedPreferences under its id. schedule
 * registers the system alarm and saves the entry. receive handles the broadcast: it advances a
 * repeating entry or disables a one-shot, then posts the notification through show. restore
 * registers every enabled entry again. One id keys the stored entry, the PendingIntent request
 * code and the notification, so cancel and stopSound clear all three together. A snooze is an
 * ordinary entry with an origin field naming the alarm it came from.
 */
package ru.obdarix.obdarix_android

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

object ToolAlarms {
    private const val STORE="obdarix_tool_alarms_v1"
    const val FIRE="ru.obdarix.tools.FIRE"
    const val STOP="ru.obdarix.tools.STOP"
    const val SNOOZE="ru.obdarix.tools.SNOOZE"

    private fun prefs(context: Context)=context.getSharedPreferences(STORE,Context.MODE_PRIVATE)
    private fun manager(context: Context)= context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private fun notifications(context: Context)= context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * The request code is the id, and the action is part of Intent equality. So FIRE, STOP and
     * SNOOZE for one id are separate PendingIntents. cancel, which uses the default FIRE, matches
     * the one that schedule registered.
     */
    private fun pending(context: Context, id: Int, action: String = FIRE): PendingIntent {
        val broadcastIntent=Intent(context, ToolAlarmReceiver::class.java)
            .setAction(action)
            .putExtra("id", id)
        return PendingIntent.getBroadcast(context, id, broadcastIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Before Android 13 notifications need no runtime grant, and before Android 12 exact alarms
     * need no grant, so those versions count as allowed.
     */
    fun status(context: Context): Map<String, Boolean> {
        val notificationsAllowed =Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)==PackageManager.PERMISSION_GRANTED
        return mapOf(
            "notifications" to (notificationsAllowed && notifications(context).areNotificationsEnabled()),
            "exact" to (Build.VERSION.SDK_INT<Build.VERSION_CODES.S || manager(context).canScheduleExactAlarms())
        )
    }

    fun schedule(context: Context, value: JSONObject) {
        val id=value.getInt("id")
        val triggerAt=value.getLong("at")
        // Ids must be positive because receive ignores ids below 1.
        require(id>0 && triggerAt>System.currentTimeMillis()) { "Время сигнала уже прошло" }
        val state=status(context)
        // Both keys must be true, otherwise check throws before anything is registered or saved.
        check(state["notifications"]==true && state["exact"]==true) { "Разрешите уведомления и точные сигналы" }
        val alarms=manager(context)
        val alarmPending=pending(context, id)
        // "alarm" uses setAlarmClock, whose show intent opens the alarms tab. "timer" counts on
        // elapsed realtime, so wall-clock changes do not move it. Any other kind fires at
        // wall-clock time.
        when (value.optString("kind")) {
            "alarm" -> {
                val show=PendingIntent.getActivity(
                    context,
                    id,
                    Intent(context, MainActivity::class.java).putExtra("toolRoute", "/tools?tab=alarms"),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                alarms.setAlarmClock(AlarmManager.AlarmClockInfo(triggerAt, show), alarmPending)
            }
            "timer" -> {
                // Turns the remaining wall-clock time into an elapsedRealtime deadline. For
                // example, with 600,000 ms left and elapsedRealtime at 50,000, the deadline is
                // 650,000.
                value.put("elapsedDeadline", SystemClock.elapsedRealtime()+(triggerAt-System.currentTimeMillis()))
                // elapsedRealtime restarts at reboot, so timerRemaining compares this boot count
                // before it trusts elapsedDeadline.
                value.put("bootCount", Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1))
                alarms.setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    value.getLong("elapsedDeadline"),
                    alarmPending
                )
            }
            else -> alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, alarmPending)
        }
        value.put("enabled", true)
        // commit writes synchronously. If the write fails, check throws, but the system alarm
        // stays registered.
        check(prefs(context).edit().putString(id.toString(), value.toString()).commit()) { "Не удалось сохранить сигнал" }
    }

    fun cancel(context: Context, id: Int) {
        manager(context).cancel(pending(context, id))
        notifications(context).cancel(id)
        prefs(context).edit().remove(id.toString()).apply()
        // Snoozes created from this alarm are removed together with it.
        prefs(context).all.forEach { (key, raw) ->
            if (JSONObject(raw as String).optInt("origin", -1) == id) {
                manager(context).cancel(pending(context, key.toInt()))
                notifications(context).cancel(key.toInt())
                prefs(context).edit().remove(key).apply()
            }
        }
    }

    // Stopping ends the current sound and drops pending snoozes of this alarm;
    // the alarm's own schedule stays.
    fun stopSound(context: Context, id: Int) {
        notifications(context).cancel(id)
        prefs(context).all.forEach { (key, raw) ->
            if (JSONObject(raw as String).optInt("origin", -1) == id) cancel(context, key.toInt())
        }
    }

    fun timerRemaining(context: Context, id: Int): Long? {
        // Returns null when nothing is stored and 0 for a disabled entry.
        val raw=prefs(context).getString(id.toString(), null) ?: return null
        val value=JSONObject(raw)
        if (!value.optBoolean("enabled")) return 0L
        val bootCount=Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
        // The fallback -2 differs from the -1 read fallback, so an entry saved without bootCount
        // never matches. Otherwise the clock falls back to wall time and the stored "at".
        val deadlineAndNow=if (value.optInt("bootCount", -2)==bootCount && value.has("elapsedDeadline")) {
            value.getLong("elapsedDeadline") to SystemClock.elapsedRealtime()
        } else value.getLong("at") to System.currentTimeMillis()
        // The result is clamped so an overdue timer reports 0, not a negative number.
        return (deadlineAndNow.first-deadlineAndNow.second).coerceAtLeast(0L)
    }

    /**
     * Returns the first moment, from today through the same weekday next week, that falls on one
     * of the listed days at hour:minute. An empty or missing days list means a one-shot and gives
     * null.
     */
    private fun next(value: JSONObject): Long? {
        val days=value.optJSONArray("days") ?: JSONArray()
        if (days.length()==0) return null
        val now=System.currentTimeMillis()
        // Offset 7 covers the case where today is the only listed day and its time has passed.
        for (offset in 0..7) {
            val calendar=Calendar.getInstance()
            calendar.add(Calendar.DAY_OF_YEAR, offset)
            calendar.set(Calendar.HOUR_OF_DAY, value.getInt("hour"))
            calendar.set(Calendar.MINUTE, value.getInt("minute"))
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            // Maps Calendar's Sunday=1…Saturday=7 to Monday=1…Sunday=7. For example, Sunday (1)
            // gives (1+5)%7+1 = 7, and Monday (2) gives 7%7+1 = 1.
            val day=((calendar.get(Calendar.DAY_OF_WEEK)+5) % 7)+1
            // The one-second margin keeps an alarm that is firing now from picking its own minute
            // again.
            if (calendar.timeInMillis>now+1000) {
                for (index in 0 until days.length()) {
                    if (days.getInt(index)==day) return calendar.timeInMillis
                }
            }
        }
        return null
    }

    /**
     * Repeating entries get a fresh "at" before they are checked. Past one-shots are saved as
     * disabled, and future ones go back through schedule.
     */
    fun restore(context: Context, timeChanged: Boolean) {
        prefs(context).all.forEach { (_, raw) ->
            try {
                val value=JSONObject(raw as String)
                if (!value.optBoolean("enabled")) return@forEach
                val repeat=next(value)
                if (repeat!=null) value.put("at", repeat)
                // When timeChanged is true, timers are not registered again here.
                if (timeChanged && value.optString("kind")=="timer") return@forEach
                if (value.getLong("at")<=System.currentTimeMillis()) {
                    value.put("enabled", false)
                    prefs(context).edit().putString(value.getInt("id").toString(), value.toString()).apply()
                } else schedule(context, value)
            } catch (e: Exception) {
            }
        }
    }

    fun receive(context: Context, intent: Intent) {
        val id=intent.getIntExtra("id", -1)
        if (id<1) return
        // A missing entry means it was cancelled, so the broadcast is dropped.
        val raw=prefs(context).getString(id.toString(), null) ?: return
        val value=JSONObject(raw)
        // STOP and SNOOZE are handled before the enabled check, so they still work after a
        // one-shot has been disabled.
        if (intent.action==STOP) return stopSound(context, id)
        if (intent.action==SNOOZE) {
            notifications(context).cancel(id)
            // The snooze is a copy with no days, so it fires once, 300,000 ms (five minutes)
            // later. origin keeps the first alarm's id. For example, snoozing snooze 1,000,005
            // gives id 2,000,005 with origin 5.
            schedule(context, JSONObject(value.toString())
                .put("id", 1_000_000+id)
                .put("origin", value.optInt("origin", id))
                .put("days", JSONArray())
                .put("at", System.currentTimeMillis()+300_000))
            return
        }
        if (!value.optBoolean("enabled")) return
        val repeat=next(value)
        if (repeat==null) {
            value.put("enabled", false)
        } else {
            value.put("at", repeat)
        }
        // Saved before schedule, which saves again with enabled set to true. A one-shot stays
        // stored but disabled.
        prefs(context).edit().putString(id.toString(), value.toString()).apply()
        if (repeat!=null) schedule(context, value)
        show(context, id, value)
    }

    private fun show(context: Context, id: Int, value: JSONObject) {
        // Diary entries get a notification sound, auto-cancel and no actions. Every other kind
        // gets the alarm sound, Snooze and Stop buttons, and the insistent flag.
        val diary=value.optString("kind")=="diary"
        val channel=if (diary) "obdarix_diary_v1" else "obdarix_local_alarm_v1"
        val sound=RingtoneManager.getDefaultUri(if (diary) RingtoneManager.TYPE_NOTIFICATION else RingtoneManager.TYPE_ALARM)
        val audio=AudioAttributes.Builder()
            .setUsage(if (diary) AudioAttributes.USAGE_NOTIFICATION else AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            notifications(context).createNotificationChannel(
                NotificationChannel(
                    channel,
                    if (diary) "Ежедневник" else "Будильник и таймер",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    setSound(sound, audio)
                    enableVibration(true)
                }
            )
        }
        // Picks the tools tab for the tap target, with "alarms" for any kind other than diary or
        // timer.
        val tab=when(value.optString("kind")){"diary"->"diary";"timer"->"timer";else->"alarms"}
        val content=PendingIntent.getActivity(
            context,
            id,
            Intent(context, MainActivity::class.java).putExtra("toolRoute", "/tools?tab=$tab").addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val snoozeAction=if (diary) null else Notification.Action.Builder(
            android.R.drawable.ic_media_pause,
            "Отложить 5 мин",
            pending(context, id, SNOOZE)
        ).build()
        val stopAction=if (diary) null else Notification.Action.Builder(
            android.R.drawable.ic_delete,
            "Остановить",
            pending(context, id, STOP)
        ).build()
        val notification=(if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            Notification.Builder(context, channel)
        } else {
            Notification.Builder(context)
        }).setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(value.optString("title", "ObdaRix"))
            .setContentText(if (diary) "Запись ежедневника" else "Остановить или отложить сигнал")
            .setContentIntent(content)
            .setAutoCancel(diary)
            .setCategory(if (diary) Notification.CATEGORY_REMINDER else Notification.CATEGORY_ALARM)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPriority(Notification.PRIORITY_MAX)
            .apply {
                if (Build.VERSION.SDK_INT<Build.VERSION_CODES.O) {
                    setSound(sound, audio)
                    setVibrate(longArrayOf(0, 500, 500, 500))
                }
                // stopAction is non-null exactly when snoozeAction is, because both depend only on
                // diary.
                if (snoozeAction!=null) {
                    addAction(snoozeAction)
                    addAction(stopAction)
                    // On Android O and later, an undismissed alarm notification is removed after
                    // five minutes.
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) setTimeoutAfter(300_000)
                }
            }.build()
        // FLAG_INSISTENT repeats the sound until the user dismisses the notification or acts on
        // it.
        if (!diary) notification.flags=notification.flags or Notification.FLAG_INSISTENT
        notifications(context).notify(id, notification)
    }
}
