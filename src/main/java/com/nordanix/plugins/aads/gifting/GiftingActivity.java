/*
 * Shows a full-screen UI for redeeming gift codes. `onCreate` builds one shared code field and
 * Redeem button, starts a `Campaign` query, and draws the campaign list; each campaign image opens
 * an input view for that campaign. Messages posted to the static `uiHandler` can finish the
 * activity, show errors, redraw, or scroll. `currDisplayUI` records which view is showing, so that
 * redraws after a size change and Back know what to rebuild. The same `EditText`, `Button` and
 * `ProgressBar` move between layouts, so each redraw detaches them first.
 */
package com.nordanix.plugins.aads.gifting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class GiftingActivity extends Activity
{
    /**
     * Display size in pixels, read in `onCreate` and refreshed when the configuration changes;
     * every image, field and button size is derived from it.
     */
    Point screenSize = new Point();
    /**
     * Is "" before the first draw, then "CampaignList" or "Campaign"; `UpdateUI` and Back compare
     * against these exact strings.
     */
    String currDisplayUI = "";
    /**
     * `msg.what` picks the action: 0 finishes, 2 shows a formatted error and returns to the list,
     * 3 shows a closing alert, 4 redraws, 5 shows an error and keeps the view, 6 scrolls. Any
     * other value does nothing beyond the superclass call.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 0)
            {
                finish();
            }
            else if (msg.what == 2)
            {
                String message = (String)msg.obj;
                // `msg.obj` names a string resource that is used as a format pattern, with
                // `msg.arg2` as its one argument.
                message = String.format(getResourceString(message), msg.arg2);
                ShowError_impl(message);
                codeBtn.setEnabled(true);
                ctlEdit.setText("");
                // After this kind of failure the entered text is cleared and the user is sent back
                // to choosing a campaign.
                DrawCampaignList();
            }
            else if (msg.what == 3)
            {
                String errorKey = (String)msg.obj;
                ShowErrorAlert(getResourceString(errorKey));
            }
            else if (msg.what == 4)
            {
                UpdateUI();
            }
            else if (msg.what == 5)
            {
                String message = (String)msg.obj;
                message = getResourceString(message);
                ShowError_impl(message);
                // Unlike case 2, this stays on the current view and keeps the typed code, only
                // re-enabling Redeem.
                codeBtn.setEnabled(true);
            }
            else if (msg.what == 6)
            {
                // Uses the same 40-pixel step as D-pad down in `onKeyDown`.
                scroll.scrollBy(0, 40);
            }
            super.handleMessage(msg);
        }
    };

    private ProgressBar downloadingBar = null;

    /**
     * Created and queried in `onCreate`; its entries without a small bitmap are left out of the
     * list.
     */
    private Campaign campaign;
    private Redeem redeem;
    /**
     * Replaced by each DrawCampaignList and cleared by the latest instance's onDestroy. While the
     * input view shows, it still refers to the last list's ScrollView.
     */
    static ScrollView scroll;
    /**
     * Static, so `Redeem`'s click handler and redraws of the input view read it. It is set when a
     * campaign image is clicked and cleared when Back leaves the input view.
     */
    public static Campaign.Data curCampaign = null;
    Button codeBtn;
    TextView titleTV;
    EditText ctlEdit;

    public static final XLogger log = XLoggerFactory.getXLogger(Gifting.class);
    /**
     * Handler of the most recently created instance. Each onCreate replaces it, and its onDestroy
     * lets it go.
     */
    public static Handler uiHandler = null;

    /**
     * The bar, button and field outlive each redraw. Android throws `IllegalStateException` when a
     * view that still has a parent is added again, so each one is removed from its old parent
     * before reuse.
     */
    private void ClearOldLayout()
    {
        ViewGroup parent = (ViewGroup) downloadingBar.getParent();
        if (parent != null) parent.removeView(downloadingBar);

        parent = (ViewGroup) codeBtn.getParent();
        if (parent != null) parent.removeView(codeBtn);

        parent = (ViewGroup) ctlEdit.getParent();
        if (parent != null) parent.removeView(ctlEdit);
    }

    /**
     * Builds a title above a scrolling vertical list with one entry per campaign that has a small
     * bitmap, then overlays the progress bar while campaigns are still downloading.
     */
    private void DrawCampaignList()
    {
        log.entry();

        ClearOldLayout();

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
                );
        LinearLayout layout_1 = new LinearLayout(this);
        layout_1.setLayoutParams(layoutParams);
        layout_1.setOrientation(LinearLayout.VERTICAL);

        titleTV = new TextView(this);
        // Uses 28 on large and xlarge screens and 20 otherwise; `setTextSize(float)` takes scaled
        // pixels.
        float textSize = isTablet(getApplicationContext()) ? 28 : 20;
        titleTV.setTextSize(textSize);
        titleTV.setText(getResourceString("gifting_select_campaign"));
        titleTV.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        titleTV.setGravity(Gravity.CENTER);
        // Adds one full line height on top of the normal spacing, roughly doubling the gap between
        // wrapped lines.
        titleTV.setLineSpacing(titleTV.getLineHeight(), 1.0f);

        layout_1.addView(titleTV);

        LinearLayout layout_2 = new LinearLayout(this);
        layout_2.setLayoutParams(layoutParams);
        layout_2.setOrientation(LinearLayout.VERTICAL);

        if (campaign.data != null)
        {
            for (int i = 0; i < campaign.data.length; i++)
            {
                if (campaign.data[i].bmpSmall != null)
                    drawCampaign(layout_2, campaign.data[i]);
            }
        }

        // A new `ScrollView` replaces the static `scroll` on each draw, so D-pad and message 6
        // scrolling act on the list now shown.
        scroll = new ScrollView(getApplicationContext());
        scroll.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scroll.addView(layout_2);
        layout_1.addView(scroll);

        setContentView(layout_1);
        if (campaign == null || campaign.isDownloading())
        {
            LinearLayout aLayout = new LinearLayout(this);
            aLayout.addView(downloadingBar);
            aLayout.setGravity(Gravity.CENTER);
            // `addContentView` layers a screen-sized centred layout holding the bar on top of the
            // list without replacing it.
            getWindow().addContentView(aLayout, new ViewGroup.LayoutParams(screenSize.x, screenSize.y));
        }

        currDisplayUI = "CampaignList";
    }

    /**
     * Stacks views in a `RelativeLayout` tied together by ids: the prompt (84) at the top, the
     * campaign image (80) below it, the field (69) below the image and left-aligned to it, and the
     * button to the right of the field. Changing an id requires changing the rules that name it.
     */
    private void DrawCampaignWithInput(Campaign.Data data)
    {
        log.entry();

        ClearOldLayout();
        Bitmap bmpSmall = data.bmpSmall;
        RelativeLayout layout_1 = new RelativeLayout(this);

        TextView statusTV = new TextView(this);
        float textSize = isTablet(getApplicationContext()) ? 28 : 20;
        statusTV.setTextSize(textSize);
        statusTV.setText(getResourceString("gifting_input_code"));
        statusTV.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        statusTV.setGravity(Gravity.CENTER);
        statusTV.setLineSpacing(statusTV.getLineHeight(), 1.0f);
        statusTV.setId(84);

        RelativeLayout.LayoutParams rLParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rLParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rLParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        layout_1.addView(statusTV, rLParam);

        // The image spans the screen width and keeps its aspect ratio; a 400x200 bitmap on a
        // 1080-pixel-wide screen gives ratio 0.5 and is scaled to 1080x540.
        int idealWidth = screenSize.x;
        float ratio = (float) bmpSmall.getHeight() / bmpSmall.getWidth();
        int idealHeight = (int) (ratio * idealWidth);
        Bitmap bitmap = Bitmap.createScaledBitmap(bmpSmall, idealWidth, idealHeight, true);

        ImageButton btnImg = new ImageButton(this);
        btnImg.setClickable(false);
        btnImg.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
        btnImg.setBackgroundColor(Color.TRANSPARENT);
        btnImg.setId(80);
        btnImg.setFocusable(false);

        // The extra 10 pixels of height and the 20-pixel bottom margin leave a gap between the
        // image and the field row.
        rLParam = new RelativeLayout.LayoutParams(screenSize.x, idealHeight + 10);
        rLParam.addRule(RelativeLayout.BELOW, 84);
        rLParam.setMargins(0, 0, 0, 20);
        layout_1.addView(btnImg, rLParam);

        int edHeight;
        {
            // The row height is 11% of the smaller screen side, so a 1080x1920 screen gives 118
            // pixels in either orientation.
            int min = Math.min(screenSize.x, screenSize.y);
            edHeight = (int) (min * 0.11);
        }
        int ctlWidth = screenSize.x;

        // The field takes three quarters of the width and the button a quarter, filling the row;
        // 1080 pixels split into 810 and 270.
        RelativeLayout.LayoutParams ctlParam = new RelativeLayout.LayoutParams(ctlWidth * 3 / 4, edHeight);
        ctlParam.addRule(RelativeLayout.BELOW, 80);
        ctlParam.addRule(RelativeLayout.ALIGN_LEFT, 80);

        ctlEdit.requestFocus();
        layout_1.addView(ctlEdit, ctlParam);

        {
            int btnWidth = screenSize.x / 4;
            RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(btnWidth, edHeight);

            // Id 69 is `ctlEdit`, set in `onCreate`, so the button sits level with the field and
            // to its right.
            btnParams.addRule(RelativeLayout.ALIGN_TOP, 69);
            btnParams.addRule(RelativeLayout.RIGHT_OF, 69);
            layout_1.addView(codeBtn, btnParams);
        }

        setContentView(layout_1);
        currDisplayUI = "Campaign";
    }

    /**
     * Each list button's id is its campaign's id, set in `drawCampaign`, so a linear search maps
     * the click back to its campaign. The first match wins and no match does nothing. `Gifting` is
     * notified before the view switches.
     */
    private void OnButtonClick(int id)
    {
        for (int i = 0; i < campaign.data.length; ++i)
        {
            if (campaign.data[i].id == id)
            {
                GiftingActivity.curCampaign = campaign.data[i];
                Gifting.onCampaignClicked(campaign.data[i].name);
                DrawCampaignWithInput(GiftingActivity.curCampaign);
                break;
            }
        }
    }

    /**
     * Both Back and the OK button close the activity.
     */
    private void ShowErrorAlert(String message)
    {
        // Overriding the dialog's `onKeyDown` catches Back before the dialog's default cancel, so
        // the dialog is dismissed and the activity finished together.
        AlertDialog alertDialog = new AlertDialog(this)
        {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event)
            {
                boolean bHandled = false;
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    dismiss();
                    GiftingActivity.this.finish();
                    bHandled = true;
                }
                else
                {
                    bHandled = super.onKeyDown(keyCode, event);
                }
                return bHandled;
            }
        };
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });

        alertDialog.show();
    }

    private void ShowError_impl(String errorMessage)
    {
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Rebuilds whichever view is current at the present `screenSize`; before the first draw
     * neither string matches and nothing happens.
     */
    private void UpdateUI()
    {
        if (currDisplayUI.equals("CampaignList"))
            DrawCampaignList();
        else
        {
            if (currDisplayUI.equals("Campaign"))
                DrawCampaignWithInput(curCampaign);
        }
    }

    /**
     * `Display.getSize` exists only from API 13; on older runtimes the call raises
     * `NoSuchMethodError`, and the deprecated width and height getters are used instead.
     */
    private Point getDisplaySize(Display display) {
        Point size = new Point();
        try {
            display.getSize(size);
        } catch (NoSuchMethodError unused) {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        return size;
    }

    /**
     * `getIdentifier` returns 0 when no resource has this name and type in the app's package.
     */
    private int getResourceID(String name, String type)
    {
        return getResources().getIdentifier(name, type,  getPackageName());
    }

    /**
     * An id of 0 makes `getString` throw `Resources.NotFoundException`, so every key passed here
     * must exist as a string resource.
     */
    private String getResourceString(String resName)
    {
        return getResources().getString(getResourceID(resName, "string"));
    }

    /**
     * Appends three views per campaign: an empty `TextView` as a spacer, the clickable image, and
     * its expiry line.
     */
    void drawCampaign(LinearLayout listLayout, Campaign.Data data)
    {
        Bitmap bmpSmall = data.bmpSmall;
        TextView statusTV = new TextView(this);

        // The image is 80% of the screen width with equal side margins; 1080 pixels give 864 wide
        // with 108 on each side, and the height keeps the bitmap's ratio.
        int idealWidth = (int)(screenSize.x * 0.8);
        int idealHeight = (int) ((float) idealWidth * bmpSmall.getHeight() / bmpSmall.getWidth());

        int sidePadding = (screenSize.x - idealWidth) / 2;

        Bitmap bitmap = Bitmap.createScaledBitmap(bmpSmall, idealWidth, idealHeight, true);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight() + 10);
        layoutParams.setMargins(sidePadding, 0, sidePadding, 0);

        BitmapDrawable draw = new BitmapDrawable(getResources(), bitmap);
        final ImageButton btnImg = new ImageButton(this);
        btnImg.setLayoutParams(layoutParams);
        btnImg.setImageDrawable(draw);
        btnImg.setBackgroundColor(Color.TRANSPARENT);
        // The campaign id is narrowed to int because view ids are ints; `OnButtonClick` compares
        // against it.
        btnImg.setId((int)data.id);
        btnImg.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                OnButtonClick(view.getId());
            }
        });

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        // `endTime` is in seconds and is scaled to milliseconds, then formatted in the device's
        // default time zone and locale.
        String expireDate = sdf.format(data.endTime * 1000L);

        statusTV.setText(String.format(getResourceString("gifting_expire"), expireDate));
        statusTV.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        statusTV.setGravity(Gravity.CENTER);
        statusTV.setTextSize(15.0F);
        statusTV.setLineSpacing(statusTV.getLineHeight(), 1.0f);

        // Scales the focused image to 110% so D-pad navigation shows which campaign is selected.
        btnImg.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            if (hasFocus)
            {
                btnImg.setScaleX(1.1f);
                btnImg.setScaleY(1.1f);
            }
            else
            {
                btnImg.setScaleX(1.f);
                btnImg.setScaleY(1.f);
            }
        }
    });
        listLayout.addView(new TextView(this));
        listLayout.addView(btnImg);
        listLayout.addView(statusTV);

        // Gives the list focus so D-pad navigation starts among the campaign images.
        if (!listLayout.hasFocus())
        {
            listLayout.requestFocus();
        }
    }

    /**
     * Counts a screen as a tablet when the size bucket of its `screenLayout` is large or xlarge.
     */
    public boolean isTablet(Context context)
    {
        boolean isLarge = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
        boolean isXLarge = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;

        return (isXLarge || isLarge);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        Point newScreenSize = getDisplaySize(getWindowManager().getDefaultDisplay());

        // Redraws only when the pixel size really changed, so other configuration changes leave
        // the current view as it is.
        if (!newScreenSize.equals(screenSize))
        {
            this.screenSize = newScreenSize;
            UpdateUI();
        }
    }

    /**
     * The order matters. `uiHandler` is set before the query starts so its messages reach this
     * instance, `screenSize` is read before anything is sized, and the bar, button and field exist
     * before `DrawCampaignList`, because `ClearOldLayout` dereferences all three.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        GiftingActivity.uiHandler = mainHandler;

        screenSize = getDisplaySize(getWindowManager().getDefaultDisplay());

        downloadingBar = new ProgressBar(this);
        downloadingBar.setIndeterminate(true);

        campaign = new Campaign(this);
        campaign.QueryCampaigns();

        redeem = new Redeem(this);

        codeBtn = new Button(this);
        codeBtn.setText(getResourceString("gifting_redeem"));
        codeBtn.setId(79);
        codeBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Sends the typed code with the selected campaign's id, then disables the button
                // until handler message 2 or 5 enables it again, and hides the soft keyboard.
                redeem.sendActiveCode(ctlEdit.getText().toString(), GiftingActivity.curCampaign.id);
                codeBtn.setEnabled(false);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(ctlEdit.getWindowToken(), 0);
            }
        });
        ctlEdit = new EditText(this);
        ctlEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        // The button's layout rules in the input view refer to this id.
        ctlEdit.setId(69);

        DrawCampaignList();
    }
    /**
     * Notifies Gifting on every destroy, including one followed by recreation. A query or redeem
     * still pending posts to uiHandler, which then drops the message instead of acting on this
     * destroyed activity.
     */
    @Override
    public void onDestroy()
    {
        log.entry();

        super.onDestroy();
        mainHandler.removeCallbacksAndMessages(null);
        // Replaces `uiHandler` only when it still belongs to this instance, so destroying an old
        // instance after a newer one's `onCreate` leaves the newer handler in place.
        if (uiHandler == mainHandler)
        {
            uiHandler = new Handler(Looper.getMainLooper());
            scroll = null;
        }
        Gifting.onCloseGifting();
    }

    /**
     * Back on the input view returns to the list instead of closing; Back on the list falls
     * through to the default handling. D-pad down scrolls the list by 40 pixels and is always
     * consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean bHandled = false;
        switch (keyCode)
        {
        default:
            break;
            case KeyEvent.KEYCODE_BACK:
                if (currDisplayUI.equals("Campaign"))
                {
                    DrawCampaignList();
                    curCampaign = null;
                    bHandled = true;
                }
            break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            {
                scroll.scrollBy(0, 40);
                bHandled = true;
            }
            break;
        }
        if (!bHandled) {
            bHandled = super.onKeyDown(keyCode, event);
        }
        return bHandled;
    }
}
