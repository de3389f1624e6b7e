/*
 * Lets the user pick or correct the species for an existing interest point's photo, stores that
 * choice as a local Capture row and sends it to the back office as an update. onCreate reads the
 * image link and interest point id from the intent, preselects the point's category and species,
 * and loads the photo with Glide. The send button stays off until the image is ready. The category
 * buttons call updatespinner and updateIconColor, which rebuild the spinner, itemsInfos and
 * infoByTitle together and highlight one category icon. Confirming runs saveData, then
 * AsyncTaskRunner, which gets a token and calls updateCapture with the stored row; on success it
 * deletes the row, broadcasts "nature" and finishes, while error paths go through updateButtons to
 * unlock the screen.
 */
package pt.aldalor.nature_benefits.captures

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.location.Location
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import java.text.Collator
import java.util.Collections
import java.util.Date
import java.util.Locale

import pt.aldalor.backend.database.tables.Capture
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.backend.services.Listener
import pt.aldalor.nature_benefits.App
import pt.aldalor.nature_benefits.DO_NOTHING
import pt.aldalor.nature_benefits.FullScreenImage
import pt.aldalor.nature_benefits.R
import pt.aldalor.nature_benefits.Utils
import pt.aldalor.nature_benefits._libraries.ContextWrapper

class UpdateCapture : AppCompatActivity() {

    /**
     * Shared database handle, used by saveData for writing the Capture row and by AsyncTaskRunner
     * for reading it back and deleting it.
     */
    val db = App.instance.database
    /**
     * Assigned in onCreate only when the database holds a point for poiID; saveData and the upload
     * both read it, so confirming depends on that lookup having succeeded.
     */
    lateinit var interestPoint: InterestPoint
    private lateinit var imagelink: String
    var dateInMillis : Long = 0
    var BO: BackOffice? = null
    private var photoView: ImageView? = null
    private var itemsInfos: List<InfoItem>? = null
    /**
     * True whenever the intent carried any extras; saveData uses it to choose between coordinates
     * from location and coordinates parsed from interestPoint.
     */
    private var update =false
    /**
     * Stays 0 when no "InterestPointId" extra is given, and the point lookup in onCreate then runs
     * with id 0.
     */
    private var poiID = 0
    /**
     * Gates onBackPressed and mirrors the confirm button's enabled state; it is false from the
     * moment an upload starts until updateButtons runs.
     */
    private var canGoBack = false
    /**
     * Starts at -1 so the first updatespinner call always rebuilds the list, whatever subcategory
     * id it receives.
     */
    private var currentSubCatID: Int = -1
    /**
     * Maps each title shown in the spinner (English or Portuguese, depending on the language
     * preference) to its InfoItem; with duplicate titles, the later item overwrites the earlier
     * one.
     */
    private var infoByTitle: MutableMap<String, InfoItem> = mutableMapOf()
    private var preferences: SharedPreferences? = null
    private var valorcoordenadas: String? = null
    private var location: Location? = null

    /**
     * Wraps the base context in the locale stored under "Language" (default "en") before the
     * activity attaches, so every later getString call resolves in that language.
     */
    override fun attachBaseContext(newBase: Context) {
        val lang = App.instance.preferences.getString("Language", "en")
        val localeToSwitchTo = Locale(lang)
        val localeUpdatedContext: ContextWrapper =
            ContextWrapper.wrap(newBase, localeToSwitchTo)
        super.attachBaseContext(localeUpdatedContext)

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_send_capture)

        BO = App.instance.backOffice
        photoView = findViewById(R.id.pictureimage)
        val progressbar = findViewById<ProgressBar>(R.id.progressBar)
        preferences = App.instance.preferences
        canGoBack = true
        // Creation time in milliseconds, used as the Capture row id: saveData writes under it,
        // AsyncTaskRunner reads it back with queryForId, and onBackPressed deletes by it.
        dateInMillis = Date().time
        val spin: Spinner = findViewById(R.id.spinner)
        // The spinner stays disabled unless an interest point is found below or a category button
        // later fills it.
        spin.isEnabled = false

