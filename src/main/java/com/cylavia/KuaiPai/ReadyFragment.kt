/*
 * While the fragment is resumed it polls a camera over HTTP every two seconds, and once the camera
 * answers it opens a session, sets the client version and switches to the shooting screen held by
 * MainActivity. onResume starts the loop through loopCheckContect. Each tick of runnable cancels
 * the last probe, schedules the next tick and calls checkCameraConnect. A valid reply stops the
 * loop and starts the tryGetSession then tryChangeClientVersion chain. onStop and onDestroy stop
 * the loop and cancel the pending probe, and a button opens WulianCameraShootActivity, whose
 * photos onActivityResult hands to the upload screen.
 */
package com.cylavia.KuaiPai

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.requests.CancellableRequest
import com.google.gson.Gson

class ReadyFragment : Fragment() {

    /**
     * Holds only the latest connection probe, so it can be cancelled on the next tick, in onStop
     * or in onDestroy; the session and option requests are not kept here.
     */
    var checkContectReq: CancellableRequest? = null
    /**
     * A Handler built with no Looper is bound to the thread that creates the fragment, so every
     * tick runs on that thread.
     */
    val handler: Handler = Handler()
    /**
     * Used only in the log line; it counts ticks for the fragment's lifetime and is not reset when
     * polling restarts.
     */
    var count = 0
    var runnable: Runnable = object : Runnable {
        override fun run() {

            // Dropping a probe that is still waiting keeps at most one probe pending at a time.
            checkContectReq?.cancel()
            checkContectReq = null

            // The next tick is queued before the probe is sent, so polling goes on whatever the
            // probe does; only the success callback ends it.
            handler.postDelayed(this, 1000 * 2) //设置延迟时间，此处是2秒
            //需要执行的代码
            println(" try connect to camera wifi " + ++count + " time")

            // The callback runs only after a valid reply; removeCallbacks(this) drops the already
            // queued next tick, which ends the loop.
            checkCameraConnect(){
                handler.removeCallbacks(this)
            }
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.ready_fragment, container, false)
        return view
    }



