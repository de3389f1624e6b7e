/*
 * Shows the current user's captures from the local database and lets the user send several of them
 * or delete them through a selection mode. RecyclerViewAdapter draws the rows and keeps each
 * Capture's isSelected flag in step with the fragment's selectedCaptures list. Sending loads each
 * selected image as bytes with Glide and encodes it as Base64. SendCaptureAsync then fetches a
 * token and posts the capture. Every response, success or failure, increments receivedResponses,
 * and when it reaches numberOfCapturesToSend the wait dialog closes and selection mode ends.
 * Deleting removes the rows from the database and reloads the list through refresh.
 */
package pt.aldalor.nature_benefits.captures

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.microsoft.appcenter.utils.HandlerUtils
import pt.aldalor.backend.database.tables.Capture
import pt.aldalor.backend.services.Listener
import pt.aldalor.nature_benefits.App
import pt.aldalor.nature_benefits.DO_NOTHING
import pt.aldalor.nature_benefits.MAX_IMAGE_SIZE
import pt.aldalor.nature_benefits.MainActivity
import pt.aldalor.nature_benefits.R
import pt.aldalor.nature_benefits.Utils
import pt.aldalor.nature_benefits._libraries.RecyclerViewEmptySupport
import java.util.concurrent.atomic.AtomicInteger

/**
 * A fragment representing a list of Items.
 */
class CapturesList : Fragment() {

    /**
     * Created on the first showDialog call and reused after that, so a batch of sends shares one
     * wait dialog.
     */
    private var progressBar: ProgressDialog? = null
    /**
     * Readable from outside the fragment, but only the fragment assigns it.
     */
    lateinit var list: RecyclerViewEmptySupport
        private set

    private lateinit var approvalMessage: TextView

    private lateinit var selectBt: Button
    private lateinit var deleteBt: Button
    private lateinit var addCapture: TextView
    /**
     * Row binding reads this to show or hide the radio buttons. The click handlers read it to
     * choose between toggling a row and opening its detail screen.
     */
    var inSelectionMode = false
    /**
     * Holds the same Capture objects as the adapter's items, so a capture is selected when it is
     * in this list and its isSelected flag is true. enterSelectionMode, exitSelectionMode and
     * deselectAll empty it.
     */
    private var selectedCaptures = ArrayList<Capture>()
    /**
     * Size of the current send batch. The callbacks compare it against receivedResponses. The
     * starting value of -1 is never matched, because incrementAndGet returns 1 or more.
     */
    var numberOfCapturesToSend = -1
    /**
     * An atomic counter, because Glide and backend callbacks increment it. It goes back to 0
     * whenever selection mode is entered or left.
     */
    val receivedResponses = AtomicInteger(0)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView =  inflater.inflate(R.layout.activity_captures_list, container, false)
        selectBt = rootView.findViewById(R.id.select)
        deleteBt = rootView.findViewById(R.id.delete)
        addCapture  = rootView.findViewById(R.id.new_capture)
        list = rootView.findViewById(android.R.id.list)
        approvalMessage = rootView.findViewById(R.id.pending_approval)

        // -1 is used when no UserId is stored.
        val all = App.instance.database.getCaptures(App.instance.preferences.getInt("UserId", -1))

        // With no captures there is nothing to select, so the select button and the approval
        // notice are hidden.
        if (all.isEmpty()) {
            selectBt.visibility = View.GONE
            approvalMessage.visibility = View.GONE
        } else {
            selectBt.visibility = View.VISIBLE
            approvalMessage.visibility = View.VISIBLE
        }

