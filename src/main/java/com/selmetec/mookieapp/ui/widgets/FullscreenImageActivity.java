/*
 * Shows one image full screen with pinch zoom and an optional title, date and HTML description.
 * Every tap hides or shows the description panel, the action bar and the status bar together.
 * onCreate reads the intent extras before initViews, which hides empty fields, attaches the zoom
 * helper and starts loading the image. The download menu entry appears only when the
 * allow_download extra is true. panelVisible is the one shared flag that keeps the panel, the bar
 * and the system UI in step.
 */
package com.selmetec.mookieapp.ui.widgets;

import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.api.ThreadedAsyncTask;
import com.selmetec.mookieapp.model.types.Timestamp;
import com.selmetec.mookieapp.ui.MookieBaseActivity;
import com.selmetec.mookieapp.util.DebugBox;
import com.selmetec.mookieapp.util.FileBox;
import com.selmetec.mookieapp.util.ImageBox;
import com.selmetec.mookieapp.util.UiBox;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoViewAttacher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FullscreenImageActivity extends MookieBaseActivity {

    // Uri and info
    private String url;
    private String description;
    private Timestamp publishedAt;
    private String title;
    /**
     * Stays false unless the intent asks for downloads; onCreateOptionsMenu reads it to hide the
     * menu entry.
     */
    private boolean allowDownload = false;

    // UI
    private PhotoViewAttacher attacher;
    /**
     * Both fades last 500 ms. With fill-after, the panel keeps its final alpha, so it stays
     * invisible after a fade-out.
     */
    private final Animation fadeInPanel = new AlphaAnimation(0.0f, 1.0f);
    private final Animation fadeOutPanel = new AlphaAnimation(1.0f, 0.0f);
    /**
     * The panel starts visible; each photo tap flips this flag.
     */
    private boolean panelVisible = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before the content view is set. The overlay lets the
        // image draw underneath the action bar, which is given a transparent background below.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_image);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_action_bar)));
        getSupportActionBar().setShowHideAnimationEnabled(true);

        fadeInPanel.setDuration(500);
        fadeInPanel.setFillAfter(true);
        fadeOutPanel.setDuration(500);
        fadeOutPanel.setFillAfter(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            url = extras.getString("url");
            description = extras.getString("description");
            publishedAt = (Timestamp) extras.getSerializable("published_at");
            title = extras.getString("title");
            // A missing allow_download extra counts as false.
            allowDownload = extras.getBoolean("allow_download", false);

            if (title != null) {
                getSupportActionBar().setTitle(title);
                getSupportActionBar().setDisplayShowTitleEnabled(true);
            }
        }

        initViews();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
    }

    private void initViews() {

        // published at
        TextView txtFullscreenImagePublishedAt = (TextView) findViewById(R.id.txtFullscreenImagePublishedAt);
        // The date row is hidden when no timestamp was passed.
        if (publishedAt != null) {

            txtFullscreenImagePublishedAt.setTypeface(MookieApp.fonts().getLightTypeface());
            txtFullscreenImagePublishedAt.setText(UiBox.humanFriendlyDate(publishedAt.getMillis(), true));
        } else {
            txtFullscreenImagePublishedAt.setVisibility(View.GONE);
        }

        // description
        TextView txtFullscreenImageDescription = (TextView) findViewById(R.id.txtFullscreenImageDescription);
        // The description is rendered as HTML; an empty string hides the row just as null does.
        if (description != null && description.length() > 0) {

            txtFullscreenImageDescription.setTypeface(MookieApp.fonts().getLightTypeface());
            txtFullscreenImageDescription.setText(Html.fromHtml(description));
        } else {
            txtFullscreenImageDescription.setVisibility(View.GONE);
        }

        // init image and zoom attacher
        final ImageView imgFullscreenImage = (ImageView) findViewById(R.id.imgFullscreenImage);
        // The attacher adds pinch and double-tap zoom to the image view and reports single taps to
        // PhotoTapListener.
        attacher = new PhotoViewAttacher(imgFullscreenImage);
        attacher.setOnPhotoTapListener(new PhotoTapListener());

        // load image
        MookieApp.images().loadImageFullscreen(url, imgFullscreenImage, new ImageBox.LoadCallback() {
            @Override
            public void onSuccess() {

                // The attacher is refreshed once the image is in place, so zooming works against
                // the loaded picture. The click listener refreshes it again on each click.
                attacher.update();

                imgFullscreenImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        attacher.update();
                    }
                });
            }

            @Override
            public void onError() {
                // noop
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_fullscreen_image, menu);

        // The download entry is hidden rather than removed, so the menu layout stays the same.
        if (!allowDownload) {
            menu.findItem(R.id.action_image_download).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Both ids are checked on their own, and every item returns true.
        if (id == android.R.id.home) {
            finish();
        }

        if (id == R.id.action_image_download) {
            downloadImage(url);
        }

        return true;
    }

    private void downloadImage(final String fileUrl) {

        try {

            File sdCard = Environment.getExternalStorageDirectory();
            // The target folder is Download on external storage; both folders are created first if
            // needed.
            String filePathToSave = sdCard + "/Download";

            FileBox.folderMake(false, sdCard.getPath());
            FileBox.folderMake(false, filePathToSave);

            Uri uri = Uri.parse(url);
            File file = new File(uri.toString());
            // The file name is the last path segment of the url; for example, a url ending in
            // /photos/abc.jpg is saved as Download/abc.jpg.
            String fileName = file.getName();
            String filePath = filePathToSave + "/" + fileName;
            DebugBox.out("Downloading: " + fileUrl);
            DebugBox.out("Saving to: " + filePath);

            // prepare progress dialog
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressNumberFormat(null);
            progressDialog.setTitle("Downloading...");

            final File f = new File(filePath);
            // The image is fetched off the main thread; the dialog shows the share of bytes received.
            new ThreadedAsyncTask<Void, Integer, File>() {
                @Override
                protected void onPreExecute() {
                    progressDialog.show();
                }

                @Override
                protected File onBackgroundTask(Void... params) throws Exception {
                    HttpURLConnection connection = (HttpURLConnection) new URL(fileUrl).openConnection();
                    int length = connection.getContentLength();
                    InputStream input = connection.getInputStream();
                    OutputStream output;
                    try {
                        output = new FileOutputStream(f);
                    } catch (Exception e) {
                        input.close();
                        connection.disconnect();
                        throw e;
                    }
                    try {
                        byte[] buffer = new byte[8192];
                        long total = 0;
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            output.write(buffer, 0, count);
                            total += count;
                            if (length > 0) {
                                publishProgress((int) (total * 100 / length));
                            }
                        }
                    } finally {
                        input.close();
                        output.close();
                    }
                    return f;
                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    progressDialog.setProgress(values[0]);
                }

                @Override
                protected void onPostExecute(File result) {
                    progressDialog.dismiss();
                    super.onPostExecute(result);
                }

                @Override
                protected void onSuccess(File result) {
                    Toast.makeText(MookieApp.get(), "Saved to Download/" + result.getName(), Toast.LENGTH_SHORT).show();
                }

                @Override
                protected void onFail() {
                    Toast.makeText(MookieApp.get(), "Download failed.", Toast.LENGTH_SHORT).show();
                }
            }.execute();

        } catch (Exception e) {
            // Any exception on this path is logged and reported with a short toast shown through
            // the application context.
            e.printStackTrace();
            Toast.makeText(MookieApp.get(), "Download failed.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    private class PhotoTapListener implements OnPhotoTapListener {

        @Override
        public void onPhotoTap(ImageView view, float x, float y) {

            // The animation is chosen from the state before this tap: a visible panel fades out, a
            // hidden one fades in.
            findViewById(R.id.layoutFullscreenImageDescription).startAnimation(panelVisible ? fadeOutPanel : fadeInPanel);

            if (getSupportActionBar() != null) {

                if (panelVisible) {
                    getSupportActionBar().hide();
                } else {
                    getSupportActionBar().show();
                }
            }

            // The system UI flags below need API 16 or later; older devices only toggle the panel
            // and the action bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                // hide or show system UI

                View decorView = getWindow().getDecorView();
                int uiOptions;

                if (panelVisible) {
                    // Fullscreen hides the status bar, and layout-stable keeps the content from
                    // shifting when it hides. Zero brings the status bar back.
                    uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN;
                } else {
                    uiOptions = 0;
                }
                decorView.setBackgroundColor(0xFF000000);
                decorView.setSystemUiVisibility(uiOptions);
            }

            // The flag is flipped last, so every branch above saw the same state for this tap.
            panelVisible = !panelVisible ? true : false;
        }

    }
}