    override fun onStart() {
        super.onStart()
        // view!! relies on onCreateView having returned a view, which holds by onStart; the
        // listener is set again on each start.
        val b = view!!.findViewById<Button>(R.id.use_wulian_btn)
        b.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // Request code 0 is never checked; onActivityResult matches on the result code
                // alone.
                startActivityForResult(
                    Intent(activity!!, WulianCameraShootActivity::class.java),
                    0
                )

            }
        });
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

    }

    override fun onResume() {
        super.onResume()
        loopCheckContect()
    }

    private fun loopCheckContect() {
        // A tick still queued from before (resumed without a stop in between) is dropped, so one
        // chain polls.
        handler.removeCallbacks(runnable)
        // The first probe goes out two seconds after resume, and later ones follow every two
        // seconds.
        handler.postDelayed(runnable, 1000 * 2)
    }

    @SuppressLint("ResourceAsColor")
    fun checkCameraConnect(callback: () -> Unit) {
        val params = "{ \n" +
                "    \"name\": \"camera.startSession\", \n" +
                "    \"parameters\": {} \n" +
                "}"

        checkContectReq = Fuel.post("http://${Constraint.cameraHost}/osc/commands/execute")
            .header("Content-Type", "application/json;charset=utf-8")
            .header("Accept", "application/json")
            .body(params)
            .response { req, res, result ->
                var js =  String(res.body().toByteArray(), charset("UTF-8"))
                // runCatching turns a reply that Gson cannot parse into null, which the check
                // below treats like an empty name or state.
                var checked: ProjectDetailFragment.CheckCameraConnect? = runCatching { Gson().fromJson(js, ProjectDetailFragment.CheckCameraConnect::class.java) }.getOrNull()

                // An empty or unreadable reply, or an empty name or state, leaves the loop running,
                // so the next tick retries.
                if (checked?.name.isNullOrEmpty() || checked?.state.isNullOrEmpty())
                    return@response;
                println("check camera connect get " + js );
                // The loop is stopped before the session is requested, so a later failure in the
                // chain does not restart polling until the next onResume.
                callback();
                    println(" 连接相机成功！")
                tryGetSession()
            }
    }

    override fun onStop() {
        super.onStop()

        handler.removeCallbacks(runnable)

        checkContectReq?.cancel()
        checkContectReq = null
    }

    override fun onDestroy() {
        super.onDestroy()

        // This repeats onStop's cleanup; if nothing is queued or pending, removeCallbacks and the
        // null-safe cancel do nothing.
        handler.removeCallbacks(runnable)

        checkContectReq?.cancel()
        checkContectReq = null
    }



    private fun tryGetSession() {

        val params = "{ \n" +
                "    \"name\": \"camera.startSession\", \n" +
                "    \"parameters\": {} \n" +
                "}"

        Fuel.post("http://${Constraint.cameraHost}/osc/commands/execute")
            .header("Content-Type", "application/json;charset=utf-8")
            .header("Accept", "application/json")
            .body(params)
            .responseObject(StartSession.Deserializer()){ nil, res, result ->
                val (session,error) = result
                if (session == null || error != null) {
                    println("execute error-->1")
                    // The transaction is built on the UI thread; activity?. skips it if the
                    // fragment is detached, and the cast and shootFragment!! need a MainActivity
                    // whose shootFragment is set.
                    activity?.runOnUiThread{
                        Toast.makeText(activity, "已经连接到相机", Toast.LENGTH_SHORT).show()
                        var fragmentManager = fragmentManager
                        var fragmentTran = fragmentManager?.beginTransaction()
                        var m = activity as MainActivity
                        fragmentTran?.replace(android.R.id.content, m.shootFragment!!)
                        fragmentTran?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        fragmentTran?.addToBackStack(null)
                        fragmentTran?.commit()

                    }

                    return@responseObject
                }
                // An empty session id ends the chain without navigating or showing a toast.
                if(session.results.sessionId.toString()==""){
                    println(" session id is null ")
                    return@responseObject
                }
                println(session.results.sessionId.toString())

                tryChangeClientVersion(session.results.sessionId.toString())
            }
    }

    fun tryChangeClientVersion(sessionID:String) {
        // Asks the camera to set clientVersion 2 for the session just opened.
        val params = "{ \n" +
                "    \"name\": \"camera.setOptions\", \n" +
                "    \"parameters\": { \n" +
                "        \"sessionId\": \""+sessionID+"\", \n" +
                "        \"options\": { \n" +
                "            \"clientVersion\": 2 \n" +
                "        } \n" +
                "    } \n" +
                "}"

        Fuel.post("http://${Constraint.cameraHost}/osc/commands/execute")
            .header("Content-Type", "application/json;charset=utf-8")
            .header("Accept", "application/json")
            .body(params)
            .responseObject(ClientVersion.Deserializer()){ nil, res, result ->
                val (change,error) = result
                // A failed reply is only logged, and since polling has already stopped, the
                // fragment stays on this screen.
                if (change == null || error != null) {
                    println("execute error-->2")

                    println("the is theta V use web api 2.1")
                    return@responseObject
                }

                // The switch to the shooting screen happens only when the reply names
                // camera.setOptions and reports state done.
                if (change?.name == "camera.setOptions" && change?.state=="done"){
                    println("ChangeClientVersion-->done :succeed" )
                    activity?.runOnUiThread{
                        Toast.makeText(activity, "已经连接到相机", Toast.LENGTH_SHORT).show()
                        var fragmentManager = fragmentManager
                        var fragmentTran = fragmentManager?.beginTransaction()
                        var m = activity as MainActivity
                        fragmentTran?.replace(android.R.id.content, m.shootFragment!!)
                        fragmentTran?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        fragmentTran?.addToBackStack(null)
                        fragmentTran?.commit()

                    }
                }
                else{
                    println("ChangeClientVersion-->done : fail ")
                }
            }

    }





    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 相机通知 拍摄结果
        if (resultCode == 2020 && data != null) {
            println("获取屋联相机照片-->")
            var imgs = data.getStringArrayListExtra("photos")
            val names = data.getStringArrayListExtra("names")

            println(imgs)
            println(names)
            var m = activity as MainActivity
            m.photos = imgs
            m.photosTitle = names
            // Unlike the move to the shooting screen, this replace is not added to the back stack,
            // so pressing back does not undo it.
            activity?.supportFragmentManager?.beginTransaction()?.replace(
                android.R.id.content,
                m.uploadFragment!!
            )?.commit()
            Toast.makeText(activity, "拍摄已经完成,准备上传。", Toast.LENGTH_SHORT).show()

        }
    }

}
