package options;

/**
 * The options of upload, filled from the call's JSON: the http(s) URL and the multipart field
 * name of the file.
 */
public class UploadOptions {
    public String url;
    public String name;
}
