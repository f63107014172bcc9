package ch.tordevia.passsecurium.core.network;

/**
 * Constants for the server endpoints, the API version and the resource paths.
 */
public interface PassSecuriumApi {

    // api version
    public static final String API_VERSION = "/api/v2";

    // endpoints
    public static final String ENDPOINT = "https://api.service.example/ps";
    /**
     * Each resource path begins with a slash. Join it to a base that has no trailing slash.
     */
    public static final String ENDPOINT_LITE = "https://api.service.example/ps-lite";

    // http request resources
    public static final String TOKEN = "/token";
    public static final String KEY = "/key";
    public static final String FOLDER = "/folder";
}
