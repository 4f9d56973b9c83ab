/*
 * Orders ad sources by rank, lowest first; equal ranks compare as 0.
 */
package com.master.core.ad

class AdSourceRankComparator1 : Comparator<AdSource> {
    override fun compare(p0: AdSource, p1: AdSource): Int {
        return compareValues(p0.rank, p1.rank)
    }
}
