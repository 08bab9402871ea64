/*
 * Renders one entry of a widget menu as a custom ConstraintLayout. The host calls init with a
 * WidgetMenu and its collection's icon style and colour. The view then either draws an icon tile
 * with a title or, when the menu carries a calendar event, builds a bordered calendar box in code.
 * Taps on a tile go through the companion's onMenuItemClick to the registered
 * OnSubmenuSelectedListener, while taps on the calendar box start an activity from the hosting
 * BaseActivity.
 */
package es.i2a.cronos.modules

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.nostra13.universalimageloader.core.ImageLoader

import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.model.WidgetMenu
import es.i2a.cronos.service.Utils

/**
 * Only the two-argument constructor is declared, so the view can be created from an XML layout, or
 * in code with a null AttributeSet.
 */
class WidgetMenuView : ConstraintLayout {

	/**
	 * Null until setOnSubmenuSelectedListener is called, and the safe calls in onMenuItemClick
	 * then drop every tap without error. The companion function can read this private field
	 * because it belongs to the same class.
	 */
	private var onSubmenuSelectedListener: OnSubmenuSelectedListener? = null

	companion object {

		// Click handler for a menu entry: type 1 opens a submenu, types 2..55 are plain menus
		private fun onMenuItemClick(
				widgetMenu: WidgetMenu,
				menuView: WidgetMenuView,
				collectionIconStyle: Int,
				collectionImageBackgroundColor: String,
				view: View
		) {
			// The type picks the callback: 1 calls onSubmenuSelected, 7 calls onMenuSelected, and
			// 0 or 56 match neither branch, so that tap has no effect.
			val menuType = widgetMenu.menu_type.toInt()
			if (menuType == 1) {
				menuView.onSubmenuSelectedListener?.onSubmenuSelected(
						collectionIconStyle,
						collectionImageBackgroundColor,
						widgetMenu
				)
			} else if (menuType == 2 ||
					menuType == 3 ||
					menuType == 4 ||
					menuType == 5 ||
					menuType == 6 ||
					menuType == 7 ||
					menuType == 8 ||
					menuType == 9 ||
					menuType == 10 ||
					menuType == 11 ||
					menuType == 12 ||
					menuType == 13 ||
					menuType == 14 ||
					menuType == 15 ||
					menuType == 16 ||
					menuType == 17 ||
					menuType == 18 ||
					menuType == 19 ||
					menuType == 20 ||
					menuType == 21 ||
					menuType == 22 ||
					menuType == 23 ||
					menuType == 24 ||
					menuType == 25 ||
					menuType == 26 ||
					menuType == 27 ||
					menuType == 28 ||
					menuType == 29 ||
					menuType == 30 ||
					menuType == 31 ||
					menuType == 32 ||
					menuType == 33 ||
					menuType == 34 ||
					menuType == 35 ||
					menuType == 36 ||
					menuType == 37 ||
					menuType == 38 ||
					menuType == 39 ||
					menuType == 40 ||
					menuType == 41 ||
					menuType == 42 ||
					menuType == 43 ||
					menuType == 44 ||
					menuType == 45 ||
					menuType == 46 ||
					menuType == 47 ||
					menuType == 48 ||
					menuType == 49 ||
					menuType == 50 ||
					menuType == 51 ||
					menuType == 52 ||
					menuType == 53 ||
					menuType == 54 ||
					menuType == 55
			) {
				// Plain menus receive only the WidgetMenu, without the collection style and colour
				// that submenus get.
				menuView.onSubmenuSelectedListener?.onMenuSelected(widgetMenu)
			}
		}
	}

