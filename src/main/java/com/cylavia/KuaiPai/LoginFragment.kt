/*
 * Shows the login form and passes non-empty credentials to MainActivity.login, showing a spinner
 * that MainActivity later hides through stopprogressBar. On every start it clears the password
 * field. If MainActivity's preferences hold a token, it probes the server with that token, and a
 * 200 reply swaps this screen for MainActivity's selectFragment. While the agreement flag is
 * unset, it shows a user-agreement dialog: agreeing stores the flag, and declining closes the
 * activity. A first back press opens a two-second window, and a second press inside it finishes
 * the activity.
 */
package com.cylavia.KuaiPai

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.text.method.ScrollingMovementMethod
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.github.kittinunf.fuel.Fuel

class LoginFragment : Fragment() {
    /**
     * These view references stay null until onViewCreated looks them up; the click listener and
     * onStart rely on that having happened.
     */
    var head:ImageView?=null
    var name:EditText?=null
    var pass:EditText?=null
    var confirm:Button?=null
    var progressBar:ProgressBar?=null

    val PREFS_NAME = "MyPrefsFile"
    /**
     * isExit is true for two seconds after a first back press. The delayed message sent by exit
     * clears it, and returning false lets the Handler's own handleMessage run as well.
     */
    private var isExit=false
    val handler=Handler(Handler.Callback {
        isExit=false
        false
    })


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,

                              savedInstanceState: Bundle?): View {

        val rootview: View = inflater.inflate(R.layout.login_fragment, container, false)
        return rootview
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        head = view.findViewById(R.id.headimg)
        name = view.findViewById(R.id.username)
        pass = view.findViewById(R.id.password)
        confirm = view.findViewById(R.id.button2)
        progressBar = view.findViewById(R.id.login_progressBar)

        // Both fields must be non-empty. The spinner stays visible until MainActivity calls
        // stopprogressBar on error, on timeout or on success.
        confirm!!.setOnClickListener(View.OnClickListener {//登陆按钮点击事件
            println("点击登陆按钮")
            if(name!!.text.isNotEmpty() && pass!!.text.isNotEmpty()){
                progressBar?.visibility=View.VISIBLE
                (activity as MainActivity).login(name!!.text.toString(),pass!!.text.toString())
            }else {
                println("用户名密码为空")
                Toast.makeText(activity, "请输入正确的用户名和密码", Toast.LENGTH_LONG).show()
            }

        })
        checkFirst()
    }


    /*
    判断是否具有有效登录信息
     */
    private fun checkLogin(){
        // readStr gives null when no token was ever saved, so a fresh install skips the probe and
        // stays on the form.
        val oldToken=(activity as MainActivity).readStr("token")
        if (oldToken!=null){
            // Only the status code of this list request is used; the body is ignored.
            Fuel.get(Constraint.serverUrl+"api/user/panos/1/20?cateid=0&token="+oldToken+"&t=1565855398643").response{
                request, response, result ->
                val message="login fragment response.statusCode"+response.statusCode
                println(message)
                // Any other status leaves the user on the login form. A screen that is gone or in the
                // background by then is left alone; onStart checks again when it comes back.
                if (response.statusCode==200 && isAdded && !isStateSaved){
                    val fragmentTransaction=activity?.supportFragmentManager?.beginTransaction()
                    val mainActivity=activity as MainActivity
                    // selectFragment is created in MainActivity.onCreate, so the !! depends on
                    // that having run first.
                    fragmentTransaction?.replace(android.R.id.content, mainActivity.selectFragment!!)
                    fragmentTransaction?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    fragmentTransaction?.commit()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // An empty character range clears the password every time the fragment starts, including
        // when the user returns from another screen.
        pass?.setText(CharArray(0),0,0)
        checkLogin()
    }
    fun stopprogressBar(){
        progressBar?.visibility=View.GONE
    }

    /**
     * The first press sets isExit and schedules message 0 to clear it 2000 ms later. A press
     * inside that window finishes the activity.
     */
    private fun exit(){
        if (!isExit){
            isExit=true
            Toast.makeText(activity,"再按一次退出程序",Toast.LENGTH_SHORT).show()
            handler.sendEmptyMessageDelayed(0,2000)
        }else{
            activity?.finish()
        }
    }

    override fun onResume() {
        super.onResume()
        val view = view
        // The root view has to be focusable and focused to receive key events. The listener is
        // installed again on every resume.
        view?.isFocusableInTouchMode = true
        view?.requestFocus()
        view?.setOnKeyListener(object : View.OnKeyListener {
                override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                // Only the down event of the back key is consumed. Every other key event returns
                // false and is passed on.
                if (event!!.action == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK){ //表示按返回键
                        exit()
                        return true  //已处理
                    }
                }
            return false
    }})}
    fun checkFirst() {
        // The agreement flag lives in its own preferences file "is" under key "isfer", apart from
        // MainActivity's. A missing key reads as true, so the first launch shows the dialog.
        val settings =  activity!!.getSharedPreferences("is", Context.MODE_PRIVATE)
        val bool=settings.getBoolean("isfer",true)
        val editor = settings.edit()
        if (bool){
            showAlert(editor)
        }

    }
    /**
     * Only the agree button writes false and commits it through the editor from checkFirst.
     * Dismissing the dialog any other way leaves the flag unset, so it shows again the next time
     * the view is created.
     */
    fun showAlert(editor: SharedPreferences.Editor) {
        val mInflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = mInflater.inflate(R.layout.alert_user, null)
        val textView=layout.findViewById<TextView>(R.id.textView15)
        // Scrolling movement lets the agreement text scroll inside its TextView within the dialog.
        textView.movementMethod=ScrollingMovementMethod.getInstance()
        val dialog = AlertDialog.Builder(activity)
        dialog.setTitle("用户协议")
        dialog.setView(layout)
        dialog.setPositiveButton("同意", DialogInterface.OnClickListener { dialogInterface, i ->
            editor.putBoolean("isfer",false)
            editor.commit()
        })
        dialog.setNeutralButton("不同意", DialogInterface.OnClickListener { dialogInterface, i ->
            activity!!.finish()
        })
        dialog.create().show()

    }
}
