/*
 * Lets the user pick the app language from a spinner and applies it to the running activity.
 * onCreateView first reads the saved language from the shared preferences file and applies it,
 * which also fills currentLocale. It then observes the view model's locales LiveData and requests
 * the list. When the list arrives, the spinner is filled with locale names and the row whose key
 * matches currentLocale is preselected. A later pick calls setLocale, which stores the key, sets
 * the default Locale and updates the activity's resource configuration, while the companion
 * loadLocale applies the stored language to any Context.
 */
package es.i2a.cronos.fragment

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.LocalesViewModel
import es.i2a.cronos.viewModel.ViewModelFactory
import java.util.Locale

internal class SettingsFragment : BaseFragment() {

    private var spinner: Spinner? = null

    private var selectLanguageTextView: TextView? = null

    private var currentLocale: String? = null

    private var progressDialog: ProgressDialog? = null

    /**
     * Created on first access and scoped to this fragment through ViewModelProvider, with the
     * factory built from the activity's Application; first touched in onCreateView, when
     * requireActivity can return the host.
     */
    private val localesViewModel: LocalesViewModel by lazy {
        ViewModelProvider(
            this,
            ViewModelFactory(requireActivity().application)
        )[LocalesViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(
            R.layout.cronos__fragment_settings, container, false
        ) as ViewGroup

        selectLanguageTextView = view.findViewById(
            R.id.cronos__select_language_text_view
        )

        spinner = view.findViewById(
            R.id.cronos__spinner
        )

        // Must run before setupViewModel and getLocales, because it sets currentLocale through
        // setLocale and saveLocale, and the observer compares each locale key against that value
        // to choose the preselected row.
        loadLocale()

        setupViewModel()

        localesViewModel.getLocales()

        return view
    }

    private fun setupViewModel() {
        localesViewModel.getLocalesLiveData.observe(viewLifecycleOwner) {
            if (it.status == Status.LOADING) {
                progressDialog?.show()
            } else {
                if (progressDialog?.isShowing == true) {
                    progressDialog?.dismiss()
                }
                if (it.data != null) {
                    val locales = mutableListOf<String>()
                    // Stays -1 when no key matches, in which case setSelection is skipped and the
                    // spinner keeps showing its first row.
                    var localeItem = -1
                    it.data.forEachIndexed { index, locale ->
                        locales.add(locale.name ?: "")
                        // The comparison ignores case, so a key of "ES" matches a saved "es"; if
                        // several rows match, the last one wins because the loop keeps overwriting
                        // localeItem.
                        if (locale.key?.lowercase() == currentLocale?.lowercase()) {
                            localeItem = index
                        }
                    }
                    // The names list holds one entry per locale in the same order as it.data, so a
                    // spinner position indexes it.data directly in the listener below.
                    spinner!!.adapter = ArrayAdapter(
                        requireActivity().applicationContext,
                        android.R.layout.simple_spinner_dropdown_item,
                        locales
                    )
                    if (localeItem != -1)
                        spinner!!.setSelection(localeItem)
                    // The listener is attached after setSelection, but Android may still deliver
                    // onItemSelected once on layout. That call, for the row already shown, is
                    // ignored so nothing is saved until the user picks a language.
                    var initialPosition = spinner!!.selectedItemPosition
                    spinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(
                            parentView: AdapterView<*>?,
                            view: View?,
                            position: Int,
                            id: Long
                        ) {
                            val isInitial = position == initialPosition
                            // Cleared after the first callback, so every later selection, even of
                            // the row shown at first, is treated as a user choice.
                            initialPosition = AdapterView.INVALID_POSITION
                            if (isInitial) {
                                return
                            }
                            val itemSelected = it.data[position]
                            setLocale(itemSelected.key)
                        }

                        override fun onNothingSelected(parentView: AdapterView<*>?) {
                            // Event not required.
                        }
                    }
                } else {
                    // Reached when the result is no longer loading but carries no data, so the
                    // user sees a toast instead of a filled spinner.
                    Utils.toast(
                        requireActivity().applicationContext,
                        resources.getString(R.string.cronos__settings_no_language_message),
                        false,
                        { _, _ -> }
                    ).show()
                }
            }
        }
    }

    /**
     * Saves the code, makes it the default Locale, pushes it into the activity's resource
     * configuration and then refreshes the label. An empty code returns before anything is saved
     * or changed, so a missing preference leaves the current locale as it is.
     */
    fun setLocale(lang: String?) {
        if (lang.equals("", ignoreCase = true)) {
            return
        }
        val myLocale = Locale(lang)
        saveLocale(lang)
        Locale.setDefault(myLocale)
        val config = Configuration()
        config.locale = myLocale
        requireActivity().resources.updateConfiguration(
            config,
            requireActivity().resources.displayMetrics
        )
        updateUI()
    }

    /**
     * Reads the stored code, which is empty when none was saved, and passes it to setLocale, which
     * writes the same value back and sets currentLocale.
     */
    private fun loadLocale(): String? {
        val langPref = "Language"
        val prefs = requireActivity().getSharedPreferences(
            "Settings.I2A.CommonPrefs",
            Activity.MODE_PRIVATE
        )
        val language = prefs.getString(langPref, "")
        setLocale(language)

        return language
    }

    private fun saveLocale(lang: String?) {
        currentLocale = lang
        val langPref = "Language"
        val prefs = requireActivity().getSharedPreferences(
            "Settings.I2A.CommonPrefs",
            Activity.MODE_PRIVATE
        )
        val editor = prefs.edit()
        editor.putString(langPref, lang)
        // commit writes synchronously and returns whether it succeeded; that result is ignored
        // here.
        editor.commit()
    }

    /**
     * Re-reads the label string after the configuration change so it appears in the newly applied
     * language; only this one view is refreshed.
     */
    private fun updateUI() {
        selectLanguageTextView?.setText(R.string.cronos__settings_select_language)
    }

    companion object {
        /**
         * Does the same lookup and apply as setLocale, but for any Context and without saving or
         * touching a fragment, so it can run before any SettingsFragment exists. Returns early
         * when no language was stored.
         */
        fun loadLocale(ctx: Context) {
            val prefs = ctx.getSharedPreferences(
                "Settings.I2A.CommonPrefs",
                Activity.MODE_PRIVATE
            )
            val language = prefs.getString("Language", "")
            if (language.equals("", ignoreCase = true)) {
                return
            }
            val myLocale = Locale(language)
            Locale.setDefault(myLocale)
            val config = Configuration()
            config.locale = myLocale
            ctx.resources.updateConfiguration(
                config,
                ctx.resources
                    .displayMetrics
            )
        }
    }
}
