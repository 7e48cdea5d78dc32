/*
 * Draws one group row of the contact list: a filled background, an expand/collapse icon, the group
 * name cut to fit, and two divider lines. onMeasure sets the size and then calls adjustFields,
 * which caches every drawing position from the measured size. onDraw only paints from those cached
 * values. setGroup rebinds the view to another group and recomputes the positions using the
 * current measured size.
 */
package ru.alverex.instantmessanger.activities.contactlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;

import ru.alverex.R;
import ru.alverex.instantmessanger.IMGroup;

/**
 * Draws a group item of the contact list.
 */
public class GroupView extends ItemViewAbstract {
    /**
     * Full group name; mNameDraw holds the version shortened to the available width.
     */
    private String mName;
    

    private String mNameDraw;
    private float mNameDrawLeft;
    private float mNameDrawBottom;
    private Bitmap mModeImage;
    private float mModeImageLeft;
    private float mModeImageTop;

    private ContactListPaintingTools mContactListPaintingTools;    
    
  
    /**
     * contactItemDividerDownY lies near the top edge (divider height minus one), and
     * contactItemDividerTopY lies near the bottom edge.
     */
    float contactItemDividerDownY;
	float contactItemDividerTopY;
	int contactItemDividerX;

	int viewWidth;
	int viewHeight;


    public GroupView(Context context, IMGroup contactGroup, ContactListPaintingTools contactListPaintingTools) {
        super(context);
        mContactListPaintingTools = contactListPaintingTools;

        mName  = contactGroup.getGroupName();
        // The icon depends on the expanded state when the view is built; setGroup repeats this
        // choice when the view is rebound.
        int resIDGroupMode = contactGroup.isExpanded()?R.drawable.ic_contact_list_group_show:R.drawable.ic_contact_list_group_hide;
        mModeImage = ((BitmapDrawable) this.getResources().getDrawable(resIDGroupMode)).getBitmap();
    }

    /**
     * Reads getMeasuredWidth and getMeasuredHeight, so it gives meaningful positions only after
     * setMeasuredDimension has run.
     */
    private void adjustFields() {
    	int width  = getMeasuredWidth();
        int height = getMeasuredHeight();    	

        int marginValue = mContactListPaintingTools.mMrimContactItemMarginValue;
    	int imageWidth = mModeImage.getWidth();  	
        // The space left for the name is the width minus the icon and three margins. For example,
        // 480 - 32 - 3*8 = 424 px.
        mNameDraw = (String) TextUtils.ellipsize(mName, mContactListPaintingTools.mContactItemGroupsName, width - imageWidth - 3*marginValue, TextUtils.TruncateAt.END);

        mModeImageLeft = marginValue;
        // Integer division centres the icon vertically. For example, (64 - 32)/2 = 16.
        mModeImageTop = (height - mModeImage.getHeight())/2;
        
        mNameDrawLeft = imageWidth + 2*marginValue;
        Paint.FontMetrics fm = mContactListPaintingTools.mContactItemGroupsName.getFontMetrics();
        // Puts the text baseline so that the glyphs are centred vertically; ascent is negative.
        // For example, with height 64, ascent -22 and descent 6: 32 - (-16)/2 = 40.
        mNameDrawBottom= height/2  - (fm.descent + fm.ascent)/2;
        
       
        contactItemDividerDownY = getResources().getDimensionPixelSize(R.dimen.contact_list_item_mrim_contact_divider_hight)-1;
        contactItemDividerTopY = height- getResources().getDimensionPixelSize(R.dimen.contact_list_item_mrim_contact_divider_hight)-1;
        contactItemDividerX=width;
        
        viewWidth=width;
        viewHeight=height;
        
        // Requests a redraw so that onDraw uses the newly cached positions.
        invalidate();
    }

    /**
     * Ignores the measure spec: the height is four margins plus the taller of the icon and the
     * font. For example, 4*8 + max(32, 28) = 64.
     */
    private int measureHeight(int measureSpec) {
        int marginValue = mContactListPaintingTools.mMrimContactItemMarginValue;
        int imageHeight = mModeImage.getHeight();
        Paint.FontMetrics fm = mContactListPaintingTools.mContactItemGroupsName.getFontMetrics();
        float fontHeight = fm.descent - fm.ascent;
        return (int)(4*marginValue + Math.max(imageHeight, fontHeight));
    }
    
    /**
     * Takes the spec size whatever the spec mode is, so the row fills the width it is offered.
     */
    private int measureWidth(int measureSpec) {
    	int width = View.MeasureSpec.getSize(measureSpec);
        return width;
    }
    
    @Override
    public int getItemType() {
    	return CONTACT_LIST_ITEM_VIEW_GROUP;
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	
    	
    	// The background is painted first so that the text, icon and dividers drawn afterwards
    	// appear on top of it.
    	canvas.drawRect(0, 0, viewWidth, viewHeight, mContactListPaintingTools.mMrimGroupItem);
    	
    	canvas.drawText(mNameDraw, mNameDrawLeft, mNameDrawBottom, mContactListPaintingTools.mContactItemGroupsName);
    	canvas.drawBitmap(mModeImage, mModeImageLeft, mModeImageTop, null);
    	
    	canvas.drawLine( 0, contactItemDividerTopY, contactItemDividerX, contactItemDividerTopY, mContactListPaintingTools.mMrimGroupItemFooter );
    	canvas.drawLine( 0, contactItemDividerDownY, contactItemDividerX, contactItemDividerDownY, mContactListPaintingTools.mMrimGroupItemHeader );

    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // adjustFields must follow setMeasuredDimension, because it reads the measured size that
        // this call stores.
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);
        setMeasuredDimension(width, height);
        adjustFields();
    }
    
    /**
     * Rebinds the view to a different group, as when a list recycles the view. No new layout is
     * requested, so positions are recomputed with the size from the last measure pass.
     */
    public void setGroup(IMGroup contactGroup) {
        mName  = contactGroup.getGroupName();
        int resIDGroupMode = contactGroup.isExpanded()?R.drawable.ic_contact_list_group_show:R.drawable.ic_contact_list_group_hide;
        mModeImage = ((BitmapDrawable) this.getResources().getDrawable(resIDGroupMode)).getBitmap();
        adjustFields();
    }

    
}
