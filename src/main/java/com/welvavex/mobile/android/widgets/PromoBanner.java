/*
 * Shows a promotional image button whose content comes from a cached JSON description, and falls
 * back to a built-in drawable and a caller-supplied click listener. updateBanner either fetches
 * fresh JSON through a FileCacheTask and then parses it, or parses the copy already in the cache
 * directory. Parsing fills the fields with title, density-specific image URL, message id, UTC date
 * window and audience, then checks them in turn; a failed check calls useDefaultBanner. When every
 * check passes, the banner shows the promo image and a click opens the linked message. The
 * optional update listener hears success when the promo is shown and failure when the default is
 * used.
 */
package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.JsonReader;
import android.view.View;
import android.widget.ImageButton;

import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.messages.MessageManager;
import com.welvavex.mobile.android.messages.MessageViewActivity;
import com.welvavex.mobile.android.tasks.FileCacheTask;
import com.welvavex.mobile.android.tasks.ImageCacheTask;
import com.welvavex.mobile.android.utilities.Utils;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.PrivateMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class PromoBanner extends ImageButton {
    private static String PROMO_JSON_FILENAME = "promobanner.json";
    private static String BANNER_IMAGE_FILENAME = "promobanner.png";
    private static String JSON_CACHE_SUBDIRECTORY = "json";
    /**
     * Quoted 'T' and 'Z' are literals, so the pattern carries no zone of its own; the parser's
     * zone must be set before parsing.
     */
    private static final String PROMO_DATE_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    Context context;

    private int defaultBannerResource = R.drawable.main_menu_uservoice;
    private View.OnClickListener defaultOnClickListener;
    private SuccessFailListener bannerUpdateListener;

    /**
     * Filled by parsePromoBannerJson and kept between calls, so a key absent from a later JSON
     * file leaves the value from the earlier parse.
     */
    String jsonUrl;
    String imageUrl;
    int messageId;
    long startDateMillis;
    long endDateMillis;
    String audience;
    String title;

    public PromoBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public PromoBanner(Context context) {
        super(context);
        this.context = context;
        init();
    }

    private void init() {

        // Read once from the constructor: any server URL containing "vdev" selects the alternate
        // JSON URL, and every other URL selects the production one.
        boolean isProduction = !ConfigurationManager.serverUrl.get().contains("vdev");

        // Load the json url
        if (isProduction) {
            jsonUrl = Utils.getString(R.string.promo_banner_json_url);
        } else {
            jsonUrl = Utils.getString(R.string.promo_banner_json_url_vdev);
        }
    }

    public void setDefaultOnClickListener(View.OnClickListener listener) {
        defaultOnClickListener = listener;
    }

    public void setBannerUpdateListener(SuccessFailListener listener) {
        bannerUpdateListener = listener;
    }

    /**
     * With checkNew true the JSON is fetched first, and parsing (also with checkNew true, so the
     * image is fetched too) runs only after the task reports success. A failed fetch changes
     * nothing and calls no listener.
     */
    public void updateBanner(boolean checkNew) {

        if (checkNew) {
            FileCacheTask jsonTask = new FileCacheTask(context, PROMO_JSON_FILENAME, JSON_CACHE_SUBDIRECTORY,
                    new SuccessFailListener() {
                        @Override
                        public void success(Object successfulItem) {
                            parsePromoBannerJson(true);
                        }
                        @Override
                        public void failure(Object failureItem, String details) {
                        }
                    });
            jsonTask.execute(jsonUrl);
        } else {
            parsePromoBannerJson(false);
        }

    }

    private void parsePromoBannerJson(boolean checkNew) {
        // read in the objects
        InputStream in = null;

        try {
            File jsonFile = new File(Utils.Files.getCacheDirectory(JSON_CACHE_SUBDIRECTORY), PROMO_JSON_FILENAME);

            // With no cached JSON there is nothing to parse, so the default banner is used.
            if (!jsonFile.exists()) {
                useDefaultBanner();
                return;
            }

            in = new FileInputStream(jsonFile);

            JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            int displayDensity = Utils.Device.getDisplayDensity();
            // The pattern quotes the Z as a literal, so the zone is set to UTC here.
            SimpleDateFormat promoDateFormat = new SimpleDateFormat(PROMO_DATE_FORMAT_STRING, Locale.US);
            promoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The expected shape is an outer object whose first member holds the promo object;
            // that member's name is read and ignored. Any further outer member makes the second
            // endObject throw, and the catch below ends the parse.
            reader.beginObject();
            reader.nextName();
            reader.beginObject();
            while (reader.hasNext()) {

                String name = reader.nextName();
                if(name.equals("title")) {
                    title = reader.nextString();
                } else if (name.equals("imageMdpi") && displayDensity <= 160) {
                    // Removes every backslash from the URL text.
                    imageUrl = reader.nextString().replace("\\", "");
                } else if (name.equals("imageHdpi") && displayDensity >= 240) {
                    imageUrl = reader.nextString().replace("\\", "");
                } else if (name.equals("message_id")) {
                    messageId = reader.nextInt();
                } else if (name.equals("date_start")) {
                    startDateMillis = promoDateFormat.parse(reader.nextString()).getTime();
                } else if (name.equals("date_end")) {
                    endDateMillis = promoDateFormat.parse(reader.nextString()).getTime();
                } else if (name.equals("audience")) {
                    audience = reader.nextString();
                } else {
                    // Unused keys, including the image key for the other density, must still be
                    // consumed so the reader stays on the next name.
                    reader.skipValue();
                }
            }

            reader.endObject();
            reader.endObject();

            // Use default banner if no image url or message
            if (imageUrl == null) {
                useDefaultBanner();
                return;
            }

            // A returned message whose id is -1 is treated as no stored message for this id.
            final PrivateMessage message = MessageManager.getInstance().getMessage(messageId);
            if (message.getMessageID() == -1) {
                useDefaultBanner();
                return;
            }

            // Check the dates
            if (System.currentTimeMillis() < startDateMillis || System.currentTimeMillis() > endDateMillis) {
                useDefaultBanner();
                return;
            }

            // Check the audience
            switch (audience) {
                case "all":
                    break;
                case "only-elite":
                    if (!PurchaseManager.getInstance().isElite()) {
                        useDefaultBanner();
                        return;
                    }
                    break;
                case "not-elite":
                    if (PurchaseManager.getInstance().isElite()) {
                        useDefaultBanner();
                        return;
                    }
                    break;
                case "never-elite":
                    if (PurchaseManager.getInstance().hasHadElite()) {
                        useDefaultBanner();
                        return;
                    }
                    break;
            }

            // OnClickListener to open the MessageViewActivity
            final View.OnClickListener bannerListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, MessageViewActivity.class);
                    intent.putExtra("_id", message.getMessageID());
                    intent.putExtra("subject", message.getSubject());
                    intent.putExtra("from_name", message.getFromName());
                    intent.putExtra("text", message.getMessageText());
                    context.startActivity(intent);
                    MessageManager.getInstance().markMessageRead(message.getMessageID(), true, null);
                }
            };

            // The click listener is attached only after the image task succeeds. A failed download
            // leaves the current image and click handler in place and calls no listener.
            if (checkNew) {
                // Download the banner image
                ImageCacheTask bannerTask = new ImageCacheTask(context, BANNER_IMAGE_FILENAME, this, new SuccessFailListener() {
                    @Override
                    public void success(Object successfulItem) {
                        setOnClickListener(bannerListener);
                        if (bannerUpdateListener != null)
                            bannerUpdateListener.success(null);
                    }
                    @Override
                    public void failure(Object failureItem, String details) {
                        // We will use whatever we have
                    }
                });
                bannerTask.execute(imageUrl);
            } else {
                // Reads the banner image from the "images" cache directory without a network
                // request.
                File imageFile = new File(Utils.Files.getCacheDirectory("images"), BANNER_IMAGE_FILENAME);
                setBackgroundDrawable(new BitmapDrawable(context.getResources(),BitmapFactory.decodeFile(imageFile.getAbsolutePath())));
                setOnClickListener(bannerListener);
                if (bannerUpdateListener != null)
                    bannerUpdateListener.success(null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e1) {
                // Nothing to do here.
            }
        }
    }

    /**
     * Also installs defaultOnClickListener, which is null if setDefaultOnClickListener was never
     * called, and then reports failure with null arguments.
     */
    private void useDefaultBanner() {
        setBackgroundResource(defaultBannerResource);
        setOnClickListener(defaultOnClickListener);
        if (bannerUpdateListener != null)
            bannerUpdateListener.failure(null, null);
    }
}
