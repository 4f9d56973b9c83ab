/*
 * Orders ad sources by ascending rank; equal ranks compare as 0.
 */
package com.master.core.ad

class AdSourceRankComparator5 : Comparator<AdSource> {
    override fun compare(p0: AdSource, p1: AdSource): Int {
        return compareValues(p0.rank, p1.rank)
    }
}
