/*
 * Maps the state of an ICQContact to Android resources for display: a status icon, a status name
 * string and an xtraz status icon. All of them are looked up through the resources of the
 * IMService passed to the constructor. Both status methods first pass contact.getStatus() through
 * ICQProfile.translateStatus and switch on the result, while temporary and unauthorized contacts
 * skip that switch. The Bitmap getters wrap the Drawable getters and cast the result to
 * BitmapDrawable, so they depend on those resources being bitmap drawables.
 */
package ru.alverex.instantmessanger.icq;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import ru.alverex.R;
import ru.alverex.instantmessanger.IMProtocolPlugin;
import ru.alverex.instantmessanger.IMService;

public class ICQProtocolPlugin extends IMProtocolPlugin {

    /**
     * The IMService passed here is handed to the superclass, and every lookup below reads
     * resources through mImService.
     */
    public ICQProtocolPlugin(IMService imService) {
        super(imService);
    }

    /**
     * Gets icq contact client type image.
     *
     * @param contact the contact
     * @return the icq contact client type image
     */
    public final Bitmap getIcqContactClientTypeImage(ICQContact contact) {
        Bitmap bitmap;
        // When xEnabled is set, the client-type image is the contact's xtraz status icon;
        // otherwise it is always the drawable with the fixed id 2130837681. That id is also the
        // fallback of getIcqContactXStatusDrawable, so an unknown xtraz value yields the same
        // bitmap in both branches.
        if (xEnabled) {
            // The cast throws ClassCastException if the xtraz drawable is not a BitmapDrawable.
            bitmap = ((BitmapDrawable)getIcqContactXStatusDrawable(contact)).getBitmap();
        } else {
            // The raw id must refer to a BitmapDrawable, otherwise the cast throws
            // ClassCastException.
            BitmapDrawable drawable = (BitmapDrawable) mImService
                    .getResources().getDrawable(2130837681);
            bitmap = drawable.getBitmap();
        }
        return bitmap;
    }

    /**
     * Gets icq contact status image.
     *
     * @param contact the contact
     *
     * @return the icq contact status image
     */
    public Drawable getIcqContactStatusDrawable(ICQContact contact) {
        // Declared without a value; every branch below, including the default, assigns it before
        // the return.
        Drawable drawable;
        // Temporary or unauthorized contacts always get the grey icon, whatever their status code.
        if (contact.isTemporary()|| contact.getNotAuthorized()) {
            drawable = mImService.getResources().getDrawable(
                    R.drawable.icq_status_grey);
        } else {
            // The switch works on the translated code, not the raw status; for example, a contact
            // whose translated code is 19 gets icq_status_dnd.
            int status = ICQProfile.translateStatus(contact.getStatus());
            switch (status) {
                case 0:
                    drawable = mImService.getResources().getDrawable(
                            R.drawable.icq_status_online);
                    break;
                case 1:
                    drawable = mImService.getResources().getDrawable(
                            R.drawable.icq_status_away);
                    break;
                case 5:
                    drawable = mImService.getResources().getDrawable(
                            R.drawable.icq_status_na);
                    break;
                case 17:
                    drawable = mImService.getResources().getDrawable(
                            R.drawable.icq_status_oc);
                    break;
                case 19:
                    drawable = mImService.getResources().getDrawable(
                            R.drawable.icq_status_dnd);
                    break;
                case 32:
                    drawable = mImService.getResources().getDrawable(
                            R.drawable.icq_status_chat);
                    break;
                // 256 and 512 pick two different invisible icons, but getIcqContactStatusName
                // names only 256 as invisible.
                case 256:
                    drawable = mImService.getResources().getDrawable(
                            R.drawable.icq_status_invisible);
                    break;
                case 512:
                    drawable = mImService.getResources().getDrawable(
                            R.drawable.icq_status_invisible_a);
                    break;
                // These icons appear only when translateStatus returns exactly 24576, 8193, 12288,
                // 16384 or 20480; nearby values go to the default.
                case 24576:
                    drawable = mImService.getResources().getDrawable(
                            R.drawable.icq_status_work);
                    break;
                case 8193:
                    drawable = mImService.getResources().getDrawable(
                            R.drawable.icq_status_lunch);
                    break;
                case 12288:
                    drawable = mImService.getResources().getDrawable(
                            R.drawable.icq_status_evil);
                    break;
                case 16384:
                    drawable = mImService.getResources().getDrawable(
                            R.drawable.icq_status_depress);
                    break;
                case 20480:
                    drawable = mImService.getResources().getDrawable(
                            R.drawable.icq_status_home);
                    break;
                // -1 is the only translated value that maps to the offline icon.
                case -1:
                    drawable = mImService.getResources().getDrawable(
                            R.drawable.icq_status_offline);
                    break;
                // Any code without a case falls back to the online icon, the same icon as case 0,
                // so a new status code shows as online until a case is added.
                default:
                    drawable = mImService.getResources().getDrawable(
                            R.drawable.icq_status_online);
            }
        }
        return drawable;
    }

    /**
     * Convenience wrapper that casts the drawable chosen by getIcqContactStatusDrawable to
     * BitmapDrawable; a resource of another drawable type would throw ClassCastException.
     */
    public Bitmap getIcqContactStatusImage(ICQContact contact) {
        return ((BitmapDrawable) getIcqContactStatusDrawable(contact))
                .getBitmap();
    }

