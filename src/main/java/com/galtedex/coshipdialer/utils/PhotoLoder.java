/*
 * Loads head images for contact views and fills an optional signature TextView next to each view.
 * Local photos come from the Contacts provider and account photos from the "smallpicture" column
 * of DialerDatabase.AccountContactInfo; both are decoded on background threads, cut to the shape
 * of the icon_mask bitmap by maskBitmap, and cached by id. Main-thread Handlers apply a result
 * only while the view is still registered for the same id in its loading map, so a recycled view
 * shows its newest contact. The default heads and the mask are static and shared by every
 * instance, and initDefault must run before maskBitmap is used.
 */
package com.galtedex.coshipdialer.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.contacts.CompanyActivity;
import com.galtedex.coshipdialer.net.NetContactManage;
import com.galtedex.coshipdialer.provider.DialerDatabase;
import com.galtedex.coshipdialer.settings.SettingsMain;
import com.galtedex.coshipdialer.widget.ContactHeadImage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * All Contacts thumbnail Manager<br/>
 * Include :default thumbnail bitmap, thumbnail stored, getting mask thumbnail
 */
public class PhotoLoder {

    /**
     * Sentinel values passed as position: getDefaultHead maps each to its own head, and loadBitmap
     * and loadCompanyBitmap branch on them before treating position as a list index.
     */
    public static final int SELF_POSITION = -100;
    public static final int FRIEND_POSITION = -101;
    public static final int MORE = -102;
    private Context mContext;

    // Contact list interface is to use network thumbnail
    public static boolean USE_NET_HEAD = SettingsMain.GetShowPhoto(true);

    /**
     * Ordinary rows cycle through these six resources by position, so neighbouring rows without a
     * photo get different default heads.
     */
    public static int[] defaultHeadIds = new int[] {
            R.drawable.contact_head01, R.drawable.contact_head02, R.drawable.contact_head03, R.drawable.contact_head04, R.drawable.contact_head05, R.drawable.contact_head06 };
    /**
     * Filled by initDefault at the same index as defaultHeadIds, each entry already masked.
     */
    private static Bitmap[] defaultHead = new Bitmap[defaultHeadIds.length];

    /**
     * Friend, more and self heads are decoded from app resources and masked in initDefault, then
     * shared by all instances.
     */
    private static Bitmap deFriendHead;
    private static Bitmap deMoreHead;
    private static Bitmap defaultSelfHead;

    /**
     * Mask bitmap, to ensure that the thumbnail is a circle
     */
    private static Bitmap mBitmapMask;

    /**
     * Local contact book thumbnail caching, Performance optimization for unified control
     */
    private Map<Long, Bitmap> allPhotos = Collections.synchronizedMap(new HashMap<Long, Bitmap>());
    /**
     * Holds the contact id each view is waiting for; mHandler applies a finished load only if the
     * view still maps to that same id.
     */
    private HashMap<ImageView, Long> allLoadingPhotos = new HashMap<ImageView, Long>();

    /**
     * Network thumbnail storage, only storage phone book contact thumbnail
     */
    private Map<Long, Bitmap> allCompanyPhotos = Collections.synchronizedMap(new HashMap<Long, Bitmap>());
    /**
     * Network signature storage
     */
    private HashMap<Long, String> allCompanySigns = new HashMap<Long, String>();
    /**
     * Returns the map itself, so entries put or removed by callers are what mHandlerSign reads.
     */
    public HashMap<Long, String> getAllCompanySigns() {
        return allCompanySigns;
    }


    /**
     * Same role as allLoadingPhotos, but for account photos; mCompanyHandler checks it.
     */
    private HashMap<ImageView, Long> allCompanyLoadingPhotos = new HashMap<ImageView, Long>();

    /**
     * Sentinels pick their own head; any other negative value is treated as 0, and non-negative
     * values wrap with modulo, so position 7 gives 7 % 6 = 1, which is contact_head02.
     */
    public static Bitmap getDefaultHead(int position) {
        Bitmap bitmap = null;
        switch (position) {
        case MORE:
            bitmap = deMoreHead;
            break;
        case FRIEND_POSITION:
            bitmap = deFriendHead;
            break;
        case SELF_POSITION:
            bitmap = defaultSelfHead;
            break;
        default:
            if (position < 0) {
                position = 0;
            }
            bitmap = defaultHead[position % defaultHeadIds.length];
            break;
        }
        return bitmap;
    }

