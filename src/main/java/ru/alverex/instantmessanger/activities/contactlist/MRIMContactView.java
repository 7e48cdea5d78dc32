/*
 * Draws one MRIM contact row: an optional framed avatar, a status icon spot, the name cut to fit,
 * a status string, a client-type icon and a micropost line. setMrimContact copies contact data
 * into fields. adjustViewFields turns that data, with the shared sizes and paints from
 * ContactListPaintingTools, into pixel coordinates; it runs from onMeasure, and again from
 * setMrimContact once a spec is recorded. onDraw only reads those coordinates. Typing and blink
 * setters flip a flag and redraw just the status-icon rectangle.
 */
package ru.alverex.instantmessanger.activities.contactlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import ru.alverex.R;
import ru.alverex.instantmessanger.mrim.MRIMContact;

public class MRIMContactView extends IMContactView {

	private static final String TAG = "MRIMContactView";

	/**
	 * Shared sizes, paints and placeholder bitmaps that every layout and draw step reads; the
	 * constructor already uses it through setMrimContact, so it must be ready when passed in.
	 */
	protected final ContactListPaintingTools mContactListPaintingTools;
	
	protected String mMrimContactName;
	
	/**
	 * Holds the name shortened with a trailing ellipsis to the width left beside the icons and
	 * status string. It is null until adjustViewFields runs.
	 */
	protected String mMrimContactNameDrawable;
	
	protected String mMrimContactMicropostDrawable;
	
	/**
	 * Holds the specs from the last onMeasure call; 0 means none yet, which tells setMrimContact
	 * to skip re-laying out.
	 */
	protected int  mLastWidthMeasureSpec;

	protected int  mLastHeightMeasureSpec;
	
	protected Bitmap mMrimContactImage;
	
	protected Bitmap mMrimContactStatusImage;
	
	protected Bitmap mMrimContactClientTypeImage;

	protected String mMrimContactStatusString;
	
	/**
	 * On second line is MRIM contact's micropost string
	 */
	protected String mMrimContactMicropost;

	/**
	 * Pixel positions filled in by adjustViewFields, with the image ones also set by
	 * setIMContactImage, and read by onDraw and the invalidate calls.
	 */
	protected float contactNameLeft;			protected float contactNameBaseline;
	protected float contactStatusLeft;			protected float contactStatusBaseline;
	protected float contactMicropostLeft;		protected float contactMicropostBaseline;
	
	
	protected float contactImageLeft;		protected float contactImageTop;
	protected float contactImageRight;		protected float contactImageBottom;
	protected float contactClientTypeIamgeLeft;		protected float contactClientTypeIamgeTop;
	
	protected float contactImageFrameLeft;		protected float contactImageFrameTop;
	protected float contactImageFrameRight;		protected float contactImageFrameBottom;

	protected float statusIconLeft;		protected float statusIconTop;
	protected float statusIconRight;	protected float statusIconBottom;
	
	/**
	 * contactItemDividerDownY sits half a divider below the top edge and contactItemDividerTopY
	 * two pixels plus half a divider above the bottom; the X value spans the parent width.
	 */
	protected float contactItemDividerTopY;
	protected float contactItemDividerDownY;
	protected float contactItemDividerX;

	
	
	
	
	/**
	 * While the contact has unread messages, onDraw draws the blink image only when this is true
	 * and leaves the spot empty otherwise, so alternating the two blink setters makes it flash.
	 */
	protected boolean mUnreadMessageBlinkStateShow = false;
	/**
	 * Holds the resource drawn for unread messages, set through setBlinkingImage; onDraw casts it
	 * to BitmapDrawable, so it must name a bitmap drawable.
	 */
	protected int mBlinkinImageResId;
	protected boolean mContactIsTyping;
	protected boolean mShowPhoto;
	
	/**
	 * No layout is computed here, because no measure spec has been recorded yet.
	 */
	public MRIMContactView(Context context, MRIMContact contact, ContactListPaintingTools contactListPaintingTools, boolean showPhoto){
		super(context, contact.getImProfileType(), contact.getImProfileId(), contact.getImContactId());
		
		mContactListPaintingTools = contactListPaintingTools;
		
		setMrimContact(contact, showPhoto);
		
	}
	
