/*
 * Holds one image and the headless fragment that fills it from the camera or gallery. getBitmap
 * takes the image from pictureURI, or downloads pictureURL into a file first. It decodes the image
 * at reduced size to fit a box of at most 512 pixels a side, and keeps the result in bitmap. From
 * then on that cached bitmap is returned even if pictureURI changes, so set the source before the
 * first getBitmap call. PictureFragment writes the picked image into pictureURI, decodes and
 * shrinks it, detaches itself and passes the bitmap to the callback.
 */
package tz.co.ewallet.ticket.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import tz.co.ewallet.hedhi.R
import tz.co.ewallet.hedhi.common.Tuma

class Picture {
    /**
     * A 1x1 placeholder that marks "nothing loaded yet"; each loading failure returns it, and
     * getBitmap only caches a bitmap other than this one.
     */
    private val defaultBitmap: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    private var bitmap: Bitmap = defaultBitmap
    private var maxWidth: Int = 1
    private var maxHeight: Int = 1
    var pictureURI: Uri = Uri.EMPTY
    var pictureURL: String = ""

    constructor() {
        val displayMetrics = Resources.getSystem().displayMetrics
        // Box is 80% of the screen, capped at 512: on 1080x1920 both sides become 512, while on
        // 480x800 height is min(640,512)=512 and width is 384.
        maxHeight = (displayMetrics.heightPixels * 0.8f).toInt()
        maxHeight = minOf(maxHeight, 512)
        maxWidth = (displayMetrics.widthPixels.toDouble() * 0.80).toInt()
        maxWidth = minOf(maxWidth, 512)
    }

    fun getBitmap(context: Context): Bitmap {
        if(bitmap != defaultBitmap)
            return bitmap

        if(pictureURI == Uri.EMPTY){
            if(pictureURL.isEmpty())
                return defaultBitmap
            // The file name is the URL with every run of non-word characters removed, so
            // "a/b-c.png" becomes "abcpng".
            downloadToFile(pictureURL, pictureURL.replace("\\W+".toRegex(),""),context)
            if(pictureURI == Uri.EMPTY)
                return defaultBitmap
        }

        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true

        // With inJustDecodeBounds set, decodeFile reads only the header and fills outWidth and
        // outHeight without allocating pixels.
        BitmapFactory.decodeFile(pictureURI.path, options)

        var width = options.outWidth
        var height = options.outHeight

        val ratioImg = width.toFloat() / height.toFloat()
        val ratioMax = maxWidth.toFloat() / maxHeight.toFloat()

        // Fit the image inside the maximum box while keeping its aspect ratio
        if(width > maxWidth || height > maxHeight){
            // A wide 2000x1000 image in a 512x512 box has ratioImg 2 > 1, so width becomes 512 and
            // height 256; a tall one is bounded by height instead.
            if(ratioImg > ratioMax){
                width = maxWidth
                height = (width.toFloat() / ratioImg).toInt()
            }else {
                height = maxHeight
                width = (height.toFloat() * ratioImg).toInt()
            }
        }

        return getBitmap(width, height, context)
    }

    private fun downloadToFile(url: String, filename: String, context: Context){
        // A file already present under the cleaned name is reused instead of downloaded again.
        if(getLocalImage(filename) != Uri.EMPTY) {
            pictureURI = getLocalImage(filename)
            return
        }
        val file = createFile(filename, context)
        // The download target is a new temp file in the app's pictures folder; createFile names it
        // "none" when creation failed.
        val uri = Tuma(context).download(url, file)
        // Keep the current URI when no file could be created or the download failed
        if(file.name != "none" && uri != null)
            pictureURI = uri
    }

    /**
     * The requested size only guides subsampling; a cached bitmap is returned as is, whatever size
     * is asked for.
     */
    fun getBitmap(reqWidth: Int, reqHeight: Int, context: Context): Bitmap {
        if(bitmap != defaultBitmap)
            return bitmap

        if(pictureURI == Uri.EMPTY){
            if(pictureURL.isEmpty())
                return defaultBitmap
            downloadToFile(pictureURL, pictureURL.replace("\\W+".toRegex(),""),context)
            if(pictureURI == Uri.EMPTY)
                return defaultBitmap
        }

        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(pictureURI.getPath(), options)
        // Continuing the 2000x1000 example with a 512x256 request gives inSampleSize 2, so the
        // decoded bitmap is 1000x500, not exactly the requested size.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
        options.inJustDecodeBounds = false
        // A file that is not a decodable image leaves the default bitmap.
        bitmap = BitmapFactory.decodeFile(pictureURI.getPath(), options) ?: defaultBitmap
        return bitmap
    }