    /**
     * Handlers in the fields below are created with the no-argument Handler constructor, so the
     * instance must be built on a thread with a Looper, normally the main thread.
     */
    public PhotoLoder(Context context) {
        mContext = context;
        // Fills the static defaults on first use, because maskBitmap needs mBitmapMask to size its
        // output.
        if (mBitmapMask == null || defaultHead == null) {
            initDefault(context);
        }
    }

    /**
     * Clear all bitmap cache
     * @param context
     */
    public static void callBackRefresh(Context context) {
        // Works only on the shared instance held by ContactHeadImage.mPhotoLoder: it recycles
        // every cached bitmap, then clears both caches through their value views, which removes
        // the entries from the backing maps.
        try {
            for (Bitmap bitmap : ContactHeadImage.mPhotoLoder.allPhotos.values()) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            ContactHeadImage.mPhotoLoder.allPhotos.values().clear();

            for (Bitmap bitmap : ContactHeadImage.mPhotoLoder.allCompanyPhotos.values()) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            ContactHeadImage.mPhotoLoder.allCompanyPhotos.values().clear();
        } catch (Exception e) {
            // Any failure is only printed, so initDefault below still rebuilds the default heads.
            e.printStackTrace();
        }
        // Reload the default heads
        initDefault(context);
    }

    /**
     * Default avatar initialization
     * @param context
     */
    private static void initDefault(Context context) {
        // Must be loaded before the maskBitmap calls below, since every masked head takes the
        // mask's width and height.
        mBitmapMask = ResourceHelp.getBitmap(R.drawable.icon_mask, ".png");

        for (int i = 0; i < defaultHeadIds.length; i++) {
            defaultHead[i] = maskBitmap(ResourceHelp
                    .getBitmap(defaultHeadIds[i], ".png"), context);
        }
        deFriendHead = maskBitmap(BitmapFactory.decodeResource(context
                .getResources(), R.drawable.ic_launcher), context);
        deMoreHead = maskBitmap(BitmapFactory.decodeResource(context
                .getResources(), R.drawable.more), context);
        defaultSelfHead = maskBitmap(BitmapFactory.decodeResource(context
                .getResources(), R.drawable.self_head), context);
    }

    /**
     * Default header for loading the phone book
     * @param mHeadImage
     * @param contactId
     * @param position
     */
    public void loadBitmap(final ImageView mHeadImage, final long contactId,
            final int position) {
        // A null view is ignored; it could not be used as a key in allLoadingPhotos.
        if (mHeadImage == null )  {
            return;
        }
        // The view is rebound: a load still running for its previous contact no longer applies.
        allLoadingPhotos.remove(mHeadImage);
        if (position == FRIEND_POSITION) {
            mHeadImage.setImageBitmap(deFriendHead);
        } else if (position == SELF_POSITION) {
            mHeadImage.setImageBitmap(defaultSelfHead);
            // The self head shows the default first, and the logged-in account's photo replaces it
            // later through the number-based loadCompanyBitmap.
            if(NetUtils.getAccountLoginInfo() != null) {
            	loadCompanyBitmap(mHeadImage, NetUtils.getAccountLoginInfo().lAccount, position);
            }
        } else {
            // Ids of 0 or below have no provider row, so the default head for the row is shown
            // directly.
            if (contactId <= 0) {
                mHeadImage.setImageBitmap(getDefaultHead(position));
            } else {
                final Long contactIdKey = contactId;
                // In network mode only the first account linked to the contact supplies the photo;
                // a contact with no linked account gets the default head.
                if (USE_NET_HEAD) {
                    long[] ids = NetUtils.getAccountByContactId(contactId);
                    if (ids != null && ids.length > 0) {
                        loadCompanyBitmap(mHeadImage, ids[0], position);
                    } else {
                        mHeadImage.setImageBitmap(getDefaultHead(position));
                    }
                } else {
                    // A cached entry may be null when the contact has no photo; setBitmap then
                    // shows the default head without querying again.
                    if (allPhotos.containsKey(contactIdKey)) {
                        setBitmap(mHeadImage, contactIdKey, position);
                    } else {
                        // Registered before the thread starts so that mHandler finds the view when
                        // the result arrives.
                        allLoadingPhotos.put(mHeadImage, contactIdKey);
                        new Thread() {
                            @Override
                            public void run() {
                                ContentResolver cr = mContext
                                        .getContentResolver();
                                Uri uri = ContentUris.withAppendedId(
                                        ContactsContract.Contacts.CONTENT_URI, contactIdKey);
                                InputStream input = ContactsContract.Contacts
                                        .openContactPhotoInputStream(cr, uri);
                                // Null is stored for contacts without a photo, so later calls hit
                                // the cache instead of opening the provider stream again.
                                allPhotos.put(
                                        contactIdKey,
                                        input != null ? maskBitmap(
                                                BitmapFactory
                                                        .decodeStream(input),
                                                mContext) : null);

                                // Posts to mHandler so the ImageView is touched on the Handler's
                                // thread; arg2 carries the contact id narrowed to int.
                                Message msg = new Message();
                                msg.arg1 = position;
                                msg.arg2 = contactIdKey.intValue();
                                msg.obj = mHeadImage;
                                mHandler.sendMessage(msg);
                            }
                        }.start();
                    }
                }
                // Load the contact status
                loadContactNetSign(mHeadImage, contactId, position);
            }
        }
    }

