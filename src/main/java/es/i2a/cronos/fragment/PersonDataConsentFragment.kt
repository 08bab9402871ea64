/*
 * Shows one personal-data consent for a person and lets the user open its detail screen to edit
 * it. onCreateView binds the views and reads the consent, consent type and linkup codes and the
 * session token from the arguments. It then registers an observer on PersonViewModel's consent
 * LiveData and asks the view model to fetch the consent. The observer redraws the screen on
 * SUCCESS: avatar or initials, name, type, description, date and time, yes/no answer, and one row
 * per audit log. LOADING shows a blocking progress dialog, and each later outcome except RESET
 * dismisses it. An OK result from the detail activity triggers a fresh fetch, and the back button
 * hands the current codes back to the host activity, which must be a PersonDataConsentActivity
 * because the fragment casts to it.
 */
package es.i2a.cronos.fragment

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.imageview.ShapeableImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType

import es.i2a.cronos.R
import es.i2a.cronos.activity.PersonDataConsentActivity
import es.i2a.cronos.activity.PersonDataConsentDetailActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.Consent
import es.i2a.cronos.model.ConsentType
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.PersonViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

import java.util.Date

/**
 * A simple [Fragment] subclass.
 */
class PersonDataConsentFragment : BaseFragment() {

    /**
     * Dialog de espera.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Asentimiento.
     */
    private var consent: Consent? = null

    /**
     * Código identificador del consentimiento de datos personales.
     */
    private var consentCode: String? = null

    /**
     * Código que identifica el tipo de consentimiento de datos personales.
     */
    private var consentTypeCode: String? = null

    /**
     * Código que identifica unívocamente la relación entre una persona y un tratamiento de datos personales.
     */
    private var linkupCode: String? = null

    /**
     * Token de sesión del integrador para ese usuario.
     */
    private var sessionToken: String? = null

    /**
     * Vista del avatar.
     */
    private lateinit var avatarShapeableImageView: ShapeableImageView

    /**
     * Vista de las iniciales.
     */
    private lateinit var initialsTextView: TextView

    /**
     * Vista del nombre completo.
     */
    private lateinit var fullNameTextView: TextView

    /**
     * Text view del nombre del consentimiento de datos personales.
     */
    private lateinit var consentTypeNameTextView: TextView

    /**
     * Text view de la descripción del consentimiento de datos personales.
     */
    private lateinit var descriptionTextView: TextView

    /**
     * Linear layout de la fecha.
     */
    private lateinit var dateLinearLayout: LinearLayout

    /**
     * Text view de la fecha.
     */
    private lateinit var dateTextView: TextView

    /**
     * Linear layout de la hora.
     */
    private lateinit var hourLinearLayout: LinearLayout

    /**
     * Text view de la hora.
     */
    private lateinit var hourTextView: TextView

    /**
     * Text view del consentimiento.
     */
    private lateinit var consentTextView: TextView

    /**
     * Linear layout del contenedor de los registros del consentimiento.
     */
    private lateinit var consentLogsContainerLinearLayout: LinearLayout

    /**
     * Linear layout de los registros del consentimiento.
     */
    private lateinit var consentLogsLinearLayout: LinearLayout

    /**
     * The detail activity must finish with 1 to trigger a reload; the platform's
     * Activity.RESULT_OK is -1 and does not match. RESULT_CODE_CANCEL equals the platform's
     * RESULT_CANCELED, 0. This fragment also returns RESULT_CODE_OK as its host activity's result.
     */
    companion object {
        /**
         * Código de retorno OK.
         */
        const val RESULT_CODE_OK = 1

        /**
         * Código de retorno cancelar.
         */
        const val RESULT_CODE_CANCEL = 0
    }

