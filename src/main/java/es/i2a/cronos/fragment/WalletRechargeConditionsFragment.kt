/*
 * Shows a facility, optionally the chosen profile, and a wallet recharge type, then lets the user
 * type a recharge amount and, once it is valid, sends it to be locked into a cart. Everything is
 * wired inside onCreateView: the arguments fill the fields, and a TextWatcher rolls back
 * disallowed keystrokes, normalises the decimal separator and checks the amount against minimum,
 * maximum and multiple, enabling the continue button only when all of them pass. The continue
 * handler builds a Cart holding one CartItem and calls LockViewModel.postCartLockWalletRecharge.
 * setupViewModel observes that call's LiveData to show a progress dialog, report errors, or on
 * success record the cart in AppData and open CartSummaryActivity.
 */
package es.i2a.cronos.fragment

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.imageview.ShapeableImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType

import es.i2a.cronos.R
import es.i2a.cronos.activity.CartSummaryActivity
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.Account
import es.i2a.cronos.model.Cart
import es.i2a.cronos.model.CartItem
import es.i2a.cronos.model.Facility
import es.i2a.cronos.model.Profile
import es.i2a.cronos.model.WalletRechargeType
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.ResultWrapper
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.LockViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.text.ParseException
import java.util.Locale

/**
 * Reads the arguments "menu_code", "facility", "profile" and "wallet_recharge_type"; facility must
 * be present, because onCreateView dereferences it with !! while filling the header.
 */
class WalletRechargeConditionsFragment: BaseFragment() {

    /**
     * Assigned from the inflated layout in onCreateView; reading any of these before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var moreInformationImageButton: ImageButton
    lateinit var seeLocationLinearLayout: LinearLayout
    lateinit var variableAmountEditText: EditText
    lateinit var continueButton: Button

    /**
     * Sent as the menu code of the lock request; an empty string goes out when the argument is
     * missing.
     */
    private var menu_code: String? = null
    private var facility: Facility? = null
    private var profile: Profile? = null
    private var walletRechargeType: WalletRechargeType? = null
    /**
     * Snapshot taken in beforeTextChanged so that onTextChanged can put the previous text back
     * when a keystroke breaks the allowed pattern.
     */
    private var lastVariableAmountString: String? = null
    /**
     * Both separator fields are set once per onCreateView and read on every text change; with a
     * comma locale the default is "," and the other is ".".
     */
    private var defaultDecimalSeparatorString: String? = null
    private var otherDecimalSeparatorString: String? = null

