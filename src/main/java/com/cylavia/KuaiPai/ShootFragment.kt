/*
 * Streams a live MJPEG preview from the camera at Constraint.cameraHost into the MJpegView, and
 * turns each capture into a thumbnail row with the typed title. The shoot button stops the preview
 * and runs HttpConnector.takePicture on a background thread. The file id it reports is handed
 * through the Handler to imageFileDownloadByUrl, which saves the file under Pictures, shrinks it
 * and passes it to addNewDataNow. The retry dialog uses a second path instead: Fuel posts the
 * camera.takePicture command, waits 4 s, reads /osc/state and downloads _latestFileUrl.
 * MainActivity's photos and photosTitle lists are shared state, kept index-aligned and saved after
 * each photo so onResume can offer to restore them.
 */
package com.cylavia.KuaiPai

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.requests.CancellableRequest
import com.cylavia.KuaiPai.network.HttpConnector
import com.cylavia.KuaiPai.network.HttpEventListener
import com.cylavia.KuaiPai.view.MJpegInputStream
import com.cylavia.KuaiPai.view.MJpegView

import java.io.File
import java.io.IOException
import java.util.Timer
import java.util.TimerTask

import org.json.JSONException

/**
 * Must be attached to a MainActivity, since several methods cast activity to it and read its photo
 * lists, projectionTitle and uploadFragment.
 */
class ShootFragment : Fragment() {
    var shootbtn: Button?=null
    var liveView: MJpegView?=null
    /**
     * Cleared to null each time the preview is torn down, so the next start builds a new task,
     * since an AsyncTask instance can be executed only once.
     */
    var mylivetask: myLiveTask?=null
    var photoTitle: EditText?=null
    var title: TextView?=null
    var postbtn: Button?= null
    /**
     * Holds the most recent retry capture request so it can be cancelled when that request errors
     * or reports a state other than inProgress.
     */
    var TakePicRequest: CancellableRequest? = null
    private lateinit var progressPreview: ProgressBar
    private lateinit var progressText: TextView
    private lateinit var previewState: TextView
    private lateinit var progressDownload:ProgressBar

    /**
     * Backs MyAdapter; its size at call time is the position handed to addData for a new title
     * row.
     */
    lateinit var textList: ArrayList<String>
    private lateinit var recyclerView: RecyclerView
    /**
     * Replaced by the restore dialog, so callers cast it to MyAdapter on each use instead of
     * keeping their own reference.
     */
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager

