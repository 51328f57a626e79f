/*
 * Queues themed tooltip popups and shows each tip id at most once, with shown ids kept in
 * UserDefaults.settings across launches. The scheduleTip overloads turn a JSON rect or a view's
 * bounds into a queued Tip that holds weak references to its host and parent. showNextTip then
 * takes tips off the queue until one is still visible, unseen and allowed, and presentTip shows
 * it. Only one popup is on screen at a time, because the popup's dismiss listener clears
 * isTipActive and calls showNextTip again.
 */
package com.altero.pugpigbolt.ui.tooltips

import android.app.Activity
import android.graphics.Rect
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.PopupWindow
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import com.altero.pugpig.util.UserDefaults
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.ui.util.Display
import com.altero.pugpigbolt.util.JSONUtils
import com.altero.pugpigbolt.util.StringUtils
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import org.json.JSONException

class TooltipManager {

    private val tooltipsShownKey: String = "com.altero.bolt.tooltips.shown"

    /**
     * A queue of Tips that are waiting to be displayed.
     * Usually this will only contain a single tip, but it is
     * possible for multiple tips to be triggered in quick
     * succession in which case they will be queued
     */
    private val pendingTips: ArrayList<Tip> = ArrayList()

    /**
     * Loaded once, on first use. toMutableSet copies the stored set so it can be edited, and the
     * set starts empty when nothing is stored.
     */
    private val cachedShownTips: MutableSet<String> by lazy {
        UserDefaults.settings
            .getStringSet(tooltipsShownKey, null)
            ?.toMutableSet() ?: mutableSetOf<String>()
    }

    /**
     * True from a successful presentTip until that popup is dismissed. While it is true,
     * showNextTip returns at once and new tips stay queued.
     */
    var isTipActive: Boolean = false
    /**
     * Only the close button sets this to true, so a back press or an outside touch is reported to
     * analytics as a non-explicit dismissal.
     */
    private var lastDismissWasExplicit: Boolean = false

    /**
     * Forgets every shown tip, both in memory and in storage. It also removes every stored key
     * that starts with the hints prefix.
     */
    fun clearSeenTips() {
        cachedShownTips.clear()
        pendingTips.clear()
        val editor = UserDefaults.settings.edit()
        editor.remove(tooltipsShownKey)
        val allSharedPreferencesKeys = UserDefaults.settings.all.keys
        allSharedPreferencesKeys.filter { it.startsWith("com.altero.pugpigbolt.hints.") }.forEach {
            editor.remove(it)
        }
        editor.apply()
    }

    /**
     * Same as the full JSON overload, but with no checkAllowed gate.
     */
    fun scheduleTip(tipJson: String,
                    fragment: Fragment,
                    parent: View
    ) {
        scheduleTip(tipJson, null, fragment, parent)
    }

    /**
     * Expects an id and a source object whose x, y, w and h are in dp, relative to parent. Each
     * value is scaled by density, with the origin floored and the size ceiled. For example, at
     * density 2.5, x=3 gives 7 and w=5 gives 13. No activity is passed, so this tip can only show
     * while the fragment is visible.
     */
    fun scheduleTip(tipJson: String,
                    checkAllowed: Callable<Boolean>?,
                    fragment: Fragment,
                    parent: View
    ) {
        try {
            val obj = JSONUtils.parse(tipJson)

            val id = obj.getString("id")
            val posObj = obj.getJSONObject("source")

            val density = App.getDevice().density()

            val x = floor(posObj.getInt("x") * density).toInt()
            val y = floor(posObj.getInt("y") * density).toInt()
            val w = ceil(posObj.getInt("w") * density).toInt()
            val h = ceil(posObj.getInt("h") * density).toInt()

            if (id.isEmpty()) return

            scheduleTip(id, checkAllowed, null, fragment,
                parent, Rect(x, y, x+w, y+h))

        } catch (ex: JSONException) {
            // Malformed JSON or a missing key drops the tip silently.
            return
        }
    }

    /**
     * Uses the view's bounds inside its direct parent, so the rect shares the parent's
     * coordinates. Nothing is scheduled if the view has no View parent.
     */
    fun scheduleViewTip(id: String,
                        fragment: Fragment,
                        view: View
    ) {
        if (App.getTheme().tooltips.containsKey(id)) {
            (view.parent as? View)?.apply {
                val sourceRect = Rect(view.left, view.top, view.right, view.bottom)
                scheduleTip(id, null, null, fragment, this, sourceRect)
            }
        }
    }

