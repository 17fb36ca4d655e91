/*
 * Hosts every screen as a fragment created once in onCreate, starting with the login form, and
 * holds the shared state the fragments read and write: upload lists, project ids, region fields
 * and cached credentials. Login and freshLogin post the credentials to the server and store the
 * token, name and avatar in "MyPrefsFile" through the save and read helpers. Capture runs as a
 * chain: takePiture tells the camera to shoot, checkForFileSaving asks the camera for the newest
 * file URL, imageFileDownload saves that file to Pictures, and addNewDataNow adds a thumbnail and
 * title to ShootFragment's list. Image records collected in uploadeds are then sent to the server
 * as JSON by batchUpload or bathAddPhotoToProjectExisted.
 */
package com.cylavia.KuaiPai

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.awaitResponse
import com.github.kittinunf.fuel.core.deserializers.StringDeserializer
import com.github.kittinunf.fuel.core.requests.CancellableRequest
import com.google.gson.Gson

import java.io.File
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

private const val ARG_OBJECT = "object"

class MainActivity : AppCompatActivity() {

    private val TAG = "debug==>"

    // 创建相关的fragment
    var loginFragment : LoginFragment? = null
    /**
     * Each fragment is made once in onCreate and reused by every replace(), so no screen is
     * created twice. Each field is null before onCreate runs.
     */
    var projectFragment : ProjectFragment? = null
    var shootbtn : Button? = null
    var shootFragment : ShootFragment? = null
    var uploadFragment : UploadFragment? = null
    var selectFragment : SelectFragment? = null
    var detailFragment : ProjectDetailFragment? = null


    // 登陆服务相关数据
    val PREFS_NAME = "MyPrefsFile"


    // 全部上传图片本地名字
    var photos = ArrayList<String>()

    /**
     * Holds titles in capture order. bathAddPhotoToProjectExisted pairs the i-th entry of
     * uploadeds with the i-th title, so the two lists are read by the same index.
     */
    var photosTitle = ArrayList<String>()

    // 临时变量，直接存储分类号
    var tags: String? = null
    var cateid: Int = 0
    var trade: String? = null

    // 待上传项目相关变量
    var projectID :Int? = null
    /**
     * bathAddPhotoToProjectExisted sends nothing unless fkpanID is set and non-zero. batchUpload
     * likewise returns early while projectID is null.
     */
    var fkpanID :Int? = null
    var panoID :Int? = null
    var projectionTitle :String? = null

    // 地域编号相关变量
    var _cityCode:String? = null
    var _city: String? = null
    var _provinceCode:String? = null
    var _province: String? = null
    var _districtCode:String?  = null
    var _district: String? = null

    /**
     * Holds records returned by the image upload service. batchUpload reads only the first, while
     * bathAddPhotoToProjectExisted sends them all.
     */
    var uploadeds = ArrayList<uploadData>()
    var uploadedsIndex = ArrayList<Int>()

    var ison = 1

    var uploadType: Int = 0

    // 拍照命令的请求句柄
    var TakePicRequest : CancellableRequest? = null

    // 本地缓存的账号密码
    var CACHE_USER: String?
        get() = readStr("CACHE_USER")
        set(value) {
            // A null assignment is stored as an empty string, so the getter then returns "" and
            // not null. freshLogin's null checks pass in that case. CACHE_PW below works the same
            // way.
            save("CACHE_USER", value ?: "")
        }

    var CACHE_PW: String?
        get() = readStr("CACHE_PW")
        set(value) {
            save("CACHE_PW", value ?: "")
        }

    // 权限动态申请
    val permissions = arrayOf(
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
    /**
     * initPermission fills this list with the permissions not yet granted. Only its emptiness is
     * checked, and the full permissions array is what gets requested.
     */
    val mPermissionList = ArrayList<String>()
    /**
     * onRequestPermissionsResult compares against this code to recognise the request made by
     * initPermission.
     */
    val mRequestCode = 0x01


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 隐藏当前窗口的标题栏
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)

        // requestWindowFeature above has to run before this call, because Android rejects window
        // feature requests made after the content is set.
        setContentView(R.layout.activity_main)