    var isPreView:Boolean=true
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        var view = inflater.inflate(R.layout.shoot_fragment, container, false)
        return view
    }

      /**
       * Built when the fragment is constructed and used only by doTakePicTask; the preview task
       * opens its own HttpConnector.
       */
      private var connector: HttpConnector = HttpConnector(Constraint.cameraHost)

    /**
     * Created without a Looper argument, so it delivers on the thread that constructed the
     * fragment; the capture listener posts file ids here from its background thread.
     */
    val handle = object: Handler() {
        override fun handleMessage(msg: Message?) {
            println("msg->" + msg?.obj.toString())
            imageFileDownloadByUrl(msg?.obj.toString())
        }
    }


    /**
     * Binds the views, wires both buttons and sets up the list; it runs before onStart and
     * onResume, so the lateinit views are set before startLiveView touches progressPreview.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        shootbtn = view.findViewById<Button>(R.id.shoot_btn)
        liveView = view.findViewById<MJpegView>(R.id.live_view)
        photoTitle = view.findViewById<EditText>(R.id.edit_title)
        this.title = view.findViewById<TextView>(R.id.projection_name)
        postbtn = view.findViewById<Button>(R.id.post_btn)
        progressPreview = view.findViewById<ProgressBar>(R.id.progress_preview)
        progressDownload = view.findViewById<ProgressBar>(R.id.progress_download) // 照片回传的进度条
        previewState = view.findViewById<TextView>(R.id.preview_state)
        previewState.text = "连接预览中...请等待"
        progressText = view.findViewById<TextView>(R.id.progress_text)
        progressText.setVisibility(View.GONE)
        // 获得主活动的对象
        val mainActivity = activity as MainActivity
        // The title must be non-empty because addNewDataNow stores the field's text as this
        // photo's title; the preview is stopped before capturing and restarted by startpreView
        // once the photo is added.
        this.shootbtn?.setOnClickListener { v: View? ->
            // 先检查Edittext里面是否有字
            if (this.photoTitle?.text.toString().length == 0) {
                Toast.makeText(activity, "必须输入图片标题后才能开始拍照", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            stopLive()
            // 启动拍照线程
            println("---> shoot a photo")
            this.progressPreview.setVisibility(View.VISIBLE)
            this.progressDownload.setVisibility(View.VISIBLE)
            this.previewState.text = "预览已经暂停"

            this.doTakePicTask()
        }

        recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        viewManager = LinearLayoutManager(getContext())
        // A new empty list on every view creation, so rows from an earlier view are not carried
        // over.
        textList = ArrayList<String>()
        viewAdapter = MyAdapter(textList)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = viewManager
        recyclerView.adapter = viewAdapter


        // 设置投影完成按钮的点击事件
        postbtn?.setOnClickListener { v ->
            // 检查主活动中是否还有拍摄的数据
            if (!(mainActivity.photos.size > 0 || mainActivity.photosTitle.size > 0)){
                Toast.makeText(activity, " 您还没有拍摄任何全景照片", Toast.LENGTH_SHORT).show()
            }else {
                // Before switching to the upload fragment, the preview is torn down as in
                // stopLive; replace swaps the whole content area and relies on uploadFragment
                // being non-null.
                liveView?.stopPlay()
                liveView?.setSource(null)
                mylivetask?.cancel(true)
                mylivetask = null
                val transition = activity?.supportFragmentManager?.beginTransaction()
                transition?.replace(android.R.id.content, mainActivity.uploadFragment!!)
                transition?.commit()
                Toast.makeText(activity, "拍摄已经完成", Toast.LENGTH_SHORT).show()
                println("::===>拍摄完成")
            }

        }
    }

    /**
     * Posted to the UI thread because it is called from download response callbacks.
     */
    fun hideProgressDownload(){
        activity?.runOnUiThread {
            progressDownload.setVisibility(View.GONE)
        }

    }

    fun getshoot(): Button? {
        return this.shootbtn
    }

    fun getAdapter(): RecyclerView.Adapter<*> {
        return viewAdapter
    }
    fun getDataCount(): Int{
        return textList.size
    }
    /**
     * childCount counts laid-out row views, so nothing scrolls while no row is drawn yet;
     * otherwise, after 400 ms the list scrolls to the last adapter item, e.g. position 2 for three
     * items, giving newly added rows time to be laid out.
     */
    fun scrollToPosition(){
        println("::====>" + "" + recyclerView.childCount)
        if (recyclerView.childCount == 0){
            return
        }else{
            Timer().schedule(object: TimerTask() {
                override fun run() {
                    activity?.runOnUiThread {
                        val adapter = recyclerView.adapter ?: return@runOnUiThread
                        recyclerView.scrollToPosition(adapter.getItemCount() - 1)
                    }
                }
            }, 400)
        }

    }

    /**
     * When photoTitle is null, text.toString() yields the string "null" rather than failing.
     */
    fun getphototitle(): String {
        val title = "" + this.photoTitle?.text.toString()
        println(" photo text ===>" + title)
        return title
    }

    /**
     * Same as startLiveView except it leaves the preview spinner alone; called after each added
     * photo to resume streaming.
     */
    fun startpreView() {
        //  启动预览线程
        println("::==> start preview ")
        this.liveView?.play()
        mylivetask = myLiveTask()
        mylivetask?.execute(Constraint.cameraHost)
        isPreView = false
    }

    /**
     * Refreshes the project heading on every start; a null or empty projectionTitle shows a
     * warning instead.
     */
    override fun onStart() {
        super.onStart()
        /*
        从MainActivity中获得标题tjName
         */
        val activity = (activity as MainActivity)
        val tjName = activity.projectionTitle
        if (tjName != null && tjName.length!=0) {
            this.title?.text = "项目:" + tjName
        } else {
            this.title?.text = "没有项目名，请检查。"
        }
    }

    /**
     * The capture runs on a new thread, so listener callbacks reach the UI only through handle or
     * runOnUiThread.
     */
    fun doTakePicTask() {
        Thread() {
            // call the take picture
            this.connector.takePicture(object : HttpEventListener {
                // latestCapturedFileId 默认没有路径
                private var latestCapturedFileId: String? = null

                // 是否有新的照片已经生成还没有取回来
                private var ImageAdd: Boolean = false

                override fun onCheckStatus(status: Boolean) {
                    if (status) {
                        println("takePicture:FINISHED")
                    } else {
                        println("takePicture:IN PROGRESS")
                    }
                }

                // If this fires more than once, only the last file id is kept and later
                // downloaded.
                override fun onObjectChanged(latestCapturedFileId: String?) {
                    ImageAdd = true
                    this.latestCapturedFileId = latestCapturedFileId
                    println("ImageAdd:FileId ${latestCapturedFileId}")
                }

                // 命令完成事件触发
                override fun onCompleted() {
                    println("CaptureComplete")
                    // A completion with no object change sends nothing, so no download starts.
                    if (this.ImageAdd) {
                        println(this.latestCapturedFileId)
                        val msg = Message.obtain()
                        msg.obj = this.latestCapturedFileId
                        handle.sendMessage(msg)
                    }
                }

                // 命令发生错误事件触发
                override fun onError(error: String?) {
                    println("CaptureError ${error}")
                    // The same retry dialog as the other capture path, so the user is not left
                    // with a stopped preview.
                    activity?.runOnUiThread {
                        showErrorDialog("相机不在工作状态，是否重试")
                    }
                }
            })
        }.start()

    }

    // 启动预览线程
    fun startLiveView() {
        // Shows the spinner until myLiveTask.onPostExecute hides it, whether the connection worked
        // or not.
        this.liveView?.play()
        mylivetask = myLiveTask()
        mylivetask?.execute(Constraint.cameraHost)
        this.progressPreview.setVisibility(View.VISIBLE)
    }

    // activity恢复显示时
    override fun onResume() {
        super.onResume()
        // Lets the root view take focus so the key listener below receives the back key.
        this.view?.setFocusableInTouchMode(true)
        this.view?.requestFocus()
        this.view?.setOnKeyListener { v, keyCode, event ->
            if (event!!.action== KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK){
                val activity = activity as MainActivity
                activity.photos.clear()
                activity.photosTitle.clear()
            }
            // Returning false leaves the back key unconsumed, so normal back handling still runs
            // after photos and their titles are cleared.
            false
        }
        // Preview restarts and the saved-data check runs on every resume, so the restore dialog
        // appears whenever non-empty saved data exists.
        this.startLiveView()
        this.checkTakedPhotoOffline()
    }

    /**
     * Stops play, detaches the stream and cancels the task, so nothing streams while the fragment
     * is hidden; onResume restarts it.
     */
    override fun onPause() {
        super.onPause()
        println("live view fragment enter onPause()")
        this.liveView?.stopPlay()
        this.liveView?.setSource(null)
        this.mylivetask?.cancel(true)
        this.mylivetask = null
        this.progressPreview.setVisibility(View.GONE)
    }

    override fun onDestroy() {
        super.onDestroy()
        this.liveView?.stopPlay()
        this.liveView?.setSource(null)
        this.mylivetask?.cancel(true)
        this.mylivetask = null
    }

    // 关闭预览线程
    fun stopLive() {
        println("call stop Live ==>")
        this.liveView?.stopPlay()
        this.liveView?.setSource(null)
        this.mylivetask?.cancel(true)
        this.mylivetask = null
    }

    /**
     * Must run on the UI thread with a context attached; "重试" calls takePiture (the Fuel path, not
     * doTakePicTask), and "取消" only closes the dialog.
     */
    fun showErrorDialog(msg: String) {
        val dlgAlert = AlertDialog.Builder(context!!)
        dlgAlert.setTitle("警告")
        dlgAlert.setMessage(msg)
        dlgAlert.setPositiveButton("重试") { dialog, which ->
            this.takePiture()
        }
        // set the negative button
        dlgAlert.setNegativeButton("取消") { dialog, which ->
        }
        dlgAlert.show()
    }

    // 重写拍摄函数，可以在camera没有返回结果时重试
    private fun takePiture() {
        val takePicReq = """{ 
    "name": "camera.takePicture"
}"""
        TakePicRequest = Fuel.post("http://${Constraint.cameraHost}/osc/commands/execute")
            .header("Content-Type", "application/json;charset=utf-8")
            .header("Accept", "application/json")
            .body(takePicReq)
            .timeout(6000)
            .responseObject(Shutter.Deserializer()) { request, response, result ->
                val (shutter, error) = result
                // Every request error, not only a timeout, ends in the retry dialog.
                if (error != null) { // 请求时有错误，说明是超时了。
                    TakePicRequest?.cancel()
                    println("shoot picture came a timeout ...")
                    // 弹出对话框
                    this.activity?.runOnUiThread {
                        this.showErrorDialog("拍摄没有得到相机的响应，是否重试？")
                    }
                } else {
                    println(shutter?.name)
                    println(shutter?.state)
                    println(shutter?.id)
                    println(shutter?.progress?.get("completion").toString())
                    // Only "inProgress" continues to the state check; any other state, including a
                    // missing one, shows the retry dialog.
                    if (shutter?.state == "inProgress") {
                        // Waits 4000 ms on a Timer thread before asking the camera whether the
                        // file is saved.
                        Timer().schedule(object : TimerTask() {
                            override fun run() {
                                // 检查文件是否保存完毕，然后再进行接下来的文件下载流程
                                checkForFileSaving()
                            }

                        }, 4000)
                    } else {
                        this.TakePicRequest?.cancel()
                        println("shoot picture came a timeout ...")
                        this.activity?.runOnUiThread {
                            this.showErrorDialog("相机不在工作状态，是否重试")
                        }
                    }

                }
            }


    }



    // 检查文件是否保存完毕，然后再进行接下来的文件下载流程
    fun checkForFileSaving() {
        // Uses a 2.5 s timeout; on success the local name is fingerprint plus ".jpg" (fingerprint
        // "abc" gives "abc.jpg") and the download URL is the state's _latestFileUrl.
        Fuel.post("http://${Constraint.cameraHost}/osc/state")
            .header("Content-Type", "application/json;charset=utf-8")
            .header("Accept", "application/json")
            .timeout(2500)  // 设置比较小的超时时间 2.5秒
            .responseObject(FileSaving.Deserializer()) { request, response, result ->
                val (saving, error) = result
                if (error != null) { // 请求时有错误，说明是超时了。

                    this.activity?.runOnUiThread {
                        this.showErrorDialog("相机没有完成拍摄任务，是否重试？你在重试前需要确认与相机的连接状况。")
                    }
                } else {
                    val filepathUrl = saving?.fingerprint + ".jpg"
                    val pathUrl = saving?.state?.get("_latestFileUrl")?.asString
                    println("start download....")
                    imageFileDownload(pathUrl!!, filepathUrl)
                }
            }

    }

    // 下载文件并且保存
    fun imageFileDownloadByUrl(fileUrl: String) {
        // 使用命令进行下载
        val fileName: String  = "" + fileUrl.split("/").last()
        if (fileName.isEmpty()){
            return
        }
        this.activity?.runOnUiThread {
            progressText.setVisibility(View.GONE)
        }
        println("start download file " + fileName)
        // The same file name is later stored in photos and used by restore to reload the image
        // from this directory.
        var file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fileName)
        this.progressText.setVisibility(View.VISIBLE)
        Fuel.download(fileUrl)
            .fileDestination { response, url ->
                file
            }
            .progress { readBytes, totalBytes ->
                val progress = (readBytes.toFloat() / totalBytes.toFloat() * 100)
                val text = "Bytes downloaded ${(readBytes)} / ${totalBytes} (${progress} %)"
                println(text)
                this.activity?.runOnUiThread {
                    progressText.text = progress.toString() + " %"    // 回传照片进度条
                }
            }.response { request, response, result ->
                // 完成后，进度条归零
                this.activity?.runOnUiThread {
                    progressText.setVisibility(View.GONE)
                }
                val (bytes, error) = result
                if (error != null){
                    this.activity?.runOnUiThread {
                        this.showErrorDialog("照片回传失败，是否重试拍摄？")
                    }
                }else {
                    println(":==>size: ${response.data.size}")
                    // 获得位图对象
                    val bm = response.data
                    // The bytes are decoded again from the response in memory, besides being
                    // written to the file.
                    var bitmap = BitmapFactory.decodeByteArray(bm, 0, bm.size)
                    println("::===>Image :" + bitmap.width.toString() + ":" + bitmap.height.toString())
                    // extractThumbnail scales and centre-crops to 600x300 and recycles the full
                    // bitmap; a 5376x2688 image is 2:1, so it only scales.
                    bitmap = ThumbnailUtils.extractThumbnail(bitmap, 600, 300, ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
                    println("::===>Image :" + bitmap.width.toString() + ":" + bitmap.height.toString())
                    addNewDataNow(bitmap, fileName)
                }
            }
    }

    // 下载文件并且保存
    fun imageFileDownload(fileUrl: String, fileName: String) {
        // 使用命令进行下载
        println("start download file " + fileName)
        var file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fileName)
        Fuel.download(fileUrl)
            .fileDestination { response, url ->
                file
            }
            .progress { readBytes, totalBytes ->

                val progress = (readBytes.toFloat() / totalBytes.toFloat() * 100)
                val text = "Bytes downloaded ${(readBytes)} / ${totalBytes} (${progress} %)"
                println(text)
            }.response { request, response, result ->
                val (bytes, error) = result
                if (error != null){
                    this.activity?.runOnUiThread {
                        this.showErrorDialog("照片回传失败，是否重试拍摄？")
                    }
                }else {
                println(":==>size: ${response.data.size}")
                // 获得位图对象
                val bm = response.data
                var bitmap = BitmapFactory.decodeByteArray(bm, 0, bm.size)
                println("::===>Image :" + bitmap.width.toString() + ":" + bitmap.height.toString())
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, 600, 300, ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
                println("::===>Image :" + bitmap.width.toString() + ":" + bitmap.height.toString())
                addNewDataNow(bitmap, fileName)
                    }

            }
    }

    // 添加新数据
    fun addNewDataNow(image: Bitmap, fileName: String) {
        val activity = (activity as MainActivity)
        activity.photos.add(fileName)
        // add Image to the RecyclerView
        (viewAdapter as MyAdapter).addImage(image)
        val text2 = "" + getphototitle()
        activity.photosTitle.add(text2)

        (viewAdapter as MyAdapter).addData(getDataCount(), text2)

        scrollToPosition()
        hideProgressDownload()
        startpreView()
        // 下载完毕就保存数据
        saveTakedPhotoOffline()
    }

