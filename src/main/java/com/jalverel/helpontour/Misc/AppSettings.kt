/*
 * Returns three country ISO codes to hide only when the build's application ID equals one fixed
 * value; every other build hides none.
 */
package com.jalverel.helpontour.Misc

import com.jalverel.helpontour.BuildConfig

class AppSettings {

    fun getIsoCodesOfHiddenCountries(): Array<String> {
        if(isMarkTuan()) {
            return arrayOf("TW", "HK", "MO")
        }else{
            return emptyArray()
        }
    }

    private fun isMarkTuan(): Boolean {
        return BuildConfig.APPLICATION_ID == "com.example.second_artist";
    }
}