        val recyclerViewAdapter = RecyclerViewAdapter(all)
        val layoutManager = LinearLayoutManager(activity!!)
        list.setHasFixedSize(true)
        list.layoutManager = layoutManager
        list.setEmptyView(rootView.findViewById(R.id.empty))
        list.adapter = recyclerViewAdapter
        // The same button has two jobs: in selection mode it sends the selected captures, and
        // otherwise it starts a new capture after the permission check.
        addCapture.setOnClickListener {
            if(inSelectionMode){
                val selectedCount = selectedCaptures.size
                if(selectedCount > 0){
                    // An empty or missing Username counts as not logged in.
                    if (App.instance.preferences.getString("Username", "")  != "" ) {
                        if(Utils.isOnline(activity!!)) {
                            // The dialog is shown and the batch size is set before any send
                            // starts, so an early callback compares against the right count. For
                            // example, with 3 selected, the dialog closes when the third response
                            // arrives.
                            showDialog()
                            numberOfCapturesToSend = selectedCount
                            // Each sendCapture call returns at once, and the results come back
                            // later through callbacks.
                            for(capture in selectedCaptures)
                                sendCapture (capture)
                        }
                        else{
                            Utils.showDialog(activity!!, getString(R.string.need_internet_2), DO_NOTHING)
                        }
                    }else{
                        Utils.showLoginDialog(activity!!)
                    }
                }
                else{
                    Toast.makeText(activity!!, getString(R.string.select_photos), Toast.LENGTH_SHORT).show()
                }
            }
            else{
                if ((App.instance.preferences.getString("Username", ""))  != "" )
                    (activity as MainActivity).checkCameraAndLocationPermissions()
                else
                    Toast.makeText(activity!!, getString(R.string.login_needed), Toast.LENGTH_SHORT).show()
            }
        }

        deleteBt.setOnClickListener {
            val capturesSize = selectedCaptures.size
            if(capturesSize > 0) {
                // The positive button is given a null listener here and its real handler is
                // attached once the dialog is shown.
                val alert = AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.confirm_delete_capture))
                        .setTitle(getString(R.string.warning))
                        .setPositiveButton(getString(R.string.delete), null)
                        .setNegativeButton(getString(R.string.cancelar), null)
                        .setCancelable(false)
                        .create()

