/*
 * Collects the details of a new project (a title, free tags, three spinner choices and a
 * province/city/district location), hands them to MainActivity and then opens ReadyFragment.
 * onViewCreated loads the avatar, links the city picker to the location field and wires the
 * confirm button. onResume uses the stored token to fetch three lists from the server and fills
 * the spinners with them. The picker callback fills the location fields, and the confirm handler
 * later checks and copies those fields. On confirm the same values are also joined into one string
 * and kept in shared preferences.
 */
package com.cylavia.KuaiPai

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.text.InputType
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Toast
import android.graphics.BitmapFactory

import com.github.kittinunf.fuel.Fuel
import com.lljjcoder.Interface.OnCityItemClickListener
import com.lljjcoder.bean.CityBean
import com.lljjcoder.bean.DistrictBean
import com.lljjcoder.bean.ProvinceBean
import com.lljjcoder.citywheel.CityConfig
import com.lljjcoder.style.citypickerview.CityPickerView

class ProjectFragment : Fragment() {

    var confirm: Button? = null
    var makeprojectenable: Boolean = true
    var user: String = ""
    var headimg: ImageView? = null
    var styleSpinner: Spinner? = null
    var typeSpinner: Spinner? = null
    var tagsSpinner: Spinner? = null
    var location: EditText? = null
    var _province: String = ""
    /**
     * Each code stays null until the picker reports a place, so the confirm check refuses a
     * project whose location was never picked.
     */
    var _provinceCode: String? = null
    var _city: String = ""
    var _cityCode: String? = null
    var _district: String = ""
    var _districtCode: String? = null
    /**
     * Decides whether a touch on the location field opens the picker; both picker callbacks set it
     * to true.
     */
    var isLocationEnable: Boolean = true
    var tags: EditText? = null
    var title: EditText? = null


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.project_fragment, container, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        headimg = view.findViewById(R.id.user_head_image)

        // Requires MainActivity as the host, because the cast throws for any other activity.
        val a = activity as MainActivity

        val headUrl = a.readStr("avatar")

        user = a.readStr("name") ?: ""
        println("::===>" + headUrl)
        Fuel.get(headUrl!!)
                .response { resultBytes ->
                    val (bytes, error) = resultBytes
                    // A network error or an empty body leaves the layout's default image in place.
                    if (error == null)
                        if (bytes != null && bytes.isNotEmpty()) {
                            println("::==>" + "start img ")
                            // Bytes that are no image, such as an error page, are dropped too.
                            val bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@response
                            println("::==>" + bm.width + "::" + bm.height)
                            // If the fragment has lost its activity by the time the bytes arrive,
                            // the image is not set.
                            activity?.runOnUiThread {
                                headimg?.setImageBitmap(bm)
                            }
                        }
                }

        styleSpinner = view.findViewById(R.id.spinner_style)
        typeSpinner = view.findViewById(R.id.spinner_type)
        tagsSpinner = view.findViewById(R.id.spinner_kind)

        location = view.findViewById(R.id.location)

        val mPicker = CityPickerView()
        mPicker.init(activity)

        val cityConfig = CityConfig.Builder().build()
        mPicker.setConfig(cityConfig)
        mPicker.setOnCityItemClickListener(object : OnCityItemClickListener() {
            override fun onSelected(province: ProvinceBean?, city: CityBean?, district: DistrictBean?) {
                // Joins the three names with slashes, so names A, B and C give "A/B/C"; a null
                // name appears as the text null.
                val builder = StringBuilder()
                        .append(province?.name)
                        .append("/")
                        .append(city?.name)
                        .append("/")
                        .append(district?.name)
                        .toString()
                location?.setText(builder.toCharArray(), 0, builder.length)
                // The !! operators throw if the picker passes no province, city or district.
                _province = province!!.name
                _provinceCode = province.id

                _city = city!!.name
                _cityCode = city.id

                _district = district!!.name
                _districtCode = district.id
                isLocationEnable = true
            }


            override fun onCancel() {
                isLocationEnable = true
            }
        })
        // keep the soft keyboard away; the city picker fills the field
        location?.inputType = InputType.TYPE_NULL
        // The picker opens only on ACTION_DOWN, so one press opens it once; returning false still
        // lets the field handle the touch itself.
        location?.setOnTouchListener { _, motionEvent ->
            if (motionEvent?.action == MotionEvent.ACTION_DOWN) {
                println(" location On Touch ")
                if (isLocationEnable) {
                    mPicker.showCityPicker()
                }
            }
            false
        }
        tags = view.findViewById(R.id.edit_text_tags)
        title = view.findViewById(R.id.project_title)

