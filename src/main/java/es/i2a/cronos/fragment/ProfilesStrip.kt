/*
 * Builds the horizontal strip of selectable profiles for an account, with one inflated row per
 * profile showing either the avatar image or coloured initials, plus the first name. The selection
 * is not stored anywhere. Each tap rebuilds the whole strip with the tapped row's index, and the
 * caller learns the choice only through onSelected. That callback always receives null first and
 * then the matching profile, if there is one. The view tag on each row is the only link between a
 * tap and the next rebuild.
 */
package es.i2a.cronos.fragment

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.imageview.ShapeableImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import es.i2a.cronos.R
import es.i2a.cronos.model.Account
import es.i2a.cronos.model.Profile
import es.i2a.cronos.service.AppData
import java.util.Locale

/**
 * The profile strip of the facility screens that sell or book for a profile (entry tickets, bonus
 * and season tickets, reservations, event seats), as WalletRechargeFragment draws its own.
 * Rebuilds the whole strip in profilesLinearLayout with position as the selected entry; index 0 is
 * always the account's own profile and the authorized profiles follow in list order. onSelected
 * receives the selected profile, or null when no row matches position.
 */
internal fun Fragment.loadAuthorizedProfiles(profilesLinearLayout: LinearLayout, account: Account, position: Int, onSelected: (Profile?) -> Unit) {
    // Cleared first so that a position beyond the list leaves no profile selected rather than
    // a stale one.
    onSelected(null)

    // Every call starts from an empty layout, so a tap discards the old rows and their listeners
    // and builds fresh ones.
    profilesLinearLayout.removeAllViews()

    // Order fixes the index of each row, and that index is what position and the row tags compare
    // against.
    val profiles = mutableListOf<Profile>()
    // Throws if the stored account has no profile; load only calls this after checking the
    // authorized list, not the profile.
    profiles.add(account.profile!!)
    // A null authorized list adds nothing, which leaves a strip of one row, the account's own
    // profile.
    profiles.addAll(account.authorized_profiles ?: listOf<Profile>())

    for ((index, profile) in profiles.withIndex()) {
        // With a null parent, the row root's layout attributes are not applied, and addView below
        // gives the row the LinearLayout's default parameters.
        @SuppressLint("InflateParams")
        val authorizedProfileView = requireActivity().layoutInflater.inflate(R.layout.cronos__row_profile, null)

        val avatarShapeableImageView = authorizedProfileView.findViewById<ShapeableImageView>(R.id.cronos__profile_avatar_shapeable_image_view)
        val avatarInitialsTextView = authorizedProfileView.findViewById<TextView>(R.id.cronos__profile_initials_text_view)
        val firstNameTextView = authorizedProfileView.findViewById<TextView>(R.id.cronos__profile_first_name_text_view)

        if (profile.avatar != null) {
            // The encoded avatar text is appended to a fixed data prefix, so the loader receives
            // the whole image as its URI. The same prefix is used for the fragment's facility,
            // activity and event images.
            val imageUri = "base64://data:image/jpeg;base64," + profile.avatar

            // Memory and disk caching let the redraw after every tap reuse the decoded avatar.
            // RGB_565 drops alpha to use half the bytes per pixel of ARGB_8888, and
            // resetViewBeforeLoading blanks the view while it loads.
            val options = DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build()

            // Any exception from the loader is dropped, and the image view is made visible anyway.
            try {
                ImageLoader.getInstance().displayImage(imageUri, avatarShapeableImageView, options)
            }
            catch (exception: Exception) {
                /* Nothing! */
            }

            // Exactly one of the two avatar views is visible per row: the image when an avatar
            // exists, the initials otherwise.
            avatarShapeableImageView.visibility = View.VISIBLE
            avatarInitialsTextView.visibility = View.GONE
        }
        else {
            // Two initials, e.g. "ana" and "ruiz" give "AR". A null or empty name part adds
            // no initial.
            avatarInitialsTextView.text = profile.person_firstname.orEmpty().take(1).uppercase(Locale.ROOT) + profile.person_lastname.orEmpty().take(1).uppercase(Locale.ROOT)

            (avatarInitialsTextView.background as GradientDrawable).setColor(Color.parseColor(profile.avatar_color))

            // The initials view's background is cast to GradientDrawable and recoloured with
            // avatar_color, so the layout must give it that drawable type.
            avatarShapeableImageView.visibility = View.GONE
            avatarInitialsTextView.visibility = View.VISIBLE
        }
        // A null first name leaves the label empty.
        firstNameTextView.text = profile.person_firstname
        // The first name is what accessibility services read for the row.
        authorizedProfileView.contentDescription = profile.person_firstname

        authorizedProfileView.setOnClickListener {
            // The account is read again from AppData at tap time rather than captured, and a tap
            // is ignored while no account is stored.
            val account = AppData.getAccount(context)

            if (account != null) {
                // The tag set below carries the row index, so a tap redraws the strip with
                // that profile selected.
                val authorizedProfileSelectedPosition = it.tag as Int
                // The rebuild removes this very row, calls onSelected(null) and then calls it
                // again with the tapped profile.
                loadAuthorizedProfiles(profilesLinearLayout, account, authorizedProfileSelectedPosition, onSelected)
            }
        }

        // Set after the listener but before any tap can happen, so the cast in the listener
        // always finds an Int.
        authorizedProfileView.tag = index

        // Only the matching row is marked selected and drawn black; the rest are grey.
        if (position == index) {
            // This runs inside the loop, before the later rows exist, so the callback must not
            // rely on the strip being complete.
            onSelected(profile)

            firstNameTextView.setTextColor(Color.BLACK)
            authorizedProfileView.isSelected = true
        } else {
            // The grey comes from the application context's resources.
            firstNameTextView.setTextColor(ContextCompat.getColor(requireActivity().applicationContext, R.color.cronos__grey_555))
            authorizedProfileView.isSelected = false
        }

        // Rows are appended in index order, so the visual order matches the tags.
        profilesLinearLayout.addView(authorizedProfileView)
    }
}
