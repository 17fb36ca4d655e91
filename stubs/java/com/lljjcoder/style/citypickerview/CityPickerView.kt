// Stand-in for the city-picker library's picker (not served by any registry): a dialog of three
// linked lists, province, city and district, over a small data set; OK reports the choice, cancel
// reports that.
package com.lljjcoder.style.citypickerview

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import com.lljjcoder.Interface.OnCityItemClickListener
import com.lljjcoder.bean.CityBean
import com.lljjcoder.bean.DistrictBean
import com.lljjcoder.bean.ProvinceBean
import com.lljjcoder.citywheel.CityConfig

class CityPickerView {
    private var context: Context? = null
    private var listener: OnCityItemClickListener? = null
    var dialog: AlertDialog? = null
        private set

    /**
     * Only two provinces, with a few cities and districts, are listed here, whereas the library
     * loads its nationwide region list from its bundled data.
     */
    val provinces = listOf(
            ProvinceBean("110000", "北京市", listOf(
                    CityBean("110100", "北京市", listOf(DistrictBean("110101", "东城区"), DistrictBean("110105", "朝阳区"))))),
            ProvinceBean("330000", "浙江省", listOf(
                    CityBean("330100", "杭州市", listOf(DistrictBean("330102", "上城区"), DistrictBean("330106", "西湖区"))),
                    CityBean("330200", "宁波市", listOf(DistrictBean("330203", "海曙区"), DistrictBean("330212", "鄞州区"))))))

    fun init(context: Context?) {
        this.context = context
    }

    /**
     * The config is ignored in this stub, while the library keeps it and builds the picker's look
     * and options from it.
     */
    fun setConfig(config: CityConfig) {}

    fun setOnCityItemClickListener(listener: OnCityItemClickListener) {
        this.listener = listener
    }

    fun showCityPicker() {
        val context = context ?: return
        val province = Spinner(context)
        val city = Spinner(context)
        val district = Spinner(context)
        fun fill(spinner: Spinner, names: List<String>) {
            spinner.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, names)
        }
        fun cities() = provinces[province.selectedItemPosition].cities
        fun districts() = cities()[city.selectedItemPosition].districts
        fun onChange(spinner: Spinner, change: () -> Unit) {
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = change()
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
        fill(province, provinces.map { it.name })
        fill(city, cities().map { it.name })
        fill(district, districts().map { it.name })
        onChange(province) { fill(city, cities().map { it.name }); fill(district, districts().map { it.name }) }
        onChange(city) { fill(district, districts().map { it.name }) }
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        listOf(province, city, district).forEach { layout.addView(it) }
        dialog = AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton("确定") { _, _ ->
                    listener?.onSelected(provinces[province.selectedItemPosition], cities()[city.selectedItemPosition],
                            districts()[district.selectedItemPosition])
                }
                .setNegativeButton("取消") { _, _ -> listener?.onCancel() }
                .setOnCancelListener { listener?.onCancel() }
                .show()
    }
}
