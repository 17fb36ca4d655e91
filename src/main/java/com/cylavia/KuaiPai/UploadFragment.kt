/*
 * Uploads the photos listed by MainActivity one at a time to the server's image endpoint, then
 * either publishes them as a new project or adds them to an existing one. A click on the upload
 * button calls startUploadPhoto, which loads the photo list, title list and token and resets the
 * index and error count. uploadPhotoOneByOne then sends the photo at currentUploadIndex, and its
 * response callback calls it again for the next index or for a retry. Once the index reaches the
 * list size, uploadType selects batchUploadAll (0) or bathAddPhotoToProjectExisted (1), and each
 * builds a JSON array from uploadeds. The shared flags isuploadenble and isDialogShowEnable block
 * a second round and a second dialog until a dialog or onResume resets them.
 */
package com.cylavia.KuaiPai

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.requests.CancellableRequest
import com.github.kittinunf.fuel.coroutines.awaitString
import com.google.gson.Gson

import java.io.File

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.json.JSONObject

/**
 * 上传照片并发布项目,或把照片追加到已经存在的项目
 */
class UploadFragment : Fragment(){
    private lateinit var progressBarUpload: ProgressBar
    private lateinit var uploadStateText: TextView
    var projectname: TextView? =null
    var uploadnow: Button? =null
    var cameraState:TextView? = null
    var netState:TextView? = null
    var needUpload:TextView? = null
    var count = 0
    /**
     * False from the click that starts a round until onResume or a dialog sets it back; while
     * false, clicks are ignored and the back key opens the fail dialog.
     */
    var isuploadenble =true
    /**
     * Index into needUploadPhotos of the photo being sent; it advances only after a success, so a
     * retry sends the same photo again.
     */
    var currentUploadIndex = 0
    /**
     * Copied from MainActivity in onStart; only 0 and 1 lead to a follow-up step once every photo
     * is uploaded.
     */
    var uploadType = 1 // 上传的类型,0 上传新项目,1上传老项目的
    /**
     * Copied from MainActivity in onStart; bathAddPhotoToProjectExisted does nothing while it is
     * null or 0.
     */
    var fkpanID:Int? = null
    /**
     * Filled in the same order as uploadeds, so entry i of both lists belongs to the same photo.
     */
    var needUploadPhotoTitle = arrayListOf<String>()
    /**
     * One server result per successful upload, emptied at the start of each round.
     */
    var uploadeds = arrayListOf<uploadData>()
    /**
     * Counts failed attempts in the current round; startUploadPhoto resets it.
     */
    var uploadErrorCount = 0 //上传发生错误的次数
    /**
     * Set from MainActivity.photos in startUploadPhoto; each entry is a file name resolved under
     * the public Pictures directory.
     */
    var needUploadPhotos: ArrayList<String> = arrayListOf()
    var uploadphotosTitle = arrayListOf<String>()
    /**
     * Set in startUploadPhoto and sent as a query parameter with every image upload.
     */
    var token:String = ""


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.upload_fragment, container, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        projectname = view.findViewById(R.id.projeection_title)
        uploadnow = view.findViewById(R.id.upload_now)
        cameraState = view.findViewById(R.id.camera_state)
        netState = view.findViewById(R.id.net_state)
        needUpload = view.findViewById(R.id.need_upload)
        progressBarUpload = view.findViewById(R.id.progressBar_upload)
        uploadStateText = view.findViewById(R.id.upload_file_text)

        // The cast throws ClassCastException if the host activity is not a MainActivity.
        val activity = activity as MainActivity

        if (activity .photosTitle.isNotEmpty() ){
            projectname?.text = "项目:"+activity.projectionTitle
        }

        uploadeds.clear() //保险
        uploadnow?.isEnabled = false

