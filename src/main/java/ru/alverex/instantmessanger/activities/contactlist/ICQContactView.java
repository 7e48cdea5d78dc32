/*
 * Draws one ICQ contact row of the contact list as a custom view. The row holds an optional framed
 * avatar, a status icon that a typing or blinking unread icon can replace, the ellipsized name and
 * a status title. It also holds a client-type image and up to three right-side icons.
 * setIcqContact copies bitmaps and strings from an ICQContact into fields, adjustViewFields turns
 * them and the width into cached coordinates, and onDraw only paints from those caches. onMeasure
 * runs the layout and saves its measure specs, so a later setIcqContact can lay out a new contact
 * at once.
 */
package ru.alverex.instantmessanger.activities.contactlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import ru.alverex.R;
import ru.alverex.instantmessanger.icq.ICQContact;

public class ICQContactView extends IMContactView {
    /**
     * Shared paints, margins, avatar size and the no-photo bitmap used for layout and drawing.
     */
    protected final ContactListPaintingTools mContactListPaintingTools;
    protected float contactItemDividerX;
    protected float contactItemDividerTopY;
    protected float contactItemDividerDownY;

    protected Bitmap mIcqContactImage;

    protected float contactImageLeft;
    protected float contactImageTop;
    protected float contactImageRight;
    protected float contactImageBottom;

    protected boolean mShowPhoto;
    protected float contactImageFrameLeft;
    protected float contactImageFrameTop;
    protected float contactImageFrameRight;
    protected float contactImageFrameBottom;

    protected String mIcqContactName;
    protected float contactNameLeft;
    protected float contactNameBaseline;

    protected float statusIconLeft;
    protected float statusIconTop;
    protected float statusIconRight;
    protected float statusIconBottom;

    protected Bitmap mIcqContactStatusImage;
    protected Bitmap mIcqContactClientTypeImage;
    protected float contactClientTypeIamgeLeft;
    protected float contactClientTypeIamgeTop;

    protected String mIcqContactStatusString;
    protected float contactStatusLeft;
    protected float contactStatusBaseline;

    protected String mIcqContactExtStatus;
    protected float contactMicropostLeft;
    protected float contactMicropostBaseline;

    /**
     * The name and ext-status strings here are the ellipsized copies that onDraw actually paints,
     * rebuilt by adjustViewFields.
     */
    protected String mIcqContactNameDrawable;
    protected String mIcqContactExtStatusDrawable;
    /**
     * Specs from the last onMeasure; a width spec of 0 means onMeasure has not run yet, which
     * setIcqContact checks before laying out.
     */
    protected int mLastWidthMeasureSpec;
    protected int mLastHeightMeasureSpec;
    protected boolean mContactIsTyping;
    /**
     * Blink phase; while the contact has unread messages, the status slot shows mBlinkinImageResId
     * when true and nothing when false.
     */
    protected boolean mUnreadMessageBlinkStateShow;
    protected int mBlinkinImageResId;

    protected Bitmap clientIcon;
    protected Bitmap visibilityIcon;
    protected Bitmap ignoreIcon;
    protected float clientIconLeft;
    protected float visibilityIconLeft;
    protected float ignoreIconLeft;