	/**
	 * Container from the inflated layout that receives the calendar box. It is assigned in the
	 * constructor, so it is ready before init runs.
	 */
	private lateinit var constraintLayout: ConstraintLayout

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
		val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		// Passing true attaches the inflated views as children of this view, which lets
		// findViewById on this view find them both here and in init.
		inflater.inflate(R.layout.cronos__widget_menu_view, this, true)
		constraintLayout = findViewById(R.id.cronos__menu_constraint_layout)!!
	}

	/**
	 * Passing null clears the listener, after which taps on tiles do nothing.
	 */
	fun setOnSubmenuSelectedListener(onSubmenuSelectedListener: OnSubmenuSelectedListener?) {
		this.onSubmenuSelectedListener = onSubmenuSelectedListener
	}

	/**
	 * Fills the entry with the menu's image, on a background of the collection's colour shaped by
	 * its icon style (1 slightly rounded, 2 circle), and its title; a tap goes to
	 * onMenuItemClick. A menu with a calendar event shows the calendar box instead, whose tap
	 * opens the calendar.
	 */
	fun init(widgetMenu: WidgetMenu, collectionIconStyle: Int, collectionImageBackgroundColor: String) {
		val menuBackgroundLinearLayout: LinearLayout = findViewById(R.id.cronos__menu_background_linear_layout)!!
		val menuImageView: ImageView = findViewById(R.id.cronos__menu_image_view)!!
		val menuTextView: TextView = findViewById(R.id.cronos__menu_text_view)!!
		// This path hides the tile and title and returns early, so no click listener is set on
		// this view; the calendar box handles the tap itself.
		if (widgetMenu.calendar_event != null) {
			menuBackgroundLinearLayout.visibility = GONE
			menuTextView.visibility = GONE
			createCalendarRelativeLayout(widgetMenu.menu_title, widgetMenu)
			return
		}
		val shape = GradientDrawable()
		// With no colour the drawable stays unfilled and only its corner shape applies. A
		// non-empty string that is not a valid colour makes Color.parseColor throw
		// IllegalArgumentException.
		if (!Utils.stringIsNullOrEmpty(collectionImageBackgroundColor)) {
			shape.setColor(Color.parseColor(collectionImageBackgroundColor))
		}
		// The background is the 32dp image plus 8dp padding on each side, so half of 48dp is a circle.
		when (collectionIconStyle) {
			// Any other style value leaves square corners. For style 2 the division is on
			// integers, so an odd pixel count for 48dp loses half a pixel.
			1 -> shape.cornerRadius = Utils.dpToPx(4).toFloat()
			2 -> shape.cornerRadius = (Utils.dpToPx(48) / 2).toFloat()
		}
		menuBackgroundLinearLayout.background = shape
		// clipToOutline makes the rounded background crop the image drawn inside it, which is what
		// turns the picture into a circle for style 2.
		menuBackgroundLinearLayout.clipToOutline = true
		// The image is bare base64 data, as in the navigation entries.
		if (!Utils.stringIsNullOrEmpty(widgetMenu.image)) {
			ImageLoader.getInstance().displayImage("base64://data:image/jpeg;base64," + widgetMenu.image, menuImageView)
		}
		menuTextView.text = widgetMenu.menu_title
		// The lambda captures these arguments, so calling init again replaces the listener with
		// one for the new menu.
		setOnClickListener { view ->
			onMenuItemClick(widgetMenu, this, collectionIconStyle, collectionImageBackgroundColor, view)
		}
	}

	/**
	 * Creamos el layout del calendario
	 */
	private fun createCalendarRelativeLayout(
			calendarTitle: String?,
			widgetMenu: WidgetMenu
	): RelativeLayout {
		// The margin values are applied as padding of the outer box and the container values as
		// padding of the inner bordered box. That gives 12dp above and below and 16dp at the sides
		// around the border, and 8dp inside it.
		val layoutMarginTop = Utils.dpToPx(12)
		val layoutMarginBottom = Utils.dpToPx(12)
		val layoutMarginLeft = Utils.dpToPx(16)
		val layoutMarginRight = Utils.dpToPx(16)
		val containerPaddingTop = Utils.dpToPx(8)
		val containerPaddingBottom = Utils.dpToPx(8)
		val containerPaddingLeft = Utils.dpToPx(8)
		val containerPaddingRight = Utils.dpToPx(8)

		// The outer box carries the elevation and the click handling, while the inner box carries
		// the rounded white fill and the 1dp stroke.
		val mainLayout = RelativeLayout(context)
		mainLayout.id = generateViewId()
		mainLayout.layoutParams = RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT
		)
		mainLayout.setPadding(
				layoutMarginLeft,
				layoutMarginTop,
				layoutMarginRight,
				layoutMarginBottom
		)
		mainLayout.isClickable = true
		mainLayout.isFocusable = true
		mainLayout.elevation = 5.5f

		val childLayout = RelativeLayout(context)
		val childParams = RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT
		)
		childLayout.layoutParams = childParams
		childLayout.setPadding(
				containerPaddingLeft,
				containerPaddingTop,
				containerPaddingRight,
				containerPaddingBottom
		)

		val drawable = GradientDrawable()
		drawable.cornerRadius = Utils.dpToPx(4).toFloat()
		drawable.setStroke(Utils.dpToPx(1), Color.parseColor("#d9d8d9"))
		drawable.setColor(Color.WHITE)
		childLayout.background = drawable

		val calendarIcon = ImageView(context)
		// The icon needs an id because the title or the plus sign is placed END_OF it.
		calendarIcon.id = ConstraintLayout.generateViewId()
		// Wrapping a 24dp by 24dp LayoutParams copies that size into RelativeLayout params, which
		// are the kind that accept addRule.
		val params = RelativeLayout.LayoutParams(LayoutParams(Utils.dpToPx(24), Utils.dpToPx(24)))
		params.addRule(RelativeLayout.CENTER_VERTICAL)
		params.addRule(RelativeLayout.ALIGN_START)
		calendarIcon.layoutParams = params
		val widgetIconCalendar = resources.getDrawable(R.drawable.round_event_black_24)
		calendarIcon.setImageDrawable(widgetIconCalendar)
		calendarIcon.setColorFilter(Color.parseColor("#555555"), PorterDuff.Mode.SRC_IN)
		calendarIcon.scaleType = ImageView.ScaleType.CENTER_CROP

		val titleTextView = TextView(context)
		titleTextView.id = generateViewId()
		val padding = Utils.dpToPx(16)
		titleTextView.setPadding(padding, 0, padding, 0)
		// The guard also turns a null title into empty text, although the title view is only added
		// when a title exists.
		titleTextView.text = if (Utils.stringIsNullOrEmpty(calendarTitle)) "" else calendarTitle
		titleTextView.maxLines = 2
		titleTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
		titleTextView.setTextColor(Color.parseColor("#555555"))

		val plusSign = TextView(context)
		plusSign.id = generateViewId()
		val textParams = RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT
		)
		textParams.addRule(RelativeLayout.CENTER_VERTICAL)
		// The plus sign follows the title when one is shown and otherwise follows the icon
		// directly; a null title gives the icon, then "+".
		if (!Utils.stringIsNullOrEmpty(calendarTitle)) {
			textParams.addRule(RelativeLayout.END_OF, titleTextView.id)
		} else {
			textParams.addRule(RelativeLayout.END_OF, calendarIcon.id)
		}
		plusSign.layoutParams = textParams
		plusSign.text = "+"
		plusSign.maxLines = 2
		plusSign.typeface = Typeface.create("sans", Typeface.NORMAL)
		plusSign.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
		plusSign.setTextColor(Color.parseColor("#555555"))

		// The title only gets its params when it will actually be added below.
		if (!Utils.stringIsNullOrEmpty(calendarTitle)) {
			val params2 = RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT
			)
			params2.addRule(RelativeLayout.CENTER_VERTICAL)
			params2.addRule(RelativeLayout.END_OF, calendarIcon.id)
			titleTextView.layoutParams = params2
		}

		childLayout.addView(calendarIcon)
		if (!Utils.stringIsNullOrEmpty(calendarTitle)) {
			childLayout.addView(titleTextView)
		}
		childLayout.addView(plusSign)

		// The view's context must be a BaseActivity and the event must be non-null when tapped;
		// otherwise the cast or the !! throws at tap time.
		mainLayout.setOnClickListener {
			context.startActivity(
					(context as BaseActivity).getDefaultIntent(
							widgetMenu.calendar_event!!
					)
			)
		}

		mainLayout.addView(childLayout)
		// No constraints are set on the box, so ConstraintLayout places it at the top-left corner.
		constraintLayout.addView(mainLayout)
		return mainLayout
	}

	/**
	 * Implemented by the host, which receives either the selected plain menu or a submenu together
	 * with its collection's style and colour.
	 */
	interface OnSubmenuSelectedListener {
		fun onMenuSelected(widgetMenu: WidgetMenu)
		fun onSubmenuSelected(
				collectionIconStyle: Int,
				collectionImageBackgroundColor: String,
				widgetMenu: WidgetMenu
		)
	}
}
