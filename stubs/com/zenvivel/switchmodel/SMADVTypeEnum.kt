// Stand-in for the maker's switch model (com.zenvivel.switchmodel, not served): the ad sources a
// switch can order, Toutiao (Pangle) and Tencent (GDT).
package com.zenvivel.switchmodel

enum class SMADVTypeEnum {
    TT, TX
}