    /**
     * Computes every drawing coordinate from the width in widthMeasureSpec and the current contact
     * data; heightMeasureSpec is not read. It reads mIcqContactStatusImage on every call and
     * mIcqContactImage when the photo is shown, so those bitmaps are expected to be filled first.
     */
    private void adjustViewFields(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // Content starts below a strip as tall as the divider, plus the top margin.
        int h = getResources().getDimensionPixelSize(R.dimen.contact_list_item_mrim_contact_divider_hight);
        int margin = mContactListPaintingTools.mMrimContactItemMarginValue;
        int marginTop = mContactListPaintingTools.mMrimContactItemMarginTopValue;
        int imageWidth = mContactListPaintingTools.mMrimContactAvatarSize;
        int photoColumnWidth = 0;
        // With the photo hidden, photoColumnWidth stays 0, so the status icon and texts start at
        // the left margin.
        if (mShowPhoto) {
            contactImageFrameTop = h + marginTop;
            contactImageFrameLeft = margin;
            // The frame is a square of the avatar size plus three strokes; with stroke 1 and
            // avatar 48 it spans 51 px.
            contactImageFrameRight = contactImageFrameLeft + MRIM_CONTRACT_AVATAR_PAINT_MAX_STROKE * 3
                + imageWidth;
            contactImageFrameBottom = contactImageFrameTop + MRIM_CONTRACT_AVATAR_PAINT_MAX_STROKE * 3
                + imageWidth;
            // The bitmap is centred in the avatar square; with avatar 48 and a 40 px bitmap the
            // offset is (48 - 40) / 2 = 4.
            contactImageLeft = margin + MRIM_CONTRACT_AVATAR_PAINT_MAX_STROKE * 2
                    + (imageWidth - mIcqContactImage.getWidth()) / 2;
            contactImageTop = h + marginTop + MRIM_CONTRACT_AVATAR_PAINT_MAX_STROKE * 2
                    + (imageWidth - mIcqContactImage.getHeight()) / 2;
            // With stroke 1 the photo column is avatar size plus 4, and it pushes the status icon
            // and texts right.
            photoColumnWidth = imageWidth + MRIM_CONTRACT_AVATAR_PAINT_MAX_STROKE * 4;
            contactImageRight = contactImageLeft + photoColumnWidth;
            contactImageBottom = contactImageTop + photoColumnWidth;
        }
        statusIconTop = h + marginTop;
        // The status icon sits two margins after the photo column, so at 2 * margin when the photo
        // is hidden.
        statusIconLeft = photoColumnWidth + margin + margin;
        int statusImageWidth = mIcqContactStatusImage.getWidth();
        int statusImageHeight = mIcqContactStatusImage.getHeight();
        statusIconBottom = statusIconTop
            + statusImageHeight;
        statusIconRight = statusIconLeft + statusImageWidth;
        float clientTypeImageWidth = 0;
        if (null != mIcqContactClientTypeImage) {
            clientTypeImageWidth = mIcqContactClientTypeImage.getWidth();
        }
        // Icons are optional; a missing one takes no room
        int clientIconWidth = clientIcon != null ? clientIcon.getWidth() : 0;
        int visibilityIconWidth = visibilityIcon != null ? visibilityIcon.getWidth() : 0;
        int ignoreIconWidth = ignoreIcon != null ? ignoreIcon.getWidth() : 0;
        float statusStringWidth = mIcqContactStatusString == null ? 0 : mContactListPaintingTools.mMrimContactStatusPaint
            .measureText(mIcqContactStatusString);
        // Name width is what remains after the status icon, client-type image, status string,
        // right-side icons and three margins. For example, with w 480, icon right edge 84, client
        // image 16, status text 100, no right-side icons and margin 8: 480 - 84 - 116 - 24 = 256.
        float nameDrawWidth = w
            - (statusIconLeft + statusImageWidth)
            - (
            clientTypeImageWidth
                + statusStringWidth
                + clientIconWidth + visibilityIconWidth + ignoreIconWidth
            )
            - 3 * margin/* working area right margin */;
        mIcqContactNameDrawable = (String) TextUtils.ellipsize(mIcqContactName,
                mContactListPaintingTools.mMrimContactNamePaint, nameDrawWidth, TextUtils.TruncateAt.END);
        // The name starts after the status icon, then the client-type image plus a 5 px gap when
        // present, then one margin.
        contactNameLeft = statusIconLeft
                + statusImageWidth
                + (mIcqContactClientTypeImage != null ?
                   (mIcqContactClientTypeImage.getWidth() + 5) : 0)
                + margin;
        Paint.FontMetrics metrics = mContactListPaintingTools.mMrimContactNamePaint.getFontMetrics();
        // Centres the name text on the status icon; ascent is negative, so with icon height 16,
        // ascent -12 and descent 3 the baseline is (16 + 9) / 2 = 12.5 below the icon top.
        contactNameBaseline = h + marginTop
            + (
            statusImageHeight - (metrics.ascent + metrics.descent)
        ) / 2f;
        // The status title ends just left of the right-side icons; with w 480, text 100, margin 8
        // and no icons it starts at 480 - 100 - 16 + 10 = 374.
        contactStatusLeft = w - statusStringWidth - 2 * margin - clientIconWidth - visibilityIconWidth - ignoreIconWidth + 10;
        // Right-side icons pack leftwards from 10 px before the right edge: client icon, then
        // visibility, then ignore.
        clientIconLeft = w - clientIconWidth - 10;
        visibilityIconLeft = clientIconLeft - visibilityIconWidth;
        ignoreIconLeft = visibilityIconLeft - ignoreIconWidth;
        Paint.FontMetrics fontMetrics = mContactListPaintingTools.mMrimContactStatusPaint
            .getFontMetrics();
        // The status title sits two thirds of its paint's descent above the name baseline.
        contactStatusBaseline = contactNameBaseline
            - 2 * fontMetrics.descent / 3f;
        // The ext-status line is laid out only when present; otherwise its drawable copy keeps the
        // null set by clearAllData.
        if (null != mIcqContactExtStatus) {
            mIcqContactExtStatusDrawable = (String) TextUtils.ellipsize(
                    mIcqContactExtStatus,
                    mContactListPaintingTools.mMrimContactMicroblogPaint,
                    w - 3 * margin - photoColumnWidth, TextUtils.TruncateAt.END);
        }
        contactMicropostLeft = 2 * margin + photoColumnWidth;
        fontMetrics = mContactListPaintingTools.mMrimContactMicroblogPaint
            .getFontMetrics();
        contactMicropostBaseline = (float) (measureHeight(0) - margin
            - (
            2 * (margin + MRIM_CONTRACT_AVATAR_PAINT_MAX_STROKE) + imageWidth
                - statusImageHeight
        ) / 3) + 8;
        // The client-type image is centred vertically on the status icon and placed just left of
        // the name, which removes the 5 px gap added above.
        if (null != mIcqContactClientTypeImage) {
            contactClientTypeIamgeTop = statusIconTop + mIcqContactStatusImage.getHeight() / 2f
                    - mIcqContactClientTypeImage.getHeight() / 2f;
            contactClientTypeIamgeLeft = contactNameLeft
                - mIcqContactClientTypeImage.getWidth() - 5;
        } else {
            // With no client-type image, this top still positions the right-side icons in onDraw.
            contactClientTypeIamgeTop = statusIconTop;
        }
        int dividerH = getResources().getDimensionPixelSize(
                R.dimen.contact_list_item_mrim_contact_divider_hight) / 2;
        contactItemDividerDownY = dividerH;
        // The row height comes from measureHeight, which ignores its argument, so these values do
        // not depend on any spec.
        contactItemDividerTopY = measureHeight(0) - 2
            - getResources().getDimensionPixelSize(
            R.dimen.contact_list_item_mrim_contact_divider_hight) / 2;
        contactItemDividerX = w;
    }

