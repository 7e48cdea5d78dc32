/*
 * Maps MRIM contact data to icons and labels from the IMService resources. Client icons come from
 * matching known user-agent strings against the contact's client string. Status icons and status
 * names both decode the same numeric status: the top bit means invisible, the low 31 bits hold the
 * code, and xstatus refines code 4. getMrimContactStatusImage builds on
 * getMrimContactStatusDrawable.
 */
package ru.alverex.instantmessanger.mrim;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import ru.alverex.R;
import ru.alverex.instantmessanger.IMProtocolPlugin;
import ru.alverex.instantmessanger.IMService;

public class MRIMProtocolPlugin extends IMProtocolPlugin {

	public MRIMProtocolPlugin(IMService imService) {
		super(imService);
	}

	/**
	 * Constant plugin type 1, matching MRIMMessage.getImProtocolType.
	 */
	@Override
	public int getImProtocolPluginType() {
		return 1;
	}

	/**
	 * Tests each agent string from the resources in the order written and returns the icon for the
	 * first one contained in clientString. When one agent string appears inside another, the
	 * earlier check wins. Returns null for a null or empty clientString or when nothing matches.
	 * Each drawable used must be a BitmapDrawable for the cast to succeed.
	 */
	public final Bitmap getMrimContactClientTypeImage(String clientString) {
		if (clientString != null && clientString.length() > 0) {
			Resources resources = mImService.getResources();
			if (clientString.contains(resources.getString(R.string.contact_user_agent_win_agent))) {
				BitmapDrawable d = (BitmapDrawable) mImService.getResources().getDrawable(R.drawable.ic_client_pc);
				return d.getBitmap();
			}
			if (clientString.contains(resources.getString(R.string.contact_user_agent_android_agent))) {
				BitmapDrawable d = (BitmapDrawable) mImService.getResources().getDrawable(R.drawable.ic_client_android);
				return d.getBitmap();
			}
			if (clientString.contains(resources.getString(R.string.contact_user_agent_iphone_agent))) {
				BitmapDrawable d = (BitmapDrawable) mImService.getResources().getDrawable(R.drawable.ic_client_iphone);
				return d.getBitmap();
			}
			if (clientString.contains(resources.getString(R.string.contact_user_agent_j2me_agent))) {
				BitmapDrawable d = (BitmapDrawable) mImService.getResources().getDrawable(R.drawable.ic_client_mobile);
				return d.getBitmap();
			}
			if (clientString.contains(resources.getString(R.string.contact_user_agent_mac_agent))) {
				BitmapDrawable d = (BitmapDrawable) mImService.getResources().getDrawable(R.drawable.ic_client_pc);
				return d.getBitmap();
			}
			if (clientString.contains(resources.getString(R.string.contact_user_agent_symbian_agent))) {
				BitmapDrawable d = (BitmapDrawable) mImService.getResources().getDrawable(R.drawable.ic_client_mobile);
				return d.getBitmap();				
			}
			if (clientString.contains(resources.getString(R.string.contact_user_agent_web_agent))) {
				BitmapDrawable d = (BitmapDrawable) mImService.getResources().getDrawable(R.drawable.ic_client_pc);
				return d.getBitmap();
			}
			if (clientString.contains(resources.getString(R.string.contact_user_agent_win_mobile))) {
				BitmapDrawable d = (BitmapDrawable) mImService.getResources().getDrawable(R.drawable.ic_client_mobile);
				return d.getBitmap();
			}
			if (clientString.contains(resources.getString(R.string.contact_user_agent_win_mobile_2))) {
				BitmapDrawable d = (BitmapDrawable) mImService.getResources().getDrawable(R.drawable.ic_client_mobile);		
				return d.getBitmap();
			}
		}
		return null;
	}

