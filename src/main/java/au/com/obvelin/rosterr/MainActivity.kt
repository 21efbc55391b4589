/*
 * Hosts the Compose UI over an AppModel view model and feeds each launch or new intent into it,
 * where the intent extras pick a job or a chat thread and switch the tab.
 */
package au.com.obvelin.rosterr

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.SideEffect
import androidx.core.view.WindowCompat

class MainActivity : ComponentActivity() {
    private val model: AppModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        window.apply {
            // Both bars are fully transparent, so the app content shows behind them.
            statusBarColor = Color.TRANSPARENT
            navigationBarColor = Color.TRANSPARENT
        }
        setContent {
            val dark = isSystemInDarkTheme()
            // Runs after each successful composition, so the bar icon contrast follows the system
            // dark theme as it changes.
            SideEffect {
                WindowCompat.getInsetsController(window, window.decorView).apply {
                    isAppearanceLightStatusBars = !dark
                    isAppearanceLightNavigationBars = !dark
                }
            }
            RosterrTheme { RosterrApp(model) }
        }
        // A recreated activity keeps the surviving model's tab and selection.
        if (savedInstanceState == null) open(intent)
    }

    // A "job_id" extra opens the app on that job, a "chat" extra opens it on the thread.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        open(intent)
    }

    private fun open(intent: Intent) {
        intent.getStringExtra("job_id")?.let { model.selectedJob = it; model.tab = 0 }
        // Applied after the job extra, so an intent carrying both extras sets both values and ends
        // on tab 1.
        intent.getStringExtra("chat")?.let { model.chat = it; model.tab = 1 }
    }
}
