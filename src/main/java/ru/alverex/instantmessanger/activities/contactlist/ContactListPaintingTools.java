/*
 * Builds the paints, sizes and scaled bitmaps that contact-list rows read when they draw
 * themselves. A theme index picks one of two colour sets. User preferences supply the name text
 * size, the group text size and a top margin, and resource dimensions supply the rest. All results
 * are stored in public fields that item views read directly, for example GroupView reads the
 * margin, the group name paint, the group background paint and the divider paints. The object is
 * filled once in the constructor and is never changed afterwards, so one instance can be shared by
 * every row drawn with the same theme.
 */
package ru.alverex.instantmessanger.activities.contactlist;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.text.TextPaint;

import ru.alverex.R;

public class ContactListPaintingTools {
    /**
     * Outline paint for the avatar frame; no stroke width is set, so it keeps the Paint default of
     * zero, which Android draws as a one-pixel hairline.
     */
    public Paint mMrimContactAvatarPaintStroke;

    /**
     * Text paints for a contact's name, status and micropost lines; their sizes are in pixels
     * because Paint.setTextSize takes pixels.
     */
    public TextPaint mMrimContactNamePaint;
    public TextPaint mMrimContactStatusPaint;
    public TextPaint mMrimContactMicroblogPaint;

    /**
     * Avatar edge length in pixels, taken from a dimension resource; it is also the target size
     * for all three bitmaps below.
     */
    public int mMrimContactAvatarSize;
    public int mMrimContactItemMarginValue;
    /**
     * Raw integer read from the "mp_contact_height" preference; it is used as given, with no
     * dp-to-pixel conversion.
     */
    public int mMrimContactItemMarginTopValue;


    /**
     * Stroke paints for the divider lines above and below a contact row; both use the shared
     * divider-height dimension as their width.
     */
    public Paint mMrimContactItemHeader;
    public Paint mMrimContactItemFooter;



    /**
     * Paints for a group row: the name text, the two divider lines and the filled background.
     */
    public TextPaint mContactItemGroupsName;
    public Paint mMrimGroupItemHeader;
    public Paint mMrimGroupItemFooter;
    public Paint mMrimGroupItem;


    /**
     * Placeholder bitmaps, each scaled so that its longer side equals mMrimContactAvatarSize while
     * keeping its aspect ratio.
     */
    public Bitmap mPhoneContactImage;
    public Bitmap mNoPhotoImage;
    public Bitmap mMultichatContactImage;

    /**
     * Reads the default shared preferences three times. A preference string that is not a decimal
     * integer makes Integer.parseInt throw NumberFormatException, which aborts construction.
     */
    public ContactListPaintingTools(Context context, int ThemeIndex) {
        Resources resources = context.getResources();

        // Theme index 1 selects the dark theme, any other value the light one
        switch (ThemeIndex){
            // The light branch comes first, and each branch ends with break, so no branch falls
            // through into the other.
            default:
                mMrimContactNamePaint = new TextPaint();
                mMrimContactNamePaint.setColor(resources.getColor(R.color.contact_list_contact_name_text));
                mMrimContactNamePaint.setAntiAlias(true);
                // The preference is stored as a string, so it is parsed here; when the key is
                // absent, the default text size of 28 px applies.
                mMrimContactNamePaint.setTextSize(Integer.parseInt( PreferenceManager.getDefaultSharedPreferences( context ).getString("mp_contact_text_size", "28") ) );

                mMrimContactStatusPaint = new TextPaint();
                mMrimContactStatusPaint.setColor(resources.getColor(R.color.contact_list_contact_status_text));
                mMrimContactStatusPaint.setAntiAlias(true);
                mMrimContactStatusPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.contact_list_item_mrim_contact_status));

