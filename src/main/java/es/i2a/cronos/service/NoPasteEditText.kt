/*
 * An AppCompatEditText that passes its three constructors to the superclass and changes only how
 * the selection start is reported.
 */
package es.i2a.cronos.service

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

class NoPasteEditText : AppCompatEditText {
    constructor(context: Context?) : super(context!!) {

    }

    constructor(context: Context?, attributeSet: AttributeSet?): super(context!!, attributeSet) {

    }

    constructor(context: Context?, attributeSet: AttributeSet?, defStyleAttr: Int): super(context!!, attributeSet, defStyleAttr) {

    }

    // Reports no selection while the framework checks whether pasting is allowed
    override fun getSelectionStart(): Int {
        // Scans the full stack on every call; any caller without canPaste on the stack gets the
        // real value.
        var stackList = Thread.currentThread().stackTrace
        for (stack in stackList) {
            if (stack.methodName == "canPaste")
                return -1
        }
        return super.getSelectionStart()
    }
}
