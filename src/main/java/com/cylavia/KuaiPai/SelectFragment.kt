/*
 * Shows the signed-in user's avatar, nickname and uploaded projects, and sends taps to logout, a
 * new project, a project's details, or resuming an unfinished project saved offline. onViewCreated
 * binds the views and wires the click listeners, then checks shared preferences for a saved
 * "||"-joined project record and offers to resume or discard it. onStart reads the avatar URL,
 * nickname and token through MainActivity, downloads the avatar with Fuel and requests the project
 * list, and both callbacks post view changes with runOnUiThread. onResume adds a back-key listener
 * that needs two presses within two seconds to exit, using the handler to reset isExit. Navigation
 * replaces android.R.id.content with fragments held by MainActivity, except ReadyFragment, which
 * is created new each time.
 */
package com.cylavia.KuaiPai

import android.content.Context
import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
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

class SelectFragment : Fragment() {
    var userHeadImage: ImageView? = null
    var userNikeName: TextView? = null
    var projectsRecycleView: RecyclerView? = null
    var newProjectBtn: Button? = null
    var progressBar: ProgressBar? = null

    lateinit var textList: ArrayList<String>

    /**
     * Assigned in onStart only when a token exists, and viewAdapter only once the project list
     * arrives, so neither may be read before then without throwing.
     */
    lateinit var viewManager: RecyclerView.LayoutManager
    lateinit var viewAdapter: RecyclerView.Adapter<*>

    // Return the EXIT status
    private var isExit: Boolean = false
    // Define one Hander
    private val handler = Handler(Handler.Callback {
        // The only message is the one exit() sends 2000 ms after the first back press, so a press
        // after that window starts the two-press sequence over.
        isExit = false
        // Returning false lets the Handler go on to its own handleMessage, which this plain
        // Handler leaves empty.
        false
    })

    /**
     * Set by checkProjectionInfosOffline from the saved string and read by index in
     * showCheckProjectInfosDialog.
     */
    var projectionInfosOffline: List<String>? = null
    /**
     * Cleared when the logout dialog opens and set again by either of its buttons.
     */
    var isDialogShowEnable = true


    // 点击大头像，登出功能
    private fun showLogoutDialog(){
        isDialogShowEnable = false

        // context!! requires the fragment to be attached when the avatar is tapped.
        val dialog = AlertDialog.Builder(context!!)
        dialog.setTitle("提示！")
        dialog.setMessage("你确定要登出当前账户？这将清空当前app的个人信息，再次登陆将需要输入账号密码。")
        dialog.setPositiveButton("登出", DialogInterface.OnClickListener { _, _ ->
            println("：：==>确定")
            isDialogShowEnable = true
            doLogOut()
        })
        dialog.setNegativeButton("取消", DialogInterface.OnClickListener { _, _ ->
            println("：：==>取消")
            isDialogShowEnable = true
        })
        dialog.show()
    }