                // getButton returns the button only after the dialog has been shown, which is why
                // the handler is set in the show listener.
                alert.setOnShowListener {
                    val button = alert.getButton(AlertDialog.BUTTON_POSITIVE)
                    button.setOnClickListener {
                        numberOfCapturesToSend = capturesSize
                        // Iterate over a copy: deleting the last capture refreshes and clears the selection
                        for(capture in selectedCaptures.toList()){
                            alert.dismiss()
                            // Each deleteCapture also runs refresh, so the list reloads from the
                            // database after every deletion.
                            deleteCapture(capture)
                        }
                        deleteBt.visibility = View.GONE
                        (list.adapter as RecyclerViewAdapter).exitSelectionMode()
                    }
                }
                alert.show()
            }
            else{
                Toast.makeText(activity!!, getString(R.string.select_photos), Toast.LENGTH_SHORT).show()
            }
        }

        // With selection mode off, this button enters it. With it on, a "select all" label selects
        // every row and changes to "clear", and any other label deselects everything and leaves
        // selection mode.
        selectBt.setOnClickListener{
            // enterSelectionMode in the last branch hides the delete button again.
            deleteBt.visibility = View.VISIBLE
            if(inSelectionMode) {
                if (selectBt.text == getString(R.string.select_all)) {
                    (list.adapter as RecyclerViewAdapter).selectAll()
                    selectBt.text = getString(R.string.clear)
                    deleteBt.visibility = View.VISIBLE

                } else {
                    (list.adapter as RecyclerViewAdapter).deselectAll()
                    selectBt.text = getString(R.string.select_all)
                    deleteBt.visibility = View.GONE
                    inSelectionMode = false
                    (list.adapter as RecyclerViewAdapter).exitSelectionMode()
                }
            }
            else{
                (list.adapter as RecyclerViewAdapter).enterSelectionMode()
            }
        }

        return rootView
    }

    /**
     * Reloads the user's captures from the database. It reuses the existing adapter through
     * setData rather than creating a new one.
     */
    fun refresh(){
        val all = App.instance.database.getCaptures(App.instance.preferences.getInt("UserId", -1))

        if (all.isEmpty()) {
            selectBt.visibility = View.GONE
            approvalMessage.visibility = View.GONE
            // An empty list also ends any selection that is in progress.
            deleteBt.visibility = View.GONE
            (list.adapter as RecyclerViewAdapter).exitSelectionMode()

        } else {
            selectBt.visibility = View.VISIBLE
            approvalMessage.visibility = View.VISIBLE

        }

        if(list.adapter != null)
            (list.adapter as RecyclerViewAdapter).setData(all)
        else
            list.adapter = RecyclerViewAdapter(all)
    }

    /**
     * An inner class, so it reads and changes the fragment's selection state, counter and buttons
     * directly. items is replaced in place by setData and shrunk by removeItem.
     */
    inner class RecyclerViewAdapter(private val items: MutableList<Capture>) : RecyclerView.Adapter<ViewHolder>() {

        /**
         * Resets the selection flag, the selection list, the response counter and the button
         * labels. It clears isSelected on every item and then rebinds all rows so the radio
         * buttons are hidden.
         */
        fun exitSelectionMode(){
            inSelectionMode = false
            selectedCaptures.clear()
            receivedResponses.set(0)
            selectBt.text = getString(R.string.select)
            addCapture.text = getString(R.string.capture)
            for(capture in items)
                capture.isSelected = false
            notifyDataSetChanged()
        }

        /**
         * Switches the send button's label to send and starts with an empty selection and a zero
         * counter. It rebinds all rows so the radio buttons appear.
         */
        fun enterSelectionMode(){
            selectBt.visibility = View.VISIBLE
            approvalMessage.visibility = View.VISIBLE
            selectBt.text = getString(R.string.select_all)
            deleteBt.visibility = View.GONE
            addCapture.text = getString(R.string.send)
            inSelectionMode = true
            selectedCaptures.clear()
            receivedResponses.set(0)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_list_content, parent, false)
            return ViewHolder(view)
        }

        /**
         * The radio state comes from item.isSelected rather than from the view, so a recycled
         * holder shows the right state for its new row.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]


            if(inSelectionMode){
                holder.radioButton.visibility = View.VISIBLE
            }
            else{
                holder.radioButton.visibility= View.GONE
            }

            holder.radioButton.isChecked = item.isSelected

            // Only the value "en" shows the English species name, and any other language shows the
            // Portuguese name.
            val userLang = App.instance.preferences.getString("Language", "en")
            holder.mTitle.text = if(userLang == "en") item.specieEN else item.speciePT
            holder.mSub.text = ""
            holder.mDate.text = item.dateFormatted

            // The load is tied to the fragment's lifecycle, and the placeholder shows until the
            // image is ready or when it cannot be loaded.
            Glide.with(this@CapturesList)
                    .load(item.path)
                    .apply(RequestOptions()
                            .priority(Priority.HIGH)
                            .placeholder(R.drawable.image_not_found)
                            .centerInside()
                    )
                    .into(holder.mImageView)



            // A long press enters selection mode and then performs a click on the row, so the
            // pressed row becomes the first selected capture.
            holder.mView.setOnLongClickListener {

                if(!inSelectionMode){
                    enterSelectionMode()
                    deleteBt.visibility = View.VISIBLE

                    holder.mView.performClick()
                }
                true
            }


            holder.radioButton.setOnClickListener {

                // This flip is overwritten just below by item.isSelected in selection mode, so the
                // checked state ends up matching the item.
                holder.radioButton.isChecked = !holder.radioButton.isChecked

                if(inSelectionMode) {
                    item.isSelected = !item.isSelected
                    holder.radioButton.isChecked = item.isSelected
                    if (item.isSelected)
                        selectedCaptures.add(item)
                    else
                        selectedCaptures.remove(item)

                    if (selectedCaptures.size > 0)
                        deleteBt.visibility = View.VISIBLE
                    else
                        deleteBt.visibility = View.GONE

                    // After any toggle the select button reads "clear", so its next press
                    // deselects everything and exits selection mode.
                    selectBt.text = getString(R.string.clear)
                }
            }

            // In selection mode a tap toggles the row, as the radio button does. Otherwise it
            // opens the capture's detail screen.
            holder.mView.setOnClickListener {

                if(inSelectionMode) {

                    item.isSelected = !item.isSelected
                    holder.radioButton.isChecked = item.isSelected
                    if (item.isSelected)
                        selectedCaptures.add(item)
                    else
                        selectedCaptures.remove(item)

                    if (selectedCaptures.size > 0)
                        deleteBt.visibility = View.VISIBLE
                    else
                        deleteBt.visibility = View.GONE

                    selectBt.text = getString(R.string.clear)
                }
                else{
                    openDetail(item)
                }
            }
        }

        override fun getItemCount(): Int = items.size

        /**
         * Finds the row whose idToString equals capID by scanning the whole list, and the last
         * match wins. If no row matches, nothing changes.
         */
        fun removeItem(capID: String){
            var positionToRemove = -1

            for(i in 0 until items.size) {
                if (items[i].idToString == capID)
                    positionToRemove = i
            }

            if(positionToRemove != -1) {
                items.removeAt(positionToRemove)
                // Removing the last row triggers a full rebind and hides the controls that need at
                // least one capture. Otherwise only the removed row is animated out.
                if (items.isEmpty()) {
                    notifyDataSetChanged()
                    selectBt.visibility = View.GONE
                    approvalMessage.visibility = View.GONE
                }
                else
                    notifyItemRemoved(positionToRemove)
            }
        }

        /**
         * Marks every item and adds all of them to the selection list in one call.
         */
        fun selectAll() {
            for(capture in items)
                capture.isSelected = true
            selectedCaptures.addAll(items)
            notifyDataSetChanged()
        }

        fun deselectAll(){
            for(capture in items)
                capture.isSelected = false
            selectedCaptures.clear()
            notifyDataSetChanged()
        }

        /**
         * Replaces the contents of the existing list rather than the list object, because the
         * adapter keeps its reference in items.
         */
        fun setData(captures: List<Capture>) {
            items.clear()
            items.addAll(captures)
            notifyDataSetChanged()
        }

    }

    /**
     * Looks up each row's child views once, so binding does not search the layout again.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val listBackground: View = mView.findViewById(R.id.list_background)
        val mTitle: TextView = mView.findViewById(R.id.title)
        val mDate: TextView = mView.findViewById(R.id.date)
        val mImageView: ImageView = mView.findViewById(R.id.image)
        val mSub: TextView = mView.findViewById(R.id.sub)
        val radioButton: RadioButton = mView.findViewById(R.id.radio_bt)

        /**
         * Appends the row's date text to the default description.
         */
        override fun toString(): String {
            return super.toString() + " '" + mDate.text + "'"
        }
    }

    /**
     * Loads the capture's image as raw bytes, scaled to fit MAX_IMAGE_SIZE in each direction. Both
     * caches are skipped, so the file is read fresh every time. The bytes are then handed to
     * SendCaptureAsync together with the capture id.
     */
    private fun sendCapture(currentItem: Capture) {
        Glide.with(this)
                .`as`(ByteArray::class.java)
                .load(currentItem.path)
                .apply(RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true))
                .into(object : SimpleTarget<ByteArray>(MAX_IMAGE_SIZE, MAX_IMAGE_SIZE) {
                    override fun onResourceReady(resource: ByteArray, transition: Transition<in ByteArray>?) {
                        // Base64.DEFAULT inserts line breaks into the encoded text.
                        val imageBase64 = Base64.encodeToString(resource, Base64.DEFAULT)
                        SendCaptureAsync().execute(currentItem.idToString, imageBase64)
                    }

                    // A capture that fails to load still advances the batch counter, so the dialog
                    // can close after the other captures finish.
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        super.onLoadFailed(errorDrawable)
                        Toast.makeText(activity!!, getString(R.string.error), Toast.LENGTH_SHORT).show()
                        // A capture that cannot be sent still counts as answered in its batch.
                        if (receivedResponses.incrementAndGet() == numberOfCapturesToSend) {
                            dismissDialog()
                            (list.adapter as RecyclerViewAdapter).exitSelectionMode()
                        }
                    }
                })
    }
    /**
     * Deletes the Capture selected
     */
    internal fun deleteCapture(currentItem: Capture) {
        // A failure to delete is only printed, and the list is refreshed either way.
        try {
            //Delete the capture in the database
            App.instance.database.captureDao.delete(currentItem)
        } catch (e: Exception) {
            println("" + e)
        }
        refresh()
    }

    /**
     * Creates the dialog only once. If it is already showing, the call does nothing, so repeated
     * calls during a batch are harmless.
     */
    fun showDialog() {
        if (progressBar == null) {
            progressBar = ProgressDialog(activity!!)
            progressBar!!.isIndeterminate = true
            progressBar!!.setCancelable(false)
        }
        if (!progressBar!!.isShowing) {
            progressBar!!.show()
            // The custom layout is set after show, so it replaces the content the dialog builds
            // when it is first shown.
            progressBar!!.setContentView(R.layout.wait)
        }
    }

    /**
     * Does nothing if the dialog was never created or is already hidden.
     */
    fun dismissDialog() {
        if (progressBar != null) {
            if (progressBar!!.isShowing) {
                progressBar!!.dismiss()
            }
        }
    }

    /**
     * Passes the capture and its image path to the SendCapture screen as intent extras.
     */
    fun openDetail(capture: Capture){
        val intent = Intent(context, SendCapture::class.java)
        intent.putExtra("Capture", capture)
        intent.putExtra("PicturePath", capture.path)
        startActivity(intent)
    }




    /**
     * AsyncTask to request Send the Capture
     */
    private inner class SendCaptureAsync : AsyncTask<String, Void, Void>() {

        /**
         * Runs on the UI thread before the background work starts. It reaches the same dialog as
         * the click handler, which does nothing if the dialog is already up.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            showDialog()

        }

        /**
         * params holds the capture id first and the Base64 image second. The work continues in the
         * token and post callbacks after this method returns.
         */
        override fun doInBackground(vararg params: String?) : Void?{

            //Get the capture selected
            val capId = params[0]!!
            val imageBase64 = params[1]!!

            // The capture is read again from the database by id, so its idToString must parse as a
            // Long.
            val currentItem = App.instance.database.captureDao.queryForId(capId.toLong()) as Capture

            App.instance.backOffice.getToken(object : Listener<Any> {
                override fun onResponse(data: Any?) {

                    // The token counts as valid when it is a String with no "error" in it, or
                    // the update priority Int answered after a new token was fetched. Any other
                    // result still counts as a response.
                    if (data is Int || data is String && !data.contains("error")) {
                        App.instance.backOffice.postCapture(imageBase64, currentItem.speciePT, currentItem.specieEN,
                                currentItem.serverDate, currentItem.latitude, currentItem.longitude, currentItem.specieId,
                                currentItem.categoryImage, object : Listener<Any> {
                            override fun onResponse(data: Any?) {
                                Log.e("Click", "resposta postcapture")
                                // Once the fragment is detached, the callback skips all UI work,
                                // including the counter update.
                                if (isAdded) {
                                    // The counter is incremented and checked on the UI thread, so
                                    // exitSelectionMode and dismissDialog touch views from that
                                    // thread.
                                    HandlerUtils.runOnUiThread {
                                        val actual = receivedResponses.incrementAndGet()
                                        if(actual == numberOfCapturesToSend) {
                                            dismissDialog()
                                            (list.adapter as RecyclerViewAdapter).exitSelectionMode()
                                        }
                                    }
                                    // A null response counts as success. The capture is then
                                    // removed from the database and from the list.
                                    if (data == null) {
                                        App.instance.database.captureDao.delete(currentItem)
                                        (list.adapter as RecyclerViewAdapter).removeItem(capId)
                                        deleteBt.visibility = View.GONE
                                        Toast.makeText(activity!!, getString(R.string.capture_sent), Toast.LENGTH_SHORT).show()
                                    }
                                    else {
                                        // A non-null response is treated as an error string. A
                                        // "Timeout" substring picks the timeout message, and any
                                        // other text picks the generic error message.
                                        if ((data as String).contains("Timeout"))
                                            Utils.showDialog(activity!!, getString(R.string.timeout_message), DO_NOTHING)
                                        else
                                            Utils.showDialog(activity!!, getString(R.string.error_message), DO_NOTHING)
                                    }
                                }
                            }
                        })
                    } else {
                        // When the token fails, the capture still counts as answered, so the batch
                        // can finish.
                        if (isAdded) {
                            HandlerUtils.runOnUiThread {
                                val actual = receivedResponses.incrementAndGet()
                                if(actual == numberOfCapturesToSend) {
                                    dismissDialog()
                                    (list.adapter as RecyclerViewAdapter).exitSelectionMode()
                                }
                            }
                            Utils.showDialog(activity!!, getString(R.string.error_message), DO_NOTHING)
                        }
                    }
                }
            })
            // The result is always null, and completion is tracked only through receivedResponses
            // in the callbacks.
            return null
        }
    }

}
