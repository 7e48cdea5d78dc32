/*
 * Draws the header row of one IM profile in the contact list. The row holds a filled background,
 * an expand or collapse icon, the profile status icon, the ellipsized profile id and divider lines
 * at top and bottom. The constructor and setImProfile load the id and both bitmaps from the
 * profile. onMeasure sets the size, then adjustFields places everything using that measured size,
 * and onDraw only paints the cached positions.
 */
package ru.alverex.instantmessanger.activities.contactlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import ru.alverex.R;
import ru.alverex.instantmessanger.IMProfile;

public class IMProfileView extends ItemViewAbstract {
    private float mImProfileIdDrawLeft;
    private float mImProfileIdDrawBottom;

    private float mModeImageLeft;
    private float mModeImageTop;
    private float mImProfileTypeImageLeft;
    private float mImProfileTypeImageTop;
    private ContactListPaintingTools mContactListPaintingTools;
    private String mImProfileId;
    private String mImProfileIdDraw;
    private Bitmap mImProfileTypeImage;
    private Bitmap mModeImage;

    float contactItemDividerDownY;
    float contactItemDividerTopY;
    int contactItemDividerX;
    int viewWidth;
    int viewHeight;

    public IMProfileView(Context context, IMProfile profile,
            ContactListPaintingTools contactListPaintingTools) {
        super(context);
        mContactListPaintingTools = contactListPaintingTools;
        mImProfileId = profile.getImProfileId();
        // The status icon resource comes from a static helper in ContactListActivity and is used
        // as a BitmapDrawable.
        mImProfileTypeImage = ((BitmapDrawable) getResources().getDrawable(
                ContactListActivity
                        .getImProfileStatusImageResourceIdStatic(profile)))
                .getBitmap();
        // The show icon is used when the profile is expanded and the hide icon otherwise.
        mModeImage = ((BitmapDrawable) getResources().getDrawable(
                profile.isExpanded() ? R.drawable.ic_contact_list_group_show
                        : R.drawable.ic_contact_list_group_hide)).getBitmap();
    }

    /**
     * Reads getMeasuredWidth and getMeasuredHeight, so it depends on setMeasuredDimension having
     * run; it ends by invalidating the view.
     */
    private void adjustFields() {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        int margin = mContactListPaintingTools.mMrimContactItemMarginValue;
        int profileTypeImageWidth = mImProfileTypeImage.getWidth();
        int modeImageWidth = mModeImage.getWidth();
        // Width left for the id: the row width minus three margins, the status image width and the mode image width.
        mImProfileIdDraw = (String) TextUtils.ellipsize(mImProfileId,
                mContactListPaintingTools.mContactItemGroupsName, w -3*margin - profileTypeImageWidth - modeImageWidth, TextUtils.TruncateAt.END);
        mModeImageLeft = margin;
        // Icons are centred vertically with integer division of the spare height.
        mModeImageTop = (h-mModeImage.getHeight())/2;
        
        // Left to right: margin, mode image, margin, status image, margin, then the id text.
        mImProfileTypeImageLeft = mModeImageLeft + modeImageWidth + margin;
        mImProfileTypeImageTop = (h-mImProfileTypeImage.getHeight())/2;
        mImProfileIdDrawLeft = mImProfileTypeImageLeft + profileTypeImageWidth + margin;
        Paint.FontMetrics fontMetrics = mContactListPaintingTools.mContactItemGroupsName.getFontMetrics();
        // Centres the text vertically; with h 40, ascent -12 and descent 3 the baseline is 20 +
        // 4.5 = 24.5.
        mImProfileIdDrawBottom = h/2 - (fontMetrics.ascent+fontMetrics.descent)/2f;
        int dynamicHeight = h;
        // The header line sits one pixel above the divider height, and the footer line sits the
        // divider height plus one pixel above the bottom.
        contactItemDividerDownY = getResources()
                .getDimensionPixelSize(
                        R.dimen.contact_list_item_mrim_contact_divider_hight) - 1;
        contactItemDividerTopY = dynamicHeight
                - getResources()
                        .getDimensionPixelSize(
                                R.dimen.contact_list_item_mrim_contact_divider_hight) - 1;
        contactItemDividerX = w;
        viewWidth = w;
        viewHeight = h;
        invalidate();
    }

    /**
     * The height ignores the spec: four margins plus the larger of the status image height and the
     * text height. With margin 8, image 16 and text 15 that is 32 + 16 = 48.
     */
    private int measureHeight(int measureSpec) {
        float margin = mContactListPaintingTools.mMrimContactItemMarginValue;
        float profileTypeImageHeight = mImProfileTypeImage.getHeight();
        Paint.FontMetrics fontMetrics = mContactListPaintingTools.mContactItemGroupsName.getFontMetrics();
        return (int) (4*margin + Math.max(profileTypeImageHeight,fontMetrics.descent-fontMetrics.ascent));
    }

    private int measureWidth(int measureSpec) {
        return MeasureSpec.getSize(measureSpec);
    }

    @Override
    public int getItemType() {
        return CONTACT_LIST_ITEM_VIEW_ACCOUNT;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, viewWidth, viewHeight, mContactListPaintingTools.mMrimGroupItem);
        canvas.drawText(mImProfileIdDraw, mImProfileIdDrawLeft, mImProfileIdDrawBottom,
                mContactListPaintingTools.mContactItemGroupsName);
        canvas.drawBitmap(mModeImage, mModeImageLeft, mModeImageTop, null);
        canvas.drawBitmap(mImProfileTypeImage,
                mImProfileTypeImageLeft, mImProfileTypeImageTop, null);
        canvas.drawLine(0f, contactItemDividerTopY,
                contactItemDividerX, contactItemDividerTopY,
                mContactListPaintingTools.mMrimGroupItemFooter);
        canvas.drawLine(0f, contactItemDividerDownY,
                contactItemDividerX, contactItemDividerDownY,
                mContactListPaintingTools.mMrimGroupItemHeader);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The dimension is set before adjustFields because adjustFields reads the measured size.
        setMeasuredDimension(measureWidth(widthMeasureSpec),
                measureHeight(heightMeasureSpec));
        adjustFields();
    }

    /**
     * Reloads the profile data and re-lays it out with the current measured size. This only
     * invalidates the view and does not request a new measure pass.
     */
    public void setImProfile(IMProfile profile) {
        mImProfileId = profile.getImProfileId();
        mImProfileTypeImage = ((BitmapDrawable) getResources().getDrawable(
                ContactListActivity
                        .getImProfileStatusImageResourceIdStatic(profile)))
                .getBitmap();
        mModeImage = ((BitmapDrawable) getResources().getDrawable(
                profile.isExpanded() ? R.drawable.ic_contact_list_group_show
                        : R.drawable.ic_contact_list_group_hide)).getBitmap();
        adjustFields();
    }
}
