/*
 * A callback that receives the ImageResponse produced by an image upload.
 */
package solrovia.imgurapiexample.services;

import solrovia.imgurapiexample.imgurmodel.ImageResponse;

public interface OnImageUploadedListener {

    /*
        Defining a Callback
     */

    void onImageUploaded(ImageResponse imageResponse);
}
