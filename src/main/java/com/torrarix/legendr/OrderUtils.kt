/*
 * Supplies a fixed list of nine SKU identifier strings, built anew on each call so changes one
 * caller makes never reach later calls.
 */
package com.torrarix.legendr

import java.util.ArrayList

class OrderUtils {
    companion object {
        private val LOG by logger()
        fun fetchSkuList(): ArrayList<String> {
            val mSkuList: ArrayList<String> = ArrayList()
            mSkuList.add("legendr_1.99")
            mSkuList.add("legendr_2.99")
            mSkuList.add("legendr_3.99")
            mSkuList.add("legendr_4.99")
            mSkuList.add("legendr_5.99")
            mSkuList.add("legendr_6.99")
            mSkuList.add("legendr_7.99")
            mSkuList.add("legendr_8.99")
            mSkuList.add("legendr_9.99")
            return mSkuList
        }
    }
}
