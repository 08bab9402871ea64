/*
 * Shows the access-control cards for the signed-in account or one of its authorized profiles: a
 * horizontal strip of cards, plus a larger image of the selected card. onCreateView reads the
 * arguments and picks a profile, then registers the LiveData observer and calls getCards. getCards
 * asks the view model for the list, and the observer passes a successful result to loadCards,
 * which draws the strip, scrolls to the selection, starts the countdown and then calls loadCard.
 * Profile taps, card taps and the end of a countdown all go back through getCards. These paths
 * share cards, selectedCardIndex, selectedCardCardCode, selectedProfile and countDownTimer.
 */
package es.i2a.cronos.fragment

import android.app.ProgressDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.imageview.ShapeableImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType

import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.Account
import es.i2a.cronos.model.Card
import es.i2a.cronos.model.Profile
import es.i2a.cronos.modules.CardView
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.AccessControlViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

import java.util.Date
import java.util.Locale

/**
 * Implements CardView.OnCardViewListener, so each CardView built in loadCards reports its taps to
 * onCardSelected.
 */
class AccessControlCardListFragment : BaseFragment(), CardView.OnCardViewListener {
    /**
     * menuCode and the four fields below are filled from the fragment arguments and sent unchanged
     * with every getCards request.
     */
    var menuCode: String? = null
    var menuTitle: String? = null
    var entryTicketNumber: String? = null
    var reservationCode: String? = null
    var eventReservationNumber:String? = null

    private var selectedProfile: Profile? = null
    /**
     * Keeps the selection by card_code across refetches, so loadCards can find the same card again
     * if its position in the list changes.
     */
    private var selectedCardCardCode: String? = null
    private var selectedCardIndex: Int? = null
    /**
     * Holds the last list from a SUCCESS result; loadCards, loadCard and startTimer all index into
     * it.
     */
    private var cards: ArrayList<Card>? = null
    private lateinit var accessControlCardsHorizontalScrollView: HorizontalScrollView
    private lateinit var accessControlCardsLinearLayout: LinearLayout
    /**
     * Holds the large image of the selected card, which loadCard rebuilds after each successful
     * fetch.
     */
    private var accessControlCardLinearLayout: LinearLayout? = null
    private var emptyElementRelativeLayout: RelativeLayout? = null

    private var profilesHorizontalScrollView: HorizontalScrollView? = null
    private var profilesLinearLayout: LinearLayout? = null

    private var countDownTimer: CountDownTimer? = null
    /**
     * End time of the selected card's countdown, set in loadCards just before startTimer reads it.
     */
    private var expirationDate: Date? = null

    private var progressDialog: ProgressDialog? = null

    // ViewModel
    private val accessControlViewModel: AccessControlViewModel by lazy {
        val viewModelFactory = ViewModelFactory(requireActivity().application)
        ViewModelProvider(this, viewModelFactory)[AccessControlViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.cronos__fragment_access_control_card_list, container, false)

        var toolbarBackImageButton: ImageButton = view.findViewById(R.id.cronos__toolbar_back_image_button)
        profilesHorizontalScrollView = view.findViewById(R.id.cronos__profiles_horizontal_scroll_view)
        var toolbarTitleTextView: TextView = view.findViewById(R.id.cronos__toolbar_title_text_view)

        profilesLinearLayout = view.findViewById(R.id.cronos__profiles_linear_layout)

        accessControlCardsHorizontalScrollView = view.findViewById(R.id.cronos__access_control_cards_horizontal_scroll_view)
        accessControlCardsLinearLayout = view.findViewById(R.id.cronos__access_control_cards_linear_layout)
        accessControlCardLinearLayout = view.findViewById(R.id.cronos__access_control_card_linear_layout)

        emptyElementRelativeLayout = view.findViewById(R.id.cronos__empty_element_relative_layout)

        val args = arguments
        if (args != null) {
            menuCode = args.getString("menuCode")
            menuTitle = args.getString("menuTitle")
            entryTicketNumber = args.getString("entryTicketNumber")
            reservationCode = args.getString("reservationCode")
            eventReservationNumber = args.getString("eventReservationNumber")
        }

        // The back button shows whenever the host activity's simple class name is not
        // "MainActivity"; tapping it stops the countdown first, so no tick runs after the activity
        // finishes.
        if ((context as BaseActivity).javaClass.simpleName != "MainActivity") {
            /* back button */
            toolbarBackImageButton.visibility = View.VISIBLE
            toolbarBackImageButton.setOnClickListener {
                stopTimer()

                (context as BaseActivity).finish()
            }
            toolbarBackImageButton.contentDescription = getString(R.string.cronos__action_back)
        } else {
            toolbarBackImageButton.visibility = View.INVISIBLE
        }
        toolbarTitleTextView.text = menuTitle

        // Created once and not cancelable, so the user cannot dismiss it while a request is
        // loading.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(context)
            progressDialog?.setMessage(getString(R.string.cronos__wait))
            progressDialog?.setCancelable(false)
        }

