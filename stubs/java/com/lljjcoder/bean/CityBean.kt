// Stand-in for the city-picker library's bean (not served by any registry): a city, its code and name.
package com.lljjcoder.bean

class CityBean(var id: String, var name: String, val districts: List<DistrictBean>)
