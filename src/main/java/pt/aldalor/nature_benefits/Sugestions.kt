package pt.aldalor.nature_benefits

import android.support.v4.app.Fragment

/**
 * A screen the app only tests for and forwards lifecycle calls to; it shows nothing of its own.
 */
class Sugestions : Fragment()
