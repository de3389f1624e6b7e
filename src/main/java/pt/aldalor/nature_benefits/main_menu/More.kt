package pt.aldalor.nature_benefits.main_menu

import android.support.v4.app.Fragment

/**
 * A screen the app only tests for and forwards lifecycle calls to; it shows nothing of its own.
 */
class More : Fragment()