                mMrimContactMicroblogPaint = new TextPaint();
                mMrimContactMicroblogPaint.setColor(resources.getColor(R.color.contact_list_contact_micropost_text));
                mMrimContactMicroblogPaint.setAntiAlias(true);
                mMrimContactMicroblogPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.contact_list_item_mrim_contact_micropost));


                mMrimContactAvatarPaintStroke = new Paint();
                mMrimContactAvatarPaintStroke.setColor(resources.getColor(R.color.contact_list_contact_avatar_frame));
                mMrimContactAvatarPaintStroke.setStyle(Paint.Style.STROKE);

                // This must be assigned before the bitmap scaling further down, because the scale
                // factor divides this value by the bitmap's longer side.
                mMrimContactAvatarSize = resources.getDimensionPixelSize(R.dimen.contact_list_item_mrim_contact_avatarsize);
                mMrimContactItemMarginValue = resources.getDimensionPixelSize(R.dimen.contact_list_item_mrim_contact_marginvalue);
                // When the key is absent the value is 2; no unit conversion is applied.
                mMrimContactItemMarginTopValue = Integer.parseInt( PreferenceManager.getDefaultSharedPreferences( context ).getString("mp_contact_height", "2") );

                mMrimContactItemFooter = new Paint();
                mMrimContactItemFooter.setStyle(Paint.Style.STROKE);
                mMrimContactItemFooter.setColor(resources.getColor(R.color.contact_list_contact_item_divider_footer));
                // The divider-height dimension sets the stroke width, so contact and group
                // dividers are equally thick.
                mMrimContactItemFooter.setStrokeWidth(resources.getDimensionPixelSize(R.dimen.contact_list_item_mrim_contact_divider_hight));

                mMrimContactItemHeader = new Paint();
                mMrimContactItemHeader.setStyle(Paint.Style.STROKE);
                mMrimContactItemHeader.setColor(resources.getColor(R.color.contact_list_contact_item_divider_header));
                mMrimContactItemHeader.setStrokeWidth(resources.getDimensionPixelSize(R.dimen.contact_list_item_mrim_contact_divider_hight));

                mContactItemGroupsName = new TextPaint();
                mContactItemGroupsName.setColor(resources.getColor(R.color.contact_list_group_item_name));
                mContactItemGroupsName.setAntiAlias(true);
                // The group name text size comes from the "mp_group_height" preference, with a
                // default of 28 px in this branch.
                mContactItemGroupsName.setTextSize( Integer.parseInt( PreferenceManager.getDefaultSharedPreferences( context ).getString("mp_group_height", "28") ) );

                mMrimGroupItemFooter = new Paint();
                mMrimGroupItemFooter.setStyle(Paint.Style.STROKE);
                mMrimGroupItemFooter.setColor(resources.getColor(R.color.contact_list_group_item_divider_footer));
                mMrimGroupItemFooter.setStrokeWidth(resources.getDimensionPixelSize(R.dimen.contact_list_item_mrim_contact_divider_hight));

                mMrimGroupItemHeader = new Paint();
                mMrimGroupItemHeader.setStyle(Paint.Style.STROKE);
                mMrimGroupItemHeader.setColor(resources.getColor(R.color.contact_list_group_item_divider_header));
                mMrimGroupItemHeader.setStrokeWidth(resources.getDimensionPixelSize(R.dimen.contact_list_item_mrim_contact_divider_hight));

                // FILL style makes this paint cover the whole group row rectangle that
                // GroupView.onDraw paints as the background.
                mMrimGroupItem = new Paint();
                mMrimGroupItem.setColor(resources.getColor(R.color.contact_list_group_item));
                mMrimGroupItem.setStyle(Paint.Style.FILL);


                // The variables decoded, width, height, max and scale are declared here but are
                // scoped to the whole switch block, so case 1 reuses them by plain assignment.
                // Moving or removing these declarations breaks that branch.
                Bitmap  decoded = BitmapFactory.decodeResource(resources, R.drawable.nophoto_dark_theme);
                int width  = decoded.getWidth();
                int height = decoded.getHeight();
                int max = Math.max(width, height);
                // Scale maps the longer side onto the avatar size. For example, a 96x64 bitmap
                // with an avatar size of 48 gives scale 0.5 and a 48x32 result. The int casts
                // truncate, so the shorter side can lose a fraction of a pixel.
                float scale   = ((float) mMrimContactAvatarSize) / (float) max;
                width  = (int) (scale * width);
                height = (int) (scale * height);
                mNoPhotoImage = Bitmap.createScaledBitmap( decoded, width, height, true );

                decoded = BitmapFactory.decodeResource(resources, R.drawable.phone_contact);
                width  = decoded.getWidth();
                height = decoded.getHeight();
                max = Math.max(width, height);
                scale   = ((float) mMrimContactAvatarSize) / (float) max;
                width  = (int) (scale * width);
                height = (int) (scale * height);
                mPhoneContactImage = Bitmap.createScaledBitmap( decoded, width, height, true );


                decoded = BitmapFactory.decodeResource(resources, R.drawable.ic_multichat);
                width  = decoded.getWidth();
                height = decoded.getHeight();
                max = Math.max(width, height);
                scale   = ((float) mMrimContactAvatarSize) / (float) max;
                width  = (int) (scale * width);
                height = (int) (scale * height);
                mMultichatContactImage = Bitmap.createScaledBitmap( decoded, width, height, true );
                break;

            // Dark branch: it has the same structure as the light one, but it uses the
            // *_dark_theme colours and smaller preference defaults for the name and group text.
            case 1:
                mMrimContactNamePaint = new TextPaint();
                mMrimContactNamePaint.setColor(resources.getColor(R.color.contact_list_contact_name_text_dark_theme));
                mMrimContactNamePaint.setAntiAlias(true);
                // With no stored preference, the dark theme's name text falls back to 16 px
                // instead of 28.
                mMrimContactNamePaint.setTextSize(Integer.parseInt( PreferenceManager.getDefaultSharedPreferences( context ).getString("mp_contact_text_size", "16") ) );

                mMrimContactStatusPaint = new TextPaint();
                mMrimContactStatusPaint.setColor(resources.getColor(R.color.contact_list_contact_status_text_dark_theme));
                mMrimContactStatusPaint.setAntiAlias(true);
                mMrimContactStatusPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.contact_list_item_mrim_contact_status));

                mMrimContactMicroblogPaint = new TextPaint();
                mMrimContactMicroblogPaint.setColor(resources.getColor(R.color.contact_list_contact_micropost_text_dark_theme));
                mMrimContactMicroblogPaint.setAntiAlias(true);
                mMrimContactMicroblogPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.contact_list_item_mrim_contact_micropost));

                mMrimContactAvatarPaintStroke = new Paint();
                mMrimContactAvatarPaintStroke.setColor(resources.getColor(R.color.contact_list_contact_avatar_frame_dark_theme));
                mMrimContactAvatarPaintStroke.setStyle(Paint.Style.STROKE);


                // As in the light branch, the avatar size has to be set before the bitmaps below
                // are scaled.
                mMrimContactAvatarSize = resources.getDimensionPixelSize(R.dimen.contact_list_item_mrim_contact_avatarsize);
                mMrimContactItemMarginValue = resources.getDimensionPixelSize(R.dimen.contact_list_item_mrim_contact_marginvalue);
                mMrimContactItemMarginTopValue = Integer.parseInt( PreferenceManager.getDefaultSharedPreferences( context ).getString("mp_contact_height", "2") );

                mMrimContactItemFooter = new Paint();
                mMrimContactItemFooter.setStyle(Paint.Style.STROKE);
                mMrimContactItemFooter.setColor(resources.getColor(R.color.contact_list_contact_item_divider_footer_dark_theme));
                mMrimContactItemFooter.setStrokeWidth(resources.getDimensionPixelSize(R.dimen.contact_list_item_mrim_contact_divider_hight));

                mMrimContactItemHeader = new Paint();
                mMrimContactItemHeader.setStyle(Paint.Style.STROKE);
                mMrimContactItemHeader.setColor(resources.getColor(R.color.contact_list_contact_item_divider_header_dark_theme));
                mMrimContactItemHeader.setStrokeWidth(resources.getDimensionPixelSize(R.dimen.contact_list_item_mrim_contact_divider_hight));

                mContactItemGroupsName = new TextPaint();
                mContactItemGroupsName.setColor(resources.getColor(R.color.contact_list_group_item_name_dark_theme));
                mContactItemGroupsName.setAntiAlias(true);
                // With no stored preference, the dark theme's group name text falls back to 20 px
                // instead of 28.
                mContactItemGroupsName.setTextSize( Integer.parseInt( PreferenceManager.getDefaultSharedPreferences( context ).getString("mp_group_height", "20") ) );

                mMrimGroupItemFooter = new Paint();
                mMrimGroupItemFooter.setStyle(Paint.Style.STROKE);
                mMrimGroupItemFooter.setColor(resources.getColor(R.color.contact_list_group_item_divider_footer_dark_theme));
                mMrimGroupItemFooter.setStrokeWidth(resources.getDimensionPixelSize(R.dimen.contact_list_item_mrim_contact_divider_hight));

                mMrimGroupItemHeader = new Paint();
                mMrimGroupItemHeader.setStyle(Paint.Style.STROKE);
                mMrimGroupItemHeader.setColor(resources.getColor(R.color.contact_list_group_item_divider_header_dark_theme));
                mMrimGroupItemHeader.setStrokeWidth(resources.getDimensionPixelSize(R.dimen.contact_list_item_mrim_contact_divider_hight));

                mMrimGroupItem = new Paint();
                mMrimGroupItem.setColor(resources.getColor(R.color.contact_list_group_item_dark_theme));
                mMrimGroupItem.setStyle(Paint.Style.FILL);


                // These variables were declared in the default branch; they are assigned here
                // before any use, which is what Java requires for locals in a switch block.
                decoded = BitmapFactory.decodeResource(resources, R.drawable.nophoto_dark_theme);
                width  = decoded.getWidth();
                height = decoded.getHeight();
                max = Math.max(width, height);
                scale   = ((float) mMrimContactAvatarSize) / (float) max;
                width  = (int) (scale * width);
                height = (int) (scale * height);
                mNoPhotoImage = Bitmap.createScaledBitmap( decoded, width, height, true );

                decoded = BitmapFactory.decodeResource(resources, R.drawable.phone_contact);
                width  = decoded.getWidth();
                height = decoded.getHeight();
                max = Math.max(width, height);
                scale   = ((float) mMrimContactAvatarSize) / (float) max;
                width  = (int) (scale * width);
                height = (int) (scale * height);
                mPhoneContactImage = Bitmap.createScaledBitmap( decoded, width, height, true );

                decoded = BitmapFactory.decodeResource(resources, R.drawable.ic_multichat);
                width  = decoded.getWidth();
                height = decoded.getHeight();
                max = Math.max(width, height);
                scale   = ((float) mMrimContactAvatarSize) / (float) max;
                width  = (int) (scale * width);
                height = (int) (scale * height);
                mMultichatContactImage = Bitmap.createScaledBitmap( decoded, width, height, true );
                break;
        }
    }
}
