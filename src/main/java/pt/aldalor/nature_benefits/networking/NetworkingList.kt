/*
 * The view is returned at once with an empty list. The back-office call fills the adapter later,
 * from its listener, so the names appear only when the answer arrives.
 */
package pt.aldalor.nature_benefits.networking

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast

import pt.aldalor.backend.services.Listener
import pt.aldalor.nature_benefits.App
import pt.aldalor.nature_benefits.R

/**
 * The network: the names of the users of the event, as the back office lists them.
 */
class NetworkingList : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.listview, container, false)
        val list = view.findViewById<ListView>(android.R.id.list)
        App.instance.backOffice.getAllUsers(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                // The answer may arrive after the fragment is detached, when activity would be
                // null; it is dropped then.
                if (!isAdded) return
                // The users come as JSON objects, each with its "Name".
                if (response is List<*>) {
                    // A user without "Name" becomes an empty row, so the rows stay aligned with
                    // the response.
                    val names = response.map { (it as Map<*, *>)["Name"]?.toString() ?: "" }
                    list.adapter = ArrayAdapter(activity!!, android.R.layout.simple_list_item_1, names)
                } else {
                    // Any answer that is not a list, a failure included, shows the generic error
                    // toast and leaves the list empty.
                    Toast.makeText(activity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                }
            }
        })
        return view
    }
}
