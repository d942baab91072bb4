/*
 * Generic API reply: a success flag, a status code and an untyped data payload.
 */
package solrovia.imgurapiexample.imgurmodel;

public class BasicResponse {
    public boolean success;
    public int status;
    public Object data;

}
