/*
 * Builds the settings screen, whose rows open a store page, an email draft, a policy dialog or a
 * language picker. Each row action, and the back button, is passed as the completion lambda to
 * AdsManager.showInterstitial instead of running directly. onCreate lays out the screen edge to
 * edge, wires the rows, the language label, the version text and the bottom bar, then initializes
 * ads. A language choice is saved through LanguageManager and applied by recreating the activity.
 * The bottom bar leaves for other screens and finishes this one. Settings is marked as the current
 * tab by clearing every tab's highlight first.
 */
package space.milenix.soap2day

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_settings)

        // Edge-to-edge drawing lets content run under the status and navigation bars, so the root
        // is padded by their insets. The insets are returned unchanged so child views still
        // receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // These calls look views up by id, so they must follow setContentView.
        setupBackButton()
        setupSettingsItems()
        setupLanguageSelection()
        setupAppVersion()
        setupNavigation()

        // Initialize ads
        AdsManager.initialize(this)
    }

    private fun setupBackButton() {
        // finish() runs only from the interstitial callback, so leaving always goes through
        // AdsManager first.
        findViewById<ImageButton>(R.id.back_button).setOnClickListener {
            AdsManager.showInterstitial(this) {
                finish()
            }
        }
    }

    /**
     * All five rows follow the back button's pattern: the action waits for the interstitial
     * callback.
     */
    private fun setupSettingsItems() {
        // Rate Us
        findViewById<View>(R.id.rate_us_item).setOnClickListener {
            AdsManager.showInterstitial(this) {
                openPlayStore()
            }
        }

        // Report Bug
        findViewById<View>(R.id.report_bug_item).setOnClickListener {
            AdsManager.showInterstitial(this) {
                openBugReport()
            }
        }

        // Contact Support
        findViewById<View>(R.id.contact_support_item).setOnClickListener {
            AdsManager.showInterstitial(this) {
                openContactSupport()
            }
        }

        // Privacy Policy
        findViewById<View>(R.id.privacy_policy_item).setOnClickListener {
            AdsManager.showInterstitial(this) {
                openPrivacyPolicy()
            }
        }

        // Terms & Conditions
        findViewById<View>(R.id.terms_conditions_item).setOnClickListener {
            AdsManager.showInterstitial(this) {
                openTermsConditions()
            }
        }
    }

    private fun setupLanguageSelection() {
        val languageItem = findViewById<View>(R.id.language_item)
        val currentLanguageText = findViewById<TextView>(R.id.current_language_text)

        // Display current language
        updateCurrentLanguageDisplay(currentLanguageText)

        // The label is filled once here. After a language is picked, recreate() runs onCreate
        // again, which refills it from the newly saved code.
        languageItem.setOnClickListener {
            AdsManager.showInterstitial(this) {
                showLanguageDialog(currentLanguageText)
            }
        }
    }

    private fun updateCurrentLanguageDisplay(textView: TextView) {
        val currentLangCode = LanguageManager.getSavedLanguage(this)
        val currentLanguage = LanguageManager.getLanguageByCode(currentLangCode)
        // When getLanguageByCode returns null, the label falls back to the literal text English.
        textView.text = currentLanguage?.displayName ?: "English"
    }

    private fun showLanguageDialog(currentLanguageText: TextView) {
        val languages = LanguageManager.getAllLanguages()
        val currentLangCode = LanguageManager.getSavedLanguage(this)

        // Names keep the order of languages, so the dialog's which index maps straight back into
        // that list.
        val languageNames = languages.map { it.displayName }.toTypedArray()

        var selectedIndex = languages.indexOfFirst { it.code == currentLangCode }
        // A saved code that matches no entry gives -1 from indexOfFirst. For example, a code
        // missing from the list pre-checks entry 0 instead of leaving nothing checked.
        if (selectedIndex < 0) selectedIndex = 0

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.select_language))
            .setSingleChoiceItems(languageNames, selectedIndex) { dialog, which ->
                val selectedLanguage = languages[which]
                // Tapping any item saves it and recreates the screen at once, even if it is the
                // item already checked, since there is no confirm button.
                LanguageManager.setLocale(this, selectedLanguage.code)

                // Recreate activity to apply changes, then close dialog
                recreate()
                dialog.dismiss()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun setupAppVersion() {
        val versionName = BuildConfig.VERSION_NAME
        val versionCode = BuildConfig.VERSION_CODE
        // This produces text such as Version 1.2 (12) from build-time constants, and the format
        // string is not localized.
        findViewById<TextView>(R.id.app_version_text).text = "Version $versionName ($versionCode)"
    }

    private fun setupNavigation() {
        val navMovies = findViewById<View>(R.id.nav_movies)
        val navTv = findViewById<View>(R.id.nav_tv)
        val navMyList = findViewById<View>(R.id.nav_my_list)
        val navSettings = findViewById<View>(R.id.nav_settings)

        navMovies.setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            // REORDER_TO_FRONT brings an existing instance of the target forward instead of
            // stacking a new one. Finishing here means back does not return to Settings.
            intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            startActivity(intent)
            finish()
        }

        navTv.setOnClickListener {
            val intent = Intent(this, TVShowsActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            startActivity(intent)
            finish()
        }

        navMyList.setOnClickListener {
            // Unlike the other two tabs, My List is started without the reorder flag.
            startActivity(Intent(this, MyListActivity::class.java))
            finish()
        }

        navSettings.setOnClickListener {
            // Already on settings, do nothing
        }

        // Settings is highlighted once at startup, and its own click does nothing, so the
        // highlight stays put while this screen is open.
        selectNavItem(navSettings)
    }

    /**
     * All four tabs are reset first, so any earlier highlight is cleared before the chosen tab is
     * marked.
     */
    private fun selectNavItem(selectedItem: View) {
        // Deselect all items
        resetNavItem(findViewById(R.id.nav_movies))
        resetNavItem(findViewById(R.id.nav_tv))
        resetNavItem(findViewById(R.id.nav_my_list))
        resetNavItem(findViewById(R.id.nav_settings))

        // Select the clicked item
        val underline = selectedItem.findViewById<View>(R.id.movies_underline_nav)
            ?: selectedItem.findViewById<View>(R.id.tv_underline_nav)
            ?: selectedItem.findViewById<View>(R.id.my_list_underline_nav)
            ?: selectedItem.findViewById<View>(R.id.settings_underline_nav)
        // The elvis chain takes the first of the four underline ids found inside the tab, so one
        // method serves any tab. If none is found, nothing becomes visible.
        underline?.visibility = View.VISIBLE

        val icon = selectedItem.findViewById<ImageView>(R.id.movies_icon)
            ?: selectedItem.findViewById(R.id.tv_icon)
            ?: selectedItem.findViewById(R.id.my_list_icon)
            ?: selectedItem.findViewById(R.id.settings_icon)
        // The accent tint replaces the white that resetNavItem just applied.
        icon?.setColorFilter(getColor(R.color.green_accent))
    }

    /**
     * Every lookup is null-safe, so an id a tab does not contain is simply skipped.
     */
    private fun resetNavItem(navItem: View) {
        navItem.findViewById<View>(R.id.movies_underline_nav)?.visibility = View.GONE
        navItem.findViewById<View>(R.id.tv_underline_nav)?.visibility = View.GONE
        navItem.findViewById<View>(R.id.my_list_underline_nav)?.visibility = View.GONE
        navItem.findViewById<View>(R.id.settings_underline_nav)?.visibility = View.GONE

        navItem.findViewById<ImageView>(R.id.movies_icon)?.setColorFilter(getColor(R.color.white))
        navItem.findViewById<ImageView>(R.id.tv_icon)?.setColorFilter(getColor(R.color.white))
        navItem.findViewById<ImageView>(R.id.my_list_icon)?.setColorFilter(getColor(R.color.white))
        navItem.findViewById<ImageView>(R.id.settings_icon)?.setColorFilter(getColor(R.color.white))
    }

    private fun openPlayStore() {
        try {
            // The market scheme targets an installed store app. If no activity handles it,
            // startActivity throws and the web page for the same listing is opened instead.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${packageName}"))
            startActivity(intent)
        } catch (e: Exception) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${packageName}"))
            startActivity(intent)
        }
    }

    private fun openBugReport() {
        // ACTION_SENDTO with a bare mailto: URI offers only apps that handle mail. The recipient,
        // subject and body travel as extras.
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:")
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@app.example"))
        intent.putExtra(Intent.EXTRA_SUBJECT, "Bug Report - TioAnimes")
        intent.putExtra(Intent.EXTRA_TEXT, "Please describe the bug you encountered:\n\n")

        try {
            // With no matching app, the exception is swallowed and the tap has no visible effect.
            startActivity(Intent.createChooser(intent, "Send Bug Report"))
        } catch (e: Exception) {
            // Handle if no email app is available
        }
    }

    private fun openContactSupport() {
        // This builds the same kind of draft as openBugReport, with a different subject, body and
        // chooser title.
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:")
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@app.example"))
        intent.putExtra(Intent.EXTRA_SUBJECT, "Support Request - TioAnimes")
        intent.putExtra(Intent.EXTRA_TEXT, "Hello,\n\nI need help with:\n\n")

        try {
            startActivity(Intent.createChooser(intent, "Contact Support"))
        } catch (e: Exception) {
            // Handle if no email app is available
        }
    }

    /**
     * The privacy policy and the terms both show R.string.terms_content as the body and differ
     * only in the title.
     */
    private fun openPrivacyPolicy() {
        // Show in dialog using TermsDialog
        TermsDialog.showInfo(
            this,
            getString(R.string.privacy_policy),
            getString(R.string.terms_content)
        )
    }

    private fun openTermsConditions() {
        // Show in dialog using TermsDialog
        TermsDialog.showInfo(
            this,
            getString(R.string.terms_conditions),
            getString(R.string.terms_content)
        )
    }
}
