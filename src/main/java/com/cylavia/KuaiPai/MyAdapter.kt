/*
 * Backs a RecyclerView list of rows that each show a title and optionally a bitmap. Titles and
 * images live in two separate lists. addData inserts a title at a position and notifies the
 * insert, while addImage only appends and notifies nothing, so a new image appears when its row is
 * next bound.
 */
package com.cylavia.KuaiPai

import android.graphics.Bitmap
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

class MyAdapter(var datas: ArrayList<String>) : RecyclerView.Adapter<MyAdapter.MyViewHolder>() {



    /**
     * mDatas is the same list object that was passed in, so insertions and removals here also
     * change the caller's list.
     */
    private var mDatas = datas
    private var mImages= ArrayList<Bitmap>()

    fun addData(position: Int, name: String) {
        mDatas.add(position, name)
        notifyItemInserted(position)

    }

    /**
     * Removes only the title; images keep their indices, so each later row then shows the image of
     * the next index.
     */
    fun removeData(position: Int) {
        mDatas.removeAt(position)
        notifyItemRemoved(position)
    }
    fun addImage(image:Bitmap){
        mImages.add(image)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyAdapter.MyViewHolder {
        val textView=parent.inflate(R.layout.my_text_view,false)
        return MyViewHolder(textView)
    }

    override fun onBindViewHolder(holder: MyAdapter.MyViewHolder, position: Int) {

        val textView = holder.textView.findViewById<TextView>(R.id.itemDate)
        textView.text = mDatas.get(position)
        // Images apply only once at least one exists; a row shows the image at its own position,
        // or none when fewer images than rows have been added.
        if (mImages.size>0){
            if (mImages[0]!=null) {
                val imageView=holder.textView.findViewById<ImageView>(R.id.imageview)
                imageView.setImageBitmap(mImages.getOrNull(position))
            }
        }


    }

    override fun getItemCount(): Int {
        return mDatas.size
    }

    /**
     * ViewHolder类
     */
    class MyViewHolder(val textView: View) : RecyclerView.ViewHolder(textView)

}