	/**
	 * The height ignores the spec: two top margins, the avatar size, two divider heights and four
	 * single pixels. With margin 5, avatar 40 and divider 2 that gives 5+40+2+5+4+2 = 58.
	 */
	private int measureHeight(int measureSpec){
			int result = 0;

			int mMrimContactItemMarginTopValue = this.mContactListPaintingTools.mMrimContactItemMarginTopValue;
			int mMrimContactAvatarSize = this.mContactListPaintingTools.mMrimContactAvatarSize;
			
			int mrimContactItemDividerHeight = getResources().getDimensionPixelSize(R.dimen.contact_list_item_mrim_contact_divider_hight);
			
			result = mMrimContactItemMarginTopValue + mMrimContactAvatarSize + mrimContactItemDividerHeight + mMrimContactItemMarginTopValue + 1 + 1 + 1 + 1 + mrimContactItemDividerHeight;
			return result;
	}

	/**
	 * Takes the width the parent's spec offers, whatever its mode.
	 */
	private int measureWidth(int measureSpec){
			int result = MeasureSpec.getSize(measureSpec);
			
			return result;
	}
	
	/**
	 * Computes draw coordinates for a row of the given width; the height spec is not read.
	 * mMrimContactStatusImage, and mMrimContactImage when photos are shown, must be non-null,
	 * since their sizes are read directly.
	 */
	private void adjustViewFields(int widthMeasureSpec,	int heightMeasureSpec) {
		
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);

		int mrimContactItemDividerHeight = getResources().getDimensionPixelSize(R.dimen.contact_list_item_mrim_contact_divider_hight);
		
		int mMrimContactItemMarginValue = this.mContactListPaintingTools.mMrimContactItemMarginValue;
		int mMrimContactItemMarginTopValue = this.mContactListPaintingTools.mMrimContactItemMarginTopValue;
		int mMrimContactAvatarSize = this.mContactListPaintingTools.mMrimContactAvatarSize;
		
		float imageSpaceSize = 0;
			// Without a photo imageSpaceSize stays 0, so the status icon and the micropost shift
			// left to start near the margin.
			if (mShowPhoto) {
				int imageSize = 1;
				float imageBorderSize = imageSize*2;
				float imageSpaceBetweenRectsSize = imageSize;
				float imageBorderRadius = imageSize*4;
				// The frame is 3 pixels wider than the avatar: a 2-pixel border plus a 1-pixel
				// gap. With margin 4 and avatar 40 it spans x 4 to 47.
				float imageAutoSizeGrip = (imageBorderSize + imageSpaceBetweenRectsSize);
				
				contactImageFrameTop = mrimContactItemDividerHeight + mMrimContactItemMarginTopValue;
				contactImageFrameLeft = mMrimContactItemMarginValue;
				contactImageFrameRight = contactImageFrameLeft + imageAutoSizeGrip + mMrimContactAvatarSize;
				contactImageFrameBottom = contactImageFrameTop + imageAutoSizeGrip + mMrimContactAvatarSize;
				
				
				// Centers the bitmap using integer division: avatar 40, bitmap 31 wide and margin
				// 4 give 4+2+9/2 = 10. A bitmap larger than the avatar gets a negative offset.
				contactImageLeft = mMrimContactItemMarginValue + imageBorderSize + (mMrimContactAvatarSize - mMrimContactImage.getWidth())/2;
				contactImageTop = mrimContactItemDividerHeight + mMrimContactItemMarginTopValue + imageBorderSize + (mMrimContactAvatarSize - mMrimContactImage.getHeight())/2;
				imageSpaceSize = mMrimContactAvatarSize + imageBorderRadius;
				contactImageRight = contactImageLeft + imageSpaceSize;
				contactImageBottom = contactImageTop + imageSpaceSize;
				
			} //if (mShowPhoto)
		
			statusIconTop = mrimContactItemDividerHeight + mMrimContactItemMarginTopValue;
			// The status icon sits one margin right of the photo space; with no photo that is two
			// margins in.
			statusIconLeft = mMrimContactItemMarginValue + imageSpaceSize + mMrimContactItemMarginValue;
			statusIconRight = statusIconLeft + mMrimContactStatusImage.getWidth();
			statusIconBottom = statusIconTop + mMrimContactStatusImage.getHeight();
			
			
			

			
			float clientTypeImageWidth = 0;
			if (mMrimContactClientTypeImage != null){
				clientTypeImageWidth = mMrimContactClientTypeImage.getWidth();
			}
			
