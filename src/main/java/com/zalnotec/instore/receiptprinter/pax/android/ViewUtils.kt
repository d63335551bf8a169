package com.zalnotec.instore.receiptprinter.pax.android

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalnotec.instore.receiptprinter.Config
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Inflates with no parent, lets func fill in the view, then renders it 404 px wide at whatever
 * height its content needs.
 */
fun createBitmapFromView(inflater: LayoutInflater, layoutId: Int, func: ((view: View) -> Unit)): Bitmap
{
    val view = inflater.inflate(layoutId, null)
    func(view)
    measureAndLayoutForPrinter(view)
    return createBitmap(view)
}

private fun measureAndLayoutForPrinter(view: View) {
    // Initially set the width incorrectly so that the "match parent" option
    // will use the printer width of 404 rather than the tablet width (e.g. 2000)
    view.layoutParams = ViewGroup.LayoutParams(
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    ).apply {
        width = 404
    }

    // Layout the view.
    // Note that we are using the "match parent" layout width here, which was initially
    // set to 404 when we pass it into measure
    view.measure(
        // Width spec: requested size is 404, must not exceed that
        View.MeasureSpec.makeMeasureSpec(view.layoutParams.width, View.MeasureSpec.EXACTLY),
        // Height spec: No requested size, we can make it any size we want, we just need
        // to know what it actually is after measuring
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    )

    // Layout view at 0, 0 with our measure width and height.
    view.layout(0, 0, view.measuredWidth, view.measuredHeight)
}

/**
 * The bitmap takes the measured size, so measureAndLayoutForPrinter must run first. The white fill
 * keeps transparent areas white.
 */
private fun createBitmap(view: View): Bitmap {

    // Create a bitmap of the correct width and height
    val bmp = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)

    // Draw a white background
    bmp.eraseColor(Color.WHITE)

    // Draw the view to the bitmap
    val canvas = Canvas(bmp)
    view.draw(canvas)
    return bmp
}



/**
 * Operations run in list order, so a later one on the same id wins. Only TextViews react to text.
 * Views of other types respond only to isGone.
 */
fun View.runOperations(list: List<ViewOperation>) {

    list.forEach { operation ->
        val view = let {
            it.findViewById<View>(operation.textId).apply {
                if (this is TextView) {
                    // Null text hides the parentId group if one is given, else the view itself.
                    if (operation.text == null) {
                        if (operation.parentId != null) {
                            // Both ids must exist in this view; a missing id throws on access.
                            it.findViewById<ViewGroup>(operation.parentId)!!.visibility = View.GONE
                        } else {
                            visibility = View.GONE
                        }
                    } else {
                        text = operation.text
                    }
                }
            }
        }
        // isGone applies after any text change, so a view can be filled and still hidden.
        if (operation.isGone){
            view!!.visibility = View.GONE
        }
    }
}

/**
 * Writes "<fileName>.jpg" into the app-private "images" directory, replacing any existing file. An
 * IOException is only logged, so the caller gets no failure signal.
 */
fun saveImageToInternalStorage(context:Context, bitmap:Bitmap, fileName:String){
    try
    {
        val cw = ContextWrapper(context)
        // path to the app's private "app_images" directory
        val directory = cw.getDir("images", Context.MODE_PRIVATE)
        val imageFile=File(directory,"$fileName.jpg")

        // use closes the stream even if compress throws; quality 100 is JPEG's maximum.
        FileOutputStream(imageFile).use { stream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            stream.flush()
        }

        Log.d(Config.TAG, "Image saved.")
    } catch (e: IOException) {
        Log.e(Config.TAG, e.message, e)
    }
}
