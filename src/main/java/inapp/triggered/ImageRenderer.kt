package inapp.triggered

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import app.inapp.view.ViewStyleHelper
import app.model.BorderStyle
import app.sdk.model.SdkInstance
import com.bumptech.glide.Glide
import java.io.File

/**
 * Puts an image (a Bitmap) or a GIF (a File, played by Glide) into an image view, inside its
 * border.
 */
internal object ImageRenderer {
    @JvmStatic
    fun render(context: Context, sdkInstance: SdkInstance, imageView: ImageView, image: Any, border: BorderStyle?, density: Float, isGif: Boolean) {
        // The image must be a File when isGif is set and a Bitmap otherwise; the wrong type throws
        // ClassCastException.
        if (isGif) Glide.with(context).asGif().load(image as File).into(imageView) else imageView.setImageBitmap(image as Bitmap)
        border?.let {
            imageView.background = ViewStyleHelper.createBorderDrawable(it, density)
            // This clips the image to the border drawable's outline, such as its rounded corners.
            imageView.clipToOutline = true
        }
    }
}
