package solrovia.imgurapiexample.imgurmodel;

/**
 * Reply of the image host to an upload; data.link is the address of the uploaded picture.
 */
public class ImageResponse {
    public boolean success;
    public int status;
    public UploadedImage data;

    public static class UploadedImage {
        public String link;

        @Override
        public String toString() {
            return "UploadedImage{link='" + link + "'}";
        }
    }

    @Override
    public String toString() {
        return "ImageResponse{success=" + success + ", status=" + status + ", data=" + data + "}";
    }
}