    /**
     * The order of steps matters: every lateinit view must be bound before setupViewModel and
     * loadConsent run. loadConsent clears consentLogsLinearLayout, and the observer writes into
     * the other views; touching an unassigned lateinit property throws
     * UninitializedPropertyAccessException. The layout is inflated with attachToRoot false because
     * the fragment manager attaches the returned view itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view =  inflater.inflate(R.layout.cronos__fragment_person_data_consent, container, false) as ViewGroup

        // Asociamos las variables a los elementos del layout
        val backImageButton = view.findViewById<ImageButton>(R.id.cronos__toolbar_back_image_button)
        // The toolbar title, back button and edit button are only used inside this method, so they
        // stay local instead of becoming fields.
        val toolbarTitleTextView = view.findViewById<TextView>(R.id.cronos__toolbar_title_text_view)
        avatarShapeableImageView = view.findViewById(R.id.cronos__avatar_shapeable_image_view)
        initialsTextView = view.findViewById(R.id.cronos__initials_text_view)
        fullNameTextView = view.findViewById(R.id.cronos__full_name_text_view)
        val editButton = view.findViewById<Button>(R.id.cronos__edit_button)
        consentTypeNameTextView = view.findViewById(R.id.cronos__consent_type_name_text_view)
        descriptionTextView = view.findViewById(R.id.cronos__description_text_view)
        dateLinearLayout = view.findViewById(R.id.cronos__date_linear_layout)
        dateTextView = view.findViewById(R.id.cronos__date_text_view)
        hourLinearLayout = view.findViewById(R.id.cronos__hour_linear_layout)
        hourTextView = view.findViewById(R.id.cronos__hour_text_view)
        consentTextView = view.findViewById(R.id.cronos__consent_text_view)
        consentLogsContainerLinearLayout = view.findViewById(R.id.cronos__consent_logs_container_linear_layout)
        consentLogsLinearLayout = view.findViewById(R.id.cronos__consent_logs_linear_layout)

        //Cargamos los argumentos con los datos de apertura
        val bundle = arguments
        // consent_type_code must be present, because loadConsent dereferences consentTypeCode with
        // !!. Without arguments all four fields stay null, and that call throws a
        // NullPointerException.
        if (bundle != null) {
            consentCode = bundle.getString("consent_code")
            consentTypeCode = bundle.getString("consent_type_code")
            linkupCode = bundle.getString("linkup_code")
            sessionToken = bundle.getString("session_token")
        }

        // Mostramos el botón de navegación en la toolbar
        backImageButton.visibility = View.VISIBLE

        // Gestionamos los click de los botones
        backImageButton.setOnClickListener {

            // The codes are read from the consent last received on SUCCESS. Before any fetch
            // succeeds that field is null, and the extras carry null values. The result is always
            // RESULT_CODE_OK, and the host activity finishes right after it is set.
            val intent = Intent()
            val bundle = Bundle()
            bundle.putString("consent_code", consent?.consent_code)
            bundle.putString("consent_type_code", consent?.consent_type?.consent_type_code)
            bundle.putString("linkup_code", consent?.linkup_code)
            intent.putExtras(bundle)
            requireActivity().setResult(RESULT_CODE_OK, intent)
            requireActivity().finish()
        }

        // Accesibilidad
        backImageButton.contentDescription = getString(R.string.cronos__action_back)

        // Actualizamos el título
        toolbarTitleTextView.setText(getResources().getString(R.string.cronos__consent_consented))

        // Creamos un asentimiento con los códigos actuales
        val consent = Consent()
        // Inside this block the local val consent shadows the field, so this.consent is the
        // fetched consent. On a first creation nothing has been fetched yet, so all three codes
        // fall back to "". If only the view is recreated on the same fragment instance, the codes
        // fetched earlier carry over. The observer later replaces the activity's consent with the
        // full fetched object.
        consent.consent_code = this.consent?.consent_code?: ""
        consent.linkup_code = this.consent?.linkup_code?: ""
        val consentType = ConsentType()
        consentType.consent_type_code = this.consent?.consent_type?.consent_type_code?: ""
        consent.consent_type = consentType

        // Actualizamos la información del asentimiento en la actividad
        (requireActivity() as PersonDataConsentActivity).consent = consent

        // Modificamos el asentimiento
        editButton.setOnClickListener {
            // The detail activity receives the codes of the fetched consent, which are null until
            // a fetch has succeeded, plus the session token from this fragment's arguments.
            val intent = Intent(context, PersonDataConsentDetailActivity::class.java)

            val bundle = Bundle()
            bundle.putString("consent_code", this.consent?.consent_code)
            bundle.putString("consent_type_code", this.consent?.consent_type?.consent_type_code)
            bundle.putString("linkup_code", this.consent?.linkup_code)
            bundle.putString("session_token", sessionToken)
            intent.putExtras(bundle)

            // The launcher is a property initializer, so it is registered while the fragment is
            // constructed. That is before the fragment reaches CREATED, the point by which
            // registerForActivityResult must have been called.
            personDataConsentDetailActivityLauncher.launch(intent)
        }

        // Creamos el diálogo de espera
        if (progressDialog == null) {
            // The dialog is built once per fragment instance and kept across view recreation. It
            // is not cancelable, so the user cannot close it; only the non-LOADING branches of the
            // observer dismiss it.
            progressDialog = ProgressDialog(context)
            progressDialog?.setMessage(getString(R.string.cronos__wait))
            progressDialog?.setCancelable(false)
        }

        // Inicializamos el modelo
        setupViewModel()

        // Cargamos el asentimiento
        loadConsent()

        // Return the fragment view/layout
        return view
    }

    /**
     * Modelo de información de la persona.
     */
    private val personViewModel: PersonViewModel by lazy {
        // The view model is created lazily on first use in setupViewModel. Its owner is the
        // fragment itself, not the view, so it and its LiveData outlive a destroyed and recreated
        // view.
        ViewModelProvider(
            this,
            ViewModelFactory(requireActivity().application)
        ).get(PersonViewModel::class.java)
    }