        //verifica se foi atualizar ou criar um registo
        val intentExtras =intent.extras

        // Any extras at all mark this as an update; "ImageLink" must then be present, because the
        // !! throws on a missing value.
        if(intentExtras != null) {
             update = true
             imagelink=getIntent().getStringExtra("ImageLink")!!
             poiID=getIntent().getIntExtra("InterestPointId",0)
        }



        //busca os dados ao interrest point
        if(App.instance.database.interestPointsDao.queryForId(poiID) != null){
            interestPoint = App.instance.database.interestPointsDao.queryForId(poiID)

            //preenche o tipo de especie e a categoria
            val spinner = findViewById<Spinner>(R.id.spinner)
            spinner.isEnabled=true
            val infoId=interestPoint.option2
            // Takes the first InfoItem returned when filtering on "id" with the point's option2
            // value; indexing [0] needs the query to return at least one row.
            val info: InfoItem =
            App.instance.database.getInfoItemsFiltered("id",infoId,1L,"id",true)[0]
              val subcategoria = info.subCategoryItem

              val subcategoryTitle = subcategoria.title

              // The subcategory's stored title is uppercase (for example "AVES"), so it matches
              // the literal branches of updateIconColor, not the localized ones.
              updateIconColor(subcategoryTitle)

              // Has to run before setSelection, because it loads itemsInfos and the spinner
              // adapter that the index refers to.
              updatespinner(subcategoria.id)
              // indexOfFirst gives -1 when the point's species is missing from the loaded list,
              // and coerceAtLeast(0) turns that into the first entry; for example, an absent id
              // selects position 0.
              spinner.setSelection(itemsInfos!!.indexOfFirst { it.id == info.id }.coerceAtLeast(0))



            //valores das coordenadas do interesse point
            valorcoordenadas = "${interestPoint.latitude} , ${interestPoint.longitude}"

        }

        //desabilita o botão
        val bt: Button = findViewById(R.id.send_bt)
        // Sending stays off until Glide reports the image ready. A failed load keeps it off.
        bt.isEnabled = false
        bt.isClickable = false