    fun scheduleTip(id: String,
                    checkAllowed: Callable<Boolean>?,
                    activity: Activity?,
                    fragment: Fragment?,
                    parent: View,
                    sourceRect: Rect
    ) {
        // An id with no theme entry, or one already pending, is ignored. The shown-set check is
        // left to showNextTip.
        if (App.getTheme().tooltips.containsKey(id)) {
            if (pendingTips.firstOrNull { it.id == id } == null) {
                // Weak references keep the queue from holding hosts alive. A host that has been
                // collected makes showNextTip skip the tip.
                pendingTips.add(Tip(id, WeakReference(checkAllowed), WeakReference(activity), WeakReference(fragment), WeakReference(parent), sourceRect))
                showNextTip()
            }
        }
    }

    private fun showNextTip() {
        if (isTipActive) return

        // Each dequeued tip that fails a check is thrown away, not requeued, and the loop moves on
        // to the next one.
        while (pendingTips.isNotEmpty()) {
            val nextTip = pendingTips.removeAt(0)
            val activity = nextTip.activity.get()
            val fragment = nextTip.fragment.get()
            val parent = nextTip.parent.get()

            // A null or collected checkAllowed counts as allowed. The parent must be attached, and
            // either the fragment is attached and visible or the activity is still alive.
            if ( parent?.isAttachedToWindow == true &&
                !cachedShownTips.contains(nextTip.id) &&
                nextTip.checkAllowed.get()?.call() != false &&
                ( ( fragment?.isDetached == false && fragment.isVisible == true ) ||
                  ( activity?.isFinishing == false && activity.isDestroyed == false ) ) ) {

                // When presentTip returns false, for example because both strings are empty, the
                // tip is dropped without being marked as shown.
                isTipActive = presentTip(nextTip)
                if (isTipActive) {
                    // The tip is recorded as shown as soon as it appears, not when it is
                    // dismissed.
                    cachedShownTips.add(nextTip.id)

                    UserDefaults.settings
                        .edit()
                        .putStringSet(tooltipsShownKey, cachedShownTips)
                        .apply()

                    break
                }
            }
        }
    }