        //上传操作
         uploadnow?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {

                //检测是否有照片以及照片标题
                if (activity.photos.isEmpty() || activity.photosTitle.isEmpty()){
                    Toast.makeText(this@UploadFragment.activity,"没有照片或者照片没有标题",Toast.LENGTH_SHORT).show()
                    return
                }
                // Ignores clicks while a round is running.
                if (!isuploadenble){
                    return
                }

                //deal with upload button click in ui state
                needUploadPhotoTitle.clear()
                uploadeds.clear()
                // The button stays disabled during the round. In this file it is re-enabled by the
                // fail dialog's confirm button.
                uploadnow?.isEnabled = false
                progressBarUpload.visibility = View.VISIBLE
                uploadStateText.visibility = View.VISIBLE

                println("开始上传")
                startUploadPhoto()

                // Set after startUploadPhoto returns, so it is false even when that call returned
                // early on an empty list.
                isuploadenble = false
            }

        })

    }

    /** 开始上传图片 */
    suspend fun uploadImageWithBlocking(index: Int, fileName: String, title: String): Job =  runBlocking{
        // Sends one file like uploadPhotoOneByOne but with Fuel's blocking responseString inside
        // runBlocking, so the caller's thread waits until the launched job ends. The index
        // argument is not read. The returned Job is the one from launch, and it has already
        // completed by the time it is returned.
        launch {
            var f = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fileName)
            var (request, response, result) = Fuel.upload(Constraint.serverUrl+"api/common/file/user/image/upload?token=$token" )
                    .add(InlineDataPart("image.user.pano", "action"))
                    .add { FileDataPart(f) }
                    .responseString()

            when(response.statusCode){
                200 -> {
                    Log.i("http", "request success  and response :"+result.get())
                    //upload success statistics the upload  photo
                    var upload = Gson().fromJson(result.get(),Upload::class.java)
                    uploadeds.add(upload.data[0])
                    //add　title to needuploadTitile
                    needUploadPhotoTitle.add(title)
                    //statistics upload photo number
                    println("$title 已经上传\n已经上传 ${uploadeds.size} 张照片")
                    updateUPloadState("$title 已经上传\n已经上传 ${uploadeds.size} 张照片")
                    //start next upload
                    currentUploadIndex+=1
                    if (currentUploadIndex < needUploadPhotos.size ){
                        println("开始上传下一次")
                        uploadPhotoOneByOne()
                    }
                    //当前序号等于需要上传的所有图片序号,说明上传结束,开始批量上传到服务器
                    else if(currentUploadIndex == needUploadPhotos.size){
                        when(uploadType){
                            0 -> {
                                println("\"正在发布项目...\"")
                                updateUPloadState("正在发布项目...")
                                batchUploadAll()
                            }
                            1 -> {
                                println("开始追加照片...")
                                updateUPloadState("开始追加照片...")
                                bathAddPhotoToProjectExisted()
                            }
                        }
                    }
                }

                else -> {
                    //failure code
                    Log.i("http", "request failure and response code:"+response.statusCode)
                    println("一张照片上传失败，正在重新尝试上传。")
                    updateUPloadState("一张照片上传失败，正在重新尝试上传。")
                    uploadErrorCount+=1
                    // Hands the retry to uploadPhotoOneByOne, which sends the photo at
                    // currentUploadIndex again.
                    uploadPhotoOneByOne()
                    return@launch
                }

            }
        }

    }

    /** 批量上传图片文件 */
    fun batchUploadAll() {
        println("-->start batch upload all")

        // Returns without feedback when no token is stored, and the progress views stay visible.
        val ac = activity as MainActivity
        //读取　token
        val token = ac.readStr("token") ?: return

        if (uploadeds.isEmpty()){
            // The toast is posted with runOnUiThread because this method can be reached from a
            // network response callback.
            ac.runOnUiThread(object: Runnable{
                override fun run() {
                    Toast.makeText(activity,"没有照片可以上传",Toast.LENGTH_LONG).show()
                }

            })
            println("-->no photo need to upload ")
            return
        }

        //process camera data for upload
        var datas = "[\n"
        // Builds the JSON array by hand. The urls go between literal quotes as they are, and each
        // title goes through JSONObject.quote, which adds the quotes and escapes the text. With
        // two photos the result is "[\n", then the first object and "\n", then ",", then the
        // second object and "\n", then "]\n", so the comma appears only between objects.
        for ((index,data) in uploadeds.withIndex()){
            // The title is taken from needUploadPhotoTitle at the same index, which the success
            // branch filled in step with uploadeds.
            val title = needUploadPhotoTitle[index]
            println(data.url)
            println(data.thumburl)
            datas += "  {\n    \"thumb_image_url\": \"${data.thumburl}\",    \"pic_url\": \"${data.url}\",    \"title\": ${JSONObject.quote(title)}  }\n"
            if (index != uploadeds.size - 1){
                datas+=","
            }
        }
        datas += "]\n"

        println(datas)

        // runBlocking holds the calling thread until the photos are registered; the project is then
        // published through release.
        runBlocking {
            batchUploadAll(token, datas, ac)
        }
    }

    //动态添加照片到已经存在的项目
    fun bathAddPhotoToProjectExisted() {
        println("-> start 将图片添加到已经存在的项目 ")
        val a = activity as MainActivity
        //读取　token
        val token = a.readStr("token") ?: return

        // Requires a non-zero project id; otherwise it returns without a message or dialog.
        if (fkpanID == 0 || fkpanID == null){
            return
        }

        //no data need uploaded to server
        if (uploadeds.isEmpty()){
            return
        }

        //process camera data for upload
        var datas = "[\n"
        // Each entry carries the title as scene_name, the uploaded url, and fixed values iscreated
        // 0 and fk_mat_id 0; no thumbnail url is sent in this mode.
        for ((index,data) in uploadeds.withIndex()){
            // The title is read by position from MainActivity.photosTitle; because uploads go in
            // index order without skipping, position i matches uploadeds[i].
            val title = a.photosTitle[index]
            datas += "  {\n    \"scene_name\": ${JSONObject.quote(title)},    \"pic_url\": \"${data.url}\",    \"iscreated\": 0,    \"fk_mat_id\": 0  }\n"
            if (index != uploadeds.size - 1){
                datas+=","
            }
        }
        datas += "]\n"

        println(datas)

        System.out.println("use pannoid" + fkpanID + "upload")

        // Blocks the calling thread until the overload that takes the token, datas and the
        // activity finishes.
        runBlocking {
            bathAddPhotoToProjectExisted(token, datas, a)
        }

    }


    fun startUploadPhoto(){
        // Starts a round: it loads the lists and token from the activity and resets both counters
        // before the first request.
        val ac = activity as MainActivity
        needUploadPhotos = ac.photos
        uploadphotosTitle = ac.photosTitle
        // The !! throws NullPointerException when no token is stored, before any request is made.
        token = ac.readStr("token")!!
        currentUploadIndex = 0
        uploadErrorCount = 0
        if (needUploadPhotos.isEmpty()){
            println("没有照片可供上传")
            return

        }
        uploadPhotoOneByOne()
    }


    fun uploadPhotoOneByOne(){
        // Only one request is in flight at a time, because the next call comes from this request's
        // response callback.
        println("开始上传一次")
        // Callers keep currentUploadIndex below the list size: the empty check happens in
        // startUploadPhoto, and the success branch checks the bound before calling again.
        val fileName = needUploadPhotos[currentUploadIndex]
        // Requires uploadphotosTitle to have at least as many entries as needUploadPhotos.
        val photoTitle = uploadphotosTitle[currentUploadIndex]
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fileName)
        Fuel.upload(Constraint.serverUrl+"api/common/file/user/image/upload?token="+token)
                .add(InlineDataPart("image.user.pano", "action"))
                .add { FileDataPart(file) }
                .responseString { result ->
                    val (data, error) = result
                    // Success needs no error and a non-empty body. On failure the same index is
                    // uploaded again, so the photo list, the title list and the uploaded results
                    // stay in step. After three retries the round ends with the fail dialog.
                    if (error == null && data != null && data.isNotEmpty()){
                        //upload success statistics the upload photo
                        val upload = Gson().fromJson(data, Upload::class.java)
                        uploadeds.add(upload.data.first())
                        needUploadPhotoTitle.add(photoTitle)
                        println("$photoTitle 已经上传\n已经上传 ${uploadeds.size} 张照片")
                        updateUPloadState("$photoTitle 已经上传\n已经上传 ${uploadeds.size} 张照片")
                        //start next upload
                        currentUploadIndex+=1
                        if (currentUploadIndex < needUploadPhotos.size ){
                            println("开始上传下一次")
                            uploadPhotoOneByOne()
                        }
                        //当前序号等于需要上传的所有图片序号,说明上传结束,开始批量上传到服务器
                        else if(currentUploadIndex == needUploadPhotos.size){
                            when(uploadType){
                                0 -> {
                                    println("\"正在发布项目...\"")
                                    updateUPloadState("正在发布项目...")
                                    batchUploadAll()
                                }
                                1 -> {
                                    println("开始追加照片...")
                                    updateUPloadState("开始追加照片...")
                                    bathAddPhotoToProjectExisted()
                                }
                            }
                        }
                        return@responseString
                    }
                    //上传失败,重新上传当前照片
                    println("一张照片上传失败，正在重新尝试上传。")
                    updateUPloadState("一张照片上传失败，正在重新尝试上传。")
                    uploadErrorCount+=1
                    // The count covers the whole round, not a single photo: one failure on photo 1
                    // and three on photo 3 add up to four, and the fourth failure stops the round.
                    if (uploadErrorCount > 3) {
                        // If a dialog is already showing, the round simply stops with nothing more
                        // shown.
                        if (isDialogShowEnable) showDialog(2)
                        return@responseString
                    }
                    uploadPhotoOneByOne()
                }
    }

    fun updateUPloadState(string: String) {
        // Posts to the UI thread because callers include network callbacks; activity!! throws if
        // the fragment is no longer attached.
        activity!!.runOnUiThread(object : Runnable{
            override fun run() {
                uploadStateText.visibility = View.VISIBLE
                uploadStateText.text = string
            }

        })
    }

    /** 单独启用协程操作网络 */
    @Throws(InterruptedException::class)
    suspend fun doupload(photos: List<String>): Unit = runBlocking {

        // get token
        val ac = activity as MainActivity
        // Reads the token twice. When it is missing, the block prints a message and returns.
        val token = if (ac.readStr("token") != null) ac.readStr("token") else return@runBlocking println("no token yet")

        val datas = photos
        println(datas)

        val urlstr  = Constraint.serverUrl+Constraint.NEW_PROJECT_ADD_POTOS+token
        // awaitString suspends inside runBlocking, so the caller's thread stays blocked until the
        // response arrives.
        val result = Fuel.post(urlstr, listOf("datas" to datas)).awaitString()
        System.out.println(result)
        val jsonObject = JSONObject(result)
        // Expects a status object that holds a code. The when compares the parsed value with the
        // Int 200, so a code parsed as any other type goes to the fail dialog.
        val reply = JSONObject(jsonObject["status"].toString())
        val rep = reply["code"]

        when (rep){
            200 -> {
                //here if response code is 200 show the dialog to user for next step
                if (isDialogShowEnable)
                    showDialog(1)
            }
            else -> {
                println("return code:" + rep)
                if (isDialogShowEnable)
                    showDialog(2)


            }
        }
    }

    /** 发布项目 */
    fun release(projectname:String, tagid:String, trade:String, pro:String,city:String,area:String) {
        println("-->start release project ")
        val ac = activity as MainActivity
        val token = ac.readStr("token") ?: return
        // An empty projectname, pro, city or area stops the release silently; tagid and trade may
        // be empty.
        if(projectname == "" || pro == ""|| city =="" || area==""){
            println(" ::==> when release projection came some null ")
            return
        }

        println("::==>start relasess project!!")
        val url = Constraint.serverUrl+"api/user/panos?token=" + token
        // Sends fixed values ison 1, cate_id 0 and an empty icon_src; the response goes to
        // ReleaseResponseHandler with this fragment and the activity.
        Fuel.post(url,
                listOf("pano_name" to projectname,
                        "ison" to 1,
                        "cate_id" to 0,
                        "tag_id" to tagid, // 标签id
                        "icon_src" to "", // 图标id
                        "trade" to trade,
                        "pro" to pro,
                        "city" to city,
                        "area" to area)
        )
                .responseString(ReleaseResponseHandler(this, ac))
    }
    override fun onStart() {
        super.onStart()

        val a = activity as MainActivity
        // Mode and project id are refreshed every time the fragment starts, so the next round uses
        // the current values.
        uploadType = a.uploadType
        fkpanID = a.fkpanID
        println("onstart -> uploadtype" +uploadType )

        if (a.photos.size != 0){
            val photos = a.photos.size
            needUpload?.text = "一共" + photos + "张图片需要上传"
        }

        //runnable start
        loopCheckContect()

    }
    fun finish(){
        needUpload?.text ="图片上传完成！"
    }

    /**
     * False while one of the two dialogs is showing, so only one is built at a time; each dialog's
     * button sets it back to true.
     */
    var isDialogShowEnable = true
    override fun onResume() {
        super.onResume()

        // Every resume allows a click again, even if an earlier round's requests are still
        // pending.
        isuploadenble =true

        this.getView()?.isFocusableInTouchMode = true
        this.getView()?.requestFocus()
        /**
         * 绑定返回键监听,上传没有完成时弹出提示
         * */
        this.getView()?.setOnKeyListener(
                object : View.OnKeyListener {
                    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                        // 监听到返回按钮点击事件
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            println("uploadfragment 点击了返回键")
                            // Back during a running round opens the fail dialog. The key is
                            // consumed either way, so this listener never passes back navigation
                            // on.
                            if ( !isuploadenble && isDialogShowEnable) {
                                showDialog(2)
                            }
                            return true// 拦截事件，不向下传递

                        }
                        return false// 未处理事件:不拦截事件，继续向下传递
                    }

                })
    }

    /** =================================================
     *                   网络的检测
     * ===================================================*/
    var checkContectReq:CancellableRequest? = null
    /**
     * A Handler built without arguments posts to the looper of the thread that constructs the
     * fragment.
     */
    val handler = Handler()
    var runnable: Runnable = CameraCheckRunnable(this)
    private fun loopCheckContect() {
        // Posts runnable once, 2000 ms later; this method schedules no repeat itself.
        handler.postDelayed(runnable,2000)
    }

    fun checkNet(callback: () -> Unit) {
        // The request is stored in checkContectReq; the response and the callback go to
        // UploadFragmentCheckNetRequest.
        checkContectReq = Fuel.get(Constraint.netCheckUrl)
                .responseString(UploadFragmentCheckNetRequest(this,callback))
    }


    /*================================================
                   statistics  show fail reason dialog
     =====================================================*/
    fun showDialog( type : Int ) {
        // Type 1 opens the finish dialog and type 2 the fail dialog; other values do nothing.
        when(type){
            1 ->{
                println("finish")
                showFinishProjectDialog()
            }
            2 ->{
                showUploadFailDailog()
            }
        }



    }

    fun showUploadFailDailog() {
        // Cleared before the dialog is built, so other failure paths cannot open a second one.
        isDialogShowEnable = false
        val dialog1 = AlertDialog.Builder(context!!)
        // Only its button closes it, as only the button resets the flags.
        dialog1.setCancelable(false)
        dialog1.setTitle("很遗憾，上传失败！")
        dialog1.setMessage("发生了一些原因导致上传失败，可能是照片缺失标题、网络不畅，其他未知原因，请确保网络条件后重试！")

        dialog1.setNegativeButton("确认",object : DialogInterface.OnClickListener{
            override fun onClick(p0: DialogInterface?, p1: Int) {
                println("：：==>确定")
                isDialogShowEnable = true
                isuploadenble = true
                uploadnow?.isEnabled = true
            }
        })
        //显示框体
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                progressBarUpload.visibility = View.GONE
                uploadStateText.visibility = View.GONE
                dialog1.show()
            }
        })

    }

    fun showFinishProjectDialog() {
        val a = activity as MainActivity
        // The activity's photo lists are cleared before the dialog appears, so a click on the
        // upload button now only shows the no-photos toast.
        a.photos.clear()
        a.photosTitle.clear()
        isDialogShowEnable = false
        isuploadenble = true

        val dialog1 = AlertDialog.Builder(context!!)
        dialog1.setCancelable(false)
        dialog1.setTitle("上传完成！")
        dialog1.setMessage("您已经上传图片成功。现在可以返回项目列表开始新一次拍摄。")

        dialog1.setPositiveButton("跳转", object : DialogInterface.OnClickListener{
            override fun onClick(di: DialogInterface?, i: Int) {
                clearProjectionInfosOffline() // empty cached projection
                isDialogShowEnable = true
                val manager = fragmentManager
                val fragmentTransaction: FragmentTransaction? = manager?.beginTransaction()
                val a = activity as MainActivity
                // Replaces the content of android.R.id.content with the activity's selectFragment;
                // the !! throws if it is null.
                fragmentTransaction?.replace(android.R.id.content, a.selectFragment!!)
                fragmentTransaction?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                fragmentTransaction?.commit()
            }
        })
        //显示框体
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                progressBarUpload.visibility = View.GONE
                uploadStateText.visibility = View.GONE
                dialog1.show()
            }
        })
    }


    fun clearProjectionInfosOffline(){
        val settings = activity!!.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = settings.edit()
        //清除没有上传的信息
        editor.putString("OfflineNewProjectionInfos", "")
        // commit writes synchronously and returns a success flag, which is not checked here.
        editor.commit()
        //clear saved camera photo paths
        save("TakedPhotoOffline","")
        //clear saved camera photo titles
        save("TakedPhotoTitleOffline","")
        println(" ===> "+readStrs("TakedPhotoOffline")+" ")

    }
    /**
     * clearProjectionInfosOffline, readStrs and save all use this one preference file.
     */
    val PREFS_NAME = "MyPrefsFile"

    fun readStrs(key:String): String? {
        //read offline mode photo datas
        val settings = activity!!.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Returns null for a key that was never saved.
        return settings.getString(key,null)
    }

    fun save(key: String,strs: String) {
        val settings = activity!!.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putString(key, strs)
        editor.commit()
    }




}