// 持久化存储拍摄的照片及标题
    //ArrayList<String> 转成 String数组，转成string
    val PREFS_NAME = "MyPrefsFile"
    // 本地保存相关方法
    fun readStrs(key: String): String? {
        // A missing key returns null.
        val settings = activity!!.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return settings.getString(key, null)
    }


    // 保存 拍摄照片的数据
    fun saveTakedPhotoOffline(){
        // 照片的文件名的保存
        val activity = (activity as MainActivity)
        var photostring: String= ""
        for (i in 0 until activity.photos.size) {
            if (i == 0){
                photostring += activity.photos[i]
            }else {
                photostring += "||" + activity.photos[i]
            }
        }
        // 照片标题的保存
        var titlestring: String= ""
        for (i in 0 until activity.photosTitle.size) {
            if (i == 0){
                titlestring += activity.photosTitle[i]
            }else {
                titlestring += "||" + activity.photosTitle[i]
            }
        }
        save("TakedPhotoOffline", photostring)
        save("TakedPhotoTitleOffline", titlestring)
    }
    // 读取本地是否有拍摄的照片
    fun checkTakedPhotoOffline(){
        // The dialog appears only when both saved strings are non-empty; splitting a non-empty
        // string yields at least one entry.
        val photosstring = this.readStrs("TakedPhotoOffline")
        if (photosstring != null && photosstring != ""){ // 如果不为空，读入
            val photos = photosstring.split("||")
            val photostring = readStrs("TakedPhotoTitleOffline")
            if (photostring != null && photostring != "") {
                val titles = photostring.split("||")
                if (photos.size > 0) {
                    println("there are existed photos-->")
                    println(photos)
                    this.showExistedPhotosDialog(photos, titles)
                }
            }
        }
    }
    /**
     * commit writes synchronously before returning; its boolean result is not checked.
     */
    fun save(key: String, strs: String) {
        val settings = activity!!.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putString(key, strs)
        editor.commit()
    }


    /**
     * The message lists the saved titles one per line under the question.
     */
    fun showExistedPhotosDialog(photos: List<String>, titles: List<String>) {
        val activity = activity as MainActivity
        // add Text msg strings
        var messageText: String = ""
        for (i in 0 .. titles.size-1){
            if (i==0){
                messageText += titles[i]
            }else{
                messageText += "\n"+ titles[i]
            }
        }

        val dlgAlert = AlertDialog.Builder(context!!)
        dlgAlert.setTitle("您之前的项目有没有处理的照片！")
        dlgAlert.setMessage("是否将这些照片恢复到当前项目？\n"+ messageText)

        // the negative button
        dlgAlert.setNegativeButton("放弃") { dialog, which ->
            // 清楚本地数据: only what this session holds stays saved, so its own photos are kept.
            saveTakedPhotoOffline()
        }
        // set the postive button
        dlgAlert.setPositiveButton("恢复") { dialog, which ->
            // Restoring replaces what this session holds (photos, titles and rows) rather than
            // duplicating entries.
            activity.photos.clear()
            activity.photosTitle.clear()
            textList.clear()
            viewAdapter = MyAdapter(textList)
            recyclerView.adapter = viewAdapter
            // add Bitmap and title
            activity.photos.addAll(photos)
            activity.photosTitle.addAll(titles)
            println(" a--> " + activity.photos + " ")
            addExistedPhotosToCollectionView(photos, titles)
            Toast.makeText(activity, "已经恢复数据", Toast.LENGTH_LONG).show()
        }

        // Posted to the UI thread so the dialog can be shown from any caller.
        activity.runOnUiThread {
            dlgAlert.show()
        }
    }

    /**
     * Pairs photos[i] with titles[i] by index and decodes each file on the calling thread before
     * adding its thumbnail and title.
     */
    fun addExistedPhotosToCollectionView(photos: List<String>, titles: List<String>) {
        for (i in 0 .. photos.size - 1 ){
            val filename = photos[i]
            val title = titles[i]
            val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), filename)

            println("---->"+Environment.DIRECTORY_PICTURES + "/" + filename)
            // A file gone from storage gets a blank image, so its row still shows with its title.
            val bitmap: Bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);

            val thumbnail = ThumbnailUtils.extractThumbnail(bitmap, 600, 300, ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
            (viewAdapter as MyAdapter).addImage(thumbnail)
            (viewAdapter as MyAdapter).addData(getDataCount(), title)
        }
        // Called once after all rows are added, so the list ends at the last restored photo.
        scrollToPosition()
    }


    // To create an AsyncTask, you must subclass it and implement the doInBackground() callback method to perform work in a background thread
    inner class myLiveTask : AsyncTask<String, String, MJpegInputStream>() {
        override fun doInBackground(vararg arg0: String): MJpegInputStream? {
            var res: MJpegInputStream? = null
            try {
                this.publishProgress("start Live view")
                // Opens a fresh connection for the stream instead of reusing the fragment's
                // connector.
                val httpcon = HttpConnector(arg0[0])
                res = MJpegInputStream(httpcon.livePreview)
            } catch (e: IOException) {
                // After an IOException or JSONException it sleeps 500 ms and returns null, leaving
                // onPostExecute to report the failure.
                try {
                    Thread.sleep(500)
                } catch (e1: InterruptedException) {
                    e1.printStackTrace()
                }
            } catch (e: JSONException) {
                try {
                    Thread.sleep(500)
                } catch (e1: InterruptedException) {
                    e1.printStackTrace()
                }

            }
            // 连接失败时返回null，由onPostExecute处理
            return res
        }

        // 可以在执行doInBackground()方法过程中更新UI。
        override fun onProgressUpdate(vararg values: String) {
            for (value in values) {
                println(value)
            }
        }

        /**
         * Runs on the UI thread. A null stream stops the preview spinner and says so.
         */
        override fun onPostExecute(result: MJpegInputStream?) {
            // A non-null stream is attached to the view and the spinner is replaced by the started
            // status.
            if (result != null) {
                this@ShootFragment.liveView?.setSource(result)
                activity?.runOnUiThread {
                    progressPreview.setVisibility(View.GONE)
                    previewState.text = "已开始预览"
                }
            } else {
                println("failed to start live view")
                progressPreview.setVisibility(View.GONE)
                previewState.text = "预览连接失败"
            }
        }
    }

}