			float statusStringWidth = 0;
			if (mMrimContactStatusString != null){
				statusStringWidth = mContactListPaintingTools.mMrimContactStatusPaint.measureText(mMrimContactStatusString);
			}
			
			// This is the width left for the name after the status icon, the client icon, the
			// status string and three margins. For example, width 480, icon right 70, client 16,
			// status 10 and margin 4 leave 372.
			float maxNameWidth = parentWidth - statusIconRight - clientTypeImageWidth - statusStringWidth - mMrimContactItemMarginValue*3;
			mMrimContactNameDrawable = (String) TextUtils.ellipsize(
					mMrimContactName,
					mContactListPaintingTools.mMrimContactNamePaint,
					maxNameWidth,
					TextUtils.TruncateAt.END
					);
	
			
			contactNameLeft = statusIconRight + mMrimContactItemMarginValue + 7;
			// Ascent is negative, so subtracting descent+ascent adds the text's half height. With
			// an icon 16 tall, ascent -12 and descent 3, the baseline lands 12.5 below the icon
			// top, which puts the text middle at 8.
			Paint.FontMetrics metrics = mContactListPaintingTools.mMrimContactNamePaint.getFontMetrics();
			float descent = metrics.descent;
			float ascent = metrics.ascent;
			// name is vertically centered against the status icon
			contactNameBaseline = (mrimContactItemDividerHeight + mMrimContactItemMarginTopValue) + (mMrimContactStatusImage.getHeight() - (descent + ascent)) / 2.0f;
		
			// The status string ends before the client icon and two margins. Its baseline is the
			// name baseline raised by two thirds of the status paint's descent.
			contactStatusLeft = parentWidth - clientTypeImageWidth - statusStringWidth - mMrimContactItemMarginValue*2;
			Paint.FontMetrics metricsSt = mContactListPaintingTools.mMrimContactStatusPaint.getFontMetrics();
			float descentSt = metricsSt.descent;
			contactStatusBaseline = contactNameBaseline - (descentSt) * 2.0f / 3.0f;
			
			// The micropost has a line of its own, so it is fitted to the row width minus the
			// photo space and three margins.
			if (mMrimContactMicropost != null){
				mMrimContactMicropostDrawable = (String) TextUtils.ellipsize(
						mMrimContactMicropost,
						mContactListPaintingTools.mMrimContactMicroblogPaint,
						parentWidth - 3*mMrimContactItemMarginValue - imageSpaceSize,
						TextUtils.TruncateAt.END
						);
			}
	
			contactMicropostLeft = imageSpaceSize + 2*mMrimContactItemMarginValue;
			Paint.FontMetrics metricsCmmm = mContactListPaintingTools.mMrimContactMicroblogPaint.getFontMetrics();
			// The baseline is measured up from the bottom by one margin plus a third of (2 + two
			// margins + avatar - icon height), all in integers. Height 58, margin 4, avatar 40 and
			// icon 16 give 58-4-34/3 = 43.
			contactMicropostBaseline = measureHeight(0) - mMrimContactItemMarginValue - (1*1 + mMrimContactItemMarginValue + 1*1 + mMrimContactItemMarginValue + mMrimContactAvatarSize 
				   - mMrimContactStatusImage.getHeight()) / 3;
			
