/*
 * Builds every page up front as a pair of title and item list. A FragmentStatePagerAdapter then
 * creates a ListFragment per page on demand. The TabLayout takes its titles from the same pairs.
 */
package pt.aldalor.nature_benefits.lists.small_rows_list

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import pt.aldalor.backend.database.DBHelper
import pt.aldalor.nature_benefits.App
import pt.aldalor.nature_benefits.R
import pt.aldalor.nature_benefits.Utils

/**
 * The infos of the theme in the argument "INFO_THEME", one tab of ListFragment per subcategory of
 * that theme; a theme without subcategories gets one tab with all its infos, newest first.
 */
class ViewPagerWithList : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.view_pager_with_list, container, false)
        // Both the arguments and the theme must be present; a missing one throws here.
        val theme = arguments!!.getString("INFO_THEME")!!
        Utils.navigationBar(activity!!, theme)

        val db = App.instance.database
        val subcategories = db.getSubcategoryDaoThemeFiltered(theme)
        // Example: a theme with subcategories A and B gives two tabs titled A and B, each with
        // that subcategory's infos; a theme with none gives one tab titled with the theme.
        val pages = if (subcategories.isEmpty())
            listOf(Pair(theme, ArrayList(db.getInfoItemsFiltered("category", theme, DBHelper.NO_LIMIT, "createdOn", false))))
        else
            subcategories.map { Pair(it.title, ArrayList(db.getInfoSub(theme, it.id))) }

        val viewPager = view.findViewById<ViewPager>(R.id.viewpager)
        // The child fragment manager ties the pages to this fragment; the state adapter may drop
        // off-screen pages and rebuild them from the same pairs.
        viewPager.adapter = object : FragmentStatePagerAdapter(childFragmentManager) {
            override fun getItem(position: Int): Fragment = ListFragment.newInstance(pages[position].second, theme, pages[position].first)
            override fun getCount(): Int = pages.size
            override fun getPageTitle(position: Int): CharSequence? = pages[position].first
        }
        // Called after the adapter is set so the tabs are built from its titles.
        view.findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(viewPager)
        return view
    }
}
