package es.i2a.cronos.activity

import android.os.Bundle
import android.view.WindowManager
import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.fragment.SectionsFragment
import es.i2a.cronos.model.Facility
import es.i2a.cronos.model.WidgetMenu

/**
 * This activity is the host of an [SectionsFragment] and serves only as a container;
 * this class _does not_ have any "view code."
 */
class SectionsActivity : BaseActivity() {

    /**
     * Tipo de zona mostrada en la sección.
     */
    var sectionLocation : Int = 0

    /**
     * Widget base del menú.
     */
    var widgetMenuBase: WidgetMenu? = null

    /**
     * Instalación de las zonas mostradas en la sección.
     */
    var facility : Facility? = null

    /**
     * Tipo de menú del que se accede a la sección de secciones.
     */
    var menuType : Int = 0

    /**
     * Índice en el árbol de menús de la sección de secciones
     */
    var levelIndexBase : Int = 0

    /**
     * Id de la vista base.
     */
    var viewIdBase : Int = 0


    /**
     * Unlike the other containers, this one always adds its fragment, even when the intent has no
     * extras.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.cronos__activity_sections)

        // Mantiene el teclado oculto al abrir la pantalla
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        val extras = intent.extras
        // A missing extra leaves its field at its default: zero for the ints and null for the
        // parcelables.
        if (extras != null) {
            widgetMenuBase = extras.getParcelable("widgetMenuBase")
            sectionLocation = extras.getInt("sectionLocation")
            facility = extras.getParcelable("facility")
            menuType = extras.getInt("menuType")
            levelIndexBase = extras.getInt("levelIndexBase")
            viewIdBase = extras.getInt("viewIdBase")
        }

        // Preparamos el fragmento de secciones

        val bundle = Bundle()
        // The fragment gets a fresh bundle holding just these six keys, so any other intent extras
        // are not passed on. The fields stay on the activity for later reads.
        bundle.putInt("sectionLocation", sectionLocation)
        bundle.putParcelable("widgetMenuBase", widgetMenuBase)
        bundle.putParcelable("facility", facility)
        bundle.putInt("menuType", menuType)
        bundle.putInt("levelIndexBase", levelIndexBase)
        bundle.putInt("viewIdBase", viewIdBase)

        val sections = SectionsFragment()
        sections.arguments = bundle

        // Because saved state is cleared below, each creation adds exactly one new fragment with
        // these arguments.
        supportFragmentManager.beginTransaction()
            .add(R.id.cronos__content_frame_layout, sections, "SectionsFragment")
            .commit()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // ¿Es necesario para que no se superpongan los bundle con y sin user_info al usar el botón atrás?
        outState.clear()
    }

    /**
     * This is the request code callers use when starting this screen for a result.
     */
    companion object {
        const val REQUEST_CODE_SECTIONS = 1
    }
}