    /**
     * Gets icq contact status name.
     *
     * @param contact the contact
     *
     * @return the icq contact status name
     */
    public final String getIcqContactStatusName(ICQContact contact) {
        // Every branch, the default included, assigns statusName before the return.
        String statusName;
        // Temporary is checked first, so a contact that is both temporary and unauthorized is
        // named temporary, while the drawable method shows grey for either case.
        if (contact.isTemporary()) {
            // Temporary contacts get a fixed string regardless of their status code.
            statusName = mImService
                    .getString(R.string.contact_mrim_status_temporary);
        }
        else if (contact.getNotAuthorized()) {
            // The mrim unauthorized string is used for ICQ contacts as well.
            statusName = mImService
                    .getString(R.string.contact_mrim_status_unathorized);
        }
        else {
            // Like getIcqContactStatusDrawable, this matches the status after translateStatus.
            // The strings are shared with the mrim resources.
            int statusId = ICQProfile.translateStatus(contact.getStatus());
            // This switch has fewer cases than the icon switch: codes such as 5, 17, 512, 8193 or
            // 24576 have their own icon but reach the default below and get the online name.
            switch (statusId) {
                case -1 :
                    statusName = mImService.getResources().getString(
                            R.string.mrim_contact_status_name_offlien);
                    break;
                case 0 :
                    statusName = mImService.getResources().getString(
                            R.string.mrim_contact_status_name_online);
                    break;
                case 1 :
                    statusName = mImService.getResources().getString(
                            R.string.mrim_contact_status_name_away);
                    break;
                case 19 :
                    statusName = mImService.getResources().getString(
                            R.string.mrim_contact_status_name_dnd);
                    break;
                case 32 :
                    statusName = mImService.getResources().getString(
                            R.string.mrim_contact_status_name_chatready);
                    break;
                case 256 :
                    statusName = mImService.getResources().getString(
                            R.string.mrim_contact_status_name_invisible);
                    break;
                // Unknown codes get the same online name as case 0.
                default:
                    statusName = mImService.getResources().getString(
                            R.string.mrim_contact_status_name_online);
            }
        }
        return statusName;
    }

    /**
     * Gets icq contact xtraz status image.
     *
     * @param contact the contact
     *
     * @return the icq contact xtraz status image
     */
    public Drawable getIcqContactXStatusDrawable(ICQContact contact) {
        int id;
        // Picks the drawable id from the raw value of getXtrazStatus, with no translation step;
        // each listed value maps to exactly one x_ drawable.
        switch (contact.getXtrazStatus()) {
            case 27538 :
                id = R.drawable.x_angry;
                break;
            case 51127 :
                id = R.drawable.x_beer;
                break;
            case 21000 :
                id = R.drawable.x_business;
                break;
            case 3849 :
                id = R.drawable.x_camera;
                break;
            case 45592 :
                id = R.drawable.x_coffee;
                break;
            case 53856 :
                id = R.drawable.x_college;
                break;
            case 58567 :
                id = R.drawable.x_duck;
                break;
            case 35238 :
                id = R.drawable.x_eating;
                break;
            case 58639 :
                id = R.drawable.x_engineering;
                break;
            case 22447 :
                id = R.drawable.x_friends;
                break;
            case 44711 :
                id = R.drawable.x_funny;
                break;
            case 52464 :
                id = R.drawable.x_games;
                break;
            case 58765 :
                id = R.drawable.x_internet;
                break;
            case 62080 :
                id = R.drawable.x_love;
                break;
            case 49161 :
                id = R.drawable.x_mobile;
                break;
            case 6567 :
                id = R.drawable.x_music;
                break;
            case 15745 :
                id = R.drawable.x_party;
                break;
            case 58509 :
                id = R.drawable.x_phone;
                break;
            case 42972 :
                id = R.drawable.x_picnic;
                break;
            case 54740 :
                id = R.drawable.x_ppc;
                break;
            case 45924 :
                id = R.drawable.x_question;
                break;
            case 53453 :
                id = R.drawable.x_rulove;
                break;
            case 38807 :
                id = R.drawable.x_way;
                break;
            case 15746 :
                id = R.drawable.x_sex;
                break;
            case 42222 :
                id = R.drawable.x_shopping;
                break;
            case 19697 :
                id = R.drawable.x_sick;
                break;
            case 17375 :
                id = R.drawable.x_sleep;
                break;
            case 23166 :
                id = R.drawable.x_smoke;
                break;
            case 59423 :
                id = R.drawable.x_surfing;
                break;
            case 23167 :
                id = R.drawable.x_think;
                break;
            case 24262 :
                id = R.drawable.x_tv;
                break;
            case 1441 :
                id = R.drawable.x_typing;
                break;
            case 39162 :
                id = R.drawable.x_wc;
                break;
            case 23532 :
                id = R.drawable.x_tired;
                break;
            case 15560 :
                id = R.drawable.x_search;
                break;
            case 850 :
                id = R.drawable.x_man;
                break;
            case 623 :
                id = R.drawable.x_diary;
                break;
            // Any xtraz value not listed, including 0, ends up on the fixed id 2130837681, the
            // same id getIcqContactClientTypeImage uses when xEnabled is off.
            default:
                id = 2130837681;
        }
        // Every branch assigns id, so exactly one getDrawable call is made per lookup.
        return mImService.getResources().getDrawable(id);
    }


    /**
     * Returns 2, matching ICQMessage.getImProtocolType.
     */
    @Override
    public int getImProtocolPluginType() {
        return 2;
    }

}