    /**
     * Loading the contact profile to obtain the local storage
     * @param mHeadImage
     * @param contactId
     * @param position
     */
    private void loadContactNetSign(ImageView mHeadImage, final long contactId,
            final int position) {
        // As in loadBitmap, only the first linked account is used.
        long[] ids = NetUtils.getAccountByContactId(contactId);
        if (ids != null && ids.length > 0) {
            loadNumberSign(mHeadImage, ids[0], position);
        }
    }

    /**
     * Load contact signature
     * @param mHeadImage
     * @param accountId
     * @param position
     */
    public void loadNumberSign(ImageView mHeadImage, final long accountId,
            final int position) {
        // Only account types 0 and 1 get a signature; the lookup runs later in mHandlerSign on the
        // Handler's thread.
        if (accountId > 0) {
            int type = NetContactManage.AccountType.getAccountType(accountId);
            if (type == 0 || type == 1) {
                Message msg = new Message();
                msg.arg1 = position;
                msg.obj = mHeadImage;
                if (accountId > 0) {
                    msg.arg2 = (int) accountId;
                } else {
                    msg.arg2 = 0;
                }
                mHandlerSign.sendMessage(msg);
            }
        }
    }

    private Handler mHandlerSign = new Handler() {
        public void handleMessage(Message msg) {
            ImageView mHeadImage = (ImageView) msg.obj;
            // The signature view must be a child of the image's parent with id contact_sign; if
            // none is found, nothing changes.
            TextView sign = (TextView) ((View) mHeadImage.getParent())
                    .findViewById(R.id.contact_sign);
            if (sign != null) {
                // A cached signature wins; otherwise name and mood are read from the account row
                // on this thread, and the result is not put back into the cache.
                String moodStr = allCompanySigns.get((long) msg.arg2);
                if (moodStr != null && moodStr.length() > 0) {
                    sign.setText(moodStr);
                } else {
                    if (msg.arg2 > 0) {
                        ContentResolver cr = mContext.getContentResolver();
                        Uri uri = ContentUris.withAppendedId(
                                DialerDatabase.AccountContactInfo.CONTENT_URI, msg.arg2);
                        moodStr = getMood(cr, uri, mContext);
                    }
                }
                // A missing or empty signature hides the TextView instead of leaving old text from
                // a recycled row.
                if (moodStr != null && moodStr.length() > 0) {
                    sign.setText(moodStr);
                    sign.setVisibility(View.VISIBLE);
                } else {
                    sign.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Shows the cached local photo, or the default head when there is none
     * @param mHeadImage
     * @param contactIdKey
     * @param position
     */
    private void setBitmap(ImageView mHeadImage, Long contactIdKey,
            final int position) {
        // Ids of 0 or below leave the view unchanged; for a cached null the default head for the
        // position is shown.
        if (contactIdKey > 0) {
            Bitmap mHead = allPhotos.get(contactIdKey);
            if (mHead == null) {
                mHead = getDefaultHead(position);
            }
            mHeadImage.setImageBitmap(mHead);
        }
    }

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            int position = msg.arg1;
            ImageView mHeadImage = (ImageView) msg.obj;
            int contactIdKey = msg.arg2;
            // A view that is no longer registered has already been served, was bound again or was
            // never registered here, so the message is dropped.
            Long contactIdKeyNew = allLoadingPhotos.get(mHeadImage);
            // A missing registration means the view was already served, was bound again or was
            // never registered here, so the message is dropped.
            if (contactIdKeyNew == null || mHeadImage == null) {
                return;
            }
            // Both ids are compared as narrowed ints, matching how arg2 was filled; on a match the
            // view is served once and then unregistered.
            if (contactIdKeyNew.intValue() == contactIdKey
                    && allLoadingPhotos.containsKey(mHeadImage)) {
                setBitmap(mHeadImage, contactIdKeyNew, position);
                allLoadingPhotos.remove(mHeadImage);
            }
        };
    };

    /**
     * Release of contact thumbnail resources
     */
    public void onDestroy() {
        // Releases only the local-photo cache; allCompanyPhotos and the static default heads are
        // kept.
        try {
            for (Bitmap bitmap : allPhotos.values()) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            allPhotos.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refresh the specified contact information
     */
    public void refreshInfo(int contactId, int accountId) {
        // Dropping these entries makes the next load for this contact or account query the
        // database again; views already waiting in the loading maps are not affected.
        Long accountIdLong = (long) accountId;
        Long contactIdIdLong = (long) contactId;
        allCompanySigns.remove(accountIdLong);
        allPhotos.remove(contactIdIdLong);
        if (allCompanyPhotos.containsKey(accountIdLong)) {
            allCompanyPhotos.remove(accountIdLong);
        }
    }

    /**
     * Mask bitmap
     * @param original
     * @param context
     * @return
     */
    public static Bitmap maskBitmap(Bitmap original, Context context) {
        // The output always has the mask's size. The resized photo is drawn first, then the mask
        // with DST_IN, which keeps photo pixels only where the mask has alpha, scaled by that
        // alpha. The input is recycled, so callers must not use it afterwards, and mBitmapMask
        // must already be loaded.
        Bitmap result = null;
        if (original == null) {
            return result;
        }
        result = Bitmap.createBitmap(mBitmapMask.getWidth(), mBitmapMask
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // The photo is scaled to the mask's width, keeping its aspect ratio. With a 100x100 mask,
        // a 200x300 photo becomes 100x150 and its bottom 50 rows fall outside the canvas; a wider
        // photo leaves a transparent strip at the bottom.
        mCanvas.drawBitmap(resizeBitmap(original, mBitmapMask.getWidth()), 0, 0,
                null);
        mCanvas.drawBitmap(mBitmapMask, 0, 0, paint);
        paint.setXfermode(null);
        original.recycle();
        return result;
    }

    /**
     * Scale bitmap to the given width, keeping its aspect ratio
     * @param bitmap
     * @param newWidth
     * @return
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int newWidth) {
        // Get this picture's width and height
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Height follows the width ratio: width 200, height 300 and newWidth 100 give temp 1.5,
        // newHeight 150, and both scale factors 0.5.
        float temp = (float) height / width;
        int newHeight = (int) (newWidth * temp);
        // Calculate scaling ratio
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        // Matrix manipulation
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        // Create a new picture object
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
                matrix, true);

        return resizedBitmap;
    }

    /**
     * Scales the bitmap to fit inside newWidth by newHight, keeping its aspect ratio.
     */
    public static Bitmap resizeBitmapHight(Bitmap bitmap, int newWidth,
            int newHight) {

        Bitmap resizedBitmap = null;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float tempNew = (float) newWidth / newHight;
        float tempOld = (float) width / height;
        // If the box is relatively wider than the image, height is the limit. For a 200x100 box
        // (ratio 2) and a 100x100 image (ratio 1), newWidth1 is 100 and the scales are 1 and 1.
        // Otherwise the width limit in resizeBitmap already keeps the height within the box.
        if (tempNew > tempOld) {
            int newWidth1 = (int) (newHight * tempOld);
            // Calculate scaling ratio
            float scaleWidth = ((float) newWidth1) / width;
            float scaleHeight = ((float) newHight) / height;

            // Matrix manipulation
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);

            // Create a new picture object
            resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
                    matrix, true);
        } else {
            resizedBitmap = resizeBitmap(bitmap, newWidth);
        }
        return resizedBitmap;
    }

    /**
     * Number according to the header image is loaded, the number is a local station account, the first page of the contact tag
     * @param mHeadImage
     * @param number
     * @param position
     */
    public void loadCompanyBitmap(ImageView mHeadImage, String number,
            final int position) {
        // Resolves a number to an account id. Type 1 accounts always qualify, and type 0 only when
        // USE_NET_HEAD is set; the load itself runs on mHandlerCompany, which calls the id-based
        // overload.
        long accountId = NetUtils.getAccount(number);
        if (accountId > 0) {
            int type = NetContactManage.AccountType.getAccountType(accountId);
            if (type == 0 && USE_NET_HEAD
                    || type == 1) {
                Message msg = new Message();
                msg.arg1 = position;
                msg.obj = mHeadImage;
                if (accountId > 0) {
                    msg.arg2 = (int) accountId;
                } else {
                    msg.arg2 = 0;
                }
                mHandlerCompany.sendMessage(msg);
            }
        }
    }

    /**
     * Load the local Mini tag thumbnail
     * @param mHeadImage
     * @param companyId
     * @param position
     */
    public void loadCompanyBitmap(final ImageView mHeadImage, long companyId,
            final int position) {
        if (mHeadImage == null) {
            return;
        }
        // MORE always shows the static more head and never touches the caches.
        if (position == MORE) {
            mHeadImage.setImageDrawable(new BitmapDrawable(mContext
                    .getResources(), deMoreHead));
            return;
        }
        // Continues for a positive account id or for any non-negative list position.
        if (companyId > 0 || position >= 0) {
            final Long companyIdKey = companyId;
            // The view is registered before the cache check; only mCompanyHandler removes the
            // registration.
            allCompanyLoadingPhotos.put(mHeadImage, companyIdKey);
            if (allCompanyPhotos.containsKey(companyIdKey)) {
                setCompanyBitmap(mHeadImage, companyIdKey, position);
            } else if (!CompanyActivity.isFling) {
                new Thread() {
                    @Override
                    public void run() {
                        ContentResolver cr = mContext
                                .getContentResolver();
                        Uri uri = ContentUris.withAppendedId(
                                DialerDatabase.AccountContactInfo.CONTENT_URI,
                                companyIdKey);
                        InputStream input = openCompanyPhotoInputStream(cr,
                                uri);
                        Bitmap mBitmap = BitmapFactory
                                .decodeStream(input);
                        // A bitmap that fails to decode is cached as null, and setCompanyBitmap
                        // then shows the default head for it.
                        allCompanyPhotos.put(companyIdKey,
                                mBitmap != null ? maskBitmap(mBitmap,
                                        mContext) : null);

                        Message msg = new Message();
                        msg.arg1 = position;
                        msg.arg2 = companyIdKey.intValue();
                        msg.obj = mHeadImage;
                        mCompanyHandler.sendMessage(msg);
                    }
                }.start();
            }
        }
    }

    /**
     * Set by loadPhoto or setInited; in this class it is only read back by isInited.
     */
    private boolean inited = false;

    public void setInited(boolean inited) {
        this.inited = inited;
    }

    public boolean isInited() {
        return inited;
    }

    /**
     * Prefetches one account photo into allCompanyPhotos without any view and without posting a
     * message, so a later loadCompanyBitmap for that id finds it cached.
     */
    public void loadPhoto(final long companyIdKey) {
        inited = true;
        new Thread() {
            @Override
            public void run() {
                ContentResolver cr = mContext.getContentResolver();
                Uri uri = ContentUris
                        .withAppendedId(DialerDatabase.AccountContactInfo.CONTENT_URI,
                                companyIdKey);
                InputStream input = openCompanyPhotoInputStream(cr, uri);
                Bitmap mBitmap = BitmapFactory.decodeStream(input);
                allCompanyPhotos.put(companyIdKey, mBitmap != null ? maskBitmap(
                        mBitmap, mContext) : null);
            }
        }.start();
    }

    /**
     * Account photos are wrapped in a BitmapDrawable with the app's resources, unlike setBitmap,
     * which sets the bitmap directly.
     */
    private void setCompanyBitmap(ImageView mHeadImage, Long companyIdKey,
            final int position) {
        if (companyIdKey > 0) {
            Bitmap mHead = allCompanyPhotos.get(companyIdKey);
            Resources resources = mContext.getResources();
            if (mHead == null) {
                mHead = getDefaultHead(position);
            }
            mHeadImage
                    .setImageDrawable(new BitmapDrawable(resources, mHead));
        }
    }

    private Handler mHandlerCompany = new Handler() {
        public void handleMessage(Message msg) {
            ImageView mHeadImage = (ImageView) msg.obj;
            // A positive narrowed account id starts the id-based load on this thread; anything
            // else shows the default head for the position.
            if (msg.arg2 > 0) {
                loadCompanyBitmap(mHeadImage, msg.arg2, msg.arg1);
            } else {
                mHeadImage.setImageBitmap(getDefaultHead(msg.arg1));
            }
        };
    };

    /**
     * Delivers account photos the same way mHandler delivers local ones: only while the view is
     * still registered for the same narrowed id, and then the view is unregistered.
     */
    Handler mCompanyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int position = msg.arg1;
            ImageView mHeadImage = (ImageView) msg.obj;
            int companyIdKey = msg.arg2;
            Long companyIdKeyNew = allCompanyLoadingPhotos.get(mHeadImage);
            if (mHeadImage == null || companyIdKeyNew == null) {
                return;
            }
            if (companyIdKeyNew.intValue() == companyIdKey
                    && allCompanyLoadingPhotos.containsKey(mHeadImage)) {
                setCompanyBitmap(mHeadImage, companyIdKeyNew, position);
                allCompanyLoadingPhotos.remove(mHeadImage);
            }
        }
    };

    /**
     * Tag thumbnail InputStream load stream processing
     * @param cr
     * @param photoUri
     * @return
     */
    public static InputStream openCompanyPhotoInputStream(ContentResolver cr,
            Uri photoUri) {
        // Reads the "smallpicture" blob of the first row only and returns a stream over that byte
        // array, not over the cursor, so it stays readable after the cursor is closed in finally.
        // A missing cursor, row or blob, or any exception, returns null.
        Cursor cursor = null;
        try {
            cursor = cr.query(photoUri, new String[] { "smallpicture" },
                    null, null, null);
            if (cursor == null) {
                return null;
            }

            if (cursor.moveToNext()) {
                byte[] data = cursor.getBlob(0);
                if (data == null) {
                    return null;
                }
                return new ByteArrayInputStream(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * When both name and mood are non-blank, the mood is formatted through the contact_mood string
     * with name and mood as arguments. Otherwise the raw mood is returned, possibly null or blank,
     * which mHandlerSign treats as hidden. Exceptions and a missing cursor or row return null.
     */
    public static String getMood(ContentResolver cr, Uri moodUri, Context mContext) {
        Cursor cursor = null;
        try {
            cursor = cr.query(moodUri, new String[] { "name", "mood" },
                    null, null, null);
            if (cursor == null) {
                return null;
            }
            if (cursor.moveToNext()) {
                String name = cursor.getString(0);
                String mood = cursor.getString(1);
                if (name != null && name.trim().length() > 0 && mood != null && mood.trim().length() > 0) {
                    mood = mContext.getResources().getString(R.string.contact_mood, name,mood);
                }
                return mood;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

}