			// The client icon's bottom rests on the name baseline, and its right edge sits one
			// margin plus 3 pixels in from the row's end.
			if (mMrimContactClientTypeImage != null){
				contactClientTypeIamgeTop = contactNameBaseline - mMrimContactClientTypeImage.getHeight();
				contactClientTypeIamgeLeft = parentWidth - (mMrimContactClientTypeImage.getWidth() + mMrimContactItemMarginValue) - 1*3;
			}
			
			
			
			
			contactItemDividerDownY = 0*2 + (mrimContactItemDividerHeight)/2;
			contactItemDividerTopY = measureHeight(0) - 2 - (mrimContactItemDividerHeight)/2;
			contactItemDividerX = parentWidth;
	}



	@Override
	protected void onDraw(final Canvas canvas) {

		// The frame is drawn first, so the bitmap is painted over it.
		if (mShowPhoto){
			canvas.drawRect(contactImageFrameLeft, contactImageFrameTop, contactImageFrameRight, contactImageFrameBottom, mContactListPaintingTools.mMrimContactAvatarPaintStroke);
			canvas.drawBitmap(mMrimContactImage, contactImageLeft, contactImageTop, null);
		}
		
		// The status spot shows one image, in priority order: the unread blink image, then the
		// typing icon, then the presence icon. Both substitutes are loaded from resources on every
		// draw.
		if (this.getImContactHasUnreadMessage()){
			if (mUnreadMessageBlinkStateShow) {
				Bitmap blinkingImage = ((BitmapDrawable)getResources().getDrawable(mBlinkinImageResId)).getBitmap();
				canvas.drawBitmap(blinkingImage, statusIconLeft, statusIconTop, null);
			}
		} else if (mContactIsTyping) {
			Bitmap typingImage = ((BitmapDrawable)getResources().getDrawable(R.drawable.im_contact_status_typing)).getBitmap();
			canvas.drawBitmap(typingImage, statusIconLeft, statusIconTop, null);
		} else {
			canvas.drawBitmap(mMrimContactStatusImage, statusIconLeft, statusIconTop, null);
		}
		// There is no null check here, so adjustViewFields must already have run for the current
		// contact.
		canvas.drawText(mMrimContactNameDrawable, contactNameLeft, contactNameBaseline, mContactListPaintingTools.mMrimContactNamePaint);
		if (mMrimContactStatusString != null) {
			canvas.drawText(mMrimContactStatusString, contactStatusLeft, contactStatusBaseline, mContactListPaintingTools.mMrimContactStatusPaint);
		}
		
		if (mMrimContactClientTypeImage != null){
			canvas.drawBitmap(mMrimContactClientTypeImage, contactClientTypeIamgeLeft, contactClientTypeIamgeTop, null);
		}
		
		if (mMrimContactMicropostDrawable != null) {
			canvas.drawText(mMrimContactMicropostDrawable, contactMicropostLeft, contactMicropostBaseline, mContactListPaintingTools.mMrimContactMicroblogPaint);
		}
	}

	/**
	 * Replaces the shown data with that of the given contact, clearing first so nothing from the
	 * previous one survives. Once the view has been measured, layout and measured size are redone
	 * with the remembered specs, without waiting for a new measure pass.
	 */
	public void setMrimContact(MRIMContact contact, boolean showPhoto) throws IllegalArgumentException{
	
		clearAllData();
		
		mShowPhoto = showPhoto;
		this.setImContactId(contact.getImContactId());
		mMrimContactName = contact.getImContactName();
		
		// Multichat and phone contacts get the shared placeholders; others use their own image or
		// the no-photo placeholder, so adjustViewFields finds a bitmap whenever the tools hold
		// one.
		if (mShowPhoto) {
			
			if (contact.isMultichat()) {
				mMrimContactImage = mContactListPaintingTools.mMultichatContactImage;
			}else if (contact.isPhoneContact()) {
				mMrimContactImage = mContactListPaintingTools.mPhoneContactImage;
			} else {
				mMrimContactImage = contact.getImContactImage();
				if (mMrimContactImage == null) {
					mMrimContactImage = mContactListPaintingTools.mNoPhotoImage;
				}
			}
		}

		// The status image is needed by layout and drawing; the client-type image may be null and
		// is then skipped.
		mMrimContactStatusImage = contact.getMrimContactStatusImage();
		mMrimContactClientTypeImage = contact.getMrimContactClientTypeImage();
		
		
		StringBuffer statusStringBufer = new StringBuffer(" (");
		statusStringBufer.append(contact.getMrimContactStatusName());
		statusStringBufer.append(')');
		
		mMrimContactStatusString = statusStringBufer.toString();
		mMrimContactStatusString = " ";
		
		
		
		if (contact.getMrimContactBlogStatus() != null) {
			
			String mrimContactMicropostTmp = contact.getMrimContactBlogStatus().getText();
			
			mMrimContactMicropost = "";
			
		}
		
		
		if (mLastWidthMeasureSpec != 0){
			adjustViewFields(mLastWidthMeasureSpec, mLastHeightMeasureSpec);
			setMeasuredDimension(measureWidth(mLastWidthMeasureSpec), measureHeight(mLastHeightMeasureSpec));
		}

		mContactIsTyping = contact.getIsTyping();

	}
	
	/**
	 * Resets the per-contact text and bitmaps; flags, coordinates and recorded specs are kept.
	 */
	private void clearAllData() {
		
		mMrimContactName = null;
		
		mMrimContactImage = null;
		
		mMrimContactStatusImage = null;
		
		mMrimContactClientTypeImage = null;
		
		mMrimContactStatusString = null;
		
		mMrimContactMicropost = null;
		
		mMrimContactNameDrawable = null;
		
		mMrimContactMicropostDrawable = null;
		
	}
	
	@Override
	public void setIMContactImage(Bitmap bitmap) {
		
		
		if (bitmap != null){
			int mrimContactItemDividerHeight = getResources().getDimensionPixelSize(R.dimen.contact_list_item_mrim_contact_divider_hight);
			
			int mMrimContactItemMarginValue = this.mContactListPaintingTools.mMrimContactItemMarginValue;
			int mMrimContactItemMarginTopValue = this.mContactListPaintingTools.mMrimContactItemMarginTopValue;
			int mMrimContactAvatarSize = this.mContactListPaintingTools.mMrimContactAvatarSize;
			
				int imageSize = 1;
				float imageBorderSize = imageSize*2;
				float imageBorderRadius = imageSize*4;
				
				
				contactImageLeft = mMrimContactItemMarginValue + imageBorderSize;
				contactImageTop = mrimContactItemDividerHeight + mMrimContactItemMarginTopValue + imageBorderSize;
				contactImageRight = contactImageLeft + mMrimContactAvatarSize + imageBorderRadius;
				contactImageBottom = contactImageTop + mMrimContactAvatarSize + imageBorderRadius;
				
				mMrimContactImage = bitmap;
				invalidate((int)contactImageLeft, (int)contactImageTop, (int)contactImageFrameRight, (int)contactImageBottom);
				
				
				
				// center the new image inside the avatar area
				contactImageLeft = mMrimContactItemMarginValue + imageBorderSize + (mMrimContactAvatarSize - mMrimContactImage.getWidth())/2;
				contactImageTop = mrimContactItemDividerHeight + mMrimContactItemMarginTopValue + imageBorderSize + (mMrimContactAvatarSize - mMrimContactImage.getHeight())/2;
				contactImageRight = contactImageLeft + mMrimContactAvatarSize + imageBorderRadius;
				contactImageBottom = contactImageTop + mMrimContactAvatarSize + imageBorderRadius;
				
		}

		
	}

	@Override
	public void setContactTypingIcon() {
		mContactIsTyping = true;
		invalidate((int) statusIconLeft, (int) statusIconTop, (int) statusIconRight, (int) statusIconBottom);
	}

	@Override
	public void clearContactTypingIcon() {
		mContactIsTyping = false;
		invalidate((int) statusIconLeft, (int) statusIconTop, (int) statusIconRight, (int) statusIconBottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		adjustViewFields(widthMeasureSpec,
				heightMeasureSpec);
		setMeasuredDimension(measureWidth(widthMeasureSpec),
				measureHeight(heightMeasureSpec));
		mLastWidthMeasureSpec = widthMeasureSpec;
		mLastHeightMeasureSpec = heightMeasureSpec;
	}

	@Override
	public int getImContactViewType() {
		return IMContactView.CONTACT_LIST_ITEM_VIEW_CONTACT_MRIM;
	}
	
	@Override
	public int getItemType() {
		return ItemViewAbstract.CONTACT_LIST_ITEM_VIEW_CONTACT;
	}

	@Override
	public void setUnreadMessageBlinkStateShow() {
		mUnreadMessageBlinkStateShow = true;
		invalidate((int) statusIconLeft, (int) statusIconTop, (int) statusIconRight, (int) statusIconBottom);
	}

	@Override
	public void setUnreadMessageBlinkStateHide() {
		mUnreadMessageBlinkStateShow = false;
		invalidate((int) statusIconLeft, (int) statusIconTop, (int) statusIconRight, (int) statusIconBottom);
	}

	public void setBlinkingImage(int resId) {
		mBlinkinImageResId = resId;
	}

	/**
	 * Supplies the no-photo placeholder when photos are turned on, so onDraw has a bitmap. Photo
	 * coordinates follow at the next adjustViewFields call.
	 */
	public void setShowPhoto(boolean showPhoto) {
		mShowPhoto = showPhoto;
		if (mShowPhoto && mMrimContactImage == null) {
			mMrimContactImage = mContactListPaintingTools.mNoPhotoImage;
		}
	}

	public boolean isShowPhoto() {
		return mShowPhoto;
	}


}
