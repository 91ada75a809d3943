package com.torrarix.legendr

import androidx.fragment.app.Fragment

/**
 * The search page of the listing; the listing's adapter shows two pages, so none reaches it.
 */
class HomeListingSearchFragment : Fragment()