    private fun doLogOut(){
        // 清除

        var settings = activity?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // commit() writes before it returns, so the read just below already sees the token as
        // removed.
        settings?.edit()?.remove("token")?.commit()

        val token = settings?.getString("token", null)

        println(token)

        // The login screen replaces the content without a back stack entry, so the back key does
        // not return to this screen.
        if(token == null){
            val fm = fragmentManager
            val ft = fm?.beginTransaction()
            val ma = activity as MainActivity

            ft?.replace(android.R.id.content, ma.loginFragment!!)
            ft?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            ft?.commit()
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        //加载Fragmnet项目选择控件
        val v = inflater.inflate(R.layout.select_project_fragment, container, false)
        // Views are looked up in onViewCreated, not here.
        return v
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        userHeadImage = view.findViewById(R.id.user_head_image)
        userNikeName = view.findViewById(R.id.user_nike_name)
        projectsRecycleView = view.findViewById(R.id.projects_resycler_view)
        newProjectBtn = view.findViewById(R.id.new_project_btn)
        progressBar = view.findViewById<ProgressBar>(R.id.progressBar)


        // Only the project-list callbacks in onStart hide the spinner again, on success or on
        // failure.
        progressBar?.setVisibility(View.VISIBLE)


        userHeadImage?.setOnClickListener(object  : View.OnClickListener{
            override fun onClick(p0: View?) {
                showLogoutDialog()
            }
        })
        newProjectBtn?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                val fm = fragmentManager
                val ft: FragmentTransaction ? = fm?.beginTransaction()
                val ma = activity as MainActivity
                ft?.replace(android.R.id.content, ma.projectFragment!!)
                ft?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                // The back stack entry lets the back key return to this list from the new-project
                // screen.
                ft?.addToBackStack(null)
                ft?.commit()

            }
        })

        // Runs each time the view is created, so a saved unfinished project is offered again until
        // the user discards it.
        checkProjectionInfosOffline()

    }

    override fun onStart() {
        super.onStart()
        // 以下是在启动时加载所有的信息

        val ma = activity as MainActivity

        // Must not be null, because it is passed with !! to the avatar download below.
        val avatar = ma.readStr("avatar")

        val nickname = ma.readStr("name")
        // Both photo lists are cleared on every start, and again in onResume.
        ma.photosTitle.clear()
        ma.photos.clear()
        ma.freshLogin()
        // The nickname is stored with the sign-in, so it shows whether or not the avatar loads.
        if (!nickname.isNullOrEmpty()) userNikeName?.setText(nickname)

        // Fuel 异步调用
        Fuel.get(avatar!!).response{ result -> val (bytes, error) = result
           // 在这里下载头像
           // returned bytes
            if (error != null) {
            } else {
                // A failed or empty download leaves the current image in place; only
                // setImageBitmap is posted to the UI thread.
                if( bytes!= null && bytes.size != 0) {
                    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

                    activity?.runOnUiThread(object : Runnable {

                        override fun run() {
                            userHeadImage?.setImageBitmap(bmp)
                        }
                    })
                }
            }
        }

        // 在这里获得之前上传的项目
        val token = ma.readStr("token");

        // Without a token no request is sent, so the list is never filled.
        if(token != null) {

            // 获得projects的请求
            viewManager = LinearLayoutManager(context)

            // For a token abc the URL is serverUrl followed by
            // "api/user/panos/1/20?cateid=0&token=abc".
            val _url = Constraint.serverUrl + "api/user/panos/1/20?cateid=0&token=" + token;

            // This raw handler only logs the body as text; the list shown comes from the
            // responseObject handler, which parses the body with HasProjects.Deserializer.
            Fuel.get(_url).response {
                    _, _, result ->
                val (data, error) = result
                if(data != null)
                    println("[response bytes] ${String(data)}")
            }.responseObject(HasProjects.Deserializer()) {
                    _, _, result ->

                val (projects, err) = result
                // Success needs a parsed object and no error; projects.code is printed but not
                // checked.
                if (projects != null && err == null) {
                    println(projects.code)
                    // Index 0 is read only when the list has at least one item.
                    if (projects.data.list.size > 0) {
                        println("??==>" + projects.data.list[0].pano_name)
                        println("??==>" + projects.data.list[0].full_icon_src)
                        println("??==>" + projects.data.list[0].addtime)
                        println("??==>" + projects.data.list[0].pano_id)
                    }

                    activity?.runOnUiThread(object : Runnable {

                        override fun run() {


                            // 关闭加载图标
                            progressBar?.setVisibility(View.GONE)

                            // A new adapter is built on each start from the list object the
                            // deserializer returned.
                            viewAdapter = ProjectAdapter(projects.data.list)
                            projectsRecycleView?.apply {
                                // use this setting to improve performance if you know that changes
                                // in content do not change the layout size of the RecyclerView
                                setHasFixedSize(true)

                                // use a linear layout manager
                                layoutManager = viewManager

                                // specify an viewAdapter
                                adapter = viewAdapter

                            }
                        }


                    })

                } else {
                    // A failed or unreadable list ends the loading too, with a message.
                    activity?.runOnUiThread {
                        progressBar?.setVisibility(View.GONE)
                        Toast.makeText(activity, "获取项目列表失败！请稍后再试。", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

    }

    inner class ProjectAdapter(datas: ArrayList<ProjectItem>): RecyclerView.Adapter<ProjectAdapter.mViewHolder>(){

        var datas: ArrayList<ProjectItem>
        var mDatas: ArrayList<ProjectItem>

        /**
         * Both fields refer to the same list instance, so a change made through either one is seen
         * through the other.
         */
        init {
            this.datas = datas
            mDatas = this.datas
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): mViewHolder {
            val mView = LayoutInflater.from(parent.context).inflate(R.layout.project_item_layout, parent, false)

            return mViewHolder(mView)
        }

        override fun onBindViewHolder(holder: mViewHolder, position: Int) {
            holder.textview.text = mDatas[position].pano_name
            println(mDatas[position].trade)
            val trade = mDatas[position].trade
            val tag = mDatas[position].tag_id;

            // Each "T" in addtime becomes two spaces, so "xTy" is shown as "x  y".
            holder.location.setText(mDatas[position].addtime.replace("T","  "))
            holder.address.setText(trade)
            holder.tags.setText(tag)

            println(mDatas[position].full_icon_src)
            // Glide loads the cover asynchronously; starting a new load on a recycled ImageView
            // replaces the earlier request on it.
            Glide.with(this@SelectFragment.getActivity()).load(mDatas[position].full_icon_src).into(holder.imageview)

        }

        override fun getItemCount(): Int {
            return  mDatas.size
        }

        // 增加点击选项功能
        inner class mViewHolder(view: View): RecyclerView.ViewHolder(view){

            val view: View
            init {
                this.view = view
                // layoutPosition is read at click time, so the item chosen matches the row's
                // current position, not the one it was bound at.
                view.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(p0: View?) {
                        // 点中了哪一个，就打开这个项目的详情
                        val fm = fragmentManager
                        val ft: FragmentTransaction?= fm?.beginTransaction()

                        var mActivity = activity as MainActivity
                        // The chosen item is set on the activity's single detailFragment instance
                        // before that fragment is shown.
                        mActivity.detailFragment!!.projectItem = mDatas[layoutPosition]

                        ft?.replace(android.R.id.content, mActivity.detailFragment!!)
                        ft?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        ft?.addToBackStack(null)
                        ft?.commit()
                    }
                })
            }
            var imageview: ImageView
            var  textview: TextView
            var location: TextView
            var address: TextView  // 行业
            var tags: TextView

            /**
             * Init blocks run in declaration order, so these fields are set after the click
             * listener is attached; the listener does not read them.
             */
            init {
                this.imageview = view.findViewById(R.id.project_cover)
                this.textview = view.findViewById(R.id.project_name)
                this.location = view.findViewById(R.id.loaction_text)
                this.address = view.findViewById(R.id.address_text)
                this.tags = view.findViewById(R.id.tag_text)
            }
        }

    }


    fun getHandler() = this.handler

    val PREFS_NAME = "MyPrefsFile"

    /**
     * The first press sets isExit and schedules the reset; a second press within 2000 ms finishes
     * the activity and ends the process with System.exit(0).
     */
    private fun exit() {
        if (!isExit) {
            isExit = true
            Toast.makeText(getActivity(), "再按一次退出程序", Toast.LENGTH_SHORT).show()
            // 利用handler延迟发送更改状态信息
            handler.sendEmptyMessageDelayed(0, 2000)
        } else {
            activity?.finish()
            System.exit(0)
        }
    }


    override fun onResume() {
        super.onResume()

        // 重置以下参数
        this.view?.setFocusableInTouchMode(true)
        this.view?.requestFocus()

        this.view?.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                // Only ACTION_DOWN is handled, so one back press calls exit() once; the matching
                // ACTION_UP falls through and returns false.
                if ((event!!.action == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    exit()
                    return true
                }
                return false
            }

        })

        val ma = activity as MainActivity
        // Both photo lists are cleared on resume as well as in onStart.
        ma.photos.clear()
        ma.photosTitle.clear()

    }

    fun checkProjectionInfosOffline(){

        val projectionInfosStr = readStrs("OfflineNewProjectionInfos")

        println(projectionInfosStr)

        // A missing key and the empty string written by clearProjectionInfosOffline both mean no
        // unfinished project.
        if(projectionInfosStr == null || projectionInfosStr == ""){

        }else{
            // Splitting "a||b" gives ["a", "b"], and split always returns at least one element, so
            // any non-empty saved value reaches the dialog.
            val temp = projectionInfosStr.split("||")
            if(temp.size > 0 ){
                println("你还有项目没有上传成功，是否继续上传，还是放弃数据")
                projectionInfosOffline = temp
                println(projectionInfosOffline)

                // 显示提示框
                showCheckProjectInfosDialog()
            }
        }

    }

    fun readStrs(key: String): String?{
        // The result is null when the key was never saved.
        val settings = activity!!.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        val projectInfo = settings.getString(key, null)
        return projectInfo
    }

    fun clearProjectionInfosOffline(){

        // Writes "" instead of removing the key; checkProjectionInfosOffline treats that the same
        // as a missing key.
        save("OfflineNewProjectionInfos", "")
    }

    fun save(key: String, strs: String){
        // 存入Sharepreference
        val settings = activity!!.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putString(key, strs)
        // commit() writes before returning, so a following readStrs sees the new value.
        editor.commit()
    }

    private fun showCheckProjectInfosDialog(){
        // Fields 1 to 8 are read, so the saved string needs at least nine "||"-separated parts;
        // field 0 is not used here.
        val _title = projectionInfosOffline!![1]
        val _finalTags = projectionInfosOffline!![2]
        val _tag = projectionInfosOffline!![3]
        val _sysTags = projectionInfosOffline!![4]
        val _trade = projectionInfosOffline!![5]
        val _province = projectionInfosOffline!![6]
        val _city = projectionInfosOffline!![7]
        val _district = projectionInfosOffline!![8]

        var dialog = AlertDialog.Builder(context!!)
        dialog.setTitle("您有未完成的项目！")
        dialog.setMessage("继续拍摄，或是放弃之前的数据？\n" +
                "标题："+ _title +
                "\n系统标签： " + _sysTags +
                " \n行业： " + _trade +
                " \n地点： " + _province +" "+ _city +" "+ _district)

        // Discarding clears the saved record; choosing to continue leaves it stored, so it is
        // offered again on the next view creation.
        dialog.setNegativeButton("放弃", DialogInterface.OnClickListener { dialogInterface, i ->
            clearProjectionInfosOffline()
        })

        dialog.setPositiveButton("继续", DialogInterface.OnClickListener { dialogInterface, i ->

            val mactivity = activity!! as MainActivity
            mactivity.projectionTitle = _title
            mactivity.trade = _trade

            // An empty tag field uses the system tags alone; otherwise tag "a" with system tags
            // "b,c" gives "a,b,c".
            if(_tag == null || _tag.length == 0)
                mactivity.tags = _sysTags
            else
                mactivity.tags = _tag + "," + _sysTags
            mactivity._province = _province
            mactivity._city = _city
            mactivity._district = _district

            mactivity.uploadType = 0

            mactivity.runOnUiThread(object :Runnable{
                override fun run() {
                    Toast.makeText(mactivity, "继续之前的项目",Toast.LENGTH_LONG).show()

                    val fm = mactivity.supportFragmentManager
                    val ft = fm.beginTransaction()
                    // A new ReadyFragment is created each time and added to the back stack, so
                    // back returns here.
                    ft?.replace(android.R.id.content, ReadyFragment())
                    ft?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    ft?.addToBackStack(null)
                    ft?.commit()
                    // 跳转到读取页面
                }
            })

        })

        // dialog.show() is posted with runOnUiThread, so the dialog appears on the UI thread.
        activity!!.runOnUiThread(object : Runnable{
            override fun run() {
                dialog.show()
            }
        })
    }
}
