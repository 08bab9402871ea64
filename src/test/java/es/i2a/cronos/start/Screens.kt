/*
 * Helpers that read and drive an activity's screen under Robolectric. views walks the view tree
 * depth-first from the window's decor view, and texts and tapMenu filter that walk. alerts and
 * message read the AlertDialogs that ShadowDialog has recorded.
 */
package es.i2a.cronos.start

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import es.i2a.cronos.R
import es.i2a.cronos.modules.WidgetMenuView

/** Every view under [view], itself first. */
internal fun views(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/** The texts the activity's screen shows. */
internal fun Activity.texts(): List<String> =
    views(window.decorView).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

/** Taps the menu tile titled [title], as a person does. */
internal fun Activity.tapMenu(title: String) {
    // Throws NoSuchElementException when no tile has this title, and the !! throws if a
    // WidgetMenuView lacks the text view; with duplicate titles the first in tree order is
    // clicked.
    views(window.decorView).filterIsInstance<WidgetMenuView>()
        .first { it.findViewById<TextView>(R.id.cronos__menu_text_view)!!.text.toString() == title }
        .performClick()
}

/** The alert dialogs shown so far (Utils.toast and the confirmations), latest last. */
internal fun alerts(): List<androidx.appcompat.app.AlertDialog> =
    org.robolectric.shadows.ShadowDialog.getShownDialogs().filterIsInstance<androidx.appcompat.app.AlertDialog>()

/**
 * On a dialog without a message view, ?.text.toString() gives the string "null", not a null value.
 */
internal fun androidx.appcompat.app.AlertDialog.message(): String =
    findViewById<TextView>(android.R.id.message)?.text.toString()
