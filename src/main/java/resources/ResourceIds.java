package resources;

import com.syrorex.digital.R;

// View ids of the app's layouts
public final class ResourceIds {

    public static final int imageSplash = R.id.imageSplash;
    public static final int webView = R.id.webView;
    public static final int loadingLayout = R.id.loadingLayout;
    public static final int message = R.id.message;
    public static final int retryButton = R.id.retryButton;
    public static final int noButton = R.id.noButton;
}
