/*
 * Shows a login screen as a support Fragment. It checks an email and password, posts them as a
 * JSON body to the back office, and turns the reply into a success toast or an inline error. One
 * shared ProgressDialog blocks input while the login or forgot-password request is pending;
 * onCreateView creates it, enableDisableLoginsButton shows and hides it, and onDestroyView
 * dismisses it. The forgot-password dialog stays open until the server reports success.
 * getUserJson builds the request body with device, version and coordinate fields, and each network
 * callback returns early once the fragment is no longer added.
 */
package pt.aldalor.nature_benefits.user_profile

import android.Manifest
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.text.Selection
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.google.gson.JsonObject
import com.microsoft.appcenter.analytics.Analytics

import pt.aldalor.backend.services.Listener
import pt.aldalor.nature_benefits.App
import pt.aldalor.nature_benefits.R
import pt.aldalor.nature_benefits.Utils

class UserLogin : Fragment() {

    /**
     * Created in onCreateView before any click can happen. It stays null only before that, and
     * every use checks for null first.
     */
    private var loadingBar: ProgressDialog? = null

    /**
     * Dismisses the loading dialog before the view goes away, so a request still in flight does
     * not leave it on screen over a torn-down fragment.
     */
    override fun onDestroyView() {
        Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("Exit", "Registry"))
        loadingBar?.dismiss()
        super.onDestroyView()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        // Inflate the layout
        val rootView = inflater.inflate(R.layout.userprofile_login, container, false)
        Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("Enter", "Registry"))
        val screenName = getString(R.string.register_label)
        Utils.navigationBar(rootView, screenName, activity!!)
        /* Listener para o botao para fazer login */
        val submitButton = rootView.findViewById<View>(R.id.submit)
        // Priority of the error text is offline first, then a bad email, then an empty password.
        // For example, being offline with a bad email shows only no_internet.
        submitButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("RegistrySubmission"))
                val email = rootView.findViewById<TextView>(R.id.form_email).text.toString()
                val password = rootView.findViewById<TextView>(R.id.form_password).text.toString()

                val validEmail = Utils.validEmail(email)
                // isNotBlank rejects an empty password and one made only of whitespace. Any other
                // text is sent unchanged, without trimming.
                val validPassword = password.isNotBlank()
                val errorMessage = rootView.findViewById<TextView>(R.id.error)

                if (Utils.isOnline(activity!!) && validEmail && validPassword) {
                    // loginCustom sets the error view to INVISIBLE, and the next line then sets it
                    // to GONE, so after a submit the error takes no space until a reply arrives.
                    loginCustom(email, password, errorMessage)
                    errorMessage.visibility = View.GONE
                } else {
                    errorMessage.visibility = View.VISIBLE
                    if (!Utils.isOnline(activity!!))
                        errorMessage.text = getString(R.string.no_internet)
                    else {
                        if (!validEmail)
                            errorMessage.text = getString(R.string.invalid_email)
                        else
                            errorMessage.text = getString(R.string.no_password)
                    }
                }

            }
        })
        /* Permitir que o utilizador visualize a password que ele digita */
        val showHidePassword = rootView.findViewById<View>(R.id.show_hide_pw)
        val inputPassword = rootView.findViewById<EditText>(R.id.form_password)
        // Holding the eye view shows the password in plain text, and releasing it masks it again.
        // Other touch actions return false and leave the current state as it is.
        showHidePassword.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP) {
                    // Changing the transformation method can move the caret. The caret position is
                    // saved first and restored afterwards, so typing continues where it was.
                    val selection = inputPassword.getSelectionStart()
                    inputPassword.setTransformationMethod(PasswordTransformationMethod.getInstance())
                    Selection.setSelection(inputPassword.getText(), selection)
                    return true
                } else if (event.action == MotionEvent.ACTION_DOWN) {
                    val selection = inputPassword.selectionStart
                    inputPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
                    Selection.setSelection(inputPassword.text, selection)
                    return true
                }
                return false
            }
        })
        loadingBar = ProgressDialog(activity)
        // The dialog cannot be cancelled, so the user cannot dismiss it and tap again while a
        // request is running. Only enableDisableLoginsButton or a callback closes it.
        loadingBar!!.isIndeterminate = true
        loadingBar!!.setCancelable(false)
        val forgotPassword = rootView.findViewById<View>(R.id.forgot_password)
        forgotPassword.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The layout is inflated again on each tap, so each dialog starts with an empty
                // email field.
                val customView = layoutInflater.inflate(R.layout.layout_edit_text, null)
                val dialog = AlertDialog.Builder(activity)
                        .setView(customView)
                        .setMessage(getString(R.string.forgot_password_message))
                        .setTitle(getString(R.string.warning))
                        .setPositiveButton(getString(R.string.send), null)
                        .setNegativeButton(getString(R.string.cancelar), null)
                        .setCancelable(false)
                        .create()


                val buttonListener = object: View.OnClickListener {
                    override fun onClick(v: View?) {
                        val editText = customView.findViewById<EditText>(R.id.edit_text)
                        // The email is trimmed before validation and sending, so leading or
                        // trailing spaces do not make a valid address fail.
                        val sendingText = editText.text.toString().trim()
                        if (Utils.validEmail(sendingText)) {
                            enableDisableLoginsButton(false)
                            App.instance.backOffice.postForgotPassword(sendingText, object : Listener<Any> {
                                override fun onResponse(response: Any?) {
                                    // getString and activity!! fail once the fragment is detached.
                                    // A late reply is therefore dropped, and the loading dialog is
                                    // left to onDestroyView.
                                    if(!isAdded) return
                                    enableDisableLoginsButton(true)
                                    // A null response means success and is the only branch that
                                    // closes the dialog. A String containing "User not found" maps
                                    // to the no-account message. Any other non-null reply shows a
                                    // generic error, and the dialog stays open for another try.
                                    when {
                                        response is String && response.contains("User not found") -> Toast.makeText(activity!!, getString(R.string.forgot_password_no_account), Toast.LENGTH_SHORT).show()
                                        response != null -> Toast.makeText(activity!!, getString(R.string.forgot_password_error), Toast.LENGTH_SHORT).show()
                                        else -> {
                                            Toast.makeText(activity!!, getString(R.string.forgot_password_success), Toast.LENGTH_SHORT).show()
                                            dialog.dismiss()
                                        }
                                    }
                                }
                            })
                        } else {
                            Toast.makeText(activity!!, getString(R.string.invalid_email), Toast.LENGTH_SHORT).show()
                        }
                    }
                }


                // The positive button's listener is set after showing so that it does not close the dialog by itself
                dialog.setOnShowListener {
                    // getButton returns the button only after the dialog has been created on
                    // screen, which is why the listener is attached here and not on the builder.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(buttonListener)
                }

                dialog.show()
            }
        })
        //Hides navigation bar
        var navigationBar = activity!!.findViewById<View>(R.id.toolbar)
        // Each lookup can return null when the activity layout lacks that view, and then that view
        // is skipped.
        if (navigationBar != null)
            navigationBar.visibility = View.GONE
        navigationBar = activity!!.findViewById(R.id.bottom_navigation_divider)
        if (navigationBar != null)
            navigationBar.visibility = View.GONE
        return rootView
    }

    /**
     * Gson stores a null String argument, such as a null name, email or stored Device_Token, as a
     * JSON null rather than omitting the key. Any exception while filling the object is printed,
     * and the object is returned with whatever properties were added before the failure.
     */
    fun getUserJson(email: String?, password: String, socialNetworkType: String, name: String?, picture: String?): JsonObject {
        val userObject = JsonObject()
        try {
            userObject.addProperty("name", name)
            userObject.addProperty("email", email)
            userObject.addProperty("password", password)
            userObject.addProperty("Device_Token", App.instance.preferences.getString("NotificationCode", null))
            userObject.addProperty("picture", picture)
            userObject.addProperty("device_type", "android")
            userObject.addProperty("Employee_ID", 82)
            userObject.addProperty("event_id", 21)
            // This is false only for the custom type, so loginCustom always sends false and any
            // other login type sends true.
            userObject.addProperty("social_network", socialNetworkType != UserRegistry.CUSTOM_LOGIN_TYPE)
            userObject.addProperty("login_type", socialNetworkType)
            // Three parts joined by " | ", taken from UserRegistry's helpers, not from this
            // class's companion. It needs an attached activity for the version code.
            userObject.addProperty("app_version", UserRegistry.getDevice() + " | " + UserRegistry.getAndroidVersion() + " | " + UserRegistry.getVersionCode(activity!!))

            putCoordinatesIfExists(userObject)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return userObject
    }

    private fun loginCustom(email: String, password: String, errorMessage: TextView) {
        enableDisableLoginsButton(false)
        errorMessage.visibility = View.INVISIBLE
        // Custom logins send the literal name "android" and an empty picture string.
        val user = getUserJson(email, password, UserRegistry.CUSTOM_LOGIN_TYPE, "android", "")
        App.instance.backOffice.loginUser(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                // Replies arriving after the fragment is detached are ignored, because getString
                // and activity!! would fail then.
                if (!isAdded) return
                if (loadingBar != null) {
                    if (loadingBar!!.isShowing) {
                        loadingBar!!.dismiss()
                    }
                }
                // A null response is treated as success. The fragment then pops itself with
                // onBackPressed, and the loading dialog stays closed.
                if (response == null)
                {
                    Toast.makeText(activity, getString(R.string.login_efetuado), Toast.LENGTH_SHORT).show()
                    activity!!.onBackPressed()
                } else if (response == "{\"Message\":\"Invalid Password\"}") {
                    errorMessage.text = getString(R.string.invalid_password)
                    errorMessage.visibility = View.VISIBLE
                    enableDisableLoginsButton(true)
                } else if (response == "not found") {
                    errorMessage.text = getString(R.string.dados_invalidos)
                    errorMessage.visibility = View.VISIBLE
                    enableDisableLoginsButton(true)
                } else {
                    errorMessage.text = getString(R.string.error)
                    errorMessage.visibility = View.VISIBLE
                    enableDisableLoginsButton(true)
                }
            }
        }, user)

    }


    /**
     * false shows the blocking loading dialog with the wait layout, and true hides it.
     * setContentView comes after show, so it replaces the default progress content once the window
     * exists.
     */
    fun enableDisableLoginsButton(enabled: Boolean) {
        if (loadingBar != null) {
            if (!enabled) {
                loadingBar!!.show()
                loadingBar!!.setContentView(R.layout.wait)
            } else {
                if (loadingBar!!.isShowing) {
                    loadingBar!!.dismiss()
                }
            }
        }
    }

    /**
     * The permission check only feeds the debug log. The coordinates come from the "Lat" and
     * "Long" argument strings, and a missing key is added as a JSON null.
     */
    private fun putCoordinatesIfExists(user: JsonObject) {
        val permissionCheck = ContextCompat
                .checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION)
        Log.d("UserLogin", "Permissao de localização: ${permissionCheck  == PackageManager.PERMISSION_GRANTED}")
        if (arguments != null) {
            user.addProperty("latitude", arguments!!.getString("Lat"))
            user.addProperty("longitude", arguments!!.getString("Long"))
        }
    }

    companion object {

        /**
         * Returns text such as "Code version 12". If the package cannot be found, it returns the
         * four-character string "null", not a Kotlin null.
         */
        fun getVersionCode(context: Context): String {
            return try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                "Code version " + packageInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                "null"
            }

        }

        /**
         * Space-separated build fields, in the order manufacturer, model, then product.
         */
        val device: String
            get() = "${Build.MANUFACTURER} ${Build.MODEL} ${Build.PRODUCT}"

        /**
         * For example, SDK_INT 28 gives "API 28".
         */
        val androidVersion: String
            get() = "API ${Build.VERSION.SDK_INT}"
    }
}