        // When any of the three identifiers is present, the account's own profile is used and no
        // profile strip is built.
        if (!(entryTicketNumber == null && reservationCode == null && eventReservationNumber == null)) {
            // Selected profile
            val account = AppData.getAccount(requireContext())
            selectedProfile = account?.profile
        } else {
            // Profiles
            val account = AppData.getAccount(requireContext())
            // With at least one authorized profile the strip is built with index 0, which is
            // always the account's own profile.
            if (account != null && account.authorized_profiles != null && account.authorized_profiles!!.size > 0) {
                loadAuthorizedProfiles(account, 0)

                profilesHorizontalScrollView?.visibility = View.VISIBLE
            } else {
                // Without authorized profiles the account's own profile is selected directly and
                // the strip is hidden.
                selectedProfile = account!!.profile

                profilesHorizontalScrollView?.visibility = View.GONE
            }
        }

        // The observer must be registered before getCards, so the first result is received.
        setupViewModel()

        getCards()

        return view
    }

    /**
     * Stores both the index and the code of the tapped card, then fetches the whole list again
     * rather than only redrawing it.
     */
    override fun onCardSelected(card: Card, cardIndex: Int) {
        selectedCardIndex = cardIndex
        selectedCardCardCode = this.cards!![selectedCardIndex!!].card_code

        getCards()
    }

    private fun setupViewModel() {
        /* Operation cards */
        accessControlViewModel.getCardsLiveData.observe(viewLifecycleOwner) { wrapper ->
            try {
                // LOADING shows the dialog; every other status ends in the finally block that
                // dismisses it.
                when (wrapper.status) {
                    Status.LOADING -> {
                        progressDialog?.show()
                    }
                    else -> {
                        try {
                            when (wrapper.status) {
                                Status.UNKNOWN_ERROR -> {
                                    Toast.makeText(
                                        context,
                                        getString(R.string.cronos__error_027),
                                        Toast.LENGTH_LONG
                                    ).show()
                                }

                                Status.NETWORK_ERROR -> {
                                    (Utils.toast(
                                        requireActivity(),
                                        getString(R.string.cronos__error_020),
                                        false
                                    ) { dialog, _ -> }).show()
                                }

                                Status.BACKEND_ERROR -> {
                                    (Utils.toast(
                                        requireActivity(),
                                        wrapper.error?.message,
                                        false
                                    ) { dialog, _ -> }).show()
                                }

                                Status.SUCCESS -> {
                                    // An empty list shows the empty-state view. A null list goes
                                    // to loadCards, whose cards!! throws, and the outer catch then
                                    // shows the generic error toast.
                                    cards = wrapper.data as ArrayList<Card>?
                                    if (cards != null && cards!!.size == 0) {
                                        emptyElementRelativeLayout!!.visibility = View.VISIBLE
                                        accessControlCardLinearLayout!!.visibility = View.GONE
                                    } else {
                                        loadCards()
                                    }
                                }

                                else -> {}
                            }
                        } finally {
                            progressDialog?.dismiss()
                        }
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG)
                    .show()
            }
        }
    }

    /**
     * Rebuilds the strip from scratch and sets this.selectedProfile to the entry at position
     * selectedProfile. The list is the account's own profile followed by the authorized profiles
     * in order, so with two authorized profiles the valid positions are 0 to 2.
     */
    private fun loadAuthorizedProfiles(account: Account, selectedProfile: Int) {
        this.selectedProfile = null
        profilesLinearLayout!!.removeAllViews()

        val profiles = mutableListOf<Profile>()

        // Profile
        profiles.add(account.profile!!)

        // Authorized profiles
        account.authorized_profiles!!.forEach { authorizedProfile ->
            profiles.add(authorizedProfile)
        }

        var index = 0
        profiles.forEach { profile ->
            val profileView = requireActivity().layoutInflater.inflate(R.layout.cronos__row_profile, null)

            val shapeableImageView: ShapeableImageView = profileView.findViewById(R.id.cronos__profile_avatar_shapeable_image_view)
            val initialsTextView: TextView = profileView.findViewById(R.id.cronos__profile_initials_text_view)
            val firstNameTextView: TextView = profileView.findViewById(R.id.cronos__profile_first_name_text_view)

            // A profile with an avatar shows the image. Otherwise it shows initials on a circle
            // coloured by avatar_color: a first name starting with "a" and a last name starting
            // with "l" give "AL".
            if (profile.avatar != null) {
                try {
                    ImageLoader.getInstance().displayImage(
                        "base64://data:image/jpeg;base64," + profile.avatar,
                        shapeableImageView,
                        DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .resetViewBeforeLoading(true)
                            .cacheOnDisk(true)
                            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .considerExifParams(true)
                            .build()
                    )
                } catch (ignored:Exception) {
                }

                shapeableImageView.visibility = View.VISIBLE
                initialsTextView.visibility = View.GONE
            } else {
                initialsTextView.text = (profile.person_firstname!!.substring(0, 1).uppercase(Locale.getDefault()) + profile.person_lastname!!.substring(0, 1).uppercase(Locale.getDefault()))
                val background = initialsTextView.background
                (background as GradientDrawable).setColor(Color.parseColor(profile.avatar_color))

                shapeableImageView.visibility = View.GONE
                initialsTextView.visibility = View.VISIBLE
            }

            firstNameTextView.text = profile.person_firstname
            profileView.contentDescription = profile.person_firstname

            // row_profile onClickListener
            profileView.setOnClickListener { view ->
                val index = view.tag as Int

                loadAuthorizedProfiles(account, index)

                selectedCardIndex = null
                selectedCardCardCode = null

                getCards()
            }
            profileView.tag = index

            // Focus
            if (selectedProfile == index) {
                this.selectedProfile = profile

                firstNameTextView.setTextColor(Color.BLACK)
                profileView.isSelected = true
            } else {
                firstNameTextView.setTextColor(
                    ContextCompat.getColor(
                        requireActivity().applicationContext,
                        R.color.cronos__grey_555
                    )
                )
                profileView.isSelected = false
            }

            profilesLinearLayout!!.addView(profileView)
            index++
        }
    }

    /**
     * The timer is stopped first so an old countdown cannot update views removed here or call
     * getCards again on finish. The result comes back through the observer in setupViewModel.
     */
    private fun getCards() {
        stopTimer()

        accessControlCardsLinearLayout.removeAllViews()
        accessControlCardLinearLayout!!.removeAllViews()

        emptyElementRelativeLayout!!.visibility = View.GONE
        accessControlCardLinearLayout!!.visibility = View.VISIBLE

        context?.let {
            // Sends the selected profile's session token, or an empty string when no profile is
            // selected.
            this.accessControlViewModel.getCards(
                AppData.getRequestServer(),
                menuCode,
                entryTicketNumber,
                reservationCode,
                eventReservationNumber,
                selectedProfile?.session_token ?: "")
        }
    }

    /**
     * Fixes the selection, draws one CardView per card, starts the countdown for the selected
     * card, scrolls the strip to it and calls loadCard.
     */
    private fun loadCards() {
        // Selected card
        if (selectedCardCardCode != cards!!.getOrNull(if (selectedCardIndex != null) selectedCardIndex!! else 0)?.card_code) {
            selectedCardIndex = 0

            var cardIndex = 0
            for (card in cards!!) {
                if (selectedCardCardCode == card.card_code) {
                    selectedCardCardCode = card.card_code
                    selectedCardIndex = cardIndex

                    break
                }

                cardIndex++
            }
        }

        // Cards
        var cardIndex = 0
        cards!!.forEach { card ->
            val cardView = CardView(requireActivity().applicationContext, null)
            cardView.setOnCardViewListener(this)
            cardView.init(card, cardIndex, (selectedCardIndex != null) && (cardIndex == selectedCardIndex), true)

            val params: LinearLayout.LayoutParams

            // A single card fills the scroll view's width; with several cards each is 300dp wide
            // with an 8dp right margin.
            if (cards != null && cards!!.size == 1) {
                val screenWidth = accessControlCardsHorizontalScrollView.width
                params = LinearLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            } else {
                params = LinearLayout.LayoutParams(Utils.dpToPx(300), ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                params.setMargins(0, 0, Utils.dpToPx(8), 0)
            }

            cardView.layoutParams = params

            // Add card
            accessControlCardsLinearLayout.addView(cardView)

            // Countdown
            if (selectedCardIndex != null) {
                if (cardIndex == selectedCardIndex) {
                    if (card.expiration != null) {
                        expirationDate = Utils.getEndingDateByAddingSeconds(Date(), card.expiration!!)

                        cardView.updateCountdown(card.expiration!!.toLong(), 0.0)
                        cardView.showCountdown()

                        startTimer()
                    }
                }
            }

            cardIndex++
        }

        // Scrolling happens only with more than one card. The first and last cards use offset 0,
        // and middle cards are shifted left. Example: if dpToPx(300) is 900 and dpToPx(8) is 24, a
        // 1080px scroll view gives (1080 - 900 + 24) / 2 = 102.
        if (cards!!.size > 1) {
            val finalOffset: Int

            if (selectedCardIndex!! > 0 && selectedCardIndex!! < cards!!.size - 1) {
                val selectedCardView = accessControlCardsLinearLayout.getChildAt(selectedCardIndex!!)

                // Centers the selected card inside the scroll view
                finalOffset = (accessControlCardsHorizontalScrollView.width - Utils.dpToPx(300) + Utils.dpToPx(8)) / 2
            } else {
                finalOffset = 0
            }

            // Posted so the scroll runs after layout, when the children's left positions are
            // known.
            accessControlCardsHorizontalScrollView.post {
                accessControlCardsHorizontalScrollView.scrollTo(
                    accessControlCardsLinearLayout.getChildAt(if (selectedCardIndex != null) selectedCardIndex!! else 0).left - finalOffset,
                    0
                )
            }
        }

        // Card
        loadCard()
    }

    /**
     * Builds the large view of the selected card: its image at image_width by image_height dp
     * inside a horizontal scroll view, with 4dp rounded corners and a 1dp border. The result
     * replaces the contents of accessControlCardLinearLayout.
     */
    private fun loadCard() {
        // Card
        val card = cards!![selectedCardIndex!!]

        val mainView = ConstraintLayout(requireContext()).apply {
            id = View.generateViewId()
            layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
        }

        val headerTextView = TextView(context)

        val cardHorizontalScrollView = HorizontalScrollView(context).apply {
            id = View.generateViewId()
            layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
        }

        // The wrapper's rounded background and clipToOutline clip the image corners to 4dp.
        val imageLoadLayout = LinearLayout(context).apply {
            val params = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )

            layoutParams = params

            val gradientDrawable = GradientDrawable().apply {
                cornerRadius = Utils.dpToPx(4).toFloat()
            }
            background = gradientDrawable

            clipToOutline = true
        }

        val shapeableImageView = ShapeableImageView(context).apply {
            if (!Utils.stringIsNullOrEmpty(card.card_format_name)) {
                imageLoadLayout.contentDescription = card.card_format_name
            }

            val gradientDrawable = GradientDrawable().apply {
                cornerRadius = Utils.dpToPx(4).toFloat()
            }
            background = gradientDrawable

            val options = DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build()
            // The card's image string is sent to ImageLoader as a JPEG data URI, cached in memory
            // and on disk.
            ImageLoader.getInstance()
                .displayImage("base64://data:image/jpeg;base64," + card.image, this, options)
            this.scaleType = ImageView.ScaleType.CENTER_CROP
            this.strokeWidth = Utils.dpToPx(1).toFloat()
            this.strokeColor =
                ColorStateList.valueOf(Color.parseColor("#d9d8d9"))

            val params = ConstraintLayout.LayoutParams(
                Utils.dpToPx(card.image_width!!),
                Utils.dpToPx(card.image_height!!)
            )
            // Converted to LinearLayout params because the image's parent is imageLoadLayout, a
            // LinearLayout; the width and height carry over.
            layoutParams = LinearLayout.LayoutParams(params)
        }

        imageLoadLayout.addView(shapeableImageView)
        cardHorizontalScrollView.addView(imageLoadLayout)
        mainView.addView(cardHorizontalScrollView)

        val constraintSet = ConstraintSet()

        // A non-empty card_format_name selects constraints that place the scroll view 8dp below
        // headerTextView. Otherwise the scroll view is pinned to the parent's top. Both branches
        // keep a 12dp gap at the bottom.
        if (!Utils.stringIsNullOrEmpty(card.card_format_name)) {
            constraintSet.clone(mainView)

            constraintSet.connect(headerTextView.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0)
            constraintSet.connect(headerTextView.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0)
            constraintSet.connect(headerTextView.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0)

            constraintSet.connect(cardHorizontalScrollView.id, ConstraintSet.TOP, headerTextView.id, ConstraintSet.BOTTOM, Utils.dpToPx(8))
            constraintSet.connect(cardHorizontalScrollView.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0)
            constraintSet.connect(cardHorizontalScrollView.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0)
            constraintSet.connect(cardHorizontalScrollView.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, Utils.dpToPx(12))
        } else {
            constraintSet.connect(cardHorizontalScrollView.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0)
            constraintSet.connect(cardHorizontalScrollView.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0)
            constraintSet.connect(cardHorizontalScrollView.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0)
            constraintSet.connect(cardHorizontalScrollView.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, Utils.dpToPx(12))
        }

        constraintSet.applyTo(mainView)

        accessControlCardLinearLayout!!.addView(mainView)
    }

    /**
     * Counts down to expirationDate, ticking once per second, using the card at selectedCardIndex,
     * or index 0 when there is none.
     */
    private fun startTimer() {
        val card: Card? = if (cards != null) cards!![if (selectedCardIndex != null) selectedCardIndex!! else 0] else null
        val millisInFuture: Long
        if (card?.expiration != null) {
            val now = Date()
            // The duration is the time from now to expirationDate only while the date that
            // Utils.getZeroTimeDate returns for now is before expirationDate; otherwise it is 0.
            // With 0, CountDownTimer goes straight to onFinish.
            val today = Utils.getZeroTimeDate(now)

            if (today.before(expirationDate)) {
                millisInFuture = (expirationDate!!.time - now.time)
            } else {
                millisInFuture = 0
            }
        } else {
            millisInFuture = 0
        }

        countDownTimer =
            object : CountDownTimer(
                millisInFuture, 1000
            ) {
                override fun onTick(millisUntilFinished: Long) {
                    // Whole seconds remaining and the percentage of expiration still left go to
                    // the selected CardView: 30 seconds left of an expiration of 60 gives 30 and
                    // 50.0.
                    val countDownTimeInterval = millisUntilFinished / 1000

                    Log.d("Timer", "CountDownTimeInterval=$countDownTimeInterval seconds")

                    (accessControlCardsLinearLayout.getChildAt(if (selectedCardIndex != null) selectedCardIndex!! else 0) as CardView).updateCountdown(
                        countDownTimeInterval,  countDownTimeInterval.toDouble() / card!!.expiration!! * 100.0
                    )
                }

                // When the countdown ends, the list is fetched again; the new result rebuilds the
                // views and may start a new timer.
                override fun onFinish() {
                    getCards()
                }
            }.start()
    }

    /**
     * Cancels the timer and clears the reference, so a second call does nothing; it runs before
     * every fetch and on back navigation.
     */
    private fun stopTimer() {
        // Stop
        if (countDownTimer != null) {
            Log.d("Timer", "Timer: Stop")

            countDownTimer!!.cancel()
            countDownTimer = null
        }
    }
}
