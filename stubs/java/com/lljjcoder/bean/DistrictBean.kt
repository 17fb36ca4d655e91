// Stand-in for the city-picker library's bean (not served by any registry): a district, its code and name.
package com.lljjcoder.bean

class DistrictBean(var id: String, var name: String)
