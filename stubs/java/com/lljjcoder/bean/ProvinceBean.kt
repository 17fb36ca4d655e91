// Stand-in for the city-picker library's bean (not served by any registry): a province, its code and name.
package com.lljjcoder.bean

class ProvinceBean(var id: String, var name: String, val cities: List<CityBean>)