        confirm = view.findViewById(R.id.project_button)
        confirm?.setOnClickListener {

            // For a null view, text.toString() yields the string "null" rather than an empty one.
            val title_ = title?.text.toString()
            val user_ = user
            val tags_ = tags?.text.toString()
            // A spinner has nothing selected while its list has not loaded in onResume; the
            // check below then rejects the project.
            val type_ = typeSpinner?.selectedItem as String?
            val kind_ = tagsSpinner?.selectedItem as String?

            if (title_.isEmpty() || user_ == null || type_.isNullOrEmpty() || kind_ == null
                    || _province == null || _provinceCode == null
                    || _city == null || _cityCode == null
                    || _district == null || _districtCode == null) {
                // Stops before anything is written to MainActivity when the title, type or kind is
                // missing or no location has been picked.
                Toast.makeText(activity, "项目信息不完整", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            } else {
                // Copies the choices into MainActivity fields for later screens; the type
                // spinner's value becomes trade, and uploadType is set to 0.
                a.projectionTitle = title_
                a.trade = type_
                // The spinner kind is appended to the free tags, so tags "a,b" with kind "k" give
                // "a,b,k", and empty tags give just "k".
                if (tags_.isNotEmpty()) {
                    a.tags = tags_ + "," + kind_
                } else {
                    a.tags = kind_
                }

                a._province = _province
                a._city = _city
                a._district = _district
                a.uploadType = 0

                // The click listener already runs on the UI thread, so this block runs at once
                // rather than being queued.
                a.runOnUiThread {
                    Toast.makeText(a, "新建项目成功", Toast.LENGTH_LONG).show()
                    // Runs while this fragment's views still hold the values, before the replace
                    // below removes it.
                    saveProjectionInfosOffline()
                    val fragmentManager: FragmentManager = a.supportFragmentManager
                    // Replaces the whole content view with ReadyFragment; because the transaction
                    // is on the back stack, Back returns to this form.
                    fragmentManager.beginTransaction()
                            .replace(android.R.id.content, ReadyFragment())
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .addToBackStack(null)
                            .commit()

                }


            }
        }
    }

    override fun onResume() {
        super.onResume()
        val a = activity as MainActivity
        val token = a.readStr("token")

        // With no stored token none of the lists load, so the type and kind spinners stay empty
        // and confirm refuses the project.
        if (token != null && token.isNotEmpty()) {

            // Fills the style spinner from the name of each returned item; the confirm handler
            // does not read this spinner.
            Fuel.get(Constraint.serverUrl + "api/user/panocates?token=" + token)
                    .responseObject(Style.Deserializer()) { _, _, s ->

                        val (msg, error) = s
                        if (error == null)
                            if (msg != null && msg.data != null && !msg.data.isEmpty()) {

                                val arrayList = arrayListOf<String>()
                                msg.data.forEach {
                                    arrayList += it.name
                                }

                                // A null context means the fragment has been detached, so the
                                // result is dropped.
                                val arrayAdapter = ArrayAdapter<String>(context ?: return@responseObject, android.R.layout.simple_spinner_item, arrayList)
                                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

                                activity?.runOnUiThread { styleSpinner?.adapter = arrayAdapter }
                            }

                    }

            // Fills the type spinner with each item's tagname; confirm stores this choice as
            // trade.
            Fuel.get(Constraint.serverUrl + "api/user/hottags/0?token=" + token)
                    .responseObject(IndustryType.Deserializer()) { _, _, s ->

                        val (msg, error) = s
                        if (error == null)
                            if (msg != null && msg.data != null && !msg.data.isEmpty()) {

                                val arrayList = arrayListOf<String>()
                                msg.data.forEach {
                                    arrayList += it.tagname
                                }

                                val arrayAdapter = ArrayAdapter<String>(context ?: return@responseObject, android.R.layout.simple_spinner_item, arrayList)
                                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

                                activity?.runOnUiThread { typeSpinner?.adapter = arrayAdapter }
                            }
                    }

            // Fills the kind spinner from the systemtag entries' text; confirm appends this choice
            // to the tags.
            Fuel.get(Constraint.serverUrl + "api/user/tags?token=" + token)
                    .responseObject(Tags.Deserializer()) { _, _, s ->

                        val (msg, error) = s
                        if (error == null)
                            if (msg != null && msg.data != null && !msg.data.systemtag.isEmpty()) {

                                val arrayList = arrayListOf<String>()
                                msg.data.systemtag.forEach {
                                    arrayList += it.text
                                }

                                val arrayAdapter = ArrayAdapter<String>(context ?: return@responseObject, android.R.layout.simple_spinner_item, arrayList)
                                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

                                activity?.runOnUiThread { tagsSpinner?.adapter = arrayAdapter }
                            }
                    }

        }
    }

    /**
     * Name of the shared preferences file that save writes to.
     */
    val PREFS_NAME = "MyPrefsFile"


    /**
     * Builds eight values and puts "||" before each one, so the string starts with the separator:
     * "||T||U||..." for title T and user U. The !! operators and the casts throw if a view is
     * missing or a spinner has nothing selected.
     */
    fun saveProjectionInfosOffline() {
        val info = mutableListOf(title?.text.toString(), user,
                tags!!.text.toString(), tagsSpinner!!.selectedItem as String,
                typeSpinner!!.selectedItem as String,
                _province, _city, _district)
        var text = ""
        for (it in info) {
            text += "||" + it
        }
        // Every call writes to one key, so only the latest project is kept.
        save("OfflineNewProjectionInfos", text)
    }

    fun save(key: String, value: String) {
        // Throws if the fragment has no activity.
        val settings = activity!!.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putString(key, value)
        // commit writes the change synchronously and returns whether it succeeded; that result is
        // not used here.
        editor.commit()
    }
}
