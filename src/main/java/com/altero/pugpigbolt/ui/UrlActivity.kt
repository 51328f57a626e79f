/*
 * Takes an incoming URL intent, reports it to analytics unless auth treats it as a redirect, and
 * forwards the same URI before finishing. As task root it holds a splash screen and hands off to
 * LauncherActivity; otherwise it shows a translucent theme and opens TabContainerActivity
 * directly.
 */
package com.altero.pugpigbolt.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity

class UrlActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        val fromLauncher: Boolean
        if (isTaskRoot) {
            fromLauncher = true
            val splashScreen = installSplashScreen()
            splashScreen.setKeepOnScreenCondition { true }
        } else {
            fromLauncher = false
            setTheme(R.style.AppTheme_Translucent)
        }
        // The splash screen and theme are both applied before super.onCreate, which they must
        // precede.
        super.onCreate(savedInstanceState)

        intent?.data?.let {
            if(!App.getAuth().isRedirectUrl(intent.data)) {
                App.getAnalytics().trackLaunchedWithURL(intent.data.toString())
            }
        }

        LauncherActivity.hasShownActivity = true

        startActivity(
            Intent(Intent.ACTION_VIEW, intent?.data, this, if (fromLauncher) LauncherActivity::class.java else TabContainerActivity::class.java
            )
        )
        finish()
    }
}
