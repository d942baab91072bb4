/*
 * Holds an image file plus its album id, title and description for upload.
 */
package solrovia.imgurapiexample.imgurmodel;

import java.io.File;

public class Upload {
    public File image;
    public String albumId;
    public String title;
    public String description;

}
