/*
 * A bottom-anchored dialog that shows each system tag from `tags` as a gray text chip in a flow
 * layout, and lets the user toggle chips in and out of a selection. onCreateView inflates the
 * layout, removes the title bar and starts a slide-up animation. onViewCreated then builds one
 * chip per tag, and onStart stretches the window and clears its background. `tags` has to be
 * assigned before the fragment is shown, because both onViewCreated and onStart read it.
 */
package com.cylavia.KuaiPai

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.LinearLayout
import android.widget.TextView

class BottomDialog: DialogFragment() {
    /**
     * Reading this lateinit property before it is assigned throws, so callers set it before
     * showing the dialog.
     */
    lateinit var tags: Tags

    private lateinit var flowLayout: FloawLayout
    /**
     * Texts of the selected tags, in click order; it is recreated empty with each new view, so a
     * selection does not outlive the view.
     */
    private lateinit var enableTags: ArrayList<String>

    override fun onStart() {
        super.onStart()
        // Changes to the attributes copy apply only once they are assigned back to the window.
        dialog.window!!.apply {
            val params = this.attributes
            params.gravity = Gravity.BOTTOM
            params.width = WindowManager.LayoutParams.MATCH_PARENT
            params.height = WindowManager.LayoutParams.MATCH_PARENT
            this.attributes = params
            this.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        println(tags.data.systemtag.size)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        flowLayout = view.findViewById(R.id.flow)
        enableTags = ArrayList()

        // One params object with 5-pixel margins on every side is shared by all chips.
        val tv = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        tv.setMargins(5,5,5,5)
        // Removing the old children keeps a rebuilt view from holding duplicate chips.
        flowLayout.removeAllViews()

        val temp = mutableListOf("android", "java", "iso", "python",
                "android", "java", "iso", "python",
                "android", "java", "iso", "python",
                "android", "java", "iso", "python",
                "android", "java", "iso", "python")

        // With an empty tag list, the range 0..-1 is empty and no chips are added.
        for(i in 0..tags.data.systemtag.size-1){
            val textView = TextView(activity)
            textView.setPadding(15, 5, 15, 5)
            textView.setText(tags.data.systemtag[i].text)
            // A 10-em width cap on a single line keeps a long tag from widening its chip.
            textView.maxEms = 10
            textView.setSingleLine()
            textView.setBackgroundColor(Color.LTGRAY)

            textView.layoutParams = tv

            // Toggles the tag's selection state
            textView.setOnClickListener(
                    object : View.OnClickListener{
                        override fun onClick(v: View){

                            // Tags are matched by text, so removal drops the first entry equal to
                            // this chip's text.
                            if(enableTags.contains(tags.data.systemtag[i].text)){
                                v.setBackgroundColor(Color.LTGRAY)
                                val index = enableTags.indexOf(tags.data.systemtag[i].text)
                                enableTags.removeAt(index)
                            } else{
                                v.setBackgroundColor(Color.CYAN)
                                enableTags.add(tags.data.systemtag[i].text)
                            }
                            println(i)
                        }
                    }
            )
            flowLayout.addView(textView,tv)
        }
    }

    /**
     * The title feature must be requested before the content is set, which is why it is done here.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val dialogView = inflater.inflate(R.layout.dialog_bottom, container, false)

        slideToUp(dialogView)

        return dialogView
    }

    fun slideToUp(view: View){
        // The Y offset runs from 1 to 0 of the view's own height, so the view rises from one full
        // height below into place over 350 ms and then holds its end position.
        val slide = TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f)
        slide.duration = 350
        slide.fillAfter = true
        slide.isFillEnabled = true
        view.startAnimation(slide)


        slide.setAnimationListener(object : Animation.AnimationListener{
            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
            }

            override fun onAnimationStart(animation: Animation) {
            }

        })
    }

}
