/*
 * Looks up a province's overlay bitmap or name string from the Context's resources by numeric id,
 * and decodes the base background call_image0 as a mutable bitmap. The activity's adapter asks for
 * names (type 2), and its drawing thread asks for the background and then one overlay per id (type
 * 1). The class holds no state besides the context, so a new instance can be made for each use.
 */
package com.galtedex.coshipdialer.callimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.galtedex.coshipdialer.R;

/**
 * 
 * @ClassName: CallImagesBean
 * @Description: 获取所有图片和省份名称
 * 
 */        
public class CallImagesBean {

    /** 上下文 **/
    private Context context;

    /**
     * 
     * @Description: 构造函数
     * @param context
     *            上下文
     */
    public CallImagesBean(Context context) {

        // Kept for resource lookups; the activity passes the application context.
        this.context = context;
    }

    /**
     * 
     * @Description: 根据省份ID获取图片或名称
     * @param provId
     *            省份ID 1-34, 对应图片 call_imageN 和名称 pro_nameN
     * @param proContentType
     *            内容类型 1:图片 其他:名称
     * @return Object 具体内容, 未知ID返回null
     */
    public Object getContentById(int provId, int proContentType) {
        // Stays null when the id matches no case.
        Object content = null;
        // Ids 1 to 34 map one-to-one to call_imageN and pro_nameN; the activity's id strings list
        // 1 to 23, so cases 24 to 34 are not reached from those strings.
        switch (provId) {
        case 1:
            // Type 1 returns the drawable's bitmap; any other number returns the string. For
            // example getContentById(1, 1) gives the call_image1 bitmap, and getContentById(1, 2)
            // or (1, 0) gives pro_name1. The cast throws ClassCastException if the drawable is not
            // a BitmapDrawable.
            content = 1 == proContentType ? ((BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.call_image1)).getBitmap() : context.getResources()
                    .getString(R.string.pro_name1);

            // Each break stops fall-through; without it, id 1 would end up with id 2's resource,
            // and so on down the switch.
            break;
        case 2:

            content = 1 == proContentType ? ((BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.call_image2)).getBitmap() : context.getResources()
                    .getString(R.string.pro_name2);
            break;
        case 3:

            content = 1 == proContentType ? ((BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.call_image3)).getBitmap() : context.getResources()
                    .getString(R.string.pro_name3);
            break;
        case 4:

            content = 1 == proContentType ? ((BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.call_image4)).getBitmap() : context.getResources()
                    .getString(R.string.pro_name4);
            break;

        case 5:

            content = 1 == proContentType ? ((BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.call_image5)).getBitmap() : context.getResources()
                    .getString(R.string.pro_name5);
            break;
        case 6:

            content = 1 == proContentType ? ((BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.call_image6)).getBitmap() : context.getResources()
                    .getString(R.string.pro_name6);
            break;
        case 7:

            content = 1 == proContentType ? ((BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.call_image7)).getBitmap() : context.getResources()
                    .getString(R.string.pro_name7);
            break;
        case 8:

            content = 1 == proContentType ? ((BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.call_image8)).getBitmap() : context.getResources()
                    .getString(R.string.pro_name8);
            break;
        case 9:

            content = 1 == proContentType ? ((BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.call_image9)).getBitmap() : context.getResources()
                    .getString(R.string.pro_name9);
            break;
        case 10:

            content = 1 == proContentType ? ((BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.call_image10)).getBitmap() : context.getResources()
                    .getString(R.string.pro_name10);
            break;
        case 11:

            content = 1 == proContentType ? ((BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.call_image11)).getBitmap() : context.getResources()
                    .getString(R.string.pro_name11);
            break;
        case 12:

            content = 1 == proContentType ? ((BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.call_image12)).getBitmap() : context.getResources()
                    .getString(R.string.pro_name12);
            break;

        case 13:

            content = 1 == proContentType ? ((BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.call_image13)).getBitmap() : context.getResources()
                    .getString(R.string.pro_name13);
            break;
        case 14:

            content = 1 == proContentType ? ((BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.call_image14)).getBitmap() : context.getResources()
                    .getString(R.string.pro_name14);
            break;
        case 15:

            content = 1 == proContentType ? ((BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.call_image15)).getBitmap() : context.getResources()
                    .getString(R.string.pro_name15);
            break;
        case 16:

            content = 1 == proContentType ? ((BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.call_image16)).getBitmap() : context.getResources()
                    .getString(R.string.pro_name16);
            break;
        case 17:

            content = 1 == proContentType ? ((BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.call_image17)).getBitmap() : context.getResources()
                    .getString(R.string.pro_name17);
            break;
        case 18:

            content = 1 == proContentType ? ((BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.call_image18)).getBitmap() : context.getResources()
                    .getString(R.string.pro_name18);
            break;
        case 19:

            content = 1 == proContentType ? ((BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.call_image19)).getBitmap() : context.getResources()
                    .getString(R.string.pro_name19);
            break;
        case 20:

            content = 1 == proContentType ? ((BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.call_image20)).getBitmap() : context.getResources()
                    .getString(R.string.pro_name20);
            break;
        case 21:

            content = 1 == proContentType ? ((BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.call_image21)).getBitmap() : context.getResources()
                    .getString(R.string.pro_name21);
            break;
        case 22:

            content = 1 == proContentType ? ((BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.call_image22)).getBitmap() : context.getResources()
                    .getString(R.string.pro_name22);
            break;
        case 23:

            content = 1 == proContentType ? ((BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.call_image23)).getBitmap() : context.getResources()
                    .getString(R.string.pro_name23);
            break;
        // From here on, the ids are outside the 1 to 23 range that the activity's id strings use.
        case 24:

            content = 1 == proContentType ? ((BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.call_image24)).getBitmap() : context.getResources()
                    .getString(R.string.pro_name24);
            break;
        case 25:

            content = 1 == proContentType ? ((BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.call_image25)).getBitmap() : context.getResources()
                    .getString(R.string.pro_name25);
            break;

        case 26:

            content = 1 == proContentType ? ((BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.call_image26)).getBitmap() : context.getResources()
                    .getString(R.string.pro_name26);
            break;
        case 27:

            content = 1 == proContentType ? ((BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.call_image27)).getBitmap() : context.getResources()
                    .getString(R.string.pro_name27);
            break;
        case 28:

            content = 1 == proContentType ? ((BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.call_image28)).getBitmap() : context.getResources()
                    .getString(R.string.pro_name28);
            break;
        case 29:

            content = 1 == proContentType ? ((BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.call_image29)).getBitmap() : context.getResources()
                    .getString(R.string.pro_name29);
            break;
        case 30:

            content = 1 == proContentType ? ((BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.call_image30)).getBitmap() : context.getResources()
                    .getString(R.string.pro_name30);
            break;
        case 31:

            content = 1 == proContentType ? ((BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.call_image31)).getBitmap() : context.getResources()
                    .getString(R.string.pro_name31);
            break;
        case 32:

            content = 1 == proContentType ? ((BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.call_image32)).getBitmap() : context.getResources()
                    .getString(R.string.pro_name32);
            break;
        case 33:

            content = 1 == proContentType ? ((BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.call_image33)).getBitmap() : context.getResources()
                    .getString(R.string.pro_name33);
            break;

        case 34:

            content = 1 == proContentType ? ((BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.call_image34)).getBitmap() : context.getResources()
                    .getString(R.string.pro_name34);
            break;
        // Any id outside 1 to 34, including 0 and negatives, returns null for either content type.
        default:
            break;
        }
        // Callers cast the result: Bitmap for type 1, String otherwise.
        return content;
    }

    /**
     * 
     * @Description: 调取底层图片背景
     * @return Bitmap 可修改的背景图片
     */
    public Bitmap getBitmapFrist() {
        // Decodes call_image0 and copies it into a mutable ARGB_8888 bitmap so a Canvas can draw
        // on it; the activity's drawing thread then makes a further mutable copy of the result.
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.call_image0)
                .copy(Bitmap.Config.ARGB_8888, true);
    }
}