        // 确保当前actionbar不再显示
        if (null != supportActionBar) supportActionBar?.hide()


        // 动态申请相关权限、即时版本
        initPermission()


        // 创建所有的fragment方便后期使用时候不用重新创建
        val transaction = supportFragmentManager.beginTransaction()

        loginFragment = LoginFragment()
        projectFragment = ProjectFragment()
        shootFragment = ShootFragment()
        uploadFragment = UploadFragment()
        selectFragment = SelectFragment()
        detailFragment = ProjectDetailFragment()

        // Only the login screen is attached here; the other fragments wait in their fields until a
        // later replace() shows one.
        transaction.replace(android.R.id.content , loginFragment!!)

        transaction.commit()

    }


    // 登陆服务
    fun login(user: String?, pass: String?) {

        // Null or empty credentials return at once without sending any request.
        if(user != null && pass != null && user != "" && pass != ""){

            // 请求去掉的请求所绑定的句柄定义， 主要用于网络连接延时的服务
            var request : CancellableRequest? = null

            // This is the timeout guard. The task runs on the Timer's own thread: if the request
            // has not been cancelled, it cancels it and hides the spinner on the UI thread.
            val task: TimerTask = object : TimerTask() {
                override fun run() {
                    println(" run cancel request ")
                    if ((request!!.isCancelled).not()) { // 当请求没有被显式取消的时候
                        request?.cancel()
                        runOnUiThread(object : Runnable{
                            override fun run() {
                                // 停止读条
                                loginFragment?.stopprogressBar()
                            }
                        })
                    }
                }
            }
            val timer = Timer()

            // Fires 6 * 1000 = 6000 ms after scheduling. The error branch and the missing-token
            // branch below cancel it.
            timer.schedule(task, 6 * 1000.toLong())
            println("start run a timer ")


            // 请求登陆服务
            request = Fuel.post(Constraint.serverUrl + "api/user/apps/login", listOf("username" to user, "password" to pass))
                    .responseObject(Login.Deserializer()) { req, res, result ->
                        val (login, err) = result
                        // Any Fuel failure ends here: the timer is stopped, an error toast is
                        // shown and the spinner is hidden.
                        if (err != null) {

                            // 取消超时计时
                            println(" do cancel timer  ")
                            timer.cancel()
                            runOnUiThread(object : Runnable{
                                override fun run() {
                                    Toast.makeText(this@MainActivity, "登陆错误，请检查账号密码和网络设置", Toast.LENGTH_LONG).show()
                                    // 停止读条
                                    loginFragment?.stopprogressBar()
                                }
                            })

                            return@responseObject

                        } else {

                            println("code==>:${login?.code}")
                            println("msg==>:${login?.msg}")
                            // The token itself is masked in the log; only whether one arrived is
                            // printed.
                            println("token==>:${if (login?.data?.access_token != null) "***" else null}")
                            println("avatar==>:${login?.data?.avatar}")
                            println("nickname==>:${login?.data?.nickname}")
                            //*****************
                            //   存取数据相关
                            //*****************

                            val token = login?.data?.access_token
                            val nickname = login?.data?.nickname
                            val avatar = login?.data?.avatar

                            // A reply that parses but carries no data.access_token is treated as
                            // wrong credentials.
                            if (token == null) { // 账号密码出现错误
                                println(" do cancel timer  ")
                                timer.cancel()
                                runOnUiThread(object : Runnable{
                                    override fun run() {
                                        Toast.makeText(this@MainActivity, "账号密码错误", Toast.LENGTH_LONG).show()
                                        // 停止读条
                                        loginFragment?.stopprogressBar()
                                    }
                                })

                                return@responseObject
                            }

                            // 存储相关数据
                            save("token", token)
                            // Name and avatar are saved only when present, so an earlier stored
                            // value stays if the reply leaves one out.
                            if (nickname != null) save("name", nickname)
                            if (avatar != null) save("avatar", avatar)
                            runOnUiThread(object : Runnable{
                                override fun run() {
                                    Toast.makeText(this@MainActivity, "登陆成功", Toast.LENGTH_SHORT).show()
                                    // 停止读条
                                    loginFragment?.stopprogressBar()

                                }
                            })


                            // 记录账号密码到本地相关数据区
                            CACHE_USER = user
                            // The credentials are cached after a successful login so freshLogin
                            // can get a new token later without asking the user.
                            CACHE_PW = pass

                            // Swaps the login screen for selectFragment once the token is stored.
                            val transaction = supportFragmentManager.beginTransaction()
                            transaction.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                            transaction.replace(android.R.id.content, selectFragment!!)
                            transaction.setTransitionStyle(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                            transaction.commit()


                            println("登陆成功")
                        }
                    }
        }
    }

    // 刷新登陆
    fun freshLogin(){

        // Logs in again with the cached credentials. Any error, or a reply without a token,
        // returns quietly and leaves the stored token as it was.
        if(CACHE_USER != null && CACHE_PW != null){

            // 请求登陆服务
            Fuel.post(Constraint.serverUrl + "api/user/apps/login", listOf("username" to CACHE_USER, "password" to CACHE_PW))
                .responseObject(Login.Deserializer()) { req, res, result ->
                    val (login, err) = result
                    if (err != null) {
                        // 请求不作任何处理保持沉默、不然影响后序的请求。
                        return@responseObject

                    } else {

                        //*****************
                        //   存取数据相关
                        //*****************

                        val token = login?.data?.access_token
                        val nickname = login?.data?.nickname
                        val avatar = login?.data?.avatar

                        if (token == null) { // 账号密码出现错误
                            // 不作任何处理保持沉默、不然影响后序的请求。
                            return@responseObject
                        }

                        // 存储相关数据
                        save("token", token)
                        if (nickname != null) save("name", nickname)
                        if (avatar != null) save("avatar", avatar)
                    }
                }

        }
    }

    // 存取登陆相关数据库
    fun save(key: String, str: String) {
        // Every save helper opens the same MyPrefsFile and writes with commit(), which writes
        // synchronously and returns only after the write.
        val settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putString(key, str)
        editor.commit()
    }
    fun save(key: String, value: Int) {
        val settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putInt(key, value)
        editor.commit()
    }
    fun save(key: String, value: Float) {
        val settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putFloat(key, value)
        editor.commit()
    }
    fun save(key: String, strs: Set<String>) {
        val settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putStringSet(key, strs)
        editor.commit()
    }
    /**
     * Returns null for a key that was never saved. LoginFragment and the upload methods treat a
     * null here as having no token.
     */
    fun readStr(key: String): String? {
        val settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return settings.getString(key, null)
    }
    fun readStrs(key: String): Set<String>? {
        val settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return settings.getStringSet(key, null)
    }
    /**
     * Missing keys read as 0 and 0f, so a stored zero cannot be told apart from no value.
     */
    fun readInt(key:String):Int{
        val settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return settings.getInt(key, 0)
    }
    fun readFloat(key:String):Float{
        val settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return settings.getFloat(key, 0f)
    }

    /**
     * 授权方法
     */
    fun initPermission(){
        // The list is rebuilt on every call, so a permission granted since the last check drops
        // out.
        mPermissionList.clear();//清空没有通过的权限
        //逐个判断你要的权限是否已经通过
        for( permission in permissions ){
            //没有通过的权限放进去集合中
            if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED){

                mPermissionList.add(permission);
            }
        }
        // 当有需要通过的权限的时候才去去授权
        if(!mPermissionList.isEmpty()){
            // Requests the whole permissions array, not only the missing ones; the answer arrives
            // in onRequestPermissionsResult with mRequestCode.
            ActivityCompat.requestPermissions(this, permissions, mRequestCode);
        }else{
            // 全部权限已经授予
            Toast.makeText(this, "全部授予！", Toast.LENGTH_SHORT).show()
        }
    }

    //请求权限后的回调
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which covers the whole request while permissions holds
        // a single entry. An empty grantResults array is ignored.
        if(requestCode == mRequestCode && grantResults.size > 0){
            // 如果第一个权限没有被允许
            if(grantResults[0] != PackageManager.PERMISSION_GRANTED){
                Toast.makeText(this, "您有未授予的权限，可能影响使用" , Toast.LENGTH_SHORT).show()
            }
        }
    }




    // 相机连接出错显示
     internal fun showErrorDialog() {
        // Retry calls takePiture again, so each failed retry opens another copy of this dialog;
        // Cancel just closes it.
        val builder = AlertDialog.Builder(this)
        builder.setTitle("警告")
        builder.setMessage("拍照操作没有得到相机的响应，是否重试？")
        builder.setPositiveButton("重试",  { dialog, which ->
            // 重新进行拍照
            takePiture()

        })
        builder.setNegativeButton("取消", { dialog, which ->
        })
        builder.show()
    }

    fun takePiture() {
        // Sends the Open Spherical Camera command camera.takePicture to the camera's
        // commands/execute endpoint with a 6000 ms timeout. The handle is kept in TakePicRequest
        // so the callback can cancel it.
        TakePicRequest = Fuel.post("http://${Constraint.cameraHost}/osc/commands/execute" )
                .header("Content-Type", "application/json;charset=utf-8")
                .header("Accept", "application/json")
                .body("{ \n    \"name\": \"camera.takePicture\"\n}")
                .timeout(6*1000) // 将超时设置为6秒
                .responseObject(Shutter.Deserializer()) { req, res, result ->
                val (shutter, err) = result
                // A timeout or any other failure cancels the handle and asks the user on the UI
                // thread whether to retry.
                if (err != null) {

                    // 对request操作
                    TakePicRequest?.cancel();
                    // 处理超时
                    println("shoot picture came a timeout ...")

                    // 弹出相关对话框，提示用户，是否重试。
                    runOnUiThread(object : Runnable{
                        override fun run() {
                            showErrorDialog()
                        }
                    })

                } else {

                    println(shutter?.name)
                    println(shutter?.state)
                    println(shutter?.id)
                    println(shutter?.progress?.get("completion").toString())
                    //*****************
                    //   存取数据相关
                    //*****************

                    // 检测图片下载是否完成
                    if (shutter?.state == "inProgress" ){
                        // 延时若干秒再去检测
                        val task = object : TimerTask() {
                            override fun run() {
                                checkForFileSaving()
                            }
                        }
                        // A one-shot Timer runs checkForFileSaving on its own thread 4000 ms
                        // later, giving the camera time to save the file. Every other state,
                        // including a null reply, is handled like a failure.
                        val timer = Timer()
                        //在延时若干毫秒后执行
                        timer.schedule(task,  4000)
                    }else{
                        // 出现错误
                        // 对request操作
                        TakePicRequest?.cancel();
                        // 处理超时
                        println("shoot picture came a timeout ...")

                        // 弹出相关对话框，提示用户，是否重试。
                        runOnUiThread(object : Runnable{
                            override fun run() {
                                showErrorDialog()
                            }
                        })

                    }

                }
            }
    }

    fun isExternalStorageWritable(): Boolean {
        return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
    }

    /**
     * mkdirs returns false both on failure and when the folder already exists, so the log line
     * cannot tell those cases apart. The File is returned either way.
     */
    fun getPublicAlbumStorageDir(albumName: String):File? {
        // Get the directory for the user's public pictures directory.
        val file = File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName)
        if (!file.mkdirs()){
            println("Directory not created")
        }else{
            println("Directory has created")
        }
        return file
    }

    /**
     * Asks the camera's osc/state endpoint for _latestFileUrl and names the local copy after the
     * returned fingerprint. Both are read with safe calls, and the download then requires fileUrl
     * to be non-null.
     */
    fun checkForFileSaving() {
        // 查询相机状态以获取最新照片地址
        Fuel.post("http://${Constraint.cameraHost}/osc/state" )
                .header("Content-Type", "application/json;charset=utf-8")
                .header("Accept", "application/json")
                .responseObject(FileSaving.Deserializer()) { request, response, result ->
                    val (savings, error) = result
                    // get file url and name
                    val fileUrl = savings?.state?.get("_latestFileUrl")?.asString
                    // String templating turns a missing fingerprint into the literal name
                    // "null.jpg".
                    val fileName = "${savings?.fingerprint}.jpg"


                    println(savings?.fingerprint)

                    println(fileUrl)
                    // 下载
                    imageFileDownload(fileUrl!! ,fileName)
                }


    }

    /**
     * Downloads url into the public Pictures folder under fileName. It then decodes the same
     * bytes, cuts a 600x300 thumbnail, hands it to addNewDataNow and records fileName in photos.
     */
    fun imageFileDownload(url: String , fileName:String) {

        println("start download file $fileName")

        // 设置文件下载路径
        val picturesDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES)
        val file = File(picturesDir, fileName)
        // Rejects names that resolve outside Pictures. For example, "../x.jpg" canonicalises to a
        // sibling folder and fails the prefix test, and the separator suffix also rejects a
        // sibling such as "Pictures2".
        if (!file.canonicalPath.startsWith(picturesDir.canonicalPath + File.separator)) {
            println("invalid file name $fileName")
            return
        }


        Fuel.download(url)
                .fileDestination { response, request ->  file }
                .progress { readBytes, totalBytes ->
                    val progress = readBytes.toFloat() / totalBytes.toFloat() * 100
                    println("Bytes downloaded $readBytes / $totalBytes ($progress %)")
                }
                .response { request, response, result ->
                    println(":==>size: ${response.data.size}")
                    // Decodes response.data, the downloaded bytes; decodeByteArray returns null
                    // for data it cannot read as an image.
                    val bitmap = BitmapFactory.decodeByteArray(response.data, 0, response.data.size)
                    println("::===>Image :" + bitmap.width + ":" + bitmap.height)
                    // extractThumbnail scales and centre-crops to exactly 600 by 300.
                    // OPTIONS_RECYCLE_INPUT recycles the full bitmap, so only the thumbnail may be
                    // used after this.
                    val thumbnail = ThumbnailUtils.extractThumbnail(bitmap, 600, 300, ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
                    println("::===>Image :" + thumbnail.width + ":" + thumbnail.height)

                    addNewDataNow(thumbnail)
                    photos.add(fileName)
                }
    }

    /**
     * Uploads the fixed file test.jpg from Pictures as multipart, with the form field
     * image.user.pano set to action. On code 100 it keeps the first returned record in uploadeds
     * and calls batchUpload three seconds later on a Timer thread. A missing token or missing file
     * returns without any request.
     */
    fun uploadImageWithInputStream(){
        val token = readStr("token")
        if (token != null) {

            val fileName = "test.jpg"
            val file = File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), fileName)
            if (!file.exists()){
                return
            }

            val paramKey = "image.user.pano"
            val paramValue = "action"


                // Two handlers are attached: the first only logs the raw bytes, and the second
                // parses the reply with Upload.Deserializer.
                Fuel.upload("http://editor.upload-host.example/api/common/file/user/image/upload?token=$token")
                        .add(InlineDataPart(paramKey, paramValue))
                        .add({ FileDataPart(file, contentType = "image/jpeg") })
                        .response { request, response, result ->
                            println(request)
                            println(response)
                            val (bytes, error) = result
                            if (bytes != null) {
                                println("[response bytes] ${String(bytes)}")
                            }
                        }
                        .responseObject(Upload.Deserializer()) { req, res, result ->
                            val (upload, error) = result

                            println("upload image back data::==>" + upload?.code.toString())

                            // Code 100 is taken as success here and in
                            // bathAddPhotoToProjectExisted; an unparsed reply gives a null upload
                            // and goes to the else branch.
                            if (upload != null && upload.code == 100){

                                // 将上传完成的保存到上传容器中
                                println( upload?.data?.first()?.url)
                                println( upload?.data?.first()?.fullurl)
                                println( upload?.data?.first()?.thumburl)
                                println( upload?.data?.first()?.fullthumburl)
                                // Only the first returned record is kept; a success reply whose
                                // data list is empty throws here.
                                uploadeds.add( upload?.data?.first()!! )


                                // 将获取的图片信息发送给相关数据接口
                                val task = object : TimerTask() {
                                    override fun run() {
                                        batchUpload()
                                    }
                                }
                                val timer = Timer()
                                // 延时3秒后执行
                                timer.schedule(task,  3*1000)
                            }else{
                                println(" upload image came erro at $fileName")
                            }


                        }
        }
    }

    /**
     * Sends one JSON record, built from the first entry of uploadeds, to the batch pano-template
     * endpoint for projectID. Nothing is sent without a token or a projectID. uploadeds must hold
     * at least one entry, because first() throws on an empty list.
     */
    fun batchUpload(){

        // 检测相关数据存在否

        val token = readStr("token")
        if (token != null) {


            if (projectID == null){
                return
            }

            // 检测接口url参数完整性
            val json_pic_url = uploadeds.first().url

            val json_pic_thumb_url = uploadeds.first().thumburl

            val json_title = "testtest.jpg"


            // Only empty strings are caught here. The title is a fixed non-empty value, so the
            // result depends on the two URLs.
            if (
                    json_pic_url == "" ||
                    json_pic_thumb_url == "" ||
                    json_title == ""
            ){
                println("batchUpload came erro ,some came null!")
                return
            }

            // Built with string templates. For projectID 7 it yields [{"pic_url": "...",
            // "thumb_image_url": "...", "title": "testtest.jpg", "project_id": 7, "iscreated": 0,
            // "fk_mat_id": 0}].
            var json =
                    "[\n" +
                    "  {\n" +
                    "    \"pic_url\": \"$json_pic_url\",   " +
                    " \"thumb_image_url\": \"$json_pic_thumb_url\",    " +
                    "\"title\": \"$json_title\",    " +
                    "\"project_id\": $projectID,    " +
                    "\"iscreated\": 0,    " +
                    "\"fk_mat_id\": 0  }\n" +
                    "]\n"

            println(json)


            // The reply is only logged, and uploadeds is left unchanged.
            Fuel.post(Constraint.serverUrl + "api/user/batchuploadpanotemps?token=$token")
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .body(json)
                .response { request, response, result ->
                    println(request)
                    println(response)
                    val (bytes, error) = result
                    if (bytes != null) {
                        println("[response bytes] ${String(bytes)}")
                    }
                }

        }


    }


    /**
     * Sends every entry of uploadeds, titled from photosTitle by index, to the scene batch
     * endpoint for fkpanID. It blocks the calling thread until the reply arrives, then shows a
     * toast and calls UploadFragment.showDialog with 1 on code 100 or 2 otherwise.
     */
    fun bathAddPhotoToProjectExisted(){
        println("::==> start 将图片添加到已经存在的项目 ")

        val token = readStr("token")
        if (token != null) {

            // 检测项目id及待上传数据是否存在
            if (fkpanID == null || fkpanID == 0 || uploadeds.isEmpty() || photosTitle.isEmpty()){
                return
            }

            // 制作josn
            var json = "[\n"
            // Titles are read by the same index as uploadeds, so photosTitle must be at least as
            // long as uploadeds or get() throws.
            var _index = 0
            uploadeds.forEach { item ->

                var title = photosTitle.get(_index)
                json = json + "  {\n" +
                        "    \"scene_name\": \"$title\",    " +
                        "\"pic_url\": \"${item.url}\",    " +
                        "\"iscreated\": 0,    " +
                        "\"fk_mat_id\": 0  }\n"


                // A comma follows every object except the last; two uploads give "[ {...},{...}
                // ]".
                if (_index == uploadeds.size - 1){ // 末尾的不加
                }else{
                    json = json + ","
                }
                _index++

            }
            json = json + "]\n"
            println(json)
            println("use pannoid" + fkpanID + "upload")


            // 将此json上传到数据接口
            runBlocking {

            // runBlocking waits on the current thread while the post runs on Dispatchers.IO.
            // awaitResponse returns the body decoded as UTF-8 as the third element.
            val (request, response, result) = withContext(Dispatchers.IO) {
                Fuel.post(Constraint.serverUrl + "api/editor/batchuploadscenes/$fkpanID?token=$token")
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .body(json)
                    .awaitResponse(StringDeserializer(Charsets.UTF_8))
            }

                println(result)

                val gson = Gson()
                // Gson maps the body string onto the uploaded class; only its code and msg are
                // read afterwards.
                val uploaded = gson.fromJson(result, uploaded::class.java)

                println("batch ipload image get code:" + uploaded.code)
                println("batch ipload image get msg:" + uploaded.msg)


                // Any code other than 100 counts as failure and gives showDialog(2); code 100
                // gives showDialog(1).
                if (uploaded.code != 100 ){
                    println("batch upload erro maybe net erro")
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            Toast.makeText(application, "图片上传发生错误", Toast.LENGTH_LONG).show()
                        }
                    })
                    uploadFragment?.showDialog(2)

                }else{
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            println("")
                            Toast.makeText(application, "图片上传完成！ ", Toast.LENGTH_LONG).show()
                        }
                    })
                    uploadFragment?.showDialog(1)
                }
            }



        }
    }

    /**
     * Called from the download callback. It adds the bitmap and a title to ShootFragment's
     * MyAdapter, then scrolls, hides the download spinner and restarts the preview. The cast
     * throws if ShootFragment's adapter is null.
     */
    fun addNewDataNow(image: Bitmap){
        println(" start add a new data ")



        var adapter = shootFragment?.getAdapter() as MyAdapter

        adapter.addImage( image )

        // toString on a null title gives the text "null", which is then what gets stored and
        // shown.
        val _title: String = shootFragment?.getphototitle().toString() + ""


        photosTitle.add(_title)

        println(":: title ===>" + _title)


        // MyAdapter shows the image whose index equals the row position. Title and image therefore
        // stay aligned only when getDataCount() is the current end of the list.
        adapter.addData(shootFragment!!.getDataCount() , _title )
        shootFragment?.scrollToPosition()
        shootFragment?.hideProgressDownload()


        // 更新预览内容
        shootFragment?.startpreView()
    }


    override fun onResume() {
        super.onResume()
        Log.i(TAG, "onResume called.")
    }

    override fun onStart() {
        super.onStart()

        // is property exist sdcard
        println("isExternalStorageWritable()" + isExternalStorageWritable())


        // Creates Pictures/THETA1 on each start when external storage is mounted; an existing
        // folder is left as it is.
        if (isExternalStorageWritable()) {
            // 创建文件夹的路径
            getPublicAlbumStorageDir("THETA1")
        }
    }



    /**
     * On each touch-down outside the focused EditText the soft keyboard is hidden. The event is
     * still dispatched normally in every case.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        //获得当前得到焦点的View，一般情况下就是EditText（特殊情况就是轨迹求或者实体案件会移动焦点）
        if (null != ev && MotionEvent.ACTION_DOWN == ev.action) {
            val v = currentFocus
            if (null == v) {
                return super.dispatchTouchEvent(ev)
            }
            if (isShouldHideKeyboard(v, ev)) {
                hideKeyboard(v.windowToken)
            }
        }

        return super.dispatchTouchEvent(ev)
    }

    /**
     * 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，因为当用户点击EditText时没必要隐藏
     * @param v
     * @param event
     * @return
     */
    fun isShouldHideKeyboard(v: View, event: MotionEvent): Boolean {
        // Compares the field's window coordinates with the touch point, with edges counting as
        // outside. A field at left 100, top 200, sized 300x80, keeps the keyboard for a touch at
        // (150, 250) and hides it for (150, 300).
        if (v is EditText) {
            val location = intArrayOf(0, 0)
            //获得当前得到焦点的View的location
            v.getLocationInWindow(location)
            val left = location[0]
            val top = location[1]
            val bottom = top + v.getHeight()
            val right = left + v.getWidth()
            return if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
                //点击EditText的事件，忽略它。
                false
            } else {
                true
            }
        }
        // 如果焦点不是EditText则忽略，因为这个发生在视图刚绘制完，第一个焦点不在EditView上，和用户用轨迹求移动焦点
        return false
    }

    /**
     * 获取InputMethodManager，隐藏软键盘
     * @param token
     */
    fun hideKeyboard(token: IBinder?) {
        // A null token means there is no window to act on, so nothing is done. HIDE_NOT_ALWAYS
        // does not hide a keyboard that was shown with SHOW_FORCED.
        if (token != null) {
            val im = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }


}