        //Glide load image
        try {
            // The progress bar stays visible until one of the two Glide callbacks hides it.
            progressbar.visibility = View.VISIBLE
             Glide.with(this)
                .load(imagelink)
                 .listener(object : RequestListener<Drawable> {
                     override fun onLoadFailed(
                         e: GlideException?,
                         model: Any?,
                         target: Target<Drawable>?,
                         isFirstResource: Boolean
                     ): Boolean {

                         Toast.makeText(this@UpdateCapture,getString(R.string.error), Toast.LENGTH_SHORT).show()
                         progressbar.setVisibility(View.GONE)
                         val bt: Button = findViewById(R.id.send_bt)
                         bt.isEnabled = false
                         bt.isClickable = false
                         // Returning false lets Glide go on with its normal failure handling for
                         // the target.
                         return false
                     }

                     override fun onResourceReady(
                         resource: Drawable?,
                         model: Any?,
                         target: Target<Drawable>?,
                         dataSource: DataSource?,
                         isFirstResource: Boolean
                     ): Boolean {

                         progressbar.visibility = View.GONE
                         val bt: Button = findViewById(R.id.send_bt)
                         bt.isEnabled = true
                         bt.isClickable = true
                         // Returning false lets Glide still place the drawable into photoView;
                         // this listener only adds the UI changes.
                         return false
                     }


                 })
                .into(photoView!!)
            // Tapping the photo opens FullScreenImage with the same link under the "ImagePath"
            // extra.
            photoView!!.setOnClickListener {
                val fullScreenIntent = Intent(applicationContext, FullScreenImage::class.java)
                fullScreenIntent.putExtra("ImagePath", imagelink)
                startActivity(fullScreenIntent)
            }
        } catch (e: Exception) {
            // An exception while starting the load or setting the click handler is printed, and
            // the rest of onCreate continues.
            e.printStackTrace()
        }
        //mostra detalhes da especiw
        val vinfo =findViewById<ImageView>(R.id.info)
        // Looks up the selected spinner text in infoByTitle and shows the popup with the species'
        // first image source link, or "" when that image has no link. Nothing is shown when the
        // species has no image, and a toast appears when the text has no entry in the map.
        vinfo.setOnClickListener(){
            val spinner = findViewById<Spinner>(R.id.spinner)
            val selectedSpecies = spinner.selectedItem
            if(selectedSpecies != null) {
                val info = infoByTitle[spinner.selectedItem.toString()]
                if (info != null) {
                    val image = App.instance.database.lookupFirstImageFor(info)
                    if (image != null) {
                        if (image.sourceLink != null) {
                            Utils.showCapturePopup(this, image.sourceLink!!, info, true)
                        } else {
                            Utils.showCapturePopup(this, "", info, true)
                        }
                    }
                } else {
                    Toast.makeText(this,getString(R.string.error), Toast.LENGTH_SHORT).show()

                }
            }
        }
        //seleciona o tipo de especie - anfibios
        val anfibios = findViewById<LinearLayout>(R.id.anfibiossbt)
        // Each category button fetches its subcategory by uppercase title within CATEGORIES_THEME.
        // A null result leaves the spinner and icons unchanged, and the localized string passed on
        // matches the getString branches of updateIconColor.
        anfibios.setOnClickListener(){
            val subCatInfo = App.instance.database.getSubcategoryDaoThemeFilteredTitle(CATEGORIES_THEME,"ANFIBIOS")
            if (subCatInfo != null) {
                updatespinner(subCatInfo.id)
                updateIconColor(getString(R.string.anfibios))
            }
        }
        //seleciona o tipo de especie- Aves
        val aves = findViewById<LinearLayout>(R.id.avesbt)
        aves.setOnClickListener(){
            val subCatInfo = App.instance.database.getSubcategoryDaoThemeFilteredTitle(CATEGORIES_THEME,"AVES")
            if (subCatInfo != null) {
                updatespinner(subCatInfo.id)
                updateIconColor(getString(R.string.aves))
            }
        }
        //seleciona o tipo de especie- Mamiferos
        val mamiferos = findViewById<LinearLayout>(R.id.mamiferosbt)
        mamiferos.setOnClickListener(){
            val subCatInfo = App.instance.database.getSubcategoryDaoThemeFilteredTitle(CATEGORIES_THEME,"MAMIFEROS")
            if (subCatInfo != null) {
                updatespinner(subCatInfo.id)
                updateIconColor(getString(R.string.mamiferos))
            }
        }
        //seleciona o tipo de especie- Repteis
        val repteis = findViewById<LinearLayout>(R.id.repteisbt)
        repteis.setOnClickListener(){
            val subCatInfo = App.instance.database.getSubcategoryDaoThemeFilteredTitle(CATEGORIES_THEME,"REPTEIS")
            if (subCatInfo != null) {
                updatespinner(subCatInfo.id)
                updateIconColor(getString(R.string.repteis))
            }
        }
        //seleciona o tipo de especie- Plantas
        val plantas = findViewById<LinearLayout>(R.id.plantassbt)
        plantas.setOnClickListener(){

            val subCatInfo = App.instance.database.getSubcategoryDaoThemeFilteredTitle(CATEGORIES_THEME,"PLANTAS")
            if (subCatInfo != null) {
                // Unlike the other buttons, this one colours the icons before rebuilding the
                // spinner. So when the plant list is empty, updatespinner's disabled background on
                // the planta icon wins over the highlight.
                updateIconColor(getString(R.string.plantas))
                updatespinner(subCatInfo.id)
            }
        }