    private fun presentTip(nextTip: Tip): Boolean {

        val tip = App.getTheme().tooltips[nextTip.id] ?: return false

        var title = StringUtils.getNamedLocalisableString("tooltip_${nextTip.id}_title")
        val body = StringUtils.getNamedLocalisableString("tooltip_${nextTip.id}_body")

        if (title.isEmpty() && body.isEmpty()) return false

        val fragment = nextTip.fragment.get()
        val activity = nextTip.activity.get()

        // Inflates with the fragment's context when there is one, and falls back to the activity.
        val inflater = LayoutInflater.from(fragment?.context ?: activity)
        val view = inflater.inflate(R.layout.view_tooltip, null)

        val container = view as ConstraintLayout

        val titleView = container.findViewById<TextView>(R.id.tip_title)
        val bodyView = container.findViewById<TextView>(R.id.tip_body)

        val closeBtn = container.findViewById<ImageButton>(R.id.tip_close)
        closeBtn.setColorFilter(tip.title_colour)
        closeBtn.contentDescription =
            StringUtils.getLocalisableString(R.string.pugpig_alert_dismiss)

        // With no title, the body takes the title's place: it ends at the close button, drops its
        // vertical padding and uses the title's max width.
        if (title.isEmpty())
        {
            titleView.visibility = View.GONE

            val cs = ConstraintSet()
            cs.clone(container)
            cs.connect(R.id.tip_body, ConstraintSet.END, R.id.tip_close, ConstraintSet.START, 0)
            cs.applyTo(container)

            bodyView.setPadding(bodyView.paddingLeft, 0, bodyView.paddingRight, 0)
            bodyView.maxWidth = titleView.maxWidth
        }


        titleView.text = title
        titleView.setTextColor(tip.title_colour)
        titleView.typeface = tip.titleFont()

        bodyView.visibility = if (body.isEmpty()) View.GONE else View.VISIBLE
        bodyView.text = body
        bodyView.setTextColor(tip.body_colour)
        bodyView.typeface = tip.bodyFont()

        val popup = PopupWindow(container, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        popup.setBackgroundDrawable(null)
        popup.isTouchable = true
        // Focusable together with outside-touchable lets a back press or a touch outside the popup
        // dismiss it.
        popup.isFocusable = true
        popup.isOutsideTouchable = true
        popup.elevation = Display.dpToPixels(10).toFloat()

        // Every way the popup can close runs through this listener. That makes it the only place
        // the queue moves on after a tip is shown.
        popup.setOnDismissListener {
            isTipActive = false

            App.getAnalytics().trackTooltipDismissed(nextTip.id, lastDismissWasExplicit)

            showNextTip()
        }

        closeBtn.setOnClickListener {
            lastDismissWasExplicit = true
            popup.dismiss()
        }


        // showNextTip checked just before this call that the parent is attached, so it is assumed
        // still to be there.
        val parent = nextTip.parent.get()!!

        var parentPos : IntArray = kotlin.IntArray(2)
        parent.getLocationOnScreen(parentPos)

        val parentX = parentPos[0]
        val parentY = parentPos[1]
        val screenW = App.getDevice().screenWidth

        val targetTop = parentY + nextTip.sourceRect.top
        val arrowSize = Display.dpToPixels(10)
        // A target in the lower half of the screen puts the popup above it, with the arrow
        // pointing down, and the other way round for the upper half.
        val arrowDirection: TooltipDrawable.ArrowDirection =
            if (targetTop > App.getDevice().screenHeight / 2) TooltipDrawable.ArrowDirection.DOWN
            else TooltipDrawable.ArrowDirection.UP

        // The padding leaves room on that side for the arrow that TooltipDrawable draws.
        if (arrowDirection == TooltipDrawable.ArrowDirection.DOWN) {
            container.setPadding(0,0,0, arrowSize)
        }
        else {
            container.setPadding(0, arrowSize, 0, 0)
        }

        // The popup is measured before it is shown so its size can be used for placement.
        container.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

        val margin = Display.dpToPixels(10)
        // Going down with targetTop=1500, measuredHeight=300 and margin=30 gives y=1170, never
        // less than 0. Going up places the popup a margin below the target, or pulls it up to sit
        // a margin above the screen bottom if it would run off.
        val targetY =  if (arrowDirection == TooltipDrawable.ArrowDirection.DOWN)
            max(targetTop - (container.measuredHeight + margin), 0)
        else {
            val onDisplay = parentY + nextTip.sourceRect.bottom + (margin)
            if ((onDisplay + container.measuredHeight) > App.getDevice().screenHeight) {
                App.getDevice().screenHeight - margin - container.measuredHeight
            }
            else {
                onDisplay
            }
        }

        // The popup is centred on the target. With centre=1000, width=400 and screen=1080,
        // targetX=800 overflows, so fittedX=650 and arrowOffset=150 moves the arrow back over the
        // target. Only the right edge keeps a margin.
        val targetCentre = ((nextTip.sourceRect.left + nextTip.sourceRect.right) / 2) + parentX
        var targetX = targetCentre - (container.measuredWidth / 2)
        var arrowOffset = 0

        // When the popup is shifted to stay on screen, the arrow is offset by the same amount
        if (targetX < 0) {
            arrowOffset = targetX
            targetX = 0

        } else if ((targetX + container.measuredWidth) > App.getDevice().screenWidth) {
            val fittedX = App.getDevice().screenWidth - container.measuredWidth - margin
            arrowOffset = targetX - fittedX
            targetX = fittedX
        }

        val background = TooltipDrawable(tip.background_colour, arrowOffset, arrowSize, arrowDirection)

        container.background = background
        container.clipToOutline = false
        container.outlineProvider = background.outlineProvider

        // Reset before each show, so every popup starts as non-explicit.
        lastDismissWasExplicit = false
        popup.showAtLocation(parent, Gravity.NO_GRAVITY, targetX, targetY)

        // After layout passes, compares the parent's position and the screen width with their
        // values at show time. A scroll or rotation dismisses the popup and empties the queue, so
        // the dismiss listener then finds nothing left to show.
        container.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val parent = nextTip.parent.get()!!
                var parentNewPos : IntArray = kotlin.IntArray(2)
                parent.getLocationOnScreen(parentNewPos)

                if (parentX != parentNewPos[0] ||
                    parentY != parentNewPos[1] ||
                    screenW != App.getDevice().screenWidth)
                {
                    container.viewTreeObserver.removeOnGlobalLayoutListener(this)

                    pendingTips.clear()
                    popup.dismiss()
                }
            }
        })

        App.getAnalytics().trackTooltipDisplayed(nextTip.id)

        return true
    }

    /**
     * The queue compares tips by id alone. sourceRect is in parent coordinates.
     */
    private data class Tip (
        val id: String,
        val checkAllowed: WeakReference<Callable<Boolean>>,
        val activity: WeakReference<Activity>,
        val fragment: WeakReference<Fragment>,
        val parent: WeakReference<View>,
        val sourceRect: Rect
    )
}
