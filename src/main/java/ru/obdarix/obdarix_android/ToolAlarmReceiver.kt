/*
 * Passes the alarm broadcasts on to ToolAlarms. Boot calls restore(context, false), a clock or
 * zone change calls restore(context, true), and every other action goes to receive.
 */
package ru.obdarix.obdarix_android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ToolAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED -> ToolAlarms.restore(context, false)
            Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED -> ToolAlarms.restore(context, true)
            // FIRE, STOP and SNOOZE
            else -> ToolAlarms.receive(context, intent)
        }
    }
}