    private fun getLocalImage(url: String): Uri{
        val filename = url.replace("\\W+".toRegex(),"")
        val file = File (filename)
        return if (file.exists())
            Uri.fromFile(file)
        else
            Uri.EMPTY
    }

    /**
     * Each axis is scaled on its own, so the aspect ratio can change: 100x50 to 50x50 gives scales
     * 0.5 and 1.
     */
    fun getResizedBitmap(bm: Bitmap, newWidth: Int, newHeight: Int): Bitmap {
        val width = bm.getWidth()
        val height = bm.getHeight()
        val scaleWidth = newWidth * 1f / width
        val scaleHeight = newHeight * 1f / height
        // CREATE A MATRIX FOR THE MANIPULATION
        val matrix = Matrix()
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight)

        // "RECREATE" THE NEW BITMAP
        val resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false)
        // The input bitmap is recycled unless it is returned itself, so callers must not use bm
        // after this call.
        if (resizedBitmap != bm)
            bm.recycle()
        return resizedBitmap
    }

    fun copyURI(uri: Uri){
    }

    private fun createFile(context: Context): File{
        // createTempFile adds a unique number after this prefix, so two calls in the same second
        // still get different files.
        val timeStamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(Date())
        return createFile("PICHA_$timeStamp", context)
    }

    private fun createFile(filename: String, context: Context): File {
        // If the IOException path is taken, the returned "none" file is the signal callers check
        // by name.
        val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return try {
            File.createTempFile(filename, ".jpg", storageDir)
        }catch (e: IOException){
            File("none")
        }
    }

    /**
     * Copies the content behind uri into a new local file so that pictureURI becomes a file URI
     * whose path decodeFile can read; pictureURI changes only after the copy finishes.
     */
    fun savePhoto(uri: Uri, context: Context){
        val file = this.createFile(context)
        try {
            val contentResolver = context.contentResolver

            contentResolver?.let {
                val ins = contentResolver.openInputStream(uri)

                ins?.use{
                    FileOutputStream(file).use { outs -> ins.copyTo(outs) }
                    pictureURI = Uri.fromFile(file)
                }
            }
        }catch (e: Exception){
            // Failures are only logged, leaving pictureURI as it was.
            Log.e("kosa", e.toString(), e)
        }
    }

    /**
     * Uses the same box as the constructor but scales a decoded bitmap; an image already inside
     * the box gets scale 1, and a 1000x2000 image in a 512x512 box becomes 256x512.
     */
    private fun resize(realImage: Bitmap): Bitmap{
        val displayMetrics = Resources.getSystem().displayMetrics
        val maxHeight = minOf((displayMetrics.heightPixels * 0.8f).toInt(), 512)
        val maxWidth = minOf((displayMetrics.widthPixels.toDouble() * 0.80).toInt(), 512)
        val width = realImage.getWidth()
        val height = realImage.getHeight()
        val ratioMax:Float = maxWidth.toFloat() / maxHeight.toFloat()
        var bounding_max_height:Int = maxHeight;
        var bounding_max_width:Int = maxWidth;
        // Determine how much to scale: the dimension requiring less scaling is
        // closer to the its side. This way, the image always stays inside your
        // bounding box AND either x/y axis touches it.
        val ratioImg:Float = width.toFloat() / height.toFloat()

        var bounding_width:Int = 0;
        var bounding_height:Int = 0;
        if(width <= maxWidth && height <= maxHeight)
        {
            bounding_width  = width
            bounding_height = height
        }
        else
        {
            if (ratioImg > ratioMax) {
                bounding_width  = bounding_max_width;
                bounding_height = (bounding_max_width / ratioImg).toInt();
            }else{
                bounding_width  = (bounding_max_height * ratioImg).toInt();
                bounding_height = bounding_max_height;
            }
        }

        val scaleWidth = bounding_width * 1f / width
        val scaleHeight = bounding_height * 1f / height
        // CREATE A MATRIX FOR THE MANIPULATION
        val matrix = Matrix()
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight)

        // "RECREATE" THE NEW BITMAP
        val resizedBitmap = Bitmap.createBitmap(realImage, 0, 0, width, height, matrix, false)
        return resizedBitmap
    }

    private fun calculateInSampleSize(
        options: BitmapFactory.Options,
        reqWidth: Int,
        reqHeight: Int
    ): Int {
        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1
        // Only images larger than the request are subsampled; otherwise the full image is decoded
        // with sample size 1.
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    private fun getRandomString(length: Int) : String {
        val charset = "abcdefghijklmnopqrstuvwxzABCDEFGHIJKLMNOPQRSTUVWXZ"
        var randomString = ""
        val rand = Random()
        for(i in 1..length){
            val randNum = rand.nextInt(50)
            randomString += charset[randNum]
        }
        return randomString
    }

    fun openCamera(activity: AppCompatActivity, callback: (Bitmap) -> Unit){
        // Each call makes a new fragment, which launches its picker once attached to the activity.
        PictureFragment().openCamera(this, activity, callback)
    }

    fun openGallery(activity: AppCompatActivity, callback: (Bitmap) -> Unit){
        PictureFragment().openGallery(this, activity, callback)
    }

    /**
     * Flow: openCamera or openGallery records the picker, initialize attaches the fragment,
     * onAttach starts the picker, and onActivityResult loads the image, removes the fragment and
     * calls back.
     */
    class PictureFragment: Fragment(){
        lateinit var picture: Picture
        private lateinit var pActivity: AppCompatActivity
        /**
         * -3 matches neither request code, so a fragment recreated by the system launches nothing
         * in onAttach.
         */
        private var openWhat = -3
        lateinit var callback: (Bitmap) -> Unit
        private val cameraCode = 1
        private val galleryCode = 2

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // A cancelled picker changes nothing, and a fragment the system restored with its
            // recreated activity has no picture or callback: either only detaches itself.
            if (resultCode != Activity.RESULT_OK || !::picture.isInitialized)
                return remove()
            // Starts from the placeholder so the callback gets a bitmap even when reading fails.
            var bitmap = picture.defaultBitmap
            try {
                if (requestCode == cameraCode || requestCode == galleryCode) {
                    // A gallery result carries a content URI that is copied to a file; a camera
                    // result with EXTRA_OUTPUT may carry no URI, leaving the file URI set in
                    // openCamera.
                    data?.data?.let { picture.savePhoto(it, pActivity) }
                    val contentResolver = pActivity.contentResolver
                    bitmap = MediaStore.Images.Media.getBitmap(contentResolver, picture.pictureURI) ?: bitmap
                    bitmap = picture.resize(bitmap)
                }
            }catch (e: IOException){
                Log.e("kosa", e.toString(), e)
            }

            // The fragment detaches before the callback runs, so the callback may start another
            // pick right away.
            remove()
            callback.invoke(bitmap)
        }

        private fun initialize(picha: Picture, activity: Activity?, callback: (Bitmap) -> Unit) {
            pActivity = (activity as AppCompatActivity)
            picture = picha
            this.callback = callback
            // commit is asynchronous, so onAttach and the picker launch come after this call
            // returns; openWhat must already be set.
            pActivity.supportFragmentManager.beginTransaction().add(this, "futa").commit()
        }

        private fun remove() {
            fragmentManager?.beginTransaction()?.remove(this)?.commit()
        }

        fun openGallery(picha: Picture, activity: AppCompatActivity, callback: (Bitmap) -> Unit){
            openWhat = galleryCode
            initialize(picha, activity, callback)
        }

        fun openCamera(picha: Picture, activity: AppCompatActivity, callback: (Bitmap) -> Unit){
            openWhat = cameraCode
            initialize(picha, activity, callback)
        }

        override fun onAttach(context: Context?) {
            super.onAttach(context)
            // Launching from the fragment makes the result come back to this fragment's
            // onActivityResult.
            if(openWhat == galleryCode){
                openGallery()
            }else if(openWhat == cameraCode){
                openCamera()
            }
        }

        private fun openGallery(){
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), galleryCode)
        }

        private fun openCamera(){
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
                // Ensure that there's a camera activity to handle the intent
                takePictureIntent.resolveActivity(pActivity.packageManager)?.also {
                    val photoFile: File = picture.createFile(pActivity)
                    if(photoFile.name == "none")
                        return@also

                    // The camera app gets a FileProvider content URI to write into, because it
                    // cannot write to a file URI in app storage.
                    val photoURI: Uri = FileProvider.getUriForFile(
                        pActivity,
                        pActivity.getString(R.string.authority),
                        photoFile
                    )
                    picture.pictureURI = photoURI
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, picture.pictureURI)
                    // pictureURI is switched back to the plain file URI so that its path names the
                    // real file for later decoding.
                    picture.pictureURI = Uri.fromFile(photoFile)
                    startActivityForResult(takePictureIntent, cameraCode)
                }
            }
        }
    }
}