    /**
     * Resets all cached contact data.
     */
    private void clearAllData() {
        // Only content references are nulled; flags, coordinates and saved measure specs are kept.
        mIcqContactName = null;
        mIcqContactImage = null;
        mIcqContactStatusImage = null;
        mIcqContactClientTypeImage = null;
        clientIcon = null;
        visibilityIcon = null;
        ignoreIcon = null;
        mIcqContactStatusString = null;
        mIcqContactExtStatus = null;
        mIcqContactNameDrawable = null;
        mIcqContactExtStatusDrawable = null;
    }

    /**
     * Fixed height, whatever the spec or photo setting: two divider heights, the top margin twice,
     * the avatar size and four strokes. With divider 2, margin 6, avatar 48 and stroke 1: 6 + 2 +
     * (2 + 6 + 48 + 2) + 2 = 68.
     */
    private int measureHeight(int measureSpec) {
        int marginTop = mContactListPaintingTools.mMrimContactItemMarginTopValue;
        int imageWidth = mContactListPaintingTools.mMrimContactAvatarSize;
        int h = getResources().getDimensionPixelSize(
                R.dimen.contact_list_item_mrim_contact_divider_hight);
        return marginTop + h
                + (MRIM_CONTRACT_AVATAR_PAINT_MAX_STROKE * 2 + marginTop + imageWidth
                + MRIM_CONTRACT_AVATAR_PAINT_MAX_STROKE * 2)
                + h;
    }

    /**
     * Takes the spec size as the width whatever the spec mode.
     */
    private int measureWidth(int measureSpec) {
        return MeasureSpec.getSize(measureSpec);
    }

