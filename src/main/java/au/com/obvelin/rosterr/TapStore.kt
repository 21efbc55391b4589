/*
 * Keeps per-job JSON strings in one private preferences file: visit_<job> holds a worker-tagged
 * TapVisit and record_<job> holds any JSON object. Reads give null when an entry is missing or
 * cannot be parsed, and each setter commits a single editor, so the write is on disk before the
 * call returns.
 */
package au.com.obvelin.rosterr

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Reads and writes tap visits and records per job on this phone. Writes are
 * committed synchronously.
 */
class TapStore(context: Context) {
    private val prefs = context.getSharedPreferences("rosterr_tap", Context.MODE_PRIVATE)

    fun visit(job: String, worker: String): TapVisit? {
        val raw = prefs.getString("visit_$job", null) ?: return null
        return runCatching {
            val v = JSONObject(raw)
            // A visit saved under another worker reads as null, so one worker never resumes
            // another worker's visit.
            if (v.getString("worker") != worker) null
            else TapVisit(v.getString("session"), v.getInt("cents"), v.getBoolean("test"))
        }.getOrNull()   // a record we cannot read is a record we do not act on
    }

    fun record(job: String): JSONObject? {
        val raw = prefs.getString("record_$job", null) ?: return null
        return runCatching { JSONObject(raw) }.getOrNull()
    }

    fun setVisit(job: String, worker: String, visit: TapVisit?) {
        // Any visit change also clears the job's opened and session entries.
        val e = prefs.edit().remove("opened_$job").remove("session_$job")
        if (visit == null) e.remove("visit_$job")
        else e.putString("visit_$job", json(
            "worker" to worker,
            "session" to visit.session,
            "cents" to visit.cents,
            "test" to visit.test
        ).toString())
        e.commit()
    }

    fun setRecord(job: String, value: JSONObject?) {
        val e = prefs.edit()
        if (value == null) e.remove("record_$job") else e.putString("record_$job", value.toString())
        e.commit()
    }
}
