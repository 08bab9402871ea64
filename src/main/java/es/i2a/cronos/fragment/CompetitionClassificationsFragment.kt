/*
 * Shows the standings of one competition group for a facility: a header with facility and group
 * details, a selector for the classification type, and a table made of four grids (header row,
 * position column, name column and data slots). onCreateView reads the facility, group and menu
 * code from the arguments and fills the header. It then picks the group's first supported type,
 * sizes the name column, registers the view-model observer and requests the data. On success the
 * observer clears and rebuilds all four grids. Picking another type goes through one of two
 * alternating result launchers, which rebuild the selector and request again; the header, position
 * and name grids only follow the slots grid's scroll offsets.
 */
package es.i2a.cronos.fragment

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import es.i2a.cronos.R
import es.i2a.cronos.activity.CompetitionClassificationTypesActivity
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.Classification
import es.i2a.cronos.model.ClassificationType
import es.i2a.cronos.model.Facility
import es.i2a.cronos.model.Group
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.CompetitionViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

/**
 * State is kept in fields because the result launchers, the observer and the width helpers all
 * read it after onCreateView has returned. The selected type decides the request parameter, the
 * column layout, every cell's text and every cell's width.
 */
class CompetitionClassificationsFragment : BaseFragment() {
    // View model
    private val competitionViewModel: CompetitionViewModel by lazy {
        // Built on first access, which is the call in setupViewModel. This fragment is the owner,
        // so the ViewModelProvider returns the same CompetitionViewModel for this fragment when
        // its view is recreated, and the new observer attaches to the existing model.
        val owner = this
        val app = requireActivity().application
        val factory = ViewModelFactory(app)

        ViewModelProvider(owner, factory)[CompetitionViewModel::class.java]
    }

    /**
     * Supplies the header's name, address, logo, web address and location, and the facility code
     * for the request. It is read from the "facility" argument and later dereferenced with !!, so
     * callers must pass it.
     */
    private var facility: Facility? = null
    /**
     * Supplies the header texts, the supported classification types, the sets and allow_draw flags
     * that choose the type-1 column layout, and the group code sent with each request. Like
     * facility, it must arrive in the arguments under "group".
     */
    private var group: Group? = null
    /**
     * Optional menu code from the arguments. It is forwarded with every request and replaced by an
     * empty string when it is null.
     */
    private var menu_code: String? = null

    /**
     * The type currently chosen in the selector; it stays null when the group has no supported
     * types. Its numeric type value is sent as the request parameter and drives the name text, the
     * name-column width and every header and slot mapping.
     */
    private var classificationTypeSelected: ClassificationType? = null

    /**
     * The last successful result. getClassificationColumnsSlotsWidth reads its win and lose header
     * counts for sets-based type-1 tables, so the observer stores it before building any grid.
     */
    private var classification: Classification? = null

    /**
     * Modal wait dialog, shown on LOADING and dismissed after any other status. It is created once
     * per fragment object and reused when the view is recreated.
     */
    private var progressDialog: ProgressDialog? = null

    // Layout elements

    // Layout elements from header
    private lateinit var moreInformationImageButton: ImageButton
    /**
     * Link to the location screen. It starts hidden and becomes visible only when the facility has
     * a location.
     */
    private lateinit var seeLocationLinearLayout: LinearLayout
    /**
     * Group block of the header: icon, group name, phase line, "sport / category" line and
     * "competition (season)" line. All of them are filled once in onCreateView from the group
     * argument.
     */
    private lateinit var groupLinearLayout: LinearLayout
    private lateinit var groupImageView: ImageView
    private lateinit var groupNameTextView: TextView
    private lateinit var phaseNameTextView: TextView
    private lateinit var sportNameCategoryNameTextView: TextView
    private lateinit var competitionNameSeasonNameTextView: TextView
    /**
     * Holds the single selector button for the current type. The container is emptied and refilled
     * each time a new type comes back from the picker.
     */
    private lateinit var supportedClassificationTypesLinearLayout: LinearLayout

    /**
     * Wrapper of the whole table. It is swapped with emptyElementRelativeLayout, which is shown
     * only when a successful result has no items.
     */
    private lateinit var gridRelativeLayout: RelativeLayout
    /**
     * Empty-state view. getClassification hides it again before each request.
     */
    private lateinit var emptyElementRelativeLayout: RelativeLayout
    /**
     * Header row scroller. Touches on it are consumed, so it moves only when copying the
     * horizontal offset of the slots scroller.
     */
    private lateinit var classificationColumnsHorizontalScrollView: HorizontalScrollView
    /**
     * Each of the four GridLayouts is cleared and refilled together by the observer on every
     * successful, non-empty result.
     */
    private lateinit var classificationColumnsGridLayout: GridLayout
    /**
     * Position column scroller, fixed at 40dp wide. It moves vertically together with the slots.
     */
    private lateinit var classificationPositionRowsScrollView: ScrollView
    private lateinit var classificationPositionRowsGridLayout: GridLayout
    /**
     * Name column scroller. setclassificationRowsWidth sets its width per type, and it moves
     * vertically together with the slots.
     */
    private lateinit var classificationRowsScrollView: ScrollView
    private lateinit var classificationRowsGridLayout: GridLayout
    /**
     * The only scroller pair the user drives: a vertical ScrollView around a horizontal one, which
     * wraps the data grid.
     */
    private lateinit var classificationSlotsScrollView: ScrollView
    private lateinit var classificationSlotsHorizontalScrollView: HorizontalScrollView
    private lateinit var classificationSlotsGridLayout: GridLayout
    /**
     * Right margin in dp given to every grid cell. It can only be set from inside the class and
     * starts at 0, so as written cells sit edge to edge.
     */
    var RIGHT_MARGIN = 0
        private set
    /**
     * Top margin in dp for every grid cell, under the same rules as RIGHT_MARGIN.
     */
    var TOP_MARGIN = 0
        private set
    /**
     * One pixel height shared by every header, position, name and slot cell, so rows in the
     * separate grids line up. It is computed once when the fragment object is constructed.
     */
    val CLASSIFICATION_GRID_HEIGHT = Utils.dpToPx(36)