	/**
	 * Checks run in priority order: blocked or temporary first, then conference, then phone, then
	 * the numeric status.
	 */
	public Drawable getMrimContactStatusDrawable(int status, String xstatus, boolean isPhone, boolean isConference, boolean isBlocked, boolean isTemporary, boolean isUnauthorized) {
		Drawable d = null;
		if (isBlocked || isTemporary) {
			d = mImService.getResources().getDrawable(R.drawable.mrim_contact_status_undetermined);
		} else if (isConference) {
			// Conference status compares the raw value, so only exactly 0 shows offline. Any other
			// value, including one with the top bit set, shows online.
			if (status == 0) {
				d = mImService.getResources().getDrawable(R.drawable.ic_mrim_conference_offline);
			} else {
				d = mImService.getResources().getDrawable(R.drawable.ic_mrim_conference_online);				
			}
		} else if(isPhone) {
			d = mImService.getResources().getDrawable(R.drawable.phone_contact_status);
		} else {
			// The top bit wins over the code, so 0x80000004 shows invisible.
			if ((status & 0x80000000) != 0) { //невидимый
				d =  mImService.getResources().getDrawable(R.drawable.mrim_contact_status_invisible);
			} else {
				// Clearing the top bit leaves the 31-bit code. Codes 1 and 5 and above fall
				// through to the online icon below.
				status = status & 0x7fffffff;
				if (status == 0) {
					d = mImService.getResources().getDrawable(R.drawable.mrim_contact_status_offline);
				} else if (status == 2) {
					d =  mImService.getResources().getDrawable(R.drawable.mrim_contact_status_away);
				} else if (status == 3) {
					d =  mImService.getResources().getDrawable(R.drawable.mrim_contact_status_undetermined);
				} else if (status == 4) {
					// xstatus matters only for code 4. Status 4 with "status_dnd" gives the
					// do-not-disturb icon; with any other or null xstatus it gives the plain
					// online icon.
					if ("status_dnd".equals(xstatus)) {
						d =  mImService.getResources().getDrawable(R.drawable.mrim_contact_status_dnd);
					} else if ("status_chat".equals(xstatus)) {
						d =  mImService.getResources().getDrawable(R.drawable.mrim_contact_status_chat);
					} else {
						d =  mImService.getResources().getDrawable(R.drawable.mrim_contact_status_online);
					}
				} else {
					d =  mImService.getResources().getDrawable(R.drawable.mrim_contact_status_online);
				}
			}
		}
		return d;
	}

	/**
	 * The drawable chosen by getMrimContactStatusDrawable must be a BitmapDrawable for this cast.
	 */
	public Bitmap getMrimContactStatusImage(int status, String xstatus, boolean isPhone, boolean isConference, boolean isBlocked, boolean isTemporary, boolean isUnauthorized) {
		Drawable d = getMrimContactStatusDrawable(status, xstatus, isPhone, isConference, isBlocked, isTemporary, isUnauthorized);
		return ((BitmapDrawable)d).getBitmap();
	}

	/**
	 * Uses the same code mapping as getMrimContactStatusDrawable but a different priority:
	 * temporary, then unauthorized, then the invisible bit, then the 31-bit code. Blocked, phone
	 * and conference states have no label here. Example: status 2 with both flags false gives the
	 * away label.
	 */
	public final String getMrimContactStatusName(int status, String xstatus, boolean isTemporary, boolean isUnauthorized) {
		String result = null;
		if (isTemporary) {
			result = mImService.getResources().getString(R.string.contact_mrim_status_temporary);
		} else if (isUnauthorized) {
			result = mImService.getResources().getString(R.string.contact_mrim_status_unathorized);
		} else if ((status & 0x80000000) != 0) {
			result = mImService.getResources().getString(R.string.mrim_contact_status_name_invisible);
		} else {
			status = status & 0x7fffffff;
			if (status == 0) {
				result = mImService.getResources().getString(R.string.mrim_contact_status_name_offlien);
			} else if (status == 2) {
				result = mImService.getResources().getString(R.string.mrim_contact_status_name_away);
			} else if (status == 3) {
				result = mImService.getResources().getString(R.string.mrim_contact_status_name_undetermined);				
			} else if (status == 4) {
				if ("status_dnd".equals(xstatus)) {
					result = mImService.getResources().getString(R.string.mrim_contact_status_name_dnd);
				} else if ("status_chat".equals(xstatus)) {
					result = mImService.getResources().getString(R.string.mrim_contact_status_name_chatready);
				} else {
					result = mImService.getResources().getString(R.string.mrim_contact_status_name_online);
				}
			} else {
				result = mImService.getResources().getString(R.string.mrim_contact_status_name_online);
			}
		}
		return result;
	}
}
