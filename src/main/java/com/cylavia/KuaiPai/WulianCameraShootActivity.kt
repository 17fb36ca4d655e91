/*
 * Runs one camera shooting session: it reads the current Wi-Fi network name, connects the panorama
 * SDK to the camera on that network, and collects the photos it captures. The launch intent
 * supplies the shoot metadata. onStart checks location providers. If any are enabled it reads the
 * SSID; otherwise a dialog offers to request location permissions, and the permission result reads
 * the SSID too. The shoot button connects through PanoramaSDK, and each good capture appends a
 * file name to Datas and a scene name to SceneNames. These parallel lists feed the horizontal
 * thumbnail list and are returned to the caller by the finish button.
 */
package com.cylavia.KuaiPai

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.icatch.panorama.Application.PanoramaSDK
import com.icatch.panorama.Listener.PanoramaCallback

import java.io.File

class WulianCameraShootActivity : Activity() {
    private var cateID: Int? = null
    private var industryID: Int? = null
    private var provinceID: Int? = null
    private var cityID = 0
    private var areaID = 0
    private var panoTitle:String? = null
    private var describePhots:String = ""
    private var remark:String = ""
    private var isPublic = false
    private var id = 0L
    /**
     * Holds only file names, not full paths; entry i pairs with SceneNames entry i, and the
     * adapter rebuilds each path from picturePath.
     */
    var Datas = ArrayList<String>()
    var SceneNames = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wulian_camera_shoot_activity)
        // Missing int extras default to 0 and missing describePhots or remark become "", but
        // panoTitle stays null when "title" is absent.
        cateID = getIntent().getIntExtra("cate",0)
        industryID = getIntent().getIntExtra("industry",0)
        provinceID = getIntent().getIntExtra("province",0)
        cityID = getIntent().getIntExtra("city",0)
        areaID = getIntent().getIntExtra("area",0)
        panoTitle = getIntent().getStringExtra("title")
        describePhots = getIntent().getStringExtra("describePhots")?:""
        remark = getIntent().getStringExtra("remark")?:""
        isPublic = getIntent().getBooleanExtra("isPublic",false)
        id = getIntent().getLongExtra("id",0)

        val layoutManager = LinearLayoutManager(this)
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL)
        // The adapter gets the same Datas instance, so names added in onCapture appear after
        // notifyDataSetChanged without a new adapter.
        val adapter =
                MyAdapter(Datas)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(layoutManager)
        recyclerView.setAdapter(adapter)

        findViewById<Button>(R.id.go_shoot_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Disabled so a second tap can't start another connect; it is enabled again by the
                // null-SSID branch or by the SDK connect and capture callbacks.
                findViewById<Button>(R.id.go_shoot_btn).setEnabled(false)
                initCameraConnect()
            }
        })
        findViewById<Button>(R.id.finish_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                var watchIntent = Intent()
                // With no captured photo the activity stays open and returns no result.
                if (Datas.size == 0){
                    Toast.makeText(this@WulianCameraShootActivity, " 您还没有拍摄任何全景照片", Toast.LENGTH_SHORT).show()
                    return
                }
                Toast.makeText(this@WulianCameraShootActivity, "拍摄已经完成", Toast.LENGTH_SHORT).show()
                watchIntent.putExtra("photos", Datas)
                watchIntent.putExtra("names", SceneNames)

                // The caller receives result code 2020 with the file names under "photos" and the
                // scene names under "names", in matching order.
                setResult(2020, watchIntent)
                finish()
            }
        })

    }
    /**
     * The getter recomputes the public Pictures directory on every read and the setter discards
     * its value, so the SDK writes to the same folder the adapter loads from.
     */
    var picturePath: String
        get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath
        set(v:String) {}

    /**
     * Set only by getWifiSSID, so it stays null until location providers are found or a location
     * permission result arrives.
     */
    private var WIFISSID: String? = null
    val permissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE)
    val mPermissionList = ArrayList<String>()
    val mRequestCode = 1

    /**
     * Collects the missing permissions, but if any is missing it requests the whole permissions
     * array; the answer arrives in onRequestPermissionsResult under mRequestCode.
     */
    fun initPermission() {
        mPermissionList.clear()
        //判断哪些权限未授予
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permission)
            }
        }
        //判断是否为空
        if (mPermissionList.isEmpty()) {//未授予的权限为空，表示都授予了
            Toast.makeText(this, "权限授予！", Toast.LENGTH_SHORT).show()
        } else {//请求权限方法
            ActivityCompat.requestPermissions(this, permissions, mRequestCode)
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every onStart, so returning to this screen reads the SSID again; the returned
        // boolean is ignored.
        this.isLocnEnabled(this)
    }
    private fun initCameraConnect(){
        // A null SSID means the network name was never read, so the button is enabled again and no
        // connection is tried.
        if (WIFISSID == null) {
            runOnUiThread({
                findViewById<Button>(R.id.go_shoot_btn).setEnabled(true)
                Toast.makeText(this@WulianCameraShootActivity, "连接相机的wifi不正确，请退出重试", Toast.LENGTH_LONG).show()
            })

            return
        }
        Toast.makeText(this, "即将跳转至拍摄界面，请稍后。", Toast.LENGTH_SHORT).show();
        // The output folder and callback are set on the SDK before initCfg and connectCamera run
        // in this chain.
        PanoramaSDK.getInstance().setOutputFolder(picturePath).setCallback(object : PanoramaCallback {
            override fun onConnectSucceed() {
                findViewById<Button>(R.id.go_shoot_btn).setEnabled(true)
                System.out.println("succeed")
            }

            @SuppressLint("ShowToast")
            override fun onConnectFailed(msg: String) {
                System.out.println("failed:" + msg)
                runOnUiThread({
                    Toast.makeText(this@WulianCameraShootActivity, "连接相机的wifi不正确，请退出重试", Toast.LENGTH_LONG).show()
                })
                findViewById<Button>(R.id.go_shoot_btn).setEnabled(true)
            }

            // Every capture enables the button again, whether or not the photo is usable.
            override fun onCapture(path: String) {
                findViewById<Button>(R.id.go_shoot_btn).setEnabled(true)
                System.out.println(path)
                var file = File(path)
                // A missing file or one shorter than 10 bytes counts as a failed shot, and nothing
                // is added to either list.
                if ( !file.exists() || file.length() < 10) {
                    runOnUiThread({
                        Toast.makeText(this@WulianCameraShootActivity, "拍摄失败，没有找到拍摄的照片，请重试。", Toast.LENGTH_LONG).show()
                    })
                    return
                }
                // Keeps the last path segment, e.g. "/storage/x/Pictures/p1.jpg" gives "p1.jpg",
                // so the adapter only works for files saved directly in picturePath.
                var names = path.split("/")
                var photoFileName = names.last()
                Datas.add(photoFileName)
                // An empty text field gives the default scene name "全景". Both lists grow together
                // here, which keeps their indices aligned.
                SceneNames.add( if ( findViewById<EditText>(R.id.editText).text.toString().length == 0) "全景" else
                    findViewById<EditText>(R.id.editText).text.toString())

                System.out.println(Datas)
                System.out.println(SceneNames)
                runOnUiThread({
                    val recycler = findViewById<RecyclerView>(R.id.recycler_view)
                    // Scrolls to the last index, and the expression gives 0 for both one and zero
                    // items: size 1 gives 0 and size 0 gives 0 instead of -1.
                    recycler.smoothScrollToPosition(if (Datas.size -1 > 0) Datas.size -1 else 0)
                    findViewById<RecyclerView>(R.id.recycler_view).adapter?.notifyDataSetChanged()
                } )


            }
        }).initCfg().connectCamera(WIFISSID)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The permissions parameter hides the field here. If a location permission was part of the
        // request, the SSID is read whether or not it was granted.
        if (requestCode == mRequestCode) {
            for (index in permissions.indices) {
                if (permissions[index] == Manifest.permission.ACCESS_FINE_LOCATION || permissions[index] == Manifest.permission.ACCESS_COARSE_LOCATION) {
                    getWifiSSID()
                    break
                }
            }
            //判断是否拒绝
            for (grant in grantResults) {
                // The first denial shows a single warning and stops the loop.
                if (grant != PackageManager.PERMISSION_GRANTED) {//拒绝状态
                    Toast.makeText(this, "您有未授予的权限，可能影响使用", Toast.LENGTH_LONG).show()
                    return
                }
            }
        }
    }
    /**
     * 检查是否打开地理位置
     *
     * @param context
     * @return true 表示开启,false为关闭
     */
    @SuppressLint("WrongConstant")
    fun isLocnEnabled(context: Context): Boolean {
        // Both return paths run the finally block first: with no providers it shows the permission
        // dialog, otherwise it reads the SSID. For example, ["network"] reads the SSID and returns
        // true, while an exception leads to the final return false.
        var locnProviders: List<String>? = null

        try {
            // 获取定位服务
            val lm = context.applicationContext
                    .getSystemService(Context.LOCATION_SERVICE) as LocationManager
            locnProviders = lm.getProviders(true)
            // 是否含有定位提供者
            return locnProviders!!.size != 0
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            if (locnProviders == null || locnProviders.isEmpty()) {
                System.out.println(" Location services disabled")
                showAlert()
            } else {
                val info = "locnProviders: $locnProviders"
                System.out.println(info)
                getWifiSSID()
            }
        }
        return false
    }

    /**
     * Only the positive button asks for permissions; the negative button just closes the dialog
     * and leaves WIFISSID unchanged.
     */
    private fun showAlert() {
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle("连接相机需要读取wifi名称。")
                .setMessage("为此需要获取位置权限，是否允许？没有权限的话需要手动输入相机wifi名称")
                .setPositiveButton("确认")
                { _, _ -> initPermission() }
                .setNegativeButton("不")
                { _, _ -> }
        runOnUiThread({ dialog.show() })

    }

    private fun getWifiSSID() {
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info = wifiManager.connectionInfo
        System.out.println("-->" + info.ssid)
        // Android reports the connected SSID wrapped in double quotes, so "\"CAM1\"" becomes CAM1
        // before it is stored and shown.
        this@WulianCameraShootActivity.WIFISSID = info.ssid.replace("\"", "")
        findViewById<TextView>(R.id.wifissid_lable).text = "当前连接wifi名称为:${this.WIFISSID}"
    }

    /**
     * Renders one cell per captured photo, with the image loaded from picturePath plus the file
     * name and the caption taken from the outer SceneNames list.
     */
    inner class MyAdapter(private val myDataset: ArrayList<String>) : RecyclerView.Adapter<MyAdapter.MyViewHolder>() {
        var listener: ((url:String, pos:Int)->Unit)? = null
        var datas = ArrayList<String>()

        init {
            // Keeps a reference to the list passed in, not a copy, so it sees the activity's later
            // additions.
            datas = myDataset
        }

        fun setMyListener(listener: (url: String, pos: Int) -> Unit) {
            this.listener = listener
        }

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup,viewType: Int): MyAdapter.MyViewHolder {
            // create a new view
            val view = LayoutInflater.from(parent.getContext()).inflate(R.layout.upload_viewpage_cell, parent, false)
            return MyViewHolder(view)
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // Positions beyond the list are skipped without binding the cell.
            if (position > datas.size - 1){
                return
            }
            Glide.with(this@WulianCameraShootActivity)
                    .load(picturePath + "/" + datas[position])
                    .into(holder.imageview)

            // Reads the outer SceneNames list at the same position, so it depends on both lists
            // being appended together.
            holder.textview.text = SceneNames[position]
        }

        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount() = datas.size

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Both views are looked up once per holder and reused on each bind.
             */
            var textview = view.findViewById<TextView>(R.id.title)
            var imageview = view.findViewById<ImageView>(R.id.imageView)
        }
    }
}