    /**
     * ResultLauncher for CompetitionClassificationTypesActivity
     */
    private var competitionClassificationTypesActivity1Launcher: ActivityResultLauncher<Intent> = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == CompetitionClassificationsTypesFragment.RESULT_CODE_OK) {
            // Registered in a field initializer because the Activity Result API accepts
            // registration only before the fragment is created. Only results whose code equals
            // CompetitionClassificationsTypesFragment.RESULT_CODE_OK are handled; any other result
            // leaves the current selection and table untouched.
            val data = result.data
            val bundle = data?.extras
            // The picker is expected to return the chosen ClassificationType under
            // "classification_type". A missing intent, bundle or extra gives null here, while the
            // width call and the label below dereference the stored value with !!, so the extra
            // must be present.
            val classificationTypeSelected: ClassificationType? = bundle?.getParcelable("classification_type")
            // Removes the previous selector button before a new one is added, so the container
            // only ever holds one button.
            supportedClassificationTypesLinearLayout.removeAllViews()
            // Stored in the field before any other step, because setclassificationRowsWidth and
            // getClassification read the field, not this local value.
            this.classificationTypeSelected = classificationTypeSelected

            // Resizes the name scroller for the new type before the grids are refilled. For
            // example, switching from type 1 to type 6 widens it from 150dp to 230dp, matching the
            // rows the observer will build.
            setclassificationRowsWidth()

            // Outer vertical wrapper that receives the click; it fills the container's width and
            // wraps its content's height.
            val supportedClassificationTypeLinearLayout = LinearLayout(context)
            var linearLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            supportedClassificationTypeLinearLayout.layoutParams = linearLayoutParams
            supportedClassificationTypeLinearLayout.orientation = LinearLayout.VERTICAL
            supportedClassificationTypeLinearLayout.clipToOutline = true

            // Inner row that carries the gray_button background, inset 16dp on both sides from the
            // wrapper.
            val classificationTypeRelativeLayout = RelativeLayout(context)
            linearLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            linearLayoutParams.setMargins(Utils.dpToPx(16), 0, Utils.dpToPx(16), 0)
            classificationTypeRelativeLayout.layoutParams = linearLayoutParams
            classificationTypeRelativeLayout.clipToOutline = true

            // 24dp square image pinned to the start edge and centred vertically.
            // View.generateViewId gives it an id that does not clash with ids from resources.
            val resultingImage = ImageView(context)
            resultingImage.id = View.generateViewId()
            resultingImage.scaleType = ImageView.ScaleType.FIT_CENTER
            val imageLayoutParams = RelativeLayout.LayoutParams(Utils.dpToPx(24), Utils.dpToPx(24))
            resultingImage.layoutParams = imageLayoutParams
            val textView = TextView(context)
            // The label is styled in code: sans at normal weight, a fixed grey colour, and 13sp
            // set further down.
            textView.typeface = Typeface.create("sans", Typeface.NORMAL)
            textView.setTextColor(Color.parseColor("#555555"))

            // The button look comes entirely from the gray_button drawable set as this row's
            // background.
            classificationTypeRelativeLayout.background = resources.getDrawable(R.drawable.gray_button)
            imageLayoutParams.setMarginStart(Utils.dpToPx(16))
            imageLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
            imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
            imageLayoutParams.setMarginEnd(Utils.dpToPx(10))
            resultingImage.layoutParams = imageLayoutParams
            // The label stretches between the start and end of the row with a 16dp margin on every
            // side. The initial button built in onCreateView uses 10dp instead, so buttons rebuilt
            // here come out slightly taller.
            val textViewLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            textViewLayoutParams.setMargins(Utils.dpToPx(16), Utils.dpToPx(16), Utils.dpToPx(16), Utils.dpToPx(16))
            textViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
            textViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
            textViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
            textView.layoutParams = textViewLayoutParams

            textView.textSize = 13f
            textView.text = this.classificationTypeSelected!!.classification_type_name

            // Tapping this button reopens the picker and routes its answer through the second
            // launcher. The second launcher's button routes back through this one, so successive
            // picks alternate between the two launchers with identical handling.
            supportedClassificationTypeLinearLayout.setOnClickListener {
                val intent = Intent(context, CompetitionClassificationTypesActivity::class.java)
                val bundle = Bundle()
                // The group's full supported list is sent, not just the current type, so every
                // option is offered again. It is copied into an ArrayList because
                // putParcelableArrayList accepts only ArrayList. group must still be set when the
                // button is tapped.
                bundle.putParcelableArrayList("classification_types", ArrayList(group!!.supported_classification_types))
                intent.putExtras(bundle)
                competitionClassificationTypesActivity2Launcher.launch(intent)
            }

            // Assembly order: image, then label on top of it in the row, then the row into the
            // wrapper, and the wrapper into the emptied container.
            classificationTypeRelativeLayout.addView(resultingImage)
            classificationTypeRelativeLayout.addView(textView)
            supportedClassificationTypeLinearLayout.addView(classificationTypeRelativeLayout)
            supportedClassificationTypesLinearLayout.addView(supportedClassificationTypeLinearLayout)

            // Requests the table for the newly chosen type. The observer registered in
            // setupViewModel redraws the grids when the answer arrives.
            getClassification()
        }
    }

    /**
     * ResultLauncher for CompetitionClassificationTypesActivity
     */
    private var competitionClassificationTypesActivity2Launcher: ActivityResultLauncher<Intent> = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == CompetitionClassificationsTypesFragment.RESULT_CODE_OK) {
            // Mirrors the first launcher: it is registered in a field initializer for the same
            // reason and handles the same RESULT_CODE_OK result. The selector button built by the
            // first launcher starts the picker through this launcher.
            val data = result.data
            val bundle = data?.extras
            // Same "classification_type" contract as the first launcher. The chosen value replaces
            // the field right after the old button is removed.
            val classificationTypeSelected: ClassificationType? = bundle?.getParcelable("classification_type")
            supportedClassificationTypesLinearLayout.removeAllViews()
            this.classificationTypeSelected = classificationTypeSelected

            // The name-column width must follow the new type before any row is rebuilt, because
            // the rows use the same per-type widths.
            setclassificationRowsWidth()

            // Builds the same button as the first launcher: a click wrapper, a gray row inset by
            // 16dp, a start image, and a 13sp grey label with 16dp margins.
            val supportedClassificationTypeLinearLayout = LinearLayout(context)
            var linearLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            supportedClassificationTypeLinearLayout.layoutParams = linearLayoutParams
            supportedClassificationTypeLinearLayout.orientation = LinearLayout.VERTICAL
            supportedClassificationTypeLinearLayout.clipToOutline = true

            val classificationTypeRelativeLayout = RelativeLayout(context)
            linearLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            linearLayoutParams.setMargins(Utils.dpToPx(16), 0, Utils.dpToPx(16), 0)
            classificationTypeRelativeLayout.layoutParams = linearLayoutParams
            classificationTypeRelativeLayout.clipToOutline = true

            val resultingImage = ImageView(context)
            resultingImage.id = View.generateViewId()
            resultingImage.scaleType = ImageView.ScaleType.FIT_CENTER
            val imageLayoutParams = RelativeLayout.LayoutParams(Utils.dpToPx(24), Utils.dpToPx(24))
            resultingImage.layoutParams = imageLayoutParams
            val textView = TextView(context)
            textView.typeface = Typeface.create("sans", Typeface.NORMAL)
            textView.setTextColor(Color.parseColor("#555555"))

            classificationTypeRelativeLayout.background = resources.getDrawable(R.drawable.gray_button)
            imageLayoutParams.setMarginStart(Utils.dpToPx(16))
            imageLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
            imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
            imageLayoutParams.setMarginEnd(Utils.dpToPx(10))
            resultingImage.layoutParams = imageLayoutParams
            val textViewLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            textViewLayoutParams.setMargins(Utils.dpToPx(16), Utils.dpToPx(16), Utils.dpToPx(16), Utils.dpToPx(16))
            textViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
            textViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
            textViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
            textView.layoutParams = textViewLayoutParams

            textView.textSize = 13f
            textView.text = this.classificationTypeSelected!!.classification_type_name

            // This button hands control back to the first launcher, so the two launchers keep
            // alternating for as long as the user changes type.
            supportedClassificationTypeLinearLayout.setOnClickListener {
                val intent = Intent(context, CompetitionClassificationTypesActivity::class.java)
                val bundle = Bundle()
                // The whole supported list from the group is passed again, so the picker can show
                // every type, including the one already selected.
                bundle.putParcelableArrayList("classification_types", ArrayList(group!!.supported_classification_types))
                intent.putExtras(bundle)
                competitionClassificationTypesActivity1Launcher.launch(intent)
            }

            classificationTypeRelativeLayout.addView(resultingImage)
            classificationTypeRelativeLayout.addView(textView)
            supportedClassificationTypeLinearLayout.addView(classificationTypeRelativeLayout)
            supportedClassificationTypesLinearLayout.addView(supportedClassificationTypeLinearLayout)

            // Each accepted pick triggers exactly one request, for the type just stored.
            getClassification()
        }
    }

    /**
     * Binds views, reads the arguments, fills the header, sets up scroll following, selects the
     * default type and issues the first request. The order is required: lateinit fields are bound
     * before anything reads them, and the arguments are read before any header text.
     * setupViewModel also runs before getClassification, so the observer is attached when the
     * request starts.
     */
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Inflated with attachToRoot false; the fragment framework attaches the returned view to
        // the container itself.
        val rootView = inflater.inflate(
                R.layout.cronos__fragment_competition_classifications, container, false) as ViewGroup

        // Views used only while filling the header stay local. Views that launchers, the observer
        // or the helpers touch later are stored in lateinit fields.
        val facilityImageView = rootView.findViewById<ImageView>(R.id.cronos__facility_image_view)
        val toolbarBackImageButton = rootView.findViewById<ImageButton>(R.id.cronos__toolbar_back_image_button)
        val facilityNameTextView = rootView.findViewById<TextView>(R.id.cronos__facility_name_text_view)
        val facilityAddressTextView = rootView.findViewById<TextView>(R.id.cronos__facility_address_text_view)

        // These must be bound before any launcher, observer or helper uses them; reading a
        // lateinit field earlier throws UninitializedPropertyAccessException.
        moreInformationImageButton = rootView.findViewById(R.id.cronos__more_information_image_button)
        seeLocationLinearLayout = rootView.findViewById(R.id.cronos__see_location_linear_layout)

        groupLinearLayout = rootView.findViewById(R.id.cronos__group_linear_layout)
        groupImageView = rootView.findViewById(R.id.cronos__group_image_view)
        groupNameTextView = rootView.findViewById(R.id.cronos__group_name_text_view)
        phaseNameTextView = rootView.findViewById(R.id.cronos__phase_name_text_view)
        sportNameCategoryNameTextView = rootView.findViewById(R.id.cronos__sport_name_category_name_text_view)
        competitionNameSeasonNameTextView = rootView.findViewById(R.id.cronos__competition_name_season_name_text_view)

        supportedClassificationTypesLinearLayout = rootView.findViewById(R.id.cronos__supported_classification_types_linear_layout)

        gridRelativeLayout = rootView.findViewById(R.id.cronos__grid_relative_layout)
        emptyElementRelativeLayout = rootView.findViewById(R.id.cronos__empty_element_relative_layout)
        classificationColumnsHorizontalScrollView = rootView.findViewById(R.id.cronos__classification_columns_horizontal_scroll_view)
        classificationColumnsGridLayout = rootView.findViewById(R.id.cronos__classification_columns_grid_layout)
        classificationPositionRowsScrollView = rootView.findViewById(R.id.cronos__classification_position_rows_scroll_view)
        classificationPositionRowsGridLayout = rootView.findViewById(R.id.cronos__classification_position_rows_grid_layout)
        classificationRowsScrollView = rootView.findViewById(R.id.cronos__classification_rows_scroll_view)
        classificationRowsGridLayout = rootView.findViewById(R.id.cronos__classification_rows_grid_layout)
        classificationSlotsScrollView = rootView.findViewById(R.id.cronos__classification_slots_scroll_view)
        classificationSlotsHorizontalScrollView = rootView.findViewById(R.id.cronos__classification_slots_horizontal_scroll_view)
        classificationSlotsGridLayout = rootView.findViewById(R.id.cronos__classification_slots_grid_layout)

        // The arguments are read on every view creation. facility and group are later dereferenced
        // with !!, so callers must always supply "facility" and "group"; "menu_code" may be
        // absent.
        val bundle = arguments
        if (bundle != null) {
            this.menu_code = bundle.getString("menu_code")
            this.facility = bundle.getParcelable("facility")
            this.group = bundle.getParcelable("group")
        }

        // Created only for the first view of this fragment object; later calls reuse it. It cannot
        // be cancelled by the user and closes only through dismiss in the observer.
        if (this.progressDialog == null) {
            this.progressDialog = ProgressDialog(context)
            this.progressDialog!!.setMessage(getString(R.string.cronos__wait))
            this.progressDialog!!.setCancelable(false)
        }

        toolbarBackImageButton.setOnClickListener {
            // The cast to BaseActivity? accepts a null context, but still throws if the host
            // activity is of another type; back() is defined by BaseActivity.
            val activity = context as BaseActivity?
            activity?.back()
        }

        // The button starts hidden and is shown further down only when the facility has a web
        // address. Any earlier listener is cleared before the new one is set.
        moreInformationImageButton.visibility = View.GONE
        if (moreInformationImageButton.hasOnClickListeners()) {
            moreInformationImageButton.setOnClickListener(null)
        }
        moreInformationImageButton.setOnClickListener {
            // Opens the facility's web address with ACTION_VIEW, letting the system choose an app
            // that can show it. The button is visible only when that address is non-empty.
            val openUrlIntent = Intent(Intent.ACTION_VIEW, Uri.parse(this.facility!!.web))
            startActivity(openUrlIntent)
        }

        // Starts hidden and is shown a few lines below only when the facility carries a location.
        seeLocationLinearLayout.visibility = View.GONE
        if (seeLocationLinearLayout.hasOnClickListeners()) {
            seeLocationLinearLayout.setOnClickListener(null)
        }
        seeLocationLinearLayout.setOnClickListener {
            // Opens LocationFragment with the facility's name, address and location passed as
            // arguments under "name", "address" and "location".
            val locationFragment = LocationFragment()
            val bundle = Bundle()
            // Reads facility when tapped, not when the view is built, so the values come from the
            // fragment's state at tap time.
            bundle.putString("name", this.facility!!.name)
            bundle.putString("address", this.facility!!.address)
            bundle.putParcelable("location", this.facility!!.location)
            locationFragment.arguments = bundle
            // Uses add rather than replace, so this fragment stays underneath the location screen.
            // addToBackStack lets Back pop the location screen and return here.
            requireActivity().supportFragmentManager.beginTransaction()
                    .add(R.id.cronos__content_frame_layout, locationFragment, "LocationFragment")
                    .addToBackStack(null)
                    .commit()
        }

        // Initialize universal image loader options
        val defaultOptions = DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build()

        // Options cache the decoded logo in memory and on disk and decode with in-sample scaling.
        // RGB_565 keeps two bytes per pixel instead of four, so a 100x100 logo takes 20,000 bytes
        // rather than 40,000. The logo string is appended to a base64 data prefix, and any
        // exception from the loader is caught so the rest of the header is still filled.
        try {
            ImageLoader.getInstance().displayImage(
                "base64://data:image/jpeg;base64," + this.facility?.logo,
                facilityImageView,
                defaultOptions
            )
        }catch (ex: Exception){}
        // Name and address use safe calls and show nothing when the value is null.
        facilityNameTextView.text = this.facility?.name
        facilityAddressTextView.text = this.facility?.address

        // The location link appears only when the facility has a location, the same object the
        // link's click handler passes on.
        if(this.facility!!.location != null){
            seeLocationLinearLayout.visibility = View.VISIBLE
        }

        // Utils.stringIsNullOrEmpty gates the web button on the same field its click handler
        // parses into a Uri.
        if(!Utils.stringIsNullOrEmpty(this.facility!!.web)){
            moreInformationImageButton.visibility = View.VISIBLE
        }

        // The group image is a fixed drawable from resources, not an image loaded for the group.
        this.groupImageView.setImageDrawable(resources.getDrawable(R.drawable.round_emoji_events_black_24))
        this.groupNameTextView.text = this.group!!.group_name

        // Accumulates the screen-reader text for the group block in this order: group name, sport
        // and category, phase name, then competition and season. Within each pair the visible
        // header uses a slash or brackets, while this text uses a plain space.
        var groupContentDescription = "" + this.group!!.group_name

        // Visible line; for example, sport "Football" and category "Senior" give "Football /
        // Senior".
        val sportNameCategoryName = String.format("%1\$s / %2\$s", this.group!!.sport_name, this.group!!.category_name)

        sportNameCategoryNameTextView.text = sportNameCategoryName

        val sportNameCategoryNameDescription = String.format("%1\$s %2\$s", this.group!!.sport_name, this.group!!.category_name)
        groupContentDescription += sportNameCategoryNameDescription

        // The phase must be present, because both the phase line and the competition line go
        // through group.phase with !!.
        this.phaseNameTextView.text = this.group!!.phase!!.phase_name

        groupContentDescription += this.group!!.phase!!.phase_name

        // Shown as "Competition (Season)"; for example, "League" and "Spring" give "League
        // (Spring)".
        val competitionNameSeasonName = String.format("%1\$s (%2\$s)", this.group!!.phase!!.competition.competition_name, this.group!!.phase!!.competition.season.season_name)
        competitionNameSeasonNameTextView.text = competitionNameSeasonName

        val competitionNameSeasonNameDescription = String.format("%1\$s %2\$s", this.group!!.phase!!.competition.competition_name, this.group!!.phase!!.competition.season.season_name)
        groupContentDescription += competitionNameSeasonNameDescription

        // Set on the whole group layout, so a screen reader announces the block as one item.
        this.groupLinearLayout.contentDescription = groupContentDescription

        // Header and row scroll views only follow the slots scroll, never the user's touch
        classificationColumnsHorizontalScrollView.setOnTouchListener { v, event -> true }
        classificationPositionRowsScrollView.setOnTouchListener { v, event -> true }
        classificationRowsScrollView.setOnTouchListener { v, event -> true }

        // Scroll bars on the follower scrollers are hidden; only the slots scrollers show a scroll
        // position.
        classificationColumnsHorizontalScrollView.isHorizontalScrollBarEnabled = false
        classificationPositionRowsScrollView.isVerticalScrollBarEnabled = false
        classificationRowsScrollView.isVerticalScrollBarEnabled = false

        // Keep header and rows aligned with the scrolled slots
        classificationSlotsScrollView.viewTreeObserver.addOnScrollChangedListener {
            // A ViewTreeObserver belongs to the whole view tree, so this listener fires when the
            // vertical scroller scrolls and also when the inner horizontal one does. Each follower
            // copies the offset it needs: the header takes the horizontal scroller's offset.
            classificationColumnsHorizontalScrollView.scrollTo(classificationSlotsHorizontalScrollView.scrollX, classificationSlotsHorizontalScrollView.scrollY)
            // The name and position columns take the vertical scroller's offset. For example, with
            // the slots at y = 360px, both columns move to y = 360px, which is ten rows on a
            // screen where dpToPx(36) gives 36.
            classificationRowsScrollView.scrollTo(classificationSlotsScrollView.scrollX, classificationSlotsScrollView.scrollY)
            classificationPositionRowsScrollView.scrollTo(classificationSlotsScrollView.scrollX, classificationSlotsScrollView.scrollY)
            }

        // With no supported types, nothing is selected and no selector is added, and no
        // classification is requested below.
        if(this.group!!.supported_classification_types != null && this.group!!.supported_classification_types.size > 0){

            // The first supported type is the default selection shown when the screen opens.
            this.classificationTypeSelected = this.group!!.supported_classification_types[0]

            // Sized before the button is built and before the first request, so the first table
            // already has the right name-column width.
            setclassificationRowsWidth()

            val supportedClassificationTypeLinearLayout = LinearLayout(context)
            var linearLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            supportedClassificationTypeLinearLayout.layoutParams = linearLayoutParams
            supportedClassificationTypeLinearLayout.orientation = LinearLayout.VERTICAL
            supportedClassificationTypeLinearLayout.clipToOutline = true

            val classificationTypeRelativeLayout = RelativeLayout(context)
            linearLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            linearLayoutParams.setMargins(Utils.dpToPx(16), 0, Utils.dpToPx(16), 0)
            classificationTypeRelativeLayout.layoutParams = linearLayoutParams
            classificationTypeRelativeLayout.clipToOutline = true

            val resultingImage = ImageView(context)
            resultingImage.id = View.generateViewId()
            resultingImage.scaleType = ImageView.ScaleType.FIT_CENTER
            val imageLayoutParams = RelativeLayout.LayoutParams(Utils.dpToPx(24), Utils.dpToPx(24))
            resultingImage.layoutParams = imageLayoutParams
            val textView = TextView(context)
            textView.typeface = Typeface.create("sans", Typeface.NORMAL)
            textView.setTextColor(Color.parseColor("#555555"))

            classificationTypeRelativeLayout.background = resources.getDrawable(R.drawable.gray_button)
            imageLayoutParams.setMarginStart(Utils.dpToPx(16))
            imageLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
            imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
            imageLayoutParams.setMarginEnd(Utils.dpToPx(10))
            resultingImage.layoutParams = imageLayoutParams
            val textViewLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // The initial button uses 10dp label margins; buttons rebuilt by the launchers use
            // 16dp.
            textViewLayoutParams.setMargins(Utils.dpToPx(10), Utils.dpToPx(10), Utils.dpToPx(10), Utils.dpToPx(10))
            textViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
            textViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
            textViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
            textView.layoutParams = textViewLayoutParams

            textView.textSize = 13f
            textView.text = this.classificationTypeSelected!!.classification_type_name

            // The initial button starts the picker through the first launcher, whose rebuilt
            // button then uses the second launcher.
            supportedClassificationTypeLinearLayout.setOnClickListener {
                val intent = Intent(context, CompetitionClassificationTypesActivity::class.java)
                val bundle = Bundle()
                bundle.putParcelableArrayList("classification_types", ArrayList(group!!.supported_classification_types))
                intent.putExtras(bundle)
                competitionClassificationTypesActivity1Launcher.launch(intent)
            }

            classificationTypeRelativeLayout.addView(resultingImage)
            classificationTypeRelativeLayout.addView(textView)
            supportedClassificationTypeLinearLayout.addView(classificationTypeRelativeLayout)
            supportedClassificationTypesLinearLayout.addView(supportedClassificationTypeLinearLayout)
        }

        // Observer first, request second, so whatever status the request posts is received by a
        // live observer.
        setupViewModel()
        // No request is made when the group has no supported types; the table keeps whatever the
        // inflated layout shows.
        if (this.classificationTypeSelected != null) {
            getClassification()
        }

        return rootView
    }

    /**
     * Observes the classification result with the view's lifecycle, so the observer is removed
     * when the view is destroyed and a fresh one is added on every onCreateView. LOADING shows the
     * wait dialog. Every other status runs inside a try whose finally dismisses the dialog. An
     * outer catch turns any exception, including a failed !! while drawing, into the generic error
     * toast.
     */
    private fun setupViewModel() {
        competitionViewModel.getClassificationLiveData.observe(
                viewLifecycleOwner,
                { res ->
                    try {
                        // The outer when only separates LOADING from everything else; the inner
                        // when decides what each final status means.
                        when (res.status) {
                            Status.LOADING -> {
                                // Show progress dialog
                                if(this.progressDialog != null){
                                    // The dialog exists whenever this observer runs, because
                                    // onCreateView creates it before calling setupViewModel.
                                    this.progressDialog!!.show()
                                }
                            }
                            else -> {
                                // The finally below closes the dialog for every non-LOADING
                                // status, whether handling succeeded or threw. An exception then
                                // still propagates to the outer catch.
                                try {
                                    when (res.status) {
                                        // Unknown errors get a long toast with a fixed message
                                        // resource.
                                        Status.UNKNOWN_ERROR -> {
                                            // On unknown error, show a toast message
                                            Toast.makeText(context, getString(R.string.cronos__error_027),
                                                    Toast.LENGTH_LONG).show()
                                        }
                                        // Network errors are shown through Utils.toast with a
                                        // fixed message and an empty click handler.
                                        Status.NETWORK_ERROR -> {
                                            // On network error, show a toast alert dialog
                                            val alert = Utils.toast(
                                                    requireActivity(),
                                                    getString(R.string.cronos__error_020),
                                                    false
                                            ) { _, _ -> }
                                            alert.show()
                                        }
                                        // Backend errors show the server's own message, which is
                                        // null when the error object or its message is missing.
                                        Status.BACKEND_ERROR -> {
                                            // On backend error, show a toast alert dialog with error message
                                            val alert = Utils.toast(
                                                    requireActivity(),
                                                    res.error?.message,
                                                    false
                                            ) { _, _ -> }
                                            alert.show()
                                        }
                                        // The result is stored first, because
                                        // getClassificationColumnsSlotsWidth reads the sets header
                                        // counts from this field while the grids are built. A null
                                        // data object fails the following !! and ends in the
                                        // generic toast.
                                        Status.SUCCESS -> {

                                            // Classification
                                            this.classification = res.data

                                            // Initialize layout
                                            if (this.classification!!.items != null && this.classification!!.items!!.size != 0) {

                                                // Clear data
                                                classificationColumnsGridLayout.removeAllViews()
                                                // All four grids are cleared together, so a new type
                                                // never mixes its cells with those of the previous
                                                // type.
                                                classificationPositionRowsGridLayout.removeAllViews()
                                                classificationRowsGridLayout.removeAllViews()
                                                classificationSlotsGridLayout.removeAllViews()

                                                // Classification columns
                                                classificationColumnsGridLayout.setAlignmentMode(GridLayout.ALIGN_BOUNDS)
                                                // One header cell per entry of items_header. The
                                                // slots grid uses the same column count, so header
                                                // and data columns match by index.
                                                classificationColumnsGridLayout.columnCount = this.classification!!.items_header.size
                                                classificationColumnsGridLayout.rowCount = 1

                                                // Builds header cells left to right; columnIndex is
                                                // also the key into the type-specific style tables
                                                // below.
                                                for (columnIndex in 0 until this.classification!!.items_header.size) {

                                                    // Each header cell is a plain LinearLayout holding a
                                                    // TextView that fills it; the grid params are set on
                                                    // the wrapper after it has been added.
                                                    val headerSlot = LinearLayout(context)
                                                    headerSlot.setPadding(0, 0, 0, 0)

                                                    val classificationColumnTextView = TextView(context)
                                                    classificationColumnTextView.layoutParams = LinearLayout.LayoutParams(
                                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                                            LinearLayout.LayoutParams.MATCH_PARENT
                                                    )
                                                    // Add styles
                                                    val type = classificationTypeSelected!!.type.toInt()
                                                    // Type 1 splits further on group.sets. Types 4/5,
                                                    // 6/7 and 2, 3, 8 to 13 have short fixed layouts.
                                                    // Any other type value leaves the TextView with its
                                                    // defaults but still shows the header text.
                                                    if (type == 1) {
                                                        // With sets equal to 0 the columns are fixed.
                                                        // starIndex is 1 when draws are not allowed, which
                                                        // moves every column from 4 onward one place to the
                                                        // left because there is no drawn column.
                                                        if (group!!.sets == 0.toByte()) {
                                                            // when takes the first branch that matches. With
                                                            // starIndex 1, column 3 is caught by the "3" branch
                                                            // before "4 - starIndex"; both apply the same style.
                                                            val starIndex = if (!group!!.allow_draw) 1 else 0
                                                            when (columnIndex) {
                                                                0 -> {
                                                                    // Column 0 is the only bold, black header in this
                                                                    // layout; the other columns are normal weight in
                                                                    // grey_555.
                                                                    classificationColumnTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationColumnTextView.textSize = 14f
                                                                    classificationColumnTextView.setTypeface(Typeface.create("sans", Typeface.BOLD))
                                                                    classificationColumnTextView.setTextColor(resources.getColor(R.color.cronos__black))
                                                                }
                                                                1 -> {
                                                                    classificationColumnTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationColumnTextView.textSize = 14f
                                                                    classificationColumnTextView.setTypeface(Typeface.create("sans", Typeface.NORMAL))
                                                                    classificationColumnTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                }
                                                                2 -> {
                                                                    classificationColumnTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationColumnTextView.textSize = 14f
                                                                    classificationColumnTextView.setTypeface(Typeface.create("sans", Typeface.NORMAL))
                                                                    classificationColumnTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                }
                                                                3 -> {
                                                                    classificationColumnTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationColumnTextView.textSize = 14f
                                                                    classificationColumnTextView.setTypeface(Typeface.create("sans", Typeface.NORMAL))
                                                                    classificationColumnTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                }
                                                                // The branch conditions are computed: with draws
                                                                // allowed they cover columns 4 to 12, and without
                                                                // draws columns 3 to 11. All of them share the
                                                                // centred grey style.
                                                                4 - starIndex -> {
                                                                    classificationColumnTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationColumnTextView.textSize = 14f
                                                                    classificationColumnTextView.setTypeface(Typeface.create("sans", Typeface.NORMAL))
                                                                    classificationColumnTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                }
                                                                5 - starIndex -> {
                                                                    classificationColumnTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationColumnTextView.textSize = 14f
                                                                    classificationColumnTextView.setTypeface(Typeface.create("sans", Typeface.NORMAL))
                                                                    classificationColumnTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                }
                                                                6 - starIndex -> {
                                                                    classificationColumnTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationColumnTextView.textSize = 14f
                                                                    classificationColumnTextView.setTypeface(Typeface.create("sans", Typeface.NORMAL))
                                                                    classificationColumnTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                }
                                                                7 - starIndex -> {
                                                                    classificationColumnTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationColumnTextView.textSize = 14f
                                                                    classificationColumnTextView.setTypeface(Typeface.create("sans", Typeface.NORMAL))
                                                                    classificationColumnTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                }
                                                                8 - starIndex -> {
                                                                    classificationColumnTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationColumnTextView.textSize = 14f
                                                                    classificationColumnTextView.setTypeface(Typeface.create("sans", Typeface.NORMAL))
                                                                    classificationColumnTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                }
                                                                9 - starIndex -> {
                                                                    classificationColumnTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationColumnTextView.textSize = 14f
                                                                    classificationColumnTextView.setTypeface(Typeface.create("sans", Typeface.NORMAL))
                                                                    classificationColumnTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                }
                                                                10 - starIndex -> {
                                                                    classificationColumnTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationColumnTextView.textSize = 14f
                                                                    classificationColumnTextView.setTypeface(Typeface.create("sans", Typeface.NORMAL))
                                                                    classificationColumnTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                }
                                                                11 - starIndex -> {
                                                                    classificationColumnTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationColumnTextView.textSize = 14f
                                                                    classificationColumnTextView.setTypeface(Typeface.create("sans", Typeface.NORMAL))
                                                                    classificationColumnTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                }
                                                                12 - starIndex -> {
                                                                    classificationColumnTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationColumnTextView.textSize = 14f
                                                                    classificationColumnTextView.setTypeface(Typeface.create("sans", Typeface.NORMAL))
                                                                    classificationColumnTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                }
                                                            }
                                                        } else {
                                                            // With sets, the win and lose header counts come
                                                            // from the classification and shift every later
                                                            // column. For example, with 3 win and 3 lose
                                                            // headers, columns 2 to 4 form the win block, 5 to 7
                                                            // the lose block, lostIndex is 8, and the fixed tail
                                                            // ends at 18. Both counts must be non-null.
                                                            val winHeadersNumber = this.classification!!.league_main_classification_sets_detail_win_headers!!
                                                            val lastWinHeaderIndex = winHeadersNumber + 1
                                                            val firstLoseHeaderIndex = winHeadersNumber + 2
                                                            val lostIndex = this.classification!!.league_main_classification_sets_detail_lose_headers!! + firstLoseHeaderIndex
                                                            // lastLoseHeaderIndex is the column just before
                                                            // lostIndex, so the lose block ends exactly where
                                                            // the fixed tail begins.
                                                            val lastLoseHeaderIndex = lostIndex - 1
                                                            // Same style rule as without sets: only column 0 is
                                                            // bold and black.
                                                            if (columnIndex == 0) {
                                                                classificationColumnTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                classificationColumnTextView.textSize = 14f
                                                                classificationColumnTextView.setTypeface(Typeface.create("sans", Typeface.BOLD))
                                                                classificationColumnTextView.setTextColor(resources.getColor(R.color.cronos__black))
                                                            } else if (columnIndex == 1) {
                                                                classificationColumnTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                classificationColumnTextView.textSize = 14f
                                                                classificationColumnTextView.setTypeface(Typeface.create("sans", Typeface.NORMAL))
                                                                classificationColumnTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                            } else if (columnIndex >= 2 && columnIndex <= lastWinHeaderIndex) {
                                                                classificationColumnTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                classificationColumnTextView.textSize = 14f
                                                                classificationColumnTextView.setTypeface(Typeface.create("sans", Typeface.NORMAL))
                                                                classificationColumnTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                            } else if (columnIndex >= firstLoseHeaderIndex && columnIndex <= lastLoseHeaderIndex) {
                                                                classificationColumnTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                classificationColumnTextView.textSize = 14f
                                                                classificationColumnTextView.setTypeface(Typeface.create("sans", Typeface.NORMAL))
                                                                classificationColumnTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                            } else if (columnIndex == lostIndex) {
                                                                classificationColumnTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                classificationColumnTextView.textSize = 14f
                                                                classificationColumnTextView.setTypeface(Typeface.create("sans", Typeface.NORMAL))
                                                                classificationColumnTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                            } else if (columnIndex == lostIndex + 1) {
                                                                classificationColumnTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                classificationColumnTextView.textSize = 14f
                                                                classificationColumnTextView.setTypeface(Typeface.create("sans", Typeface.NORMAL))
                                                                classificationColumnTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                            } else if (columnIndex == lostIndex + 2) {
                                                                classificationColumnTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                classificationColumnTextView.textSize = 14f
                                                                classificationColumnTextView.setTypeface(Typeface.create("sans", Typeface.NORMAL))
                                                                classificationColumnTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                            } else if (columnIndex == lostIndex + 3) {
                                                                classificationColumnTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                classificationColumnTextView.textSize = 14f
                                                                classificationColumnTextView.setTypeface(Typeface.create("sans", Typeface.NORMAL))
                                                                classificationColumnTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                            } else if (columnIndex == lostIndex + 4) {
                                                                classificationColumnTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                classificationColumnTextView.textSize = 14f
                                                                classificationColumnTextView.setTypeface(Typeface.create("sans", Typeface.NORMAL))
                                                                classificationColumnTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                            } else if (columnIndex == lostIndex + 5) {
                                                                classificationColumnTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                classificationColumnTextView.textSize = 14f
                                                                classificationColumnTextView.setTypeface(Typeface.create("sans", Typeface.NORMAL))
                                                                classificationColumnTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                            } else if (columnIndex == lostIndex + 6) {
                                                                classificationColumnTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                classificationColumnTextView.textSize = 14f
                                                                classificationColumnTextView.setTypeface(Typeface.create("sans", Typeface.NORMAL))
                                                                classificationColumnTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                            } else if (columnIndex == lostIndex + 7) {
                                                                classificationColumnTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                classificationColumnTextView.textSize = 14f
                                                                classificationColumnTextView.setTypeface(Typeface.create("sans", Typeface.NORMAL))
                                                                classificationColumnTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                            } else if (columnIndex == lostIndex + 8) {
                                                                classificationColumnTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                classificationColumnTextView.textSize = 14f
                                                                classificationColumnTextView.setTypeface(Typeface.create("sans", Typeface.NORMAL))
                                                                classificationColumnTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                            } else if (columnIndex == lostIndex + 9) {
                                                                classificationColumnTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                classificationColumnTextView.textSize = 14f
                                                                classificationColumnTextView.setTypeface(Typeface.create("sans", Typeface.NORMAL))
                                                                classificationColumnTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                            } else if (columnIndex == lostIndex + 10) {
                                                                classificationColumnTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                classificationColumnTextView.textSize = 14f
                                                                classificationColumnTextView.setTypeface(Typeface.create("sans", Typeface.NORMAL))
                                                                classificationColumnTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                            }
                                                        }
                                                    } else if (type == 4 || type == 5) {
                                                        // Types 4 and 5: column 1 is left-aligned because
                                                        // the slots show a team name there.
                                                        when (columnIndex) {
                                                            0 -> {
                                                                classificationColumnTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                classificationColumnTextView.textSize = 14f
                                                                classificationColumnTextView.setTypeface(Typeface.create("sans", Typeface.BOLD))
                                                                classificationColumnTextView.setTextColor(resources.getColor(R.color.cronos__black))
                                                            }
                                                            1 -> {
                                                                classificationColumnTextView.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                                                                classificationColumnTextView.textSize = 14f
                                                                classificationColumnTextView.setTypeface(Typeface.create("sans", Typeface.NORMAL))
                                                                classificationColumnTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                            }
                                                            2 -> {
                                                                classificationColumnTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                classificationColumnTextView.textSize = 14f
                                                                classificationColumnTextView.setTypeface(Typeface.create("sans", Typeface.NORMAL))
                                                                classificationColumnTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                            }
                                                        }
                                                    } else if (type == 6 || type == 7) {
                                                        // Types 6 and 7 have two numeric columns, both
                                                        // centred.
                                                        when (columnIndex) {
                                                            0 -> {
                                                                classificationColumnTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                classificationColumnTextView.textSize = 14f
                                                                classificationColumnTextView.setTypeface(Typeface.create("sans", Typeface.BOLD))
                                                                classificationColumnTextView.setTextColor(resources.getColor(R.color.cronos__black))
                                                            }
                                                            1 -> {
                                                                classificationColumnTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                classificationColumnTextView.textSize = 14f
                                                                classificationColumnTextView.setTypeface(Typeface.create("sans", Typeface.NORMAL))
                                                                classificationColumnTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                            }
                                                        }
                                                    } else if (type == 2 || type == 3 || type == 8 || type == 9 || type == 10 || type == 11 || type == 12 || type == 13) {
                                                        // For these types, column 3 is the left-aligned text
                                                        // column. In the slots, column 3 is filled only for
                                                        // types 2, 3, 8, 9, 10 and 11.
                                                        when (columnIndex) {
                                                            0 -> {
                                                                classificationColumnTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                classificationColumnTextView.textSize = 14f
                                                                classificationColumnTextView.setTypeface(Typeface.create("sans", Typeface.BOLD))
                                                                classificationColumnTextView.setTextColor(resources.getColor(R.color.cronos__black))
                                                            }
                                                            1 -> {
                                                                classificationColumnTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                classificationColumnTextView.textSize = 14f
                                                                classificationColumnTextView.setTypeface(Typeface.create("sans", Typeface.NORMAL))
                                                                classificationColumnTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                            }
                                                            2 -> {
                                                                classificationColumnTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                classificationColumnTextView.textSize = 14f
                                                                classificationColumnTextView.setTypeface(Typeface.create("sans", Typeface.NORMAL))
                                                                classificationColumnTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                            }
                                                            3 -> {
                                                                classificationColumnTextView.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                                                                classificationColumnTextView.textSize = 14f
                                                                classificationColumnTextView.setTypeface(Typeface.create("sans", Typeface.NORMAL))
                                                                classificationColumnTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                            }
                                                        }
                                                    }

                                                    // The header text always comes from the server's
                                                    // items_header, whichever style branch ran. It is
                                                    // kept to one line and cut with an ellipsis at the
                                                    // end.
                                                    classificationColumnTextView.text = this.classification!!.items_header[columnIndex]
                                                    classificationColumnTextView.maxLines = 1
                                                    classificationColumnTextView.ellipsize = TextUtils.TruncateAt.END
                                                    headerSlot.addView(classificationColumnTextView)
                                                    // Added at child position columnIndex; the
                                                    // columnSpec and rowSpec set below fix the actual
                                                    // cell as row 0, column columnIndex.
                                                    classificationColumnsGridLayout.addView(headerSlot, columnIndex)
                                                    val gridLayoutParams = GridLayout.LayoutParams()
                                                    gridLayoutParams.height = CLASSIFICATION_GRID_HEIGHT
                                                    // Uses the same width helper as the slots, so each
                                                    // header cell is exactly as wide as the data cells
                                                    // beneath it.
                                                    gridLayoutParams.width = getClassificationColumnsSlotsWidth(columnIndex)
                                                    gridLayoutParams.rightMargin = Utils.dpToPx(RIGHT_MARGIN)
                                                    gridLayoutParams.topMargin = Utils.dpToPx(TOP_MARGIN)
                                                    gridLayoutParams.columnSpec = GridLayout.spec(columnIndex)
                                                    gridLayoutParams.rowSpec = GridLayout.spec(0)
                                                    headerSlot.layoutParams = gridLayoutParams
                                                }

                                                // Classification position rows
                                                classificationPositionRowsGridLayout.setAlignmentMode(GridLayout.ALIGN_BOUNDS)
                                                // Position grid: one column with items + 1 rows.
                                                // Entries fill rows 1 to n and row 0 stays free.
                                                classificationPositionRowsGridLayout.columnCount = 1
                                                classificationPositionRowsGridLayout.rowCount = this.classification!!.items!!.size + 1

                                                for (rowIndex in 0 until this.classification!!.items!!.size) {

                                                    // Inflated without a parent, so the root's XML
                                                    // layout params are dropped; the
                                                    // GridLayout.LayoutParams set below take their
                                                    // place.
                                                    val headerRow = requireActivity().layoutInflater.inflate(R.layout.cronos__classification_position_row_view, null)

                                                    val classificationPositionRowTextView = headerRow.findViewById<TextView>(R.id.cronos__classification_position_row_text_view)
                                                    // component3() of each item is printed with %d, so
                                                    // it must be an integer type; a value of 3 prints as
                                                    // "3".
                                                    classificationPositionRowTextView.text = String.format("%1\$d", this.classification!!.items!![rowIndex].component3())
                                                    classificationPositionRowTextView.maxLines = 1
                                                    classificationPositionRowTextView.ellipsize = TextUtils.TruncateAt.END
                                                    classificationPositionRowTextView.textSize = 12f
                                                    classificationPositionRowTextView.setTextColor(resources.getColor(R.color.cronos__black))
                                                    classificationPositionRowTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                    classificationPositionRowsGridLayout.addView(headerRow, rowIndex)
                                                    val gridLayoutParams = GridLayout.LayoutParams()
                                                    gridLayoutParams.height = CLASSIFICATION_GRID_HEIGHT
                                                    // Fixed 40dp, the same width
                                                    // setclassificationRowsWidth gives the position
                                                    // scroller.
                                                    gridLayoutParams.width = Utils.dpToPx(40)
                                                    gridLayoutParams.rightMargin = Utils.dpToPx(RIGHT_MARGIN)
                                                    gridLayoutParams.topMargin = Utils.dpToPx(TOP_MARGIN)
                                                    gridLayoutParams.columnSpec = GridLayout.spec(0)
                                                    // Offset by one, so the first item sits in row 1 of
                                                    // this grid.
                                                    gridLayoutParams.rowSpec = GridLayout.spec(rowIndex + 1)
                                                    headerRow.layoutParams = gridLayoutParams
                                                }

                                                // Classification rows
                                                classificationRowsGridLayout.setAlignmentMode(GridLayout.ALIGN_BOUNDS)
                                                // The name grid has the same shape as the position
                                                // grid: one column, items + 1 rows, first item in
                                                // row 1.
                                                classificationRowsGridLayout.columnCount = 1
                                                classificationRowsGridLayout.rowCount = this.classification!!.items!!.size + 1

                                                for (rowIndex in 0 until this.classification!!.items!!.size) {

                                                    // One inflated row per item, holding the name text.
                                                    val dataRow = requireActivity().layoutInflater.inflate(R.layout.cronos__classification_row_view, null)

                                                    val classificationRowTextView = dataRow.findViewById<TextView>(R.id.cronos__classification_row_text_view)

                                                    // Destructuring takes component1 and component2 of
                                                    // the item as team and player; which one is read
                                                    // depends on the type.
                                                    val (team, player) = this.classification!!.items!![rowIndex]

                                                    var rowText = ""

                                                    // Name text per type: types 1, 6, 7, 12 and 13 print
                                                    // the team name; types 2, 3 and 8 to 11 print
                                                    // "Lastname, Firstname"; types 4 and 5 put the
                                                    // player number first. The object each type reads
                                                    // must be non-null.
                                                    val type = classificationTypeSelected!!.type.toInt()
                                                    if (type == 1) {
                                                        // Only type 1 guards against a null team_name,
                                                        // falling back to an empty string.
                                                        val name = team!!.team_name ?: ""
                                                        rowText = String.format("%1\$s", name)
                                                    } else if (type == 4 || type == 5) {
                                                        // player_number is converted to Int before being
                                                        // formatted with %s, so a number of 7 prints "7
                                                        // Lastname, Firstname" with no decimals.
                                                        rowText = String.format("%1\$s %2\$s, %3\$s", player!!.player_number!!.toInt(), player.person.lastname, player.person.firstname)
                                                    } else if (type == 6 || type == 7) {
                                                        rowText = String.format("%1\$s", team!!.team_name)
                                                    } else if (type == 2 || type == 3) {
                                                        rowText = String.format("%1\$s, %2\$s", player!!.person.lastname, player.person.firstname)
                                                    } else if (type == 8 || type == 9) {
                                                        rowText = String.format("%1\$s, %2\$s", player!!.person.lastname, player.person.firstname)
                                                    } else if (type == 10 || type == 11) {
                                                        rowText = String.format("%1\$s, %2\$s", player!!.person.lastname, player.person.firstname)
                                                    } else if (type == 12 || type == 13) {
                                                        rowText = String.format("%1\$s", team!!.team_name)
                                                    }

                                                    classificationRowTextView.text = rowText
                                                    classificationRowTextView.maxLines = 1
                                                    classificationRowTextView.ellipsize = TextUtils.TruncateAt.END
                                                    classificationRowTextView.textSize = 14f
                                                    classificationRowTextView.setTextColor(resources.getColor(R.color.cronos__black))
                                                    // Names are left-aligned, unlike the centred
                                                    // position and slot values.
                                                    classificationRowTextView.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                                                    classificationRowsGridLayout.addView(dataRow, rowIndex)
                                                    val gridLayoutParams = GridLayout.LayoutParams()
                                                    gridLayoutParams.height = CLASSIFICATION_GRID_HEIGHT

                                                    // The row width must equal the scroller width that
                                                    // setclassificationRowsWidth sets for the same type:
                                                    // 230dp for types 6 and 7, 150dp for the other
                                                    // listed types. For unlisted types these params keep
                                                    // GridLayout's default WRAP_CONTENT width.
                                                    val widthType = classificationTypeSelected!!.type.toInt()
                                                    if (widthType == 1) {
                                                        gridLayoutParams.width = Utils.dpToPx(150)
                                                    } else if (widthType == 4 || widthType == 5) {
                                                        gridLayoutParams.width = Utils.dpToPx(150)
                                                    } else if (widthType == 6 || widthType == 7) {
                                                        gridLayoutParams.width = Utils.dpToPx(230)
                                                    } else if (widthType == 2 || widthType == 3) {
                                                        gridLayoutParams.width = Utils.dpToPx(150)
                                                    } else if (widthType == 8 || widthType == 9) {
                                                        gridLayoutParams.width = Utils.dpToPx(150)
                                                    } else if (widthType == 10 || widthType == 11) {
                                                        gridLayoutParams.width = Utils.dpToPx(150)
                                                    } else if (widthType == 12 || widthType == 13) {
                                                        gridLayoutParams.width = Utils.dpToPx(150)
                                                    }

                                                    gridLayoutParams.rightMargin = Utils.dpToPx(RIGHT_MARGIN)
                                                    gridLayoutParams.topMargin = Utils.dpToPx(TOP_MARGIN)
                                                    gridLayoutParams.columnSpec = GridLayout.spec(0)
                                                    gridLayoutParams.rowSpec = GridLayout.spec(rowIndex + 1)
                                                    dataRow.layoutParams = gridLayoutParams
                                                }

                                                // Classification slots
                                                classificationSlotsGridLayout.setAlignmentMode(GridLayout.ALIGN_BOUNDS)
                                                // The data grid has one column per header and one
                                                // row per item, starting at row 0, unlike the
                                                // position and name grids.
                                                classificationSlotsGridLayout.columnCount = this.classification!!.items_header.size
                                                classificationSlotsGridLayout.rowCount = this.classification!!.items!!.size

                                                // Filled column by column; each inner pass creates
                                                // one cell for every item in that column.
                                                for (columnIndex in 0 until this.classification!!.items_header.size) {
                                                    for (rowIndex in 0 until this.classification!!.items!!.size) {
                                                        // Inflated without a parent; only the TextView
                                                        // inside is styled and given text.
                                                        val dataSlotView = requireActivity().layoutInflater.inflate(R.layout.cronos__classification_slot_view, null)

                                                        val classificationSlotTextView = dataSlotView.findViewById<TextView>(R.id.cronos__classification_slot_text_view)

                                                        // Binds the item's component1 to component27 by
                                                        // position, not by property name. The two
                                                        // underscores skip component2 (the player) and
                                                        // component3 (the value shown in the position
                                                        // column).
                                                        val (team, _, _, points, matches_played, matches_won, matches_won_detail_1, matches_won_detail_2, matches_drawn, matches_lost, matches_lost_detail_1, matches_lost_detail_2, sanctions, goals_achieved, goals_suffered, difference_goals, goals_average, sets_won, sets_lost, difference_sets, sets_average, points_against, position_variation, total_points, total_value, matches_count, points_average) = this.classification!!.items!![rowIndex]

                                                        // Stays empty for any column that no branch maps, so
                                                        // such cells show nothing.
                                                        var rowText: String? = ""

                                                        val type = classificationTypeSelected!!.type.toInt()
                                                        if (type == 1) {
                                                            // Without sets, type-1 columns are: 0 points, 1
                                                            // played, 2 won, then drawn and lost when draws are
                                                            // allowed or only lost when they are not. Then come
                                                            // sanctions, goals for, goals against, goal
                                                            // difference, goal average, points against and
                                                            // position change, which occupy columns 5 to 11 with
                                                            // draws and 4 to 10 without.
                                                            if (group!!.sets == 0.toByte()) {
                                                                val starIndex = if (!group!!.allow_draw) 1 else 0
                                                                if (columnIndex == 0) {
                                                                    classificationSlotTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationSlotTextView.textSize = 14f
                                                                    classificationSlotTextView.typeface = Typeface.create("sans", Typeface.BOLD)
                                                                    classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                    // Here points is converted to Int and shown as a
                                                                    // whole number, so 12.5 shows as 12; types 4 to 7
                                                                    // print it with two decimals instead.
                                                                    rowText = String.format("%1\$d", points.toInt())
                                                                } else if (columnIndex == 1) {
                                                                    classificationSlotTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationSlotTextView.textSize = 14f
                                                                    classificationSlotTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
                                                                    classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                    rowText = String.format("%1\$d", matches_played)
                                                                } else if (columnIndex == 2) {
                                                                    classificationSlotTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationSlotTextView.textSize = 14f
                                                                    classificationSlotTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
                                                                    classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                    rowText = String.format("%1\$d", matches_won)
                                                                } else if (columnIndex == 3) {
                                                                    // Column 3 follows allow_draw directly: drawn
                                                                    // matches when draws exist, otherwise lost matches.
                                                                    // This agrees with the starIndex shift applied to
                                                                    // the later columns.
                                                                    if (group!!.allow_draw) {
                                                                        classificationSlotTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                        classificationSlotTextView.textSize = 14f
                                                                        classificationSlotTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
                                                                        classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                        rowText = String.format("%1\$d", matches_drawn)
                                                                    } else {
                                                                        classificationSlotTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                        classificationSlotTextView.textSize = 14f
                                                                        classificationSlotTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
                                                                        classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                        rowText = String.format("%1\$d", matches_lost)
                                                                    }
                                                                } else if (columnIndex == 4 - starIndex) {
                                                                    // Reached only when draws are allowed: without
                                                                    // draws, 4 - starIndex is 3, and column 3 was
                                                                    // already handled above.
                                                                    classificationSlotTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationSlotTextView.textSize = 14f
                                                                    classificationSlotTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
                                                                    classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                    rowText = String.format("%1\$d", matches_lost)
                                                                } else if (columnIndex == 5 - starIndex) {
                                                                    classificationSlotTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationSlotTextView.textSize = 14f
                                                                    classificationSlotTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
                                                                    classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                    rowText = String.format("%1\$d", sanctions)
                                                                    // Any positive sanction count turns the text to the
                                                                    // danger colour; zero keeps the grey.
                                                                    if (sanctions > 0) {
                                                                        classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__danger))
                                                                    }
                                                                } else if (columnIndex == 6 - starIndex) {
                                                                    classificationSlotTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationSlotTextView.textSize = 14f
                                                                    classificationSlotTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
                                                                    classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                    rowText = String.format("%1\$d", goals_achieved)
                                                                } else if (columnIndex == 7 - starIndex) {
                                                                    classificationSlotTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationSlotTextView.textSize = 14f
                                                                    classificationSlotTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
                                                                    classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                    rowText = String.format("%1\$d", goals_suffered)
                                                                } else if (columnIndex == 8 - starIndex) {
                                                                    classificationSlotTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationSlotTextView.textSize = 14f
                                                                    classificationSlotTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
                                                                    classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                    rowText = String.format("%1\$d", difference_goals)
                                                                } else if (columnIndex == 9 - starIndex) {
                                                                    classificationSlotTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationSlotTextView.textSize = 14f
                                                                    classificationSlotTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
                                                                    classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                    // Two decimals formatted with the default locale, so
                                                                    // 1.5 prints "1.50", or "1,50" in a locale that uses
                                                                    // a decimal comma.
                                                                    rowText = String.format("%1\$.2f", goals_average)
                                                                } else if (columnIndex == 10 - starIndex) {
                                                                    classificationSlotTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationSlotTextView.textSize = 14f
                                                                    classificationSlotTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
                                                                    classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                    // points_against is converted to Int for display;
                                                                    // any positive value turns the cell to the danger
                                                                    // colour.
                                                                    rowText = String.format("%1\$d", points_against.toInt())
                                                                    if (points_against > 0) {
                                                                        classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__danger))
                                                                    }
                                                                } else if (columnIndex == 11 - starIndex) {
                                                                    classificationSlotTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationSlotTextView.textSize = 14f
                                                                    classificationSlotTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
                                                                    classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                    // Position change: 0 shows "=", a rise of 3 shows
                                                                    // "+3", and a drop shows its own minus sign, e.g.
                                                                    // "-2".
                                                                    if (position_variation == 0) {
                                                                        // trimIndent removes the raw string's trailing blank
                                                                        // line, leaving just "=", the same text the sets
                                                                        // branch uses.
                                                                        rowText = """=
                                                                        """.trimIndent()
                                                                    } else if (position_variation > 0) {
                                                                        rowText = String.format("+%1\$d", position_variation)
                                                                    } else {
                                                                        rowText = String.format("%1\$d", position_variation)
                                                                    }
                                                                }
                                                            } else {
                                                                // With sets, the slots use the same win and lose
                                                                // arithmetic as the header, so the header and slot
                                                                // for one index describe the same value.
                                                                val winHeadersNumber = this.classification!!.league_main_classification_sets_detail_win_headers!!
                                                                val lastWinHeaderIndex = winHeadersNumber + 1
                                                                val firstLoseHeaderIndex = winHeadersNumber + 2
                                                                val lostIndex = this.classification!!.league_main_classification_sets_detail_lose_headers!! + firstLoseHeaderIndex
                                                                val lastLoseHeaderIndex = lostIndex - 1
                                                                if (columnIndex == 0) {
                                                                    classificationSlotTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationSlotTextView.textSize = 14f
                                                                    classificationSlotTextView.typeface = Typeface.create("sans", Typeface.BOLD)
                                                                    classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                    rowText = String.format("%1\$d", points.toInt())
                                                                } else if (columnIndex == 1) {
                                                                    classificationSlotTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationSlotTextView.textSize = 14f
                                                                    classificationSlotTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
                                                                    classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                    rowText = String.format("%1\$d", matches_played)
                                                                } else if (columnIndex >= 2 && columnIndex <= lastWinHeaderIndex) {
                                                                    classificationSlotTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationSlotTextView.textSize = 14f
                                                                    classificationSlotTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
                                                                    classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                    // Within the win block only three columns carry
                                                                    // data: column 2 matches_won, 3
                                                                    // matches_won_detail_1, 4 matches_won_detail_2. With
                                                                    // more than three win headers, the remaining win
                                                                    // columns stay blank.
                                                                    rowText = if (columnIndex == 2) {
                                                                        String.format("%1\$d", matches_won)
                                                                    } else if (columnIndex == 3) {
                                                                        String.format("%1\$d", matches_won_detail_1)
                                                                    } else {
                                                                        ""
                                                                    }
                                                                    // Column 4 is tested separately and replaces the
                                                                    // blank from the chain above whenever it falls
                                                                    // inside the win block, that is, with at least three
                                                                    // win headers.
                                                                    if (columnIndex == 4) {
                                                                        rowText = String.format("%1\$d", matches_won_detail_2)
                                                                    }
                                                                } else if (columnIndex >= firstLoseHeaderIndex && columnIndex <= lastLoseHeaderIndex) {
                                                                    classificationSlotTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationSlotTextView.textSize = 14f
                                                                    classificationSlotTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
                                                                    classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                    // The lose block mirrors the win block from its own
                                                                    // start: W+2 matches_lost, W+3 detail 1, W+4 detail
                                                                    // 2. For example, with 2 win headers these are
                                                                    // columns 4, 5 and 6, when the block is wide enough.
                                                                    rowText = if (columnIndex == firstLoseHeaderIndex) {
                                                                        String.format("%1\$d", matches_lost)
                                                                    } else if (columnIndex == winHeadersNumber + 3) {
                                                                        String.format("%1\$d", matches_lost_detail_1)
                                                                    } else {
                                                                        ""
                                                                    }
                                                                    if (columnIndex == winHeadersNumber + 4) {
                                                                        rowText = String.format("%1\$d", matches_lost_detail_2)
                                                                    }
                                                                } else if (columnIndex == lostIndex) {
                                                                    classificationSlotTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationSlotTextView.textSize = 14f
                                                                    classificationSlotTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
                                                                    classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                    // Sanctions open the fixed tail at lostIndex. After
                                                                    // them come sets won, sets lost, set difference, set
                                                                    // average, goals for, goals against, goal
                                                                    // difference, goal average and points against, with
                                                                    // position change at lostIndex + 10.
                                                                    rowText = String.format("%1\$d", sanctions)
                                                                    if (sanctions > 0) {
                                                                        classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__danger))
                                                                    }
                                                                } else if (columnIndex == lostIndex + 1) {
                                                                    classificationSlotTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationSlotTextView.textSize = 14f
                                                                    classificationSlotTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
                                                                    classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                    // Sets won and lost print as integers; their
                                                                    // difference follows at lostIndex + 3.
                                                                    rowText = String.format("%1\$d", sets_won)
                                                                } else if (columnIndex == lostIndex + 2) {
                                                                    classificationSlotTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationSlotTextView.textSize = 14f
                                                                    classificationSlotTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
                                                                    classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                    rowText = String.format("%1\$d", sets_lost)
                                                                } else if (columnIndex == lostIndex + 3) {
                                                                    classificationSlotTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationSlotTextView.textSize = 14f
                                                                    classificationSlotTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
                                                                    classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                    rowText = String.format("%1\$d", difference_sets)
                                                                } else if (columnIndex == lostIndex + 4) {
                                                                    classificationSlotTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationSlotTextView.textSize = 14f
                                                                    classificationSlotTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
                                                                    classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                    // The set average prints with two decimals and
                                                                    // depends on the locale, like the other averages.
                                                                    rowText = String.format("%1\$.2f", sets_average)
                                                                } else if (columnIndex == lostIndex + 5) {
                                                                    classificationSlotTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationSlotTextView.textSize = 14f
                                                                    classificationSlotTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
                                                                    classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                    rowText = String.format("%1\$d", goals_achieved)
                                                                } else if (columnIndex == lostIndex + 6) {
                                                                    classificationSlotTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationSlotTextView.textSize = 14f
                                                                    classificationSlotTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
                                                                    classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                    rowText = String.format("%1\$d", goals_suffered)
                                                                } else if (columnIndex == lostIndex + 7) {
                                                                    classificationSlotTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationSlotTextView.textSize = 14f
                                                                    classificationSlotTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
                                                                    classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                    rowText = String.format("%1\$d", difference_goals)
                                                                } else if (columnIndex == lostIndex + 8) {
                                                                    classificationSlotTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationSlotTextView.textSize = 14f
                                                                    classificationSlotTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
                                                                    classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                    rowText = String.format("%1\$.2f", goals_average)
                                                                } else if (columnIndex == lostIndex + 9) {
                                                                    classificationSlotTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationSlotTextView.textSize = 14f
                                                                    classificationSlotTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
                                                                    classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                    rowText = String.format("%1\$d", points_against.toInt())
                                                                    if (points_against > 0) {
                                                                        classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__danger))
                                                                    }
                                                                } else if (columnIndex == lostIndex + 10) {
                                                                    classificationSlotTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                    classificationSlotTextView.textSize = 14f
                                                                    classificationSlotTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
                                                                    classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                    // Same position-change text as the layout without
                                                                    // sets: "=", "+n" or "-n".
                                                                    if (position_variation == 0) {
                                                                        rowText = "="
                                                                    } else if (position_variation > 0) {
                                                                        rowText = String.format("+%1\$d", position_variation)
                                                                    } else {
                                                                        rowText = String.format("%1\$d", position_variation)
                                                                    }
                                                                }
                                                            }
                                                        } else if (type == 4 || type == 5) {
                                                            // Types 4 and 5: points with two decimals, then the
                                                            // team name left-aligned, then points_against with
                                                            // two decimals; in a dot-decimal locale 7.25 prints
                                                            // "7.25".
                                                            if (columnIndex == 0) {
                                                                classificationSlotTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                classificationSlotTextView.textSize = 14f
                                                                classificationSlotTextView.typeface = Typeface.create("sans", Typeface.BOLD)
                                                                classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                rowText = String.format("%1\$.2f", points)
                                                            } else if (columnIndex == 1) {
                                                                classificationSlotTextView.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                                                                classificationSlotTextView.textSize = 14f
                                                                classificationSlotTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
                                                                classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                // team must be present for these types: the name
                                                                // column shows the player, and this column shows the
                                                                // player's team.
                                                                rowText = team!!.team_name
                                                            } else if (columnIndex == 2) {
                                                                classificationSlotTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                classificationSlotTextView.textSize = 14f
                                                                classificationSlotTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
                                                                classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                rowText = String.format("%1\$.2f", points_against)
                                                            }
                                                        } else if (type == 6 || type == 7) {
                                                            // Types 6 and 7 show only points and points_against,
                                                            // each to two decimals; the team name is already in
                                                            // the name column.
                                                            if (columnIndex == 0) {
                                                                classificationSlotTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                classificationSlotTextView.textSize = 14f
                                                                classificationSlotTextView.typeface = Typeface.create("sans", Typeface.BOLD)
                                                                classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                rowText = String.format("%1\$.2f", points)
                                                            } else if (columnIndex == 1) {
                                                                classificationSlotTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                classificationSlotTextView.textSize = 14f
                                                                classificationSlotTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
                                                                classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                rowText = String.format("%1\$.2f", points_against)
                                                            }
                                                        } else if (type == 2 || type == 3 || type == 8 || type == 9) {
                                                            // Types 2, 3, 8 and 9 share one layout: total_points
                                                            // and matches_count as integers, points_average to
                                                            // two decimals, and the team name left-aligned in
                                                            // column 3.
                                                            if (columnIndex == 0) {
                                                                classificationSlotTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                classificationSlotTextView.textSize = 14f
                                                                classificationSlotTextView.typeface = Typeface.create("sans", Typeface.BOLD)
                                                                classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                rowText = String.format("%1\$d", total_points)
                                                            } else if (columnIndex == 1) {
                                                                classificationSlotTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                classificationSlotTextView.textSize = 14f
                                                                classificationSlotTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
                                                                classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                rowText = String.format("%1\$d", matches_count)
                                                            } else if (columnIndex == 2) {
                                                                classificationSlotTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                classificationSlotTextView.textSize = 14f
                                                                classificationSlotTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
                                                                classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                rowText = String.format("%1\$.2f", points_average)
                                                            } else if (columnIndex == 3) {
                                                                classificationSlotTextView.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                                                                classificationSlotTextView.textSize = 14f
                                                                classificationSlotTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
                                                                classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                rowText = team!!.team_name
                                                            }
                                                        } else if (type == 10 || type == 11 || type == 12 || type == 13) {
                                                            // Types 10 to 13 show total_value in place of
                                                            // total_points. Only 10 and 11 fill column 3 with
                                                            // the team name, whereas 12 and 13 already show the
                                                            // team in the name column.
                                                            if (columnIndex == 0) {
                                                                classificationSlotTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                classificationSlotTextView.textSize = 14f
                                                                classificationSlotTextView.typeface = Typeface.create("sans", Typeface.BOLD)
                                                                classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                rowText = String.format("%1\$d", total_value)
                                                            } else if (columnIndex == 1) {
                                                                classificationSlotTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                classificationSlotTextView.textSize = 14f
                                                                classificationSlotTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
                                                                classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                rowText = String.format("%1\$d", matches_count)
                                                            } else if (columnIndex == 2) {
                                                                classificationSlotTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                                                classificationSlotTextView.textSize = 14f
                                                                classificationSlotTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
                                                                classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                rowText = String.format("%1\$.2f", points_average)
                                                            } else if (columnIndex == 3 && (type == 10 || type == 11)) {
                                                                classificationSlotTextView.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                                                                classificationSlotTextView.textSize = 14f
                                                                classificationSlotTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
                                                                classificationSlotTextView.setTextColor(resources.getColor(R.color.cronos__grey_555))
                                                                rowText = team!!.team_name
                                                            }
                                                        }

                                                        // Every slot ends up with one line of text, cut with
                                                        // an ellipsis when it is wider than its column.
                                                        classificationSlotTextView.text = rowText
                                                        classificationSlotTextView.maxLines = 1
                                                        classificationSlotTextView.ellipsize = TextUtils.TruncateAt.END
                                                        // Inserted at child index rowIndex; where the cell
                                                        // appears on screen comes from the specs set below,
                                                        // not from this index.
                                                        classificationSlotsGridLayout.addView(dataSlotView, rowIndex)
                                                        val gridLayoutParams = GridLayout.LayoutParams()
                                                        gridLayoutParams.height = CLASSIFICATION_GRID_HEIGHT
                                                        // Width comes from the shared helper, so a slot
                                                        // matches its header cell. The shared height keeps
                                                        // slots level with the position and name rows.
                                                        gridLayoutParams.width = getClassificationColumnsSlotsWidth(columnIndex)
                                                        gridLayoutParams.rightMargin = Utils.dpToPx(RIGHT_MARGIN)
                                                        gridLayoutParams.topMargin = Utils.dpToPx(TOP_MARGIN)
                                                        // Centres the cell within its grid area when the
                                                        // area is larger than the cell.
                                                        gridLayoutParams.setGravity(Gravity.CENTER)
                                                        gridLayoutParams.columnSpec = GridLayout.spec(columnIndex)
                                                        gridLayoutParams.rowSpec = GridLayout.spec(rowIndex)
                                                        dataSlotView.layoutParams = gridLayoutParams
                                                    }
                                                }
                                            } else {
                                                // A null or empty items list hides the table and
                                                // shows the empty-state view. The previous grid
                                                // contents are left in place but hidden until the
                                                // next request shows the table again.
                                                emptyElementRelativeLayout.visibility = View.VISIBLE
                                                gridRelativeLayout.visibility = View.GONE
                                            }
                                        }
                                        else -> {}
                                    }
                                } finally {
                                    // Runs for every status except LOADING, including statuses
                                    // that reach the empty else branch and any exception thrown
                                    // above.
                                    if(progressDialog != null){
                                        progressDialog!!.dismiss()
                                    }
                                }
                            }
                        }
                    }catch (ex: Exception){
                        // Catches anything thrown while handling, such as a missing group or
                        // phase, a null header count, or a type whose team or player is absent,
                        // and shows the generic error toast.
                        Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                    }
                }
        )
    }

    /**
     * Sends one classification request for the selected type; the observer from setupViewModel
     * draws the answer. It needs classificationTypeSelected, group and facility to be set. A
     * missing facility code or menu code is sent as an empty string.
     */
    private fun getClassification() {

        // Undoes the empty state left by an earlier empty result, so the table area is visible
        // while the new answer loads.
        this.emptyElementRelativeLayout.visibility = View.GONE
        this.gridRelativeLayout.visibility = View.VISIBLE

        // Argument order: the server from AppData, the type number as text (type 4 becomes "4"),
        // the group code, the facility code, the menu code, and the session token. requireContext
        // throws if the fragment is no longer attached.
        competitionViewModel.getClassification(
                AppData.requestServer,
                this.classificationTypeSelected!!.type.toString(),
                this.group!!.group_code,
                this.facility!!.code?:"",
                this.menu_code?:"",
                AppData.getSessionToken(requireContext())
        )
    }

    /**
     * Sets the width of the position scroller to 40dp and of the name scroller to 230dp for types
     * 6 and 7 or 150dp for the other listed types, matching the rows the observer builds. Unlisted
     * types leave the name scroller unchanged. It must run after a type is selected and before
     * rows are drawn.
     */
    private fun setclassificationRowsWidth() {

        var layoutParams: ViewGroup.LayoutParams

        // apply edits the existing params object. Assigning it back goes through setLayoutParams,
        // which requests a new layout pass so the new width takes effect.
        this.classificationPositionRowsScrollView.layoutParams = this.classificationPositionRowsScrollView.layoutParams.apply {
            width = Utils.dpToPx(40)
        }

        // Requires a selected type; every caller assigns one before calling.
        val type = classificationTypeSelected!!.type.toInt()
        if (type == 1) {
            layoutParams = this.classificationRowsScrollView.layoutParams
            layoutParams.width = Utils.dpToPx(150)
            this.classificationRowsScrollView.layoutParams = layoutParams
        } else if (type == 4 || type == 5) {
            layoutParams = this.classificationRowsScrollView.layoutParams
            layoutParams.width = Utils.dpToPx(150)
            this.classificationRowsScrollView.layoutParams = layoutParams
        } else if (type == 6 || type == 7) {
            layoutParams = this.classificationRowsScrollView.layoutParams
            // Types 6 and 7 get the wider 230dp name column, matching their 230dp rows.
            layoutParams.width = Utils.dpToPx(230)
            this.classificationRowsScrollView.layoutParams = layoutParams
        } else if (type == 2 || type == 3) {
            layoutParams = this.classificationRowsScrollView.layoutParams
            layoutParams.width = Utils.dpToPx(150)
            this.classificationRowsScrollView.layoutParams = layoutParams
        } else if (type == 8 || type == 9) {
            layoutParams = this.classificationRowsScrollView.layoutParams
            layoutParams.width = Utils.dpToPx(150)
            this.classificationRowsScrollView.layoutParams = layoutParams
        } else if (type == 10 || type == 11) {
            layoutParams = this.classificationRowsScrollView.layoutParams
            layoutParams.width = Utils.dpToPx(150)
            this.classificationRowsScrollView.layoutParams = layoutParams
        } else if (type == 12 || type == 13) {
            layoutParams = this.classificationRowsScrollView.layoutParams
            layoutParams.width = Utils.dpToPx(150)
            this.classificationRowsScrollView.layoutParams = layoutParams
        }
    }

    /**
     * Returns the pixel width of column columnIndex for the selected type, shared by the header
     * cell and every slot in that column. Most numeric columns get 60dp, text columns 170dp,
     * type-1 columns without sets 40dp, and anything unlisted falls back to 50dp.
     */
    private fun getClassificationColumnsSlotsWidth(columnIndex: Int): Int {
        val type = classificationTypeSelected!!.type.toInt()
        if (type == 1) {
            // Without sets, 40dp is the base and the columns from goal difference onward widen.
            // With draws allowed (starIndex 0), columns 8, 9 and 10 get 60dp and column 11, the
            // position change, gets 70dp; without draws the same applies to columns 7 to 10.
            if (group!!.sets == 0.toByte()) {
                val starIndex = if (!group!!.allow_draw) 1 else 0
                if (columnIndex == 8 - starIndex) {
                    return Utils.dpToPx(60)
                } else if (columnIndex == 9 - starIndex) {
                    return Utils.dpToPx(60)
                } else if (columnIndex == 10 - starIndex) {
                    return Utils.dpToPx(60)
                } else if (columnIndex == 11 - starIndex) {
                    return Utils.dpToPx(70)
                }
                return Utils.dpToPx(40)
            }
            // With sets, every column from 0 through lostIndex + 10 gets 60dp. The header counts
            // come from the stored classification, which the observer sets before building the
            // grids. For example, 3 win and 3 lose headers give 60dp to columns 0 to 18.
            val winHeadersNumber = classification!!.league_main_classification_sets_detail_win_headers!!
            val lastWinHeaderIndex = winHeadersNumber + 1
            val firstLoseHeaderIndex = winHeadersNumber + 2
            val lostIndex = classification!!.league_main_classification_sets_detail_lose_headers!! + firstLoseHeaderIndex
            val lastLoseHeaderIndex = lostIndex - 1
            if (columnIndex == 0) {
                return Utils.dpToPx(60)
            } else if (columnIndex == 1) {
                return Utils.dpToPx(60)
            } else if ((columnIndex >= 2) && (columnIndex <= lastWinHeaderIndex)) {
                return Utils.dpToPx(60)
            } else if ((columnIndex >= firstLoseHeaderIndex) && (columnIndex <= lastLoseHeaderIndex)) {
                return Utils.dpToPx(60)
            } else if (columnIndex == lostIndex) {
                return Utils.dpToPx(60)
            } else if (columnIndex == lostIndex + 1) {
                return Utils.dpToPx(60)
            } else if (columnIndex == lostIndex + 2) {
                return Utils.dpToPx(60)
            } else if (columnIndex == lostIndex + 3) {
                return Utils.dpToPx(60)
            } else if (columnIndex == lostIndex + 4) {
                return Utils.dpToPx(60)
            } else if (columnIndex == lostIndex + 5) {
                return Utils.dpToPx(60)
            } else if (columnIndex == lostIndex + 6) {
                return Utils.dpToPx(60)
            } else if (columnIndex == lostIndex + 7) {
                return Utils.dpToPx(60)
            } else if (columnIndex == lostIndex + 8) {
                return Utils.dpToPx(60)
            } else if (columnIndex == lostIndex + 9) {
                return Utils.dpToPx(60)
            } else if (columnIndex == lostIndex + 10) {
                return Utils.dpToPx(60)
            }
            if (columnIndex == 0) {
                return Utils.dpToPx(60)
            } else if (columnIndex == 1) {
                return Utils.dpToPx(170)
            } else if (columnIndex == 2) {
                return Utils.dpToPx(60)
            }
        } else if (type == 4 || type == 5) {
            // Types 4 and 5: the team name in column 1 is 170dp wide, between two 60dp number
            // columns.
            if (columnIndex == 0) {
                return Utils.dpToPx(60)
            } else if (columnIndex == 1) {
                return Utils.dpToPx(170)
            } else if (columnIndex == 2) {
                return Utils.dpToPx(60)
            }
        } else if (type == 6 || type == 7) {
            if (columnIndex == 0) {
                return Utils.dpToPx(60)
            } else if (columnIndex == 1) {
                return Utils.dpToPx(60)
            }
        } else if (type == 2 || type == 3) {
            // Types 2 and 3: three 60dp number columns, then the 170dp team column; types 8 and 9
            // below use the same widths.
            if (columnIndex == 0) {
                return Utils.dpToPx(60)
            } else if (columnIndex == 1) {
                return Utils.dpToPx(60)
            } else if (columnIndex == 2) {
                return Utils.dpToPx(60)
            } else if (columnIndex == 3) {
                return Utils.dpToPx(170)
            }
        } else if (type == 8 || type == 9) {
            if (columnIndex == 0) {
                return Utils.dpToPx(60)
            } else if (columnIndex == 1) {
                return Utils.dpToPx(60)
            } else if (columnIndex == 2) {
                return Utils.dpToPx(60)
            } else if (columnIndex == 3) {
                return Utils.dpToPx(170)
            }
        } else if (type == 10 || type == 11) {
            // Types 10 and 11 narrow the number columns to 50dp and keep 170dp for the team
            // column. Types 12 and 13 have no team column and give 50dp to columns 0 to 2.
            if (columnIndex == 0) {
                return Utils.dpToPx(50)
            } else if (columnIndex == 1) {
                return Utils.dpToPx(50)
            } else if (columnIndex == 2) {
                return Utils.dpToPx(50)
            } else if (columnIndex == 3) {
                return Utils.dpToPx(170)
            }
        } else if (type == 12 || type == 13) {
            if (columnIndex == 0) {
                return Utils.dpToPx(50)
            } else if (columnIndex == 1) {
                return Utils.dpToPx(50)
            } else if (columnIndex == 2) {
                return Utils.dpToPx(50)
            }
        }
        // Fallback for any column or type not listed above; for example, column 4 of type 6 gets
        // 50dp.
        return Utils.dpToPx(50)
    }

    companion object {
        const val REQUEST_CODE_CLASSIFICATION_TYPE = 1
    }
}
