package com.cylavia.KuaiPai

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.github.kittinunf.fuel.Fuel
import com.google.gson.Gson

class NewTagsFrament : Fragment() {

    private lateinit var testbtn: Button
    private lateinit var flowLayout: FloawLayout
    private lateinit var tags: Tags
    private lateinit var dialog: BottomDialog


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState:
    Bundle?): View {
        return inflater.inflate(R.layout.new_tag_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        flowLayout=view.findViewById(R.id.flow)
        testbtn=view.findViewById(R.id.test_button)
        dialog= BottomDialog()
        var params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup
                .LayoutParams
        .WRAP_CONTENT)
        params.setMargins(30, 5, 30, 5)
        // Clearing first keeps tags from doubling when the view is created again.
        flowLayout.removeAllViews()
        // Four names repeated five times give twenty tags.
        val list = mutableListOf<String>("android","java","iso","python","android","java","iso","python","android","java","iso","python","android","java","iso","python","android","java","iso","python")
        for (i in 0 until list.size){

            var view: TextView = TextView(activity)
            view.setPadding(28,10,28,10)
            view.text=list[i]
            view.setMaxEms(10)
            view.setSingleLine()
            view.setBackgroundColor(Color.LTGRAY)
            view.layoutParams = params
            view.setOnClickListener {
                it.setBackgroundColor(Color.CYAN)
                // i is captured per iteration, so each tag reports its own index.
                println(i)
            }
            flowLayout.addView(view, params)
        }
        loadTags()

        testbtn.setOnClickListener {
            // Until the tags have arrived (and with no stored token they never do) a tap does nothing.
            if (!::tags.isInitialized) return@setOnClickListener
            dialog.tags = tags
            dialog.show(activity!!.supportFragmentManager,"dialog")
        }
    }

    fun loadTags(){
        val jwt = (activity as MainActivity).readStr("token")
        // Without a stored token no request is sent.
        if (jwt != null) {
            Fuel.get(Constraint.serverUrl+"api/user/tags?token=$jwt")
                    .responseString{
                        result ->
                        val (data: String?, error) = result
                        if (error==null) {
                            // Rewrite the raw JSON so its keys match the Tags model
                            val data1=data?.replace("\":null","\":")
                            // A null value is stripped first, so a null field leaves a key followed
                            // by nothing. This line must run before the next one, because it also
                            // turns the "parentvalue" key into the "parentnewvalue" key that line
                            // removes. Only keys are renamed; tag texts stay as they are.
                            val data2 = data1?.replace("value\":","newvalue\":")
                            // These three replaces drop keys whose value was emptied, e.g.
                            // `,"parenttext":` with no value after it.
                            val data3 = data2?.replace(",\"parentnewvalue\":","")
                            val data4 = data3?.replace(",\"parenttext\":","")
                            val data5 = data4?.replace(",\"childtags\":","")
                            val gson = Gson()
                            val json=gson.fromJson(data5,Tags::class.java)
                            // Either list may be empty, and then its first entry prints as null.
                            println("系统tag"+json.data.systemtag.firstOrNull()?.id)
                            println(json.data.systemtag.firstOrNull()?.text)
                            println(json.data.systemtag.firstOrNull()?.newvalue)
                            println(json.data.systemtag.firstOrNull()?.parentid)
                            println(json.data.customizetag.firstOrNull()?.tagid)
                            println(json.data.customizetag.firstOrNull()?.user_id)
                            println(json.data.customizetag.firstOrNull()?.tagname)
                            println(json.data.customizetag.firstOrNull()?.sort)
                            // tags is assigned only here, after a stored token and an error-free
                            // response.
                            tags=json

                        }
                    }
        }
    }

}