    /**
     * A null bitmap is ignored. It invalidates a rectangle at the uncentred avatar position, then
     * re-centres the position for the new bitmap's size. The frame and mShowPhoto stay unchanged,
     * so the bitmap is painted only when the photo is shown.
     */
    public void setIMContactImage(Bitmap imContactImage) {
        if (imContactImage != null) {
            int h = getResources().getDimensionPixelSize(
                    R.dimen.contact_list_item_mrim_contact_divider_hight);
            int margin = mContactListPaintingTools.mMrimContactItemMarginValue;
            int marginTop = mContactListPaintingTools.mMrimContactItemMarginTopValue;
            int imageWidth = mContactListPaintingTools.mMrimContactAvatarSize;
            contactImageLeft = margin + MRIM_CONTRACT_AVATAR_PAINT_MAX_STROKE * 2;
            contactImageTop = h + marginTop + MRIM_CONTRACT_AVATAR_PAINT_MAX_STROKE * 2;
            int a = imageWidth + MRIM_CONTRACT_AVATAR_PAINT_MAX_STROKE
                    * 4;
            contactImageRight = contactImageLeft + a;
            contactImageBottom = contactImageTop + a;
            mIcqContactImage = imContactImage;
            invalidate((int) contactImageLeft, (int) contactImageTop,
                    (int) contactImageFrameRight,
                    (int) contactImageBottom);
            contactImageLeft = margin + MRIM_CONTRACT_AVATAR_PAINT_MAX_STROKE * 2
                    + (imageWidth - mIcqContactImage.getWidth()) / 2;
            contactImageTop = h + marginTop
                    + MRIM_CONTRACT_AVATAR_PAINT_MAX_STROKE * 2
                    + (imageWidth - mIcqContactImage.getHeight()) / 2;
            contactImageRight = contactImageLeft + a;
            contactImageBottom = contactImageTop + a;
        }
    }
    public ICQContactView(Context context, ICQContact icqContact,
            ContactListPaintingTools contactListPaintingTools,
            boolean showPhoto) {
        super(context, icqContact.getImProfileType(), icqContact.getImProfileId(),
                icqContact.getImContactId());
        mContactListPaintingTools = contactListPaintingTools;
        // No measure pass has run yet, so setIcqContact only stores data here and layout waits for
        // onMeasure.
        setIcqContact(icqContact, showPhoto);
    }

    @Override
    public int getItemType() {
        return ItemViewAbstract.CONTACT_LIST_ITEM_VIEW_CONTACT;
    }

    @Override
    public int getImContactViewType() {
        return IMContactView.CONTACT_LIST_ITEM_VIEW_CONTACT_ICQ;
    }