        //esconde barra progresso
        val barra= findViewById<View>(R.id.barra_capture)
        barra.visibility = View.INVISIBLE
        //esconde temp botao
        val guardarbt = findViewById<Button>(R.id.guardarbt)
        guardarbt.visibility = View.INVISIBLE
        //confirma
        val cvconfirmar = findViewById<Button>(R.id.cvconfirmar)
        cvconfirmar.setOnClickListener() {
            //se nao preencher species nao deixa confirmar
            val spinner = findViewById<Spinner>(R.id.spinner)
            // The list is empty when the current subcategory has no species; the spinner then
            // holds only a blank entry, so selectedItem is not null and this check is what blocks
            // confirming.
            if (spinner.selectedItem == null || itemsInfos!!.isEmpty()) {
                val dialogBuilder = AlertDialog.Builder(this@UpdateCapture)
                dialogBuilder.setMessage(getString(R.string.select_specie))
                    .setCancelable(false)
                    .setNeutralButton(R.string.ok, null)
                    .show()
            } else {
                // The row is written before the login check, so it exists even when the login
                // dialog is shown; leaving through onBackPressed deletes it.
                saveData(interestPoint)
                //verifica utilizador lgoado
                if (preferences!!.getString("Username","") != "") {
                    //esconde imagem caso a internet esteja lenta
                    photoView!!.visibility = View.GONE
                    //esconde botao
                    canGoBack = false
                    cvconfirmar.isEnabled = canGoBack
                    cvconfirmar.isClickable = canGoBack

                    // Blocks every touch on the window while the request runs; only updateButtons
                    // clears the flag, and a successful send calls it before finishing.
                    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    if (Utils.isOnline(this)) {
                        // Offline, the screen is unlocked without an error dialog and only the
                        // internet dialog is shown.
                        AsyncTaskRunner().execute()

                    } else {
                        //UI botõesahow
                        updateButtons(progressbar, cvconfirmar, false,false)
                        showInternetDialog()
                    }
                } else {
                    Utils.showLoginDialog(this)
                }
            }
        }
    }

    //botoes para backan
    fun updateButtons(progressBar: ProgressBar?, cvconfirmar: Button, hasError: Boolean, isTimeout: Boolean) {
        progressBar!!.visibility = View.GONE
        photoView!!.visibility = View.VISIBLE
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        canGoBack = true
        cvconfirmar.isEnabled = canGoBack
        cvconfirmar.isClickable = canGoBack

        if (hasError) {
            if (isTimeout) {
                val errorMsg = getString(R.string.timeout_message)
                Utils.showDialog(this, errorMsg, DO_NOTHING)
            } else {
                val errorMsg = getString(R.string.error_message)
                Utils.showDialog(this, errorMsg, DO_NOTHING)
            }
        }
    }

    //AsyncTask
    inner class AsyncTaskRunner :
        AsyncTask<String, Void?, Void?>() {
        internal val cvconfirmar = findViewById<Button>(R.id.cvconfirmar)
        internal val spinnerRound : ProgressBar = findViewById(R.id.progressBar)

        /**
         * Only starts getToken and returns null straight away; the capture update is driven from
         * the token listener's response.
         */
        override fun doInBackground(vararg params: String): Void? {
            BO!!.getToken(object : Listener<Any> {
                override fun onResponse(tokenResponse: Any?) {
                    // The stored token (a String without "error") or, after a new token was
                    // fetched, the update priority (an Int) goes on. Anything else, or a String
                    // containing "error", ends the attempt with the generic error dialog.
                    if (tokenResponse is String || tokenResponse is Int) {
                        if (tokenResponse is String && tokenResponse.contains("error")) {
                            if (!isFinishing) {
                                updateButtons(spinnerRound,cvconfirmar, true,false)
                            }
                        } else {
                            //aqui efectuo as chamada de serviço para o send capture
                            val currentItem = db.getCaptureDao().queryForId(dateInMillis)
                            if (currentItem != null) {
                                // Sends the point id, an empty string, and the species names,
                                // server date, coordinates, species id and pin image taken from
                                // the stored row.
                                BO!!.updateCapture(
                                    interestPoint.id,
                                    "",
                                    currentItem.speciePT,
                                    currentItem.specieEN,
                                    currentItem.serverDate,
                                    currentItem.latitude,
                                    currentItem.longitude,
                                    currentItem.specieId,
                                    currentItem.categoryImage,
                                    object : Listener<Any> {
                                        override fun onResponse(response: Any?) {
                                            if (!isFinishing) {
                                                // A null response means the update succeeded; any
                                                // other response is cast to String, and a "Timeout"
                                                // substring picks the timeout dialog.
                                                if (response == null) {
                                                    //SEND PROPERLY
                                                    updateButtons(spinnerRound,cvconfirmar, false,false)
                                                    // After success, the local row is removed and a
                                                    // local broadcast with action "nature" goes to
                                                    // receivers registered through LocalBroadcastManager
                                                    // before the screen closes.
                                                    db.getCaptureDao().delete(currentItem)
                                                    val broadcastIntent = Intent()
                                                    broadcastIntent.action = "nature"
                                                    broadcastIntent.flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES
                                                    LocalBroadcastManager.getInstance( applicationContext )
                                                        .sendBroadcast( broadcastIntent )
                                                    Toast.makeText(this@UpdateCapture,getString(R.string.update_sent), Toast.LENGTH_SHORT).show()
                                                    finish()
                                                } else {
                                                    //ERRO
                                                    updateButtons(spinnerRound, cvconfirmar,true, (response as String).contains(
                                                            "Timeout"))
                                                }
                                            }
                                        }
                                    })
                            }
                        }
                    } else {
                        // A token response that is neither a String nor an Int is treated as a
                        // generic error.
                        if (!isFinishing) {
                            updateButtons(spinnerRound, cvconfirmar,true,false)
                        }
                    }
                }
            })
            return null

        }

        override fun onPreExecute() {
            spinnerRound.visibility = View.VISIBLE

        }


    }

    /**
     * Takes the InfoItem at the spinner's selected position; this works because updatespinner adds
     * spinner entries in the same order as itemsInfos. It then builds both species names and a pin
     * image name from the subcategory title.
     */
    private fun saveData(interestPoint: InterestPoint) {
        val info= itemsInfos!![findViewById<Spinner>(R.id.spinner).selectedItemPosition]
        var speciePt: String? = info.title
        // The pin base comes from the "pins.url" system property, with a built-in default; for
        // example, "AVES" gives the base plus "16_mapPinLightBlue.png", and an unknown title gives
        // "".
        val pins = System.getProperty("pins.url", "https://storagempnwit.blob.core.windows.net/azapp-q/")
        var speciePin = when (info.subCategoryItem.title) {
            "ANFIBIOS" -> "${pins}16_mapPinLightOrange.png"
            "AVES" -> "${pins}16_mapPinLightBlue.png"
            "MAMIFEROS" -> "${pins}16_mapPinLighRed.png"
            "PLANTAS" -> "${pins}16_mapPinLightGreen.png"
            "REPTEIS" -> "${pins}16_mapPinLighYello.png"
            else -> ""
        }

        // The English name falls back to the Portuguese title when the "Title_EN" option is
        // missing or empty.
        var specieEN = Utils.getValueFrom(info.optionsStored,"Title_EN");
        if(specieEN == null || specieEN.isEmpty()){
            specieEN=speciePt;
        }else{
            specieEN=Utils.getValueFrom(info.optionsStored,"Title_EN")
        }
        try {
            // A new capture takes its coordinates from location, while an update parses the
            // interest point's latitude and longitude as Double.
            if(!update){
                // "UserId" defaults to -2 when it was never stored.
                db.captureDao.createOrUpdate( Capture(preferences!!.getInt("UserId", -2), dateInMillis , imagelink,info.subCategoryItem.title,location!!.latitude,location!!.longitude,info.id,speciePin,speciePt,specieEN!! ) )
            }else{
                val latitude = interestPoint.latitude.toDouble()
                val longitude = interestPoint.longitude.toDouble()
                db.captureDao.createOrUpdate( Capture(preferences!!.getInt("UserId", -2), dateInMillis , imagelink,info.subCategoryItem.title,latitude,longitude,info.id,speciePin,speciePt,specieEN!! ) )

            }
        } catch (e: Exception) {
            // Any failure here, such as a non-numeric coordinate, is only logged; no row is
            // written, and the upload then finds nothing under dateInMillis.
            Log.d ( "ERRO" , "" + e)
        }
    }


    /**
     * The toolbar Up action goes through onBackPressed, so it gets the same confirmation and row
     * deletion.
     */
    override  fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Returns the last position whose item equals myString, or 0 when none does; for example,
     * ["A","B"] with "B" gives 1, and a null string gives 0.
     */
    private fun getIndex(spinner: Spinner, myString: String?): Int {
        var index = 0
        for (i in 0 until spinner.count) {
            if (spinner.getItemAtPosition(i) == myString) {
                index = i
            }
        }
        return index
    }

    /**
     * Ignored entirely while canGoBack is false during an upload. Confirming "yes" deletes the
     * local row under dateInMillis before the activity is left.
     */
    override fun onBackPressed() {
        if (canGoBack == true) {
            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.setMessage(R.string.are_u_sure_back)
                .setCancelable(false)
                .setPositiveButton(R.string.yes) { dialogInterface, i ->
                    App.instance.database.captureDao.deleteById(dateInMillis)
                     super.onBackPressed()
                }
                .setNegativeButton(R.string.no, null)
                .show()
        }
    }

    private fun showInternetDialog() {
        val errorMsg = getString(R.string.need_internet_2)
        Utils.showDialog(this, errorMsg, DO_NOTHING)
    }

    /**
     * Rebuilds only when the subcategory id changes. The English list comes straight from
     * getInfoSubEN, while the Portuguese list is sorted by title with a Portuguese collator so
     * accented names sort correctly.
     */
    private fun updatespinner(subcategoryId: Int) {
      if(currentSubCatID!=subcategoryId){
          currentSubCatID = subcategoryId;
        val spinnerArray: MutableList<String> = ArrayList()
          if ( preferences!!.getString("Language", "en") == "en") {
              itemsInfos = db.getInfoSubEN(CATEGORIES_THEME, subcategoryId)
          } else {
              itemsInfos = db.getInfoSub(CATEGORIES_THEME, subcategoryId)
              Collections.sort(itemsInfos!!)
              { item1: InfoItem, item2: InfoItem ->
                  val ptCollator = Collator.getInstance(Locale.forLanguageTag("pt"))
                  ptCollator.compare(item1.title, item2.title)
              }
          }
          infoByTitle.clear();
          itemsInfos!!.forEach { item ->
              if ( preferences!!.getString("Language", "en") == "en") {
                    // Shows the "Title_EN" option when it is present and non-empty, otherwise the
                    // stored title, and uses that same text as the infoByTitle key.
                    val titleEN = Utils.getValueFrom(item.optionsStored, "Title_EN").takeUnless { it.isNullOrEmpty() } ?: item.title
                  spinnerArray.add(titleEN)
                  infoByTitle.put(titleEN, item)
              } else {
                  val titlePT = item.title
                  spinnerArray.add(titlePT)
                  infoByTitle.put(titlePT, item)
              }
          }
          // With no species, the label is greyed, the spinner disabled, the info icon hidden and a
          // blank entry added, so the spinner still shows one empty row.
          if (spinnerArray.isEmpty()) {
              Toast.makeText(this,getString(R.string.comming_soon), Toast.LENGTH_SHORT).show()
              findViewById<TextView>(R.id.specie_txt).setTextColor(this.resources.getColor(R.color.gray))
              findViewById<Spinner>(R.id.spinner).isEnabled = false
              findViewById<ImageView>(R.id.info).visibility=View.GONE
              findViewById<ImageView>(R.id.planta).setBackgroundResource(R.drawable.xml_disabled)
              spinnerArray.add("")
          } else {
              findViewById<TextView>(R.id.specie_txt).setTextColor(Color.BLACK)
              findViewById<Spinner>(R.id.spinner).isEnabled = true
          }

          // Renders both the closed spinner and its dropdown rows with centred text at 14 (sp, the
          // TextView default unit).
          val adapter: ArrayAdapter<String> = object : ArrayAdapter<String>(
              this,
              android.R.layout.simple_spinner_item,
              spinnerArray
          ) {
              override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                  return setCentered(super.getView(position, convertView, parent))
              }

              override fun getDropDownView(
                  position: Int,
                  convertView: View?,
                  parent: ViewGroup
              ): View {
                  return setCentered(super.getDropDownView(position, convertView, parent))
              }

              private fun setCentered(view: View): View {
                  val txt = view.findViewById<TextView>(android.R.id.text1)
                  txt.textSize = 14f
                  txt.gravity = Gravity.CENTER
                  return view
              }
          }
          adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
          findViewById<Spinner>(R.id.spinner).adapter = adapter
          // Preselects the entry matching the stored "categoria" preference, or position 0 when
          // none matches; in onCreate, the setSelection after updatespinner then overrides this.
          findViewById<Spinner>(R.id.spinner).setSelection(
              getIndex(findViewById(R.id.spinner), preferences!!.getString("categoria","") )
          )
          findViewById<Spinner>(R.id.spinner).onItemSelectedListener = object :
              AdapterView.OnItemSelectedListener {

              override fun onItemSelected(
                  adapterView: AdapterView<*>,
                  view: View?,
                  position: Int,
                  id: Long
              ) {
                  // Hides the info icon for an item tagged "NOT_DEFINED"; otherwise shows it for
                  // any non-blank entry, so the blank placeholder leaves the icon as it was.
                  val selectedItem = infoByTitle[adapterView.getItemAtPosition(position)]
                 if(selectedItem?.tag=="NOT_DEFINED"){
                     // Condição para o item (Não definido)
                     //item.tag é igual NOT_DEFINED
                     findViewById<ImageView>(R.id.info).visibility=View.GONE
                 }else{
                     if(adapterView.getItemAtPosition(position)!="") {
                         findViewById<ImageView>(R.id.info).visibility = View.VISIBLE
                     }
                 }
              }

              // Shows the select-species dialog when the spinner loses its selection.
              override fun onNothingSelected(adapterView: AdapterView<*>) {
                    AlertDialog.Builder(applicationContext)
                        .setMessage(getString(R.string.select_specie))
                        .setCancelable(false)
                        .setNeutralButton(R.string.ok, null)
                        .show()

              }
          }

      }


    }
    /**
     * Accepts either the localized category string or the uppercase database title, highlights
     * that category's icon and sets the other four to xml_disabled. For example, "AVES" and the
     * aves string both give ave xml_aves; any other value leaves all icons unchanged.
     */
    @SuppressLint("Deprecated")
    fun updateIconColor(tipo: String) {
        if (tipo == getString(R.string.anfibios)){
            findViewById<ImageView>(R.id.anfibio).setBackgroundResource(R.drawable.xml_anfibios)
            findViewById<ImageView>(R.id.ave).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.mamifero).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.reptil).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.planta).setBackgroundResource(R.drawable.xml_disabled)
        }else if (tipo == "ANFIBIOS"){
            findViewById<ImageView>(R.id.anfibio).setBackgroundResource(R.drawable.xml_anfibios)
            findViewById<ImageView>(R.id.ave).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.mamifero).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.reptil).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.planta).setBackgroundResource(R.drawable.xml_disabled)
           }else if (tipo == getString(R.string.aves) ){
            findViewById<ImageView>(R.id.anfibio).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.ave).setBackgroundResource(R.drawable.xml_aves)
            findViewById<ImageView>(R.id.mamifero).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.reptil).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.planta).setBackgroundResource(R.drawable.xml_disabled)
        }else if (tipo == "AVES"){
            findViewById<ImageView>(R.id.anfibio).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.ave).setBackgroundResource(R.drawable.xml_aves)
            findViewById<ImageView>(R.id.mamifero).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.reptil).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.planta).setBackgroundResource(R.drawable.xml_disabled)
         }else if (tipo == getString(R.string.mamiferos)){
            findViewById<ImageView>(R.id.anfibio).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.ave).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.mamifero).setBackgroundResource(R.drawable.xml_mamiferos)
            findViewById<ImageView>(R.id.reptil).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.planta).setBackgroundResource(R.drawable.xml_disabled)
        }else if (tipo== "MAMIFEROS"){
            findViewById<ImageView>(R.id.anfibio).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.ave).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.mamifero).setBackgroundResource(R.drawable.xml_mamiferos)
            findViewById<ImageView>(R.id.reptil).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.planta).setBackgroundResource(R.drawable.xml_disabled)
        }else if (tipo== getString(R.string.repteis)){
            findViewById<ImageView>(R.id.anfibio).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.ave).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.mamifero).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.reptil).setBackgroundResource(R.drawable.xml_repteis)
            findViewById<ImageView>(R.id.planta).setBackgroundResource(R.drawable.xml_disabled)
        }else if (tipo == "REPTEIS"){
            findViewById<ImageView>(R.id.anfibio).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.ave).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.mamifero).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.reptil).setBackgroundResource(R.drawable.xml_repteis)
            findViewById<ImageView>(R.id.planta).setBackgroundResource(R.drawable.xml_disabled)
        }else if (tipo== getString(R.string.plantas)){
            findViewById<ImageView>(R.id.anfibio).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.ave).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.mamifero).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.reptil).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.planta).setBackgroundResource(R.drawable.xml_plantas)
        }else if ( tipo=="PLANTAS" ){
            findViewById<ImageView>(R.id.anfibio).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.ave).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.mamifero).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.reptil).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.planta).setBackgroundResource(R.drawable.xml_plantas)
        }
    }
    /**
     * Lists InfoItem titles in a spinner row layout. getItem returns null and getItemId returns 0,
     * so callers can only work by position through getCount and getView.
     */
    class CustomDropDownAdapter(val context: Context, var listItemsTxt : Array<InfoItem>) : BaseAdapter() {

        val mInflater: LayoutInflater = LayoutInflater.from(context)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view: View
            val vh: ItemRowHolder
            // A new row is inflated once and its holder is stored in the view tag; recycled rows
            // take the holder back from the tag instead of looking up the TextView again.
            if (convertView == null) {
                view = mInflater.inflate(android.R.layout.simple_spinner_item, parent, false)
                vh = ItemRowHolder(view)
                view?.tag = vh
            } else {
                view = convertView
                vh = view.tag as ItemRowHolder
            }
            vh.label.text = listItemsTxt[position].title

            return view
        }

        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getCount(): Int {
            return listItemsTxt.size
        }

        private class ItemRowHolder(row: View?) {
            /**
             * Caches the row's text1 TextView; the cast fails if the row lacks that view.
             */
            val label: TextView = row?.findViewById(android.R.id.text1) as TextView
        }
    }




}
