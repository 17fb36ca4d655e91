/*
 * Shows one project's details from projectItem, lets the user delete the project after a
 * confirmation, and polls for a panorama camera before adding photos is allowed. onStart fills the
 * views, copies the project's fields into MainActivity and starts a 2-second loop. Each tick
 * cancels the previous probe and posts a camera.startSession command to the camera host. The first
 * reply that carries a name and a state ends the loop and runs tryGetSession. That call either
 * sets clientVersion 2 on the returned session or, when the reply can't be parsed, treats the
 * camera as connected right away. Both success paths enable adding photos and disable deleting,
 * while onPause, onStop and onDestroy each stop the loop and cancel the pending probe.
 */
package com.cylavia.KuaiPai

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.requests.CancellableRequest
import com.google.gson.Gson

class ProjectDetailFragment : Fragment() {

    // views
    private lateinit var projectCover : ImageView
    private lateinit var projectName : TextView
    private lateinit var projectLocation : TextView
    private lateinit var projectStyle : TextView
    private lateinit var projectTags : TextView
    private lateinit var addPhotoBtn : Button
    private lateinit var delectProjectBtn : Button
    private lateinit var progressDelect : ProgressBar
    private lateinit var cameraStatetext : TextView

    // data
    var projectItem : ProjectItem? = null
    /**
     * Copied from projectItem in onStart; doDelectProject does nothing while it is still null.
     */
    var pannoID : Int? = null
    var isDialogShowEnable = true
    /**
     * The probe currently in flight from checkCameraConnect, kept so the next tick and the
     * lifecycle callbacks can cancel it.
     */
    var checkContectReq : CancellableRequest? = null
    /**
     * Counts probe attempts for the log only. It is never reset, so it keeps growing across
     * restarts of the loop.
     */
    var count = 0

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val root =  inflater.inflate(R.layout.project_detail_fragment, container, false)
        return root
    }

    /**
     * The view fields are lateinit, so no method that touches them may run before this one has
     * bound them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        projectCover = view.findViewById(R.id.project_cover)
        projectLocation = view.findViewById(R.id.project_location)
        projectName = view.findViewById(R.id.project_name)
        projectStyle = view.findViewById(R.id.project_style)
        projectTags = view.findViewById(R.id.project_tags)
        addPhotoBtn = view.findViewById(R.id.add_photo_btn)
        delectProjectBtn = view.findViewById(R.id.delect_project_btn)
        progressDelect = view.findViewById(R.id.progress_delect)
        cameraStatetext = view.findViewById(R.id.camera_contect_state_text)
        delectProjectBtn.setOnClickListener {
            if(isDialogShowEnable){
                showDelectProjectDialog()
            }
        }
        // 初始状态新增图片按钮不可用
        addPhotoBtn.isEnabled = false
        // add photo to panno
        addPhotoBtn.setOnClickListener {
            println("新增图片按钮 click ")
            // Replaces the whole activity content with MainActivity's shootFragment and adds a
            // back-stack entry, so Back returns here. The host must be MainActivity with
            // shootFragment already set.
            val transaction = fragmentManager?.beginTransaction()
            val act  =  activity as MainActivity
            transaction?.replace(android.R.id.content,act.shootFragment!!)
            transaction?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            transaction?.addToBackStack(null)
            transaction?.commit()
        }
    }

    /**
     * Returns without showing the spinner if the token or pannoID is missing. The reply handler
     * reaches the UI through activity?.runOnUiThread, so nothing is shown if the fragment has been
     * detached by then. Only a parsed reply with code 100 counts as success, and success pops this
     * fragment off the back stack. Any other code, a network error or a parse error just hides the
     * spinner and shows a failure toast.
     */
    private fun doDelectProject() {
        val act : MainActivity = activity as MainActivity
        val token = act.readStr("token")
        if(token == null || pannoID == null){
            return
        }
        progressDelect.visibility = View.VISIBLE
        // The token travels as a query parameter; with pannoID 7 and token t, the path after
        // serverUrl is api/user/panos/7?token=t.
        Fuel.delete(Constraint.serverUrl + "api/user/panos/"+pannoID+"?token="+token)
                .responseObject(deleteProject.Deserializer()){ _, _, result ->
                    val(project, error) =  result
                    if(project != null && error == null){
                        if(project.code == 100) {
                            activity?.runOnUiThread {
                                progressDelect.visibility = View.GONE
                                Toast.makeText(activity, "删除项目成功。", Toast.LENGTH_LONG).show()
                                activity?.supportFragmentManager?.popBackStack()
                            }
                            println("删除项目 " + projectItem?.pano_name + "成功,项目id为" + projectItem?.pano_id)
                        }
                        else{
                            activity?.runOnUiThread {
                                progressDelect.visibility = View.GONE
                                Toast.makeText(activity, "删除项目失败！服务器错误。", Toast.LENGTH_LONG).show()
                            }
                            println("删除项目 " + projectItem?.pano_name + "失败,项目id为" + projectItem?.pano_id)
                        }
                    }
                    else {
                        activity?.runOnUiThread {
                            progressDelect.visibility = View.GONE
                            Toast.makeText(activity, "删除项目失败！请稍后再试。", Toast.LENGTH_LONG).show()
                        }
                        println("删除项目 " + projectItem?.pano_name + "失败,项目id为" + projectItem?.pano_id)
                    }
                }
    }

    private fun showDelectProjectDialog() {
        // Blocks a second dialog while one is open; either button, or cancelling it, clears the
        // flag again.
        isDialogShowEnable = false
        val dialog = AlertDialog.Builder(this.context!!)
        dialog.setTitle("警告")
        dialog.setMessage("确定删除此项目？项目信息和包含全景图片将会被删除。")
        dialog.setPositiveButton("删除") { _: DialogInterface, _: Int ->
            println("：：==>确定")
            isDialogShowEnable = true
            // Deletion starts only from the positive button; cancelling or dismissing the dialog
            // sends nothing.
            doDelectProject()
        }
        dialog.setNegativeButton("取消") { _: DialogInterface, _: Int ->
            println("：：==>取消")
            isDialogShowEnable = true
        }
        dialog.setOnCancelListener { isDialogShowEnable = true }
        dialog.show()
    }

    /**
     * Runs on every return to the foreground, so the views and MainActivity's fields are refreshed
     * and polling restarts each time. Without a projectItem the views keep their layout defaults,
     * but polling still starts.
     */
    override fun onStart() {
        super.onStart()
        if(projectItem != null) {
            Glide.with(activity).load(projectItem?.full_icon_src).into(projectCover)
            pannoID = projectItem?.pano_id
            projectName.text = projectItem?.pano_name
            // Kotlin string plus turns a null part into the text null, so a missing city shows up
            // literally as null.
            projectLocation.text = projectItem?.pro + " " + projectItem?.city + " " + projectItem?.area
            projectStyle.text = projectItem?.trade
            // 标签
            val tags = projectItem?.tag_id?:""
            var tagText = ""
            // With tag_id "a,b" the text becomes "a  b  ". An empty tag_id splits into one empty
            // element and gives two spaces.
            val tagsList = tags.split(",")
            for( ele in tagsList ){
                tagText = tagText + ele + "  "
            }
            projectTags.text = tagText
            // 将项目id传到活动
            val activity = activity as MainActivity
            activity.projectID = projectItem?.pano_id
            activity.projectionTitle = projectItem?.pano_name
            activity._province = projectItem?.pro
            activity._city = projectItem?.city
            activity._district = projectItem?.area
            activity.trade = projectItem?.trade
            activity.uploadType = 1
            activity.fkpanID = projectItem?.pano_id
            println("detalfragment -> uploadtype "+ activity.uploadType)
            activity.tags = projectItem?.tag_id
            println( "get panno id :"+projectItem?.pano_id.toString() )
            println("project_detail fragment ::==>"+projectItem?.trade)

        }

        // check camera connect
        loopCheckContect()
        // 使用手机连接物联板
        view!!.findViewById<Button>(R.id.use_wulian_btn).setOnClickListener {
            // The result comes back in onActivityResult, which does not check this request code 0.
            val intent = Intent(activity!!,WulianCameraShootActivity::class.java)
            startActivityForResult(intent,0)
        }

    }

    /**
     * Handler() binds to the looper of the thread that creates the fragment, so every tick runs on
     * that thread.
     */
    val handler = Handler()
    /**
     * Each tick cancels the previous probe, schedules the next tick 2000 ms ahead and then sends a
     * new probe. A probe that gets no answer before the next tick is therefore abandoned. For
     * example, with ticks at 2 s, 4 s and 6 s, a reply to the 4 s probe that arrives before 6 s
     * removes the queued tick and ends the loop.
     */
    var runnable : Runnable = object : Runnable {
        override fun run() {
            // 请求之前取消上一次请求
            if(checkContectReq != null){
                checkContectReq?.cancel()
                checkContectReq = null
            }
            // The next tick is queued before probing, so the loop keeps going even if this probe
            // never answers.
            handler.postDelayed(this,2000)
            count++
            println(" try connect to camera wifi "+count+" time")
            checkCameraConnect{
                // checkCamera connect success.
                handler.removeCallbacks(this)
            }
        }
    }
    private fun loopCheckContect(){
        // The first tick fires 2 seconds after onStart, not at once.
        handler.postDelayed(runnable,2000)
    }

    @SuppressLint("ResourceAsColor")
    internal fun checkCameraConnect(callback:()->Unit){
         // The startSession command here only probes whether the camera is reachable. Its session
         // is not kept, and tryGetSession sends the same command again to read it.
         checkContectReq = Fuel.post("http://${Constraint.cameraHost}/osc/commands/execute")
                .header("Content-Type", "application/json;charset=utf-8")
                .header("Accept", "application/json")
                .body(""" 
                    { 
                        "name": "camera.startSession", 
                        "parameters": {} 
                    }
                """.trimIndent())
                .response{ _, response, _ ->
                    val  str = String( response.body().toByteArray() , Charsets.UTF_8 )
                    // Parsed by Gson straight from the body; an empty or unreadable body gives null.
                    val s = runCatching { Gson().fromJson(str,CheckCameraConnect::class.java) }.getOrNull()
                    // Both name and state must be non-empty for success. Gson fills fields by
                    // reflection, so keys missing from the body leave them null despite the
                    // non-null types. Any other reply, or an error, leaves the loop running.
                    if(!s?.name.isNullOrEmpty() && !s?.state.isNullOrEmpty()){
                        println("check camera connect get "+str)
                        callback()
                        println(" 连接相机成功！")
                        tryGetSession()
                    }
                }
    }

    /**
     * Stopping here means no probe runs while the fragment is out of the foreground. onStop and
     * onDestroy repeat the same steps, which then have no further effect because the field is
     * already null.
     */
    override fun onPause() {
        super.onPause()
        // 移除所有的轮询
        handler.removeCallbacks(runnable)
        if(checkContectReq != null){
            checkContectReq?.cancel()
            checkContectReq = null
        }
    }

    override fun onStop() {
        super.onStop()
        // 移除所有的轮询
        handler.removeCallbacks(runnable)
        if(checkContectReq != null){
            checkContectReq?.cancel()
            checkContectReq = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 移除所有的轮询
        handler.removeCallbacks(runnable)
        if(checkContectReq != null){
            checkContectReq?.cancel()
            checkContectReq = null
        }
    }

    /**
     * A parsed reply with an empty sessionId stops here, leaving the add-photo button disabled. If
     * the reply doesn't deserialize as StartSession, or the request fails, the camera is taken to
     * use API 2.1 without a session step, and adding photos is enabled directly.
     */
    private fun tryGetSession() {
            Fuel.post("http://${Constraint.cameraHost}/osc/commands/execute")
                    .header("Content-Type", "application/json;charset=utf-8")
                    .header("Accept", "application/json")
                    .body(""" 
                    { 
                        "name": "camera.startSession", 
                        "parameters": {} 
                    }
                """.trimIndent())
                    .responseObject(StartSession.Deserializer()){ _, _, result ->
                        val(get, error) = result
                        if(get != null && error == null){
                            if(get.results.sessionId == ""){
                                println(" session id is null ")
                            }else{
                                val session = get.results.sessionId
                                println(session)
                                tryChangeClientVersion(get.results.sessionId)
                            }
                        }else{
                            println("execute error-->1")
                            // API ver 2.1
                            println("this is the V use api 2.1")
                            activity?.runOnUiThread {
                                addPhotoBtn.isEnabled = true
                                cameraStatetext.text = "您已经连接到相机wifi"
                                cameraStatetext.setTextColor(Color.BLUE)
                                Toast.makeText(activity, "您已经连接到全景相机wifi", Toast.LENGTH_SHORT).show()
                                delectProjectBtn.isEnabled = false
                            }
                        }
                    }
    }

    // 是连接上相机的wifi之后才可以上传项目信息。
    // 连接的时候调用tryGetSession()和tryChangeClientVersion()
    internal fun tryChangeClientVersion(sessionID:String){
         // The sessionID is placed into the JSON text as is, without escaping, and the camera is
         // asked to switch this session to clientVersion 2.
         val bodyStr = """ 
                    { 
                        "name": "camera.setOptions", 
                        "parameters": { 
                            "sessionId": "${sessionID}", 
                            "options": { 
                                "clientVersion": 2 
                            } 
                        } 
                    }
                """.trimIndent()
            Fuel.post("http://${Constraint.cameraHost}/osc/commands/execute")
                    .header("Content-Type", "application/json;charset=utf-8")
                    .header("Accept", "application/json")
                    .body(bodyStr)
                    .responseObject(ClientVersion.Deserializer()){ _, _, result2 ->
                        val(get2, error2) = result2
                        if(get2 != null && error2 == null){
                            // Only the reply name camera.setOptions with state done counts.
                            // Otherwise nothing changes on screen, and because polling has already
                            // stopped, the button stays disabled until onStart runs again.
                            if(get2.name == "camera.setOptions" && get2.state == "done" ){
                                println("ChangeClientVersion-->done :succeed")
                                activity?.runOnUiThread {
                                    addPhotoBtn.isEnabled = true
                                    cameraStatetext.text = "您已经连接到相机wifi"
                                    cameraStatetext.setTextColor(Color.BLUE)
                                    Toast.makeText(activity, "您已经连接到全景相机wifi", Toast.LENGTH_SHORT).show()
                                    // Deleting is blocked once a camera connection has been
                                    // confirmed.
                                    delectProjectBtn.isEnabled = false
                                }
                            }else{
                                println("ChangeClientVersion-->done : fail ")
                            }
                        }else{
                            println("execute error-->2")
                        }
                    }
    }

    /**
     * Both fields are declared non-null, but a body without them still yields an object whose
     * fields are null, which is why checkCameraConnect tests them with isNullOrEmpty.
     */
    data class CheckCameraConnect(val name:String,val state:String){
        class Deserializer: ResponseDeserializable<CheckCameraConnect> {
            override fun deserialize(content: String): CheckCameraConnect {
                return Gson().fromJson(content, CheckCameraConnect::class.java)
            }
        }
    }

    val PREFS_NAME = "MyPrefsFile"
    /**
     * Stores the string under key in the private preferences file named by PREFS_NAME. It needs an
     * attached activity because of the !!.
     */
    fun save(key: String, strs: String) {
        // commit writes synchronously.
        val settings = activity!!.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putString(key, strs)
        editor.commit()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only result code 2020 with data is handled, and requestCode is ignored. The photos and
        // names string lists are handed to MainActivity, then the content is replaced by
        // uploadFragment without a back-stack entry, so Back does not come back to this screen.
        if(resultCode == 2020 && data != null){
            println("获取屋联相机照片-->")
            val imgs= data.getStringArrayListExtra("photos")
            val names= data.getStringArrayListExtra("names")
            println(imgs)
            println(names)
            val act = activity as  MainActivity
            act.photos = imgs
            act.photosTitle = names
            val fragmentManager = activity?.supportFragmentManager
            val  transaction = fragmentManager?.beginTransaction()
            transaction?.replace(android.R.id.content,act.uploadFragment!!)
            transaction?.commit()
            Toast.makeText(activity,"拍摄已经完成,准备上传。",Toast.LENGTH_SHORT).show()
        }
    }


}