    public boolean isShowPhoto() {
        return mShowPhoto;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mShowPhoto) {
            canvas.drawRect(contactImageFrameLeft, contactImageFrameTop,
                    contactImageFrameRight, contactImageFrameBottom,
                    mContactListPaintingTools.mMrimContactAvatarPaintStroke);
            canvas.drawBitmap(mIcqContactImage, contactImageLeft,
                    contactImageTop, null);
        }
        // Unread messages take priority over typing; alternating the two blink setters makes the
        // icon flash.
        if (getImContactHasUnreadMessage()) {
            if (mUnreadMessageBlinkStateShow) {
                // Decodes the blink resource on each draw; it has to be a BitmapDrawable set
                // through setBlinkingImage.
                canvas.drawBitmap(((BitmapDrawable) getResources().getDrawable(
                        mBlinkinImageResId)).getBitmap(), statusIconLeft,
                        statusIconTop, null);
            }
        } else {
            if (mContactIsTyping) {
                canvas.drawBitmap(((BitmapDrawable) getResources().getDrawable(
                        R.drawable.im_contact_status_typing)).getBitmap(),
                        statusIconLeft, statusIconTop, null);
            } else {
                canvas.drawBitmap(mIcqContactStatusImage, statusIconLeft,
                        statusIconTop, null);
            }
        }
        canvas.drawText(mIcqContactNameDrawable, contactNameLeft,
                contactNameBaseline,
                mContactListPaintingTools.mMrimContactNamePaint);
        if (mIcqContactStatusString != null) {
            canvas.drawText(mIcqContactStatusString, contactStatusLeft,
                contactStatusBaseline,
                mContactListPaintingTools.mMrimContactStatusPaint);
        }
        if (null != mIcqContactClientTypeImage) {
            canvas.drawBitmap(mIcqContactClientTypeImage,
                contactClientTypeIamgeLeft, contactClientTypeIamgeTop,
                null);
        }
        // All three right-side icons use contactClientTypeIamgeTop, which is the status icon top
        // when no client-type image is present.
        if (clientIcon !=null) {
            canvas.drawBitmap(clientIcon, clientIconLeft,
                    contactClientTypeIamgeTop, null);
        }
        if (visibilityIcon != null) {
            canvas.drawBitmap(visibilityIcon, visibilityIconLeft,
                    contactClientTypeIamgeTop, null);
        }
        if (ignoreIcon != null) {
            canvas.drawBitmap(ignoreIcon, ignoreIconLeft,
                    contactClientTypeIamgeTop, null);
        }
        if (mIcqContactExtStatusDrawable != null) {
            canvas.drawText(mIcqContactExtStatusDrawable, contactMicropostLeft,
                    contactMicropostBaseline,
                    mContactListPaintingTools.mMrimContactMicroblogPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Layout is redone on every measure pass, and the specs are saved for reuse by
        // setIcqContact.
        adjustViewFields(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(measureWidth(widthMeasureSpec),
                measureHeight(heightMeasureSpec));
        mLastWidthMeasureSpec = widthMeasureSpec;
        mLastHeightMeasureSpec = heightMeasureSpec;
    }

    /**
     * Avatar frame stroke width; every avatar offset and the row height scale with it.
     */
    private static final int MRIM_CONTRACT_AVATAR_PAINT_MAX_STROKE = 1;

    public void setBlinkingImage(int blinkingImageResId) {
        mBlinkinImageResId = blinkingImageResId;
    }

    public void setContactTypingIcon() {
        mContactIsTyping = true;
        // Repaints only the status icon rectangle from the last layout.
        invalidate((int) statusIconLeft, (int) statusIconTop,
                (int) statusIconRight, (int) statusIconBottom);
    }

    public void clearContactTypingIcon() {
        mContactIsTyping = false;
        invalidate((int) statusIconLeft, (int) statusIconTop,
                (int) statusIconRight, (int) statusIconBottom);
    }

    public void setUnreadMessageBlinkStateHide() {
        // Has a visible effect only while the unread count is positive.
        mUnreadMessageBlinkStateShow = false;
        invalidate((int) statusIconLeft, (int) statusIconTop,
                (int) statusIconRight, (int) statusIconBottom);
    }

    public void setUnreadMessageBlinkStateShow() {
        mUnreadMessageBlinkStateShow = true;
        invalidate((int) statusIconLeft, (int) statusIconTop,
                (int) statusIconRight, (int) statusIconBottom);
    }

    public void setShowPhoto(boolean showPhoto) {
        // Changes only the flag; layout and the avatar bitmap are updated on the next
        // setIcqContact or measure pass.
        mShowPhoto = showPhoto;
    }

    /**
     * Rebinds this view to another contact. Data is cleared first, so icons the new contact lacks
     * do not carry over from the previous one.
     */
    public void setIcqContact(ICQContact icqContact, boolean showPhoto)
            throws IllegalArgumentException {
        clearAllData();
        mShowPhoto = showPhoto;

        setImContactId(icqContact.getImContactId());
        mIcqContactName = icqContact.getImContactName();
        // The avatar is loaded only when the photo is shown, and falls back to the shared no-photo
        // bitmap.
        if (mShowPhoto) {
            mIcqContactImage = icqContact.getImContactImage();
            if (mIcqContactImage == null) {
                mIcqContactImage = mContactListPaintingTools.mNoPhotoImage;
            }
        }
        mIcqContactStatusImage = icqContact.getIcqContactStatusImage();
        mIcqContactClientTypeImage = icqContact
            .getIcqContactClientTypeImage();
        // Each optional icon is a BitmapDrawable; a null drawable leaves the icon unset, so no
        // room is reserved and nothing is drawn.
        Drawable drawable = icqContact.getClientIdDrawable();
        if (drawable!=null) {
            clientIcon =((BitmapDrawable) drawable).getBitmap();
        }
        drawable = icqContact.isVisible();
        if (drawable!=null) {
            visibilityIcon = ((BitmapDrawable) drawable).getBitmap();
        }
        drawable = icqContact.isIgnore();
        if (drawable!=null) {
            ignoreIcon = ((BitmapDrawable) drawable).getBitmap();
        }
        new StringBuffer(" (").append(" ").append(')').toString();
        mIcqContactStatusString = icqContact.getXtrazMessageTitleA();
        if (false) {
            mIcqContactExtStatus = icqContact.getXtrazMessageA();
        }
        // Repeats layout with the saved specs only after a first onMeasure.
        if (mLastWidthMeasureSpec != 0) {
            adjustViewFields(mLastWidthMeasureSpec, mLastHeightMeasureSpec);
            setMeasuredDimension(measureWidth(mLastWidthMeasureSpec),
                    measureHeight(mLastHeightMeasureSpec));
        }
        // The typing flag is set without an invalidate, so it shows on the next draw.
        mContactIsTyping = icqContact.getIsTyping();
    }
}