    /**
     * Launcher del detalle del consentimiento.
     */
    private val personDataConsentDetailActivityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            // Cargamos el asentimiento
            if (result.resultCode == PersonDataConsentFragment.RESULT_CODE_OK) {
                // Only result code 1 reloads. A back press (0) or Activity.RESULT_OK (-1) from the
                // detail screen leaves the current content as it is.
                loadConsent()
            }
        }

    /**
     * Configura el modelo.
     */
    private fun setupViewModel() {
        // Each view creation adds a new observer bound to the view lifecycle, and it is removed
        // when that view is destroyed. LiveData delivers its latest value to a newly active
        // observer, so a recreated view redraws the last result without a new request.
        personViewModel.getConsentLiveData.observe(
            viewLifecycleOwner
        ) { consentDto ->
            try {
                // The outer try covers every branch, so a failed cast or dereference, a bad color
                // string or an out-of-range substring ends in the generic error toast. On SUCCESS
                // the inner finally has already dismissed the dialog before that catch runs.
                when (consentDto.status) {
                    Status.SUCCESS -> {
                        try {
                            // Asociamos el asentimiento recibido
                            consent = consentDto.data

                            // Actualizamos la información del asentimiento en la actividad
                            (requireActivity() as PersonDataConsentActivity).consent = consentDto.data

                            // Cargamos el avatar
                            val person = consent?.person
                            // If the consent has no person, the avatar, initials and name keep
                            // whatever they showed before: the layout defaults or the previous
                            // result.
                            if (person != null) {
                                if (person.avatar != null) {
                                    try {
                                        // Cargamos el avatar con imageloader
                                        val imageLoader: ImageLoader = ImageLoader.getInstance()
                                        // Usamos caché en memoria y en disco y reescalamos la imagen
                                        val options = DisplayImageOptions.Builder()
                                            .cacheInMemory(true)
                                            .resetViewBeforeLoading(true)
                                            .cacheOnDisk(true)
                                            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                                            .bitmapConfig(Bitmap.Config.RGB_565) // para reducir el uso de memoria por bitmap
                                            .considerExifParams(true)
                                            .build()
                                        // The avatar is expected to be base64 JPEG data and is
                                        // wrapped into a data URI. Loading errors thrown here are
                                        // swallowed.
                                        imageLoader.displayImage(
                                            "base64://data:image/jpeg;base64,${person.avatar}",
                                            avatarShapeableImageView,
                                            options
                                        )

                                    } catch (_ : Exception) {

                                    }

                                    // The image view is shown and the initials are hidden even
                                    // when the load above threw.
                                    avatarShapeableImageView.visibility = View.VISIBLE
                                    initialsTextView.visibility = View.GONE
                                } else {
                                    // Extraemos la inicial del nombre en mayúsculas y lo mostramos en las iniciales
                                    val firstnameInitial = person.firstname!!.substring(0, 1).uppercase()
                                    val lastnameInitial = person.lastname!!.substring(0, 1).uppercase()
                                    // Each initial is the first character of the name, uppercased:
                                    // "ana" and "lópez" give "AL". A null name fails on !!, and an
                                    // empty one fails on substring; either way the outer catch
                                    // shows the generic error.
                                    initialsTextView.text = "$firstnameInitial$lastnameInitial"

                                    // The initials view background must be a GradientDrawable, or
                                    // this cast throws. Color.parseColor accepts strings such as
                                    // "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException
                                    // on a null or malformed value.
                                    val shape = initialsTextView.getBackground() as GradientDrawable
                                    val color = Color.parseColor(person.avatar_color)
                                    shape.setColor(color)

                                    avatarShapeableImageView.visibility = View.GONE
                                    initialsTextView.visibility = View.VISIBLE
                                }

                                // Asignamos el nombre y apellidos
                                fullNameTextView.text = String.format("%1\$s %2\$s", person.firstname, person.lastname)
                            }

                            // Mostramos los datos del asentimiento
                            consentTypeNameTextView.text = consent?.consent_type?.consent_type_name
                            // The description row is shown only when Utils.stringIsNullOrEmpty
                            // returns false. Otherwise GONE removes it from the layout entirely
                            // instead of leaving a blank gap.
                            if (!Utils.stringIsNullOrEmpty(consent?.consent_type?.description)) {
                                descriptionTextView.visibility = View.VISIBLE
                                descriptionTextView.text = consent?.consent_type?.description
                            } else {
                                descriptionTextView.visibility = View.GONE
                            }

                            // Mostramos la fecha del asentimiento
                            if (consent?.date_time == null) {
                                // The date and time rows are always shown or hidden together,
                                // since both come from the same date_time value.
                                dateLinearLayout.visibility = View.GONE
                                hourLinearLayout.visibility = View.GONE
                            } else {
                                dateLinearLayout.visibility = View.VISIBLE
                                // The date uses the long date format from Utils. The time below
                                // uses the millisecond-precision format, so two records in the
                                // same second can still be told apart.
                                dateTextView.text = Utils.getLongStringFromDate(consent!!.date_time ?: Date())

                                // Mostramos la hora del asentimiento
                                hourLinearLayout.visibility = View.VISIBLE
                                hourTextView.text = Utils.getTimeStringPrecisionThreeMillisecondsFromDate(consent!!.date_time ?: Date())
                            }

                            // Leemos el consentimiento
                            if (consent?.consent_code == null) {
                                // A consent without a code shows "-". With a code but a null
                                // consented value, neither branch runs, and the text keeps its
                                // previous content.
                                consentTextView.text = "-"
                            } else {
                                consent?.consented?.let {
                                    if (it) {
                                        consentTextView.text = getString(R.string.cronos__action_yes)
                                    } else {
                                        consentTextView.text = getString(R.string.cronos__action_no)
                                    }
                                }
                            }

                            // Mostramos los registros de auditoría
                            if ((consent?.consent_logs?.size ?: 0) > 0) {
                                // The log container is shown only when there is at least one log.
                                // A null list counts as zero, and the container is then hidden.
                                consentLogsContainerLinearLayout.visibility = View.VISIBLE

                                // Rows are only appended here; loadConsent clears them before each
                                // fetch. A recreated view starts from a fresh, empty layout.
                                val consentLogs = consent?.consent_logs ?: emptyList()
                                // Each row is inflated with a null parent, so the layout
                                // attributes on the row's root are not applied. addView then gives
                                // it consentLogsLinearLayout's default layout params.
                                for (consentLog in consentLogs) {
                                    // Cargamos la vista
                                    val consentLogView =
                                        requireActivity().layoutInflater.inflate(R.layout.cronos__consent_log, null)

                                    // Localizamos los elementos del layout
                                    val dateTextView: TextView = consentLogView.findViewById(R.id.cronos__date_text_view)
                                    val hourTextView: TextView = consentLogView.findViewById(R.id.cronos__hour_text_view)
                                    val consentedTextView: TextView =
                                        consentLogView.findViewById(R.id.cronos__consented_text_view)
                                    val separatorView: View = consentLogView.findViewById(R.id.cronos__separator_view)

                                    // Configuramos la información
                                    var accessibilityContentDescription =
                                        "" + getResources().getString(R.string.cronos__datatype_datetime_date)
                                    // A log with no date_time shows the current date and time. The
                                    // accessibility text is built as date label, date, hour label,
                                    // time, consent label and yes/no, joined without separators.
                                    // For example, with labels "Date", "Hour" and "Consented", it
                                    // reads "Date<date>Hour<time>ConsentedYes".
                                    dateTextView.text = Utils.getLongStringFromDate(consentLog.date_time ?: Date())
                                    accessibilityContentDescription += dateTextView.text
                                    accessibilityContentDescription += resources.getString(R.string.cronos__datatype_datetime_hour)
                                    hourTextView.text = Utils.getTimeStringPrecisionThreeMillisecondsFromDate(
                                        consentLog.date_time ?: Date()
                                    )
                                    accessibilityContentDescription += hourTextView.text
                                    accessibilityContentDescription += resources.getString(R.string.cronos__consent_consented)
                                    if (consentLog.consented) {
                                        consentedTextView.text = resources.getString(R.string.cronos__action_yes)
                                        accessibilityContentDescription += resources.getString(R.string.cronos__action_yes)
                                    } else {
                                        consentedTextView.text = resources.getString(R.string.cronos__action_no)
                                        accessibilityContentDescription += resources.getString(R.string.cronos__action_no)
                                    }

                                    // The check compares identity with the list's last element, so
                                    // only the final row loses its separator. With three logs,
                                    // rows one and two keep theirs and row three hides it.
                                    if (consentLog === consentLogs[(consentLogs.size-1)]) {
                                        separatorView.visibility = View.GONE
                                    }

                                    // Asociamos la descripción de accesibilidad al cuadro de texto
                                    consentLogView.contentDescription = accessibilityContentDescription

                                    // Añadimos el registro
                                    consentLogsLinearLayout.addView(consentLogView)
                                }
                            } else {
                                consentLogsContainerLinearLayout.visibility = View.GONE
                            }
                        } finally {
                            // Quitamos el diálogo de espera
                            progressDialog?.dismiss()
                        }
                    }

                    // The dialog stays up until a SUCCESS or error status arrives. The repeated
                    // dismiss calls in the branches below ensure no terminal state leaves it
                    // showing.
                    Status.LOADING -> {
                        // Mostramos el diálogo de espera
                        progressDialog?.show()
                    }

                    // A network failure shows a fixed message. Its dialog callback does nothing,
                    // so closing it only closes the message.
                    Status.NETWORK_ERROR -> {
                        try {
                            // Error de conectividad
                            Utils.toast(
                                requireActivity(),
                                getString(R.string.cronos__error_020),
                                false
                            ) { di: DialogInterface?, i: Int ->
                            }.show()
                        } finally {
                            // Quitamos el diálogo de espera
                            progressDialog?.dismiss()
                        }
                    }

                    // A backend failure shows the message carried by the response's error object
                    // instead of a fixed text; that message may be null.
                    Status.BACKEND_ERROR -> {
                        try {
                            // Error del servidor
                            Utils.toast(
                                requireActivity(),
                                consentDto.error?.message,
                                false
                            ) { di: DialogInterface?, i: Int ->
                            }.show()
                        } finally {
                            // Quitamos el diálogo de espera
                            progressDialog?.dismiss()
                        }
                    }

                    // This shows the same generic message as the outer catch, but reached through
                    // the status instead of an exception.
                    Status.UNKNOWN_ERROR -> {
                        try {
                            // Error desconocido
                            Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                        } finally {
                            // Quitamos el diálogo de espera
                            progressDialog?.dismiss()
                        }
                    }

                    // RESET changes nothing on screen and leaves the progress dialog in whatever
                    // state it was.
                    Status.RESET -> {}
                }
            } catch (_: Exception) {
                // Error desconocido
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Carga el asentimiento.
     */
    private fun loadConsent() {
        // Limpiamos el contenido de los logs que habíamos cargado previamente
        consentLogsLinearLayout.removeAllViews()

        // Recuperamos el asentimiento
        personViewModel.getConsent(AppData.getRequestServer(), consentCode, linkupCode, consentTypeCode!!, sessionToken)
    }
}