    /**
     * Built once and reused; shown while the lock request is LOADING and dismissed after any other
     * status arrives.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Created on first access, which is setupViewModel, and scoped to this fragment through
     * ViewModelProvider(this); the host activity must already be attached because its Application
     * is passed to the factory.
     */
    private val lockViewModel by lazy {
        val application = requireActivity().application
        val viewModelFactory = ViewModelFactory(
            application
        )
        ViewModelProvider(this, viewModelFactory)[LockViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false so the fragment manager adds the view itself; the cast lets the
        // root be returned as a ViewGroup.
        val view = inflater.inflate(R.layout.cronos__fragment_wallet_recharge_conditions, container, false) as ViewGroup

        val walletRechargeConditionsScrollView = view.findViewById<ScrollView>(R.id.cronos__wallet_recharge_conditions_scroll_view)
        val backImageButton = view.findViewById<ImageButton>(R.id.cronos__toolbar_back_image_button)
        val facilityImageView = view.findViewById<ImageView>(R.id.cronos__facility_image_view)
        moreInformationImageButton = view.findViewById(R.id.cronos__more_information_image_button)
        val facilityNameTextView = view.findViewById<TextView>(R.id.cronos__facility_name_text_view)
        val facilityAddressTextView = view.findViewById<TextView>(R.id.cronos__facility_address_text_view)
        seeLocationLinearLayout = view.findViewById(R.id.cronos__see_location_linear_layout)
        val profileLinearLayout = view.findViewById<LinearLayout>(R.id.cronos__profile_linear_layout)
        val avatarShapeableImageView = view.findViewById<ShapeableImageView>(R.id.cronos__avatar_shapeable_image_view)
        val initialsTextView = view.findViewById<TextView>(R.id.cronos__initials_text_view)
        val fullNameTextView = view.findViewById<TextView>(R.id.cronos__full_name_text_view)
        val walletRechargeTypeNameTextView = view.findViewById<TextView>(R.id.cronos__wallet_recharge_type_name_text_view)
        variableAmountEditText = view.findViewById(R.id.cronos__variable_amount_edit_text)
        val variableAmountValidateTextView = view.findViewById<TextView>(R.id.cronos__variable_amount_validate_text_view)
        continueButton = view.findViewById(R.id.cronos__continue_button)

        // With no arguments every field stays null, and the facility!! reads further down then
        // throw.
        val bundle = arguments
        if (bundle != null) {
            menu_code = bundle.getString("menu_code")
            facility = bundle.getParcelable("facility")
            profile = bundle.getParcelable("profile")
            walletRechargeType = bundle.getParcelable("wallet_recharge_type")
        }

        // The null check keeps a single dialog when onCreateView runs again on the same instance,
        // for example when the view is rebuilt after returning from the back stack.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(context)
            progressDialog?.setMessage(getString(R.string.cronos__wait))
            progressDialog?.setCancelable(false)
        }

        backImageButton.setOnClickListener {
            // Back is delegated to the hosting BaseActivity; if the context is null the safe call
            // does nothing.
            val baseActivity = context as BaseActivity?
            baseActivity?.back()
        }

        // Hidden until the facility data below shows it; the click listener is set here so it is
        // ready whenever the button appears.
        moreInformationImageButton.visibility = View.GONE
        if (moreInformationImageButton.hasOnClickListeners()) {
            moreInformationImageButton.setOnClickListener(null)
        }
        moreInformationImageButton.setOnClickListener {
            // Opens the facility's web value with whatever app handles ACTION_VIEW for that URI.
            requireContext().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(facility!!.web)))
        }

        seeLocationLinearLayout.visibility = View.GONE
        if (seeLocationLinearLayout.hasOnClickListeners()) {
            seeLocationLinearLayout.setOnClickListener(null)
        }
        seeLocationLinearLayout.setOnClickListener {
            // LocationFragment reads the facility's name, address and location under these keys.
            val locationBundle = Bundle()
            locationBundle.putString("name", facility!!.name)
            locationBundle.putString("address", facility!!.address)
            locationBundle.putParcelable("location", facility!!.location)

            // add, not replace, keeps this fragment under the map, and addToBackStack lets the
            // back action pop the map and reveal this screen again.
            val locationFragment: LocationFragment = LocationFragment()
            locationFragment.arguments = locationBundle

            requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.cronos__content_frame_layout, locationFragment, "LocationFragment")
                .addToBackStack(null)
                .commit()
        }

        // Caches in memory and on disk, clears the view before each load, and decodes with
        // IN_SAMPLE_INT scaling and RGB_565 (2 bytes per pixel) to limit memory; the same settings
        // are used for the avatar.
        val options = DisplayImageOptions.Builder().cacheInMemory(true).resetViewBeforeLoading(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).build()
        try {
            // The logo is concatenated after a base64 JPEG prefix, so it is expected to hold
            // base64 image data; a null facility or logo adds the text "null". Exceptions thrown
            // by the call are ignored, leaving the image empty.
            ImageLoader.getInstance().displayImage("base64://data:image/jpeg;base64," + facility?.logo, facilityImageView, options)
        } catch (imageLoaderException: Exception) {
            // Do nothing
        }
        facilityNameTextView.text = facility?.name
        facilityAddressTextView.text = facility?.address
        // The map link appears only when the facility has a location, and the info button only
        // when web is neither null nor empty.
        if (facility!!.location != null) seeLocationLinearLayout.visibility = View.VISIBLE
        if (!Utils.stringIsNullOrEmpty(facility!!.web)) moreInformationImageButton.visibility = View.VISIBLE

        // The profile block is filled only when an account is stored and a profile argument was
        // given; otherwise the layout's own visibility for it stays in place.
        val account: Account? = AppData.getAccount(context)
        if (account != null) {
            profile?.let { profile ->
                if (profile.avatar != null) {
                    try {
                        ImageLoader.getInstance().displayImage("base64://data:image/jpeg;base64," + profile.avatar, avatarShapeableImageView, DisplayImageOptions.Builder().cacheInMemory(true).resetViewBeforeLoading(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).build())
                    } catch (imageLoaderException: Exception) {
                        // Do nothing
                    }
                    avatarShapeableImageView.visibility = View.VISIBLE
                    initialsTextView.visibility = View.GONE
                }
                else {
                    // Initials are the first letter of the first and last names, uppercased with
                    // Locale.ROOT, e.g. "ana" and "lópez" give "AL"; a null name contributes the
                    // text "null", and an empty one makes substring throw.
                    initialsTextView.text = profile.person_firstname?.substring(0, 1)?.uppercase(Locale.ROOT) + profile.person_lastname?.substring(0, 1)?.uppercase(Locale.ROOT)
                    // The initials background must be a GradientDrawable, and avatar_color must be
                    // a string Color.parseColor accepts, such as "#RRGGBB", or it throws.
                    val backgroundGradientDrawable = initialsTextView.background as GradientDrawable
                    backgroundGradientDrawable.setColor(Color.parseColor(profile.avatar_color))
                    avatarShapeableImageView.visibility = View.GONE
                    initialsTextView.visibility = View.VISIBLE
                }

                // Positional arguments give "first last", e.g. "Ana López"; a null part prints as
                // "null".
                fullNameTextView.text = String.format("%1\$s %2\$s", profile.person_firstname, profile.person_lastname)
                profileLinearLayout.visibility = View.VISIBLE
            }
        }

        walletRechargeTypeNameTextView.text = walletRechargeType?.wallet_recharge_type_name

        // Accept either "." or "," as decimal separator, normalising to the locale's one
        val decimalFormatToSeparatorString = DecimalFormatSymbols.getInstance().getDecimalSeparator().toString()
        // Kept in fields because the TextWatcher below needs both separators on every change.
        defaultDecimalSeparatorString = decimalFormatToSeparatorString
        otherDecimalSeparatorString = if (decimalFormatToSeparatorString == ".") "," else "."

        // The same isDoubleMultipleOfDouble(multiple_of, 1.0, 2) test picks whole-number or
        // two-decimal mode everywhere in this class: the keyboard, the hint, the allowed pattern
        // and the %.0f or %.2f message formats.
        if (Utils.isDoubleMultipleOfDouble(walletRechargeType?.multiple_of, 1.0, 2)) {
            variableAmountEditText.inputType = (InputType.TYPE_CLASS_NUMBER)
            // DigitsKeyListener with sign and decimal disabled accepts digits only, so
            // whole-number mode cannot receive a separator.
            variableAmountEditText.keyListener = DigitsKeyListener.getInstance(Locale.getDefault(), false, false)
            variableAmountEditText.hint = "0"
        }
        else {
            // The phone input class is used in decimal mode so a separator can be typed; the hint
            // shows the locale form, e.g. "0,00".
            variableAmountEditText.inputType = (InputType.TYPE_CLASS_PHONE)
            variableAmountEditText.hint = java.lang.String.format("0%s00", defaultDecimalSeparatorString)
        }

        variableAmountEditText.addTextChangedListener(object: TextWatcher {
            // Guards against re-entry: editable.replace in afterTextChanged fires this watcher
            // again at once, and the nested afterTextChanged returns straight away.
            private var isEditing = false

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                lastVariableAmountString = variableAmountEditText.text.toString()
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val variableAmountString = variableAmountEditText.text.toString()
                // An empty field skips the pattern check, so clearing is allowed and reported by
                // afterTextChanged instead.
                if (!Utils.stringIsNullOrEmpty(variableAmountString)) {
                    if (Utils.isDoubleMultipleOfDouble(walletRechargeType?.multiple_of, 1.0, 2)) {
                        // Whole-number mode allows 1 to 7 digits, e.g. "1234567" passes and
                        // "12345678" is rolled back; setText runs this watcher again with the old
                        // text, which passes, and setSelection puts the cursor back at the edit
                        // position.
                        if (!variableAmountString.matches("^\\d{1,7}\$".toRegex())) {
                            variableAmountEditText.setText(lastVariableAmountString)
                            variableAmountEditText.setSelection(start)
                        }
                    }
                    else {
                        // While typing, decimal mode allows up to 7 integer digits and one
                        // separator of either kind followed by up to 2 digits, so partial text
                        // like "12," passes but "12,345" is rolled back.
                        if (!variableAmountString.matches(("^\\d{0,7}([\\" + defaultDecimalSeparatorString + "\\" + otherDecimalSeparatorString + "]\\d{0,2})?\$").toRegex())) {
                            variableAmountEditText.setText(lastVariableAmountString)
                            variableAmountEditText.setSelection(start)
                        }
                    }
                }
            }

            override fun afterTextChanged(editable: Editable) {
                if (isEditing) return

                isEditing = true

                // Only the first foreign separator is replaced, and the typing pattern allows at
                // most one, e.g. "12.5" becomes "12,5" in a comma locale.
                val otherDecimalSeparatorIndex = editable.toString().indexOf(otherDecimalSeparatorString!!)
                if (otherDecimalSeparatorIndex > -1) editable.replace(otherDecimalSeparatorIndex, otherDecimalSeparatorIndex + 1, defaultDecimalSeparatorString)

                // A lone separator becomes a leading zero plus separator, so typing "," gives
                // "0,".
                if (editable.toString() == defaultDecimalSeparatorString) editable.replace(0, 1, "0" + defaultDecimalSeparatorString)

                // Cleared before validation, since the checks below only read the text and do not
                // edit it.
                isEditing = false

                try {
                    val variableAmountString = variableAmountEditText.text.toString()

                    // An empty field shows the minimum-amount message, disables the button, paints
                    // the text in the danger colour and scrolls to the message; String.format uses
                    // the default locale, so a minimum of 5.0 shows "5,00" in decimal mode with a
                    // comma locale.
                    if (Utils.stringIsNullOrEmpty(variableAmountString)) {
                        variableAmountValidateTextView.visibility = View.VISIBLE
                        if (Utils.isDoubleMultipleOfDouble(walletRechargeType?.multiple_of, 1.0, 2)) variableAmountValidateTextView.text = resources.getString(R.string.cronos__wallet_recharge_type_minimum_amount, String.format("%1\$.0f", walletRechargeType?.minimum_amount))
                        else variableAmountValidateTextView.text = resources.getString(R.string.cronos__wallet_recharge_type_minimum_amount, String.format("%1\$.2f", walletRechargeType?.minimum_amount))

                        continueButton.alpha = 0.5f
                        continueButton.isClickable = false

                        variableAmountEditText.setTextColor(ContextCompat.getColor(requireContext(), R.color.cronos__danger))
                        variableAmountEditText.requestFocus()

                        // scrollToDescendant exists only from API 29 (Q); older devices scroll to
                        // the bottom instead, and post runs the scroll after the pending layout
                        // pass.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) walletRechargeConditionsScrollView.post { walletRechargeConditionsScrollView.scrollToDescendant(variableAmountValidateTextView) }
                        else walletRechargeConditionsScrollView.post { walletRechargeConditionsScrollView.fullScroll(ScrollView.FOCUS_DOWN) }
                    }
                    else {
                        if (!Utils.isDoubleMultipleOfDouble(walletRechargeType?.multiple_of, 1.0, 2)) {
                            // The final decimal check is stricter than the typing one: it needs at
                            // least one integer digit and, after a separator, one or two digits,
                            // so "12," disables the button with the message hidden, and the return
                            // skips parsing.
                            if (!variableAmountString.matches(("^\\d{1,7}(\\" + defaultDecimalSeparatorString + "\\d{1,2})?$").toRegex())) {
                                variableAmountValidateTextView.visibility = View.GONE
                                variableAmountValidateTextView.text = ""

                                continueButton.alpha = 0.5f
                                continueButton.isClickable = false

                                variableAmountEditText.setTextColor(ContextCompat.getColor(requireContext(), R.color.cronos__danger))
                                variableAmountEditText.requestFocus()

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) walletRechargeConditionsScrollView.post { walletRechargeConditionsScrollView.scrollToDescendant(variableAmountValidateTextView) }
                                else walletRechargeConditionsScrollView.post { walletRechargeConditionsScrollView.fullScroll(ScrollView.FOCUS_DOWN) }

                                return
                            }
                        }

                        // Parses with the default locale's NumberFormat after the separator was
                        // normalised, e.g. "12,50" in a comma locale gives 12.5; a ParseException
                        // is caught below and shown as a toast.
                        val variableAmountDouble = NumberFormat.getNumberInstance(Locale.getDefault()).parse(variableAmountString.replace(otherDecimalSeparatorString!!, defaultDecimalSeparatorString ?: "")).toDouble()

                        // Checks run in order minimum, maximum, multiple, and only the first
                        // failure is shown; a null minimum counts as 0.0, and a null maximum
                        // counts as 0.0 as well, so any positive amount then fails the maximum
                        // check.
                        if (variableAmountDouble < walletRechargeType?.minimum_amount ?: 0.0) {
                            variableAmountValidateTextView.visibility = View.VISIBLE
                            if (Utils.isDoubleMultipleOfDouble(walletRechargeType?.multiple_of, 1.0, 2)) variableAmountValidateTextView.text = resources.getString(R.string.cronos__wallet_recharge_type_minimum_amount, String.format("%1\$.0f", walletRechargeType?.minimum_amount))
                            else variableAmountValidateTextView.text = resources.getString(R.string.cronos__wallet_recharge_type_minimum_amount, String.format("%1\$.2f", walletRechargeType?.minimum_amount))

                            continueButton.alpha = 0.5f
                            continueButton.isClickable = false

                            variableAmountEditText.setTextColor(ContextCompat.getColor(requireContext(), R.color.cronos__danger))
                            variableAmountEditText.requestFocus()

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) walletRechargeConditionsScrollView.post { walletRechargeConditionsScrollView.scrollToDescendant(variableAmountValidateTextView) }
                            else walletRechargeConditionsScrollView.post { walletRechargeConditionsScrollView.fullScroll(ScrollView.FOCUS_DOWN) }

                        }
                        else if (variableAmountDouble > walletRechargeType?.maximum_amount ?: 0.0) {
                            variableAmountValidateTextView.visibility = View.VISIBLE
                            if (Utils.isDoubleMultipleOfDouble(walletRechargeType?.multiple_of, 1.0, 2)) variableAmountValidateTextView.text = resources.getString(R.string.cronos__wallet_recharge_type_maximum_amount, String.format("%1\$.0f", walletRechargeType?.maximum_amount))
                            else variableAmountValidateTextView.text = resources.getString(R.string.cronos__wallet_recharge_type_maximum_amount, String.format("%1\$.2f", walletRechargeType?.maximum_amount))

                            continueButton.alpha = 0.5f
                            continueButton.isClickable = false

                            variableAmountEditText.setTextColor(ContextCompat.getColor(requireContext(), R.color.cronos__danger))
                            variableAmountEditText.requestFocus()

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) walletRechargeConditionsScrollView.post { walletRechargeConditionsScrollView.scrollToDescendant(variableAmountValidateTextView) }
                            else walletRechargeConditionsScrollView.post { walletRechargeConditionsScrollView.fullScroll(ScrollView.FOCUS_DOWN) }
                        }
                        else if (!Utils.isDoubleMultipleOfDouble(variableAmountDouble, walletRechargeType?.multiple_of, 2)) {
                            variableAmountValidateTextView.visibility = View.VISIBLE
                            if (Utils.isDoubleMultipleOfDouble(walletRechargeType?.multiple_of, 1.0, 2)) variableAmountValidateTextView.text = resources.getString(R.string.cronos__wallet_recharge_type_multiple_of, String.format("%1\$.0f", walletRechargeType?.multiple_of))
                            else variableAmountValidateTextView.text = resources.getString(R.string.cronos__wallet_recharge_type_multiple_of, String.format("%1\$.2f", walletRechargeType?.multiple_of))

                            continueButton.alpha = 0.5f
                            continueButton.isClickable = false

                            variableAmountEditText.setTextColor(ContextCompat.getColor(requireContext(), R.color.cronos__danger))
                            variableAmountEditText.requestFocus()

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) walletRechargeConditionsScrollView.post { walletRechargeConditionsScrollView.scrollToDescendant(variableAmountValidateTextView) }
                            else walletRechargeConditionsScrollView.post { walletRechargeConditionsScrollView.fullScroll(ScrollView.FOCUS_DOWN) }
                        }
                        else {
                            // Only this branch enables the button and restores black text after
                            // every check has passed.
                            variableAmountValidateTextView.visibility = View.GONE
                            variableAmountValidateTextView.text = ""

                            continueButton.alpha = 1f
                            continueButton.isClickable = true

                            variableAmountEditText.setTextColor(Color.BLACK)
                        }
                    }
                }
                catch (exception: Exception) {
                    // Any exception during validation, such as a parse failure, shows this toast
                    // and leaves the button as the last completed check left it.
                    Toast.makeText(context, getString(R.string.cronos__error_022), Toast.LENGTH_SHORT).show()
                }
            }
        })

        continueButton.setOnClickListener {
            val cart = Cart()
            // Reuses the cart code held in AppData, so the item is added to the cart being built
            // rather than starting a new one.
            cart.cart_code = AppData.cart_code
            cart.facility_code = facility?.code

            val account = AppData.getAccount(context)
            // The profile argument's session token wins; otherwise the stored account's own
            // profile token is used, and with no stored account the item has no token.
            val sessionToken = if (account == null) null else {
                val currentProfile = profile
                if (currentProfile != null) currentProfile.session_token else account.profile?.session_token
            }

            val cartItem = CartItem()
            cartItem.session_token = sessionToken
            cartItem.wallet_recharge_type_code = walletRechargeType?.wallet_recharge_type_code

            val numberFormat = NumberFormat.getNumberInstance(Locale.getDefault())
            val walletRechargeAmountString = variableAmountEditText.text.toString()
            try {
                // If parsing fails the stack trace is printed, the amount keeps whatever CartItem
                // starts with, and the request is still sent.
                cartItem.wallet_recharge_amount = numberFormat.parse(walletRechargeAmountString.replace(otherDecimalSeparatorString!!, defaultDecimalSeparatorString ?: "")).toDouble()
            }
            catch (exception: ParseException) {
                exception.printStackTrace()
            }

            // When items is null the safe call skips the add and the cart goes out without this
            // item.
            cart.items?.add(cartItem)

            // The outcome is not returned here; it arrives through
            // postCartLockWalletRechargeLiveData, which setupViewModel observes.
            lockViewModel.postCartLockWalletRecharge(
                AppData.getRequestServer(),
                facility?.code ?: "",
                menu_code ?: "",
                AppData.getSessionToken(requireContext()),
                cart
            )
        }

        // The button starts disabled; afterTextChanged is the only place that enables it, once the
        // amount passes every check. This comes after setOnClickListener, which makes it clickable.
        continueButton.alpha = 0.5f
        continueButton.isClickable = false

        setupViewModel()

        return view
    }

    /**
     * Observes with viewLifecycleOwner so delivery stops when the view is destroyed; as with any
     * LiveData, a new observer immediately receives the latest value if one has been set.
     */
    private fun setupViewModel() {
        val postCartLockWalletRechargeLiveData: LiveData<ResultWrapper<Cart>> = lockViewModel.postCartLockWalletRechargeLiveData
        postCartLockWalletRechargeLiveData.observe(viewLifecycleOwner) { resultWrapper: ResultWrapper<Cart> ->
            try {
                when (resultWrapper.status) {
                    // LOADING only shows the dialog; every other status dismisses it in the
                    // finally block, even when handling that status throws.
                    Status.LOADING -> progressDialog?.show()
                    else -> {
                        try {
                            when (resultWrapper.status) {
                                Status.NETWORK_ERROR -> {
                                    // Network errors show a fixed message, while backend errors
                                    // show the server's message; both dialogs use a click listener
                                    // that does nothing beyond closing.
                                    val errorDialog = Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false, DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int -> })
                                    errorDialog.show()
                                }
                                Status.BACKEND_ERROR -> {
                                    val errorDialog = Utils.toast(requireActivity(), resultWrapper.error?.message, false, DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int -> })
                                    errorDialog.show()
                                }
                                Status.UNKNOWN_ERROR -> Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                                Status.SUCCESS -> {
                                    // Records the facility code, the returned cart code (empty
                                    // when null) and the returned item count, then opens the
                                    // summary and finishes the host activity so going back does
                                    // not return to this screen.
                                    AppData.setCartInfoOrIncrementCartItems(facility?.code, resultWrapper.data?.cart_code ?: "", resultWrapper.data?.items?.size ?: 0, requireActivity().applicationContext)
                                    val startCartSummaryActivityIntent = Intent(context, CartSummaryActivity::class.java)
                                    startActivity(startCartSummaryActivityIntent)
                                    (context as BaseActivity?)?.finish()
                                }
                                else -> {}
                            }
                        }
                        finally { progressDialog?.dismiss() }
                    }
                }
            }
            catch (exception: Exception) {
                // Catches failures such as requireActivity throwing when the fragment is detached
                // while a result arrives.
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        }
    }
}
