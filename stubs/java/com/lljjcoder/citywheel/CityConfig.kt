// Stand-in for the city-picker library's settings (not served by any registry); the app takes the defaults.
package com.lljjcoder.citywheel

class CityConfig private constructor() {
    class Builder {
        fun build() = CityConfig()
    }
}
